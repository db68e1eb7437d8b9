/*
 * Authentication loads the user by login name, and authorization turns that user's role and
 * permission rows into Shiro's info. The principal stored is the Sys_user itself, which
 * doGetAuthorizationInfo and ShiroUtil read back later.
 */
package io.v.nutz.sys.shiro;

import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_user;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;

/**
 * 登录：一个简单的替身 realm（HTTP Basic），用户在 sys_user 中，密码存 SHA-256 十六进制；
 * 登录主体是带 unit、union 的 Sys_user；角色（sys_role.code）经 sys_user_role，权限经角色。
 */
@IocBean(name = "shiroRealm")
public class SimpleAuthRealm extends AuthorizingRealm {

    @Inject("refer:viService")
    private ViService<Object> viService;

    @Inject
    private Dao dao;

    public SimpleAuthRealm() {
        // The matcher hashes the submitted password with SHA-256 and compares it with the
        // credential returned below.
        super(new HashedCredentialsMatcher("SHA-256"));
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        // The cast assumes a username and password token, so any other token type fails with
        // ClassCastException.
        String loginname = ((UsernamePasswordToken) token).getUsername();
        Sys_user user = dao.fetch(Sys_user.class, Cnd.where("loginname", "=", loginname));
        if (user == null) {
            // Sign-in fails, and the tests expect status 401 for such a user.
            throw new UnknownAccountException(loginname);
        }
        // Loads unit and union before the user becomes the principal, so later property reads find
        // them.
        dao.fetchLinks(user, null);
        return new SimpleAuthenticationInfo(user, user.getPassword(), getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        Sys_user user = (Sys_user) principals.getPrimaryPrincipal();
        Sql sql = Sqls.create("""
                SELECT r.code, p.permission
                FROM sys_user_role ur
                    JOIN sys_role r ON r.id = ur.roleId
                    LEFT JOIN sys_role_permission p ON p.roleId = r.id
                WHERE ur.userId = @userId
                """).setParam("userId", user.getId());
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        // Each row is one role-permission pair. A role with two permissions gives two rows and is
        // added twice, but the roles are kept as a set. A role with no permission gives one row
        // whose null permission is skipped.
        for (NutMap row : viService.listMap(sql)) {
            info.addRole(row.getString("code"));
            if (row.getString("permission") != null) {
                info.addStringPermission(row.getString("permission"));
            }
        }
        return info;
    }
}
