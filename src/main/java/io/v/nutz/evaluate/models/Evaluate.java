/*
 * Maps one evaluation to the evaluate table, with start and end times kept as strings.
 */
package io.v.nutz.evaluate.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("evaluate")
public class Evaluate {

    /**
     * Filled with uuid() before insert. EvaluateService.add relies on this when it links range
     * rows to the new id.
     */
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    private String name;

    @Column
    private String honorTypeId;

    @Column
    private String honorId;

    @Column
    private String startTime;

    @Column
    private String endTime;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
