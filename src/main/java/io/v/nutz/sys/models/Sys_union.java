/*
 * Maps a union to sys_union with a uuid() id. Sys_user links to it through unionid, and sign-in
 * loads that link into the user.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_union")
public class Sys_union {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    private String unionname;

    public String getId() {
        return id;
    }

    public String getUnionname() {
        return unionname;
    }
}
