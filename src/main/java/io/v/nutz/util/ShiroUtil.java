/*
 * Reads the signed-in Shiro subject. getPrincipalProperty gives null when nobody is signed in;
 * otherwise it reads the named property of the Sys_user, such as "unit". hasRole asks the subject
 * directly.
 */
package io.v.nutz.util;

import org.apache.shiro.SecurityUtils;
import org.nutz.lang.Mirror;

public class ShiroUtil {

    /**
     * 当前登录用户（Sys_user）的属性
     */
    public static Object getPrincipalProperty(String property) {
        Object principal = SecurityUtils.getSubject().getPrincipal();
        return principal == null ? null : Mirror.me(principal).getValue(principal, property);
    }

    public static boolean hasRole(String role) {
        return SecurityUtils.getSubject().hasRole(role);
    }
}
