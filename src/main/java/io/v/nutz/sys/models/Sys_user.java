/*
 * Maps a user to sys_user. SimpleAuthRealm finds it by loginname and checks the password against
 * its password column. It then keeps the whole object, with unit and union loaded, as the
 * signed-in principal.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.One;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_user")
public class Sys_user {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    private String loginname;

    @Column
    private String username;

    @Column
    private String password;

    @Column
    private String unitid;

    @Column
    private String unionid;

    @Column
    private Integer member;

    @Column
    private String userSex;

    @Column
    private String political;

    @Column
    private String jobTitle;

    /**
     * Not a column. It is filled only when links are fetched, with the Sys_unit whose id equals
     * unitid; union below works the same way through unionid.
     */
    @One(field = "unitid")
    private Sys_unit unit;

    @One(field = "unionid")
    private Sys_union union;

    public String getId() {
        return id;
    }

    public String getLoginname() {
        return loginname;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Sys_unit getUnit() {
        return unit;
    }
}
