/*
 * Maps a unit to sys_unit with a uuid() id. Sys_user links to it through unitid, while its own
 * unionid is a plain string with no link.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_unit")
public class Sys_unit {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    private String name;

    @Column
    private String unionid;

    public String getId() {
        return id;
    }

    public String getUnionid() {
        return unionid;
    }
}
