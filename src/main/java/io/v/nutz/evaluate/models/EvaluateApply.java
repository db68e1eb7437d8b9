/*
 * Maps one application to the evaluate_apply table. It holds who applied (user, unit, union), for
 * which evaluation, its state, the form answers and four audit ids. Only state, applyTime and the
 * audit ids have setters, and the DAO reads and writes the other columns through the fields. The
 * files list is stored in one text column through FilesAdaptor.
 */
package io.v.nutz.evaluate.models;

import io.v.nutz.sys.models.Sys_file;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.jdbc.ValueAdaptor;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;

@Table("evaluate_apply")
public class EvaluateApply {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    private String evaluateId;

    @Column
    private String userId;

    @Column
    private String unitId;

    @Column
    private String unionId;

    @Column
    private String honorTypeId;

    /**
     * Joined to audit_state in EvaluateApplyService.pageData. The tests expect 1400 for a saved
     * draft, 1500 after a personal submit and 1600 after a collective one.
     */
    @Column
    private Integer stateId;

    /**
     * Kept as text, and pageData sorts on it descending.
     */
    @Column
    private String applyTime;

    @Column
    private String loginname;

    @Column
    private String userSex;

    @Column
    private String political;

    @Column
    private String jobTitle;

    @Column
    private String unitLeader;

    /**
     * Boxed counts can stay null, so a save that skips null fields, as the saveForm test expects,
     * leaves the stored number alone instead of writing 0.
     */
    @Column
    private Integer unitPeopleNum;

    @Column
    private Integer unitFemalePeopleNum;

    @Column
    private Integer memberNum;

    @Column
    private String award;

    @Column
    private String deeds;

    /**
     * 附件，以 JSON 存在一列中
     */
    @Column
    @ColDefine(type = ColType.TEXT, adaptor = FilesAdaptor.class)
    private List<Sys_file> files;

    @Column
    private String unitAuditId;

    @Column
    private String unionAuditId;

    @Column
    private String partyAuditId;

    @Column
    private String schoolAuditId;

    public String getId() {
        return id;
    }

    public String getEvaluateId() {
        return evaluateId;
    }

    public String getUserId() {
        return userId;
    }

    public String getHonorTypeId() {
        return honorTypeId;
    }

    public void setStateId(Integer stateId) {
        this.stateId = stateId;
    }

    public String getApplyTime() {
        return applyTime;
    }

    public void setApplyTime(String applyTime) {
        this.applyTime = applyTime;
    }

    public List<Sys_file> getFiles() {
        return files;
    }

    public String getUnitAuditId() {
        return unitAuditId;
    }

    public void setUnitAuditId(String unitAuditId) {
        this.unitAuditId = unitAuditId;
    }

    public String getUnionAuditId() {
        return unionAuditId;
    }

    public void setUnionAuditId(String unionAuditId) {
        this.unionAuditId = unionAuditId;
    }

    public String getPartyAuditId() {
        return partyAuditId;
    }

    public void setPartyAuditId(String partyAuditId) {
        this.partyAuditId = partyAuditId;
    }

    public String getSchoolAuditId() {
        return schoolAuditId;
    }

    public void setSchoolAuditId(String schoolAuditId) {
        this.schoolAuditId = schoolAuditId;
    }

    /**
     * files 列：JSON 文本与 List<Sys_file> 互转
     */
    public static class FilesAdaptor implements ValueAdaptor {

        /**
         * Reads the column as text. A SQL NULL gives a null list; anything else is parsed as a
         * JSON array of Sys_file, so [{"filename":"a.pdf","filepath":"/x/a.pdf"}] gives one
         * element.
         */
        @Override
        public Object get(ResultSet rs, String colName) throws SQLException {
            String json = rs.getString(colName);
            return json == null ? null : Json.fromJsonAsList(Sys_file.class, json);
        }

        /**
         * Null is written as a SQL NULL of type VARCHAR. Otherwise the list is serialised as tidy
         * JSON, which get parses back.
         */
        @Override
        public void set(PreparedStatement stat, Object obj, int index) throws SQLException {
            if (obj == null) {
                stat.setNull(index, Types.VARCHAR);
            } else {
                stat.setString(index, Json.toJson(obj, JsonFormat.tidy()));
            }
        }
    }
}
