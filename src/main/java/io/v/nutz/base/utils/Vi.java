/*
 * isNotBlank is true only if no argument is null or blank, and with no arguments it returns true.
 */
package io.v.nutz.base.utils;

import org.nutz.lang.Strings;

public class Vi {

    public static boolean isNotBlank(String... values) {
        for (String value : values) {
            if (Strings.isBlank(value)) {
                return false;
            }
        }
        return true;
    }
}
