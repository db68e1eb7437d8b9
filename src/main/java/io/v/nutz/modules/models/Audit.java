/*
 * Maps one audit decision to the audit table: who audited, their login name, whether it passed,
 * and an opinion.
 */
package io.v.nutz.modules.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("audit")
public class Audit {

    /**
     * Set by uuid() before insert, so getId gives the new id once the row is saved.
     */
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    private String auditor;

    @Column
    private String loginname;

    @Column
    private Boolean auditPass;

    @Column
    private String opinion;

    public String getId() {
        return id;
    }

    public void setAuditor(String auditor) {
        this.auditor = auditor;
    }

    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    public void setAuditPass(Boolean auditPass) {
        this.auditPass = auditPass;
    }
}
