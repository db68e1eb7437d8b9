/*
 * A Cnd whose andExcludeEmpty adds its condition through andEX and returns the same object, so
 * calls can chain.
 */
package io.v.nutz.dao;

import org.nutz.dao.Cnd;

/**
 * 条件：值为空时不加入
 */
public class CndPlus extends Cnd {

    public static CndPlus create() {
        return new CndPlus();
    }

    public CndPlus andExcludeEmpty(String name, String op, Object value) {
        andEX(name, op, value);
        return this;
    }
}
