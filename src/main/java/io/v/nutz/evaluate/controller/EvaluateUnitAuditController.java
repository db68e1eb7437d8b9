/*
 * Serves the unit-level review, whose approval feeds the union step: a page route, a paged listing
 * limited to the caller's unit unless the caller has sysadmin, and approve/reject, return and undo
 * actions. Each action writes an Audit row for the current principal and stores its id in
 * unitAuditId with a new stateId. Approval sets stateId 1600, the value the union listing treats
 * as waiting, and messages users under a fixed role in the reviewer's union; rejection (1550) and
 * return (1400) message the applicant. rollBack deletes the Audit row and sets stateId to 1500 or
 * 1600 depending on its flag.
 */
package io.v.nutz.evaluate.controller;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.MsgApi;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.evaluate.models.Evaluate;
import io.v.nutz.evaluate.models.EvaluateApply;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.models.Sys_unit;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.web.commons.slog.annotation.SLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/evaluate/audit/unit")
@Ok("json:full")
public class EvaluateUnitAuditController {

    @Inject("EvaluateApply")
    private ViService<EvaluateApply> evaluateApplyViService;
    @Inject
    private Dao dao;
    @Inject
    private MsgApi msgApi;

    @At("")
    @Ok("beetl:/platform/evaluate/audit/unit.html")
    @RequiresPermissions("evaluate.audit.unit")
    public void index() {
    }

    /**
     * Builds the same joined query as the union listing, then adds the unit restriction, the
     * optional filters and the state clause before returning one page, newest applyTime first.
     */
    @At
    @ViReturn
    public Object pageData(PageForm pageForm, String honorType, String isAudit, Integer year, String evaluateId, String unionId, String unitId) {
        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create("""
                SELECT
                    us.userName,
                	ha.*,
                	state.stateName,
                	state.stateColor,
                	unit.NAME as unitName,
                	un.unionName
                FROM
                	`evaluate_apply` ha
                	LEFT JOIN `user` us ON us.id = ha.userId
                	LEFT JOIN sys_unit unit ON ha.unitId = unit.id
                	LEFT JOIN sys_union un ON ha.unionId = un.id
                	LEFT JOIN audit_state state ON state.stateId=ha.stateId
                $condition
                """);
        // 非系统管理员只能查看本单位的申请
        if (!ShiroUtil.hasRole("sysadmin")) {
            // The unit comes from the principal's unit property. It combines with the optional
            // unitId filter below, so a non-admin who asks for another unit gets no rows.
            cnd.and("ha.unitId", "=", ((Sys_unit) ShiroUtil.getPrincipalProperty("unit")).getId());
        }
        cnd.andExcludeEmpty("ha.evaluateId", "=", evaluateId);
        // Unit and union filters use the application's own unitId and unionId columns.
        cnd.andExcludeEmpty("ha.unitId", "=", unitId);
        cnd.andExcludeEmpty("ha.unionId", "=", unionId);
        cnd.andExcludeEmpty("YEAR(ha.applyTime)", "=", year);
        // A blank isAudit matches rows where unitAuditId is set and stateId is above 1400, or
        // where stateId is exactly 1500. For example, a rejected row at 1550 matches the first
        // branch, and a new row at 1500 matches the second.
        if (StrUtil.isBlank(isAudit)) {
            cnd.and(Cnd.exps(
                    Cnd.exps("unitAuditId", "is not", null)
                            .and("ha.stateId", ">", 1400)
            ).or("ha.stateId", "=", 1500));
        } else if (isAudit.equals("true")) {
            // Reviewed rows only; a row returned to 1400 fails the stateId test even though
            // unitAuditId is set.
            cnd.and("unitAuditId", "is not", null).and("unitAuditId", "!=", "").and("ha.stateId", ">", 1400);
        } else if (isAudit.equals("false")) {
            // Waiting rows only, at stateId 1500; any other isAudit value adds no state clause.
            cnd.and("ha.stateId", "=", 1500);
        }
        // The column name is accepted only if it matches the identifier pattern; otherwise the
        // keyword is ignored.
        if (Vi.isNotBlank(pageForm.getSearchName(), pageForm.getSearchKeyword())
                && pageForm.getSearchName().matches("[A-Za-z0-9_.]+")) {
            cnd.where().andLike(
                    pageForm.getSearchName(),
                    pageForm.getSearchKeyword()
            );
        }
        // 按照申请时间排序
        cnd.desc("ha.applyTime");
        sql.setCondition(cnd);
        return evaluateApplyViService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    /**
     * The Audit insert must come first so its id can be stored in unitAuditId; the reads after the
     * update serve only the messages.
     */
    @At
    @ViReturn
    @RequiresPermissions("evaluate.audit.unit")
    public Object doReview(String id, boolean pass, Audit audit) {
        audit.setAuditor(ShiroUtil.getPrincipalProperty("id").toString());
        audit.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
        audit.setAuditPass(pass);
        audit = dao.insert(audit);
        // 1600 places the row in the union listing's waiting set, and 1550 marks a rejection here;
        // unitAuditId links the new Audit row for rollBack.
        evaluateApplyViService.update(
                Chain.make("stateId", pass ? 1600 : 1550)
                        .add("unitAuditId", audit.getId()),
                Cnd.where("id", "=", id)
        );
        EvaluateApply evaluateApply = dao.fetch(EvaluateApply.class, id);
        Sys_user applyUser = dao.fetch(Sys_user.class, evaluateApply.getUserId());
        Evaluate evaluate = dao.fetch(Evaluate.class, evaluateApply.getEvaluateId());
        // 审核通过消息
        if (pass) {
            // Recipients hold a different fixed role id from the one the union step uses, again
            // within the reviewer's union from the principal.
            CndPlus cndPlus = CndPlus.create();
            Sql sql = Sqls.create("""
                    SELECT
                    	u.*
                    FROM
                    	sys_user_role ur
                    LEFT JOIN sys_user u ON ur.userid = u.id
                        $condition
                    """);
            cndPlus.andExcludeEmpty(
                    "ur.roleId",
                    "=",
                    "5d342e614e9a48288d50154bcdcc75d3"
            );
            cndPlus.andExcludeEmpty(
                    "ur.unionId",
                    "=",
                    ((Sys_union) ShiroUtil.getPrincipalProperty("union")).getId()
            );
            sql.setCondition(cndPlus);
            List<NutMap> userList = evaluateApplyViService.listMap(sql);
            // Each recipient gets a separate wechat_enterprise message addressed by loginname; no
            // rows means no messages.
            for (NutMap map : userList) {
                String msg = "%s老师您好，%s老师于%s申请的【%s】评优评先需要您的审核！".formatted(
                        map.getString("username"),
                        applyUser.getUsername(),
                        evaluateApply.getApplyTime(),
                        evaluate.getName()
                );
                ArrayList<Map> list = new ArrayList<>();
                list.add(Map.of("touser", map.getString("loginname")));
                msgApi.sendMsg(
                        msg,
                        list,
                        List.of(Map.of("tool", MsgApi.sendTool.wechat_enterprise.name()))
                );
            }
        } else {
            // 审核拒绝消息
            String msg = "%s老师您好，您于%s申请的【%s】评优评先，在单位审核时被驳回！".formatted(
                    applyUser.getUsername(),
                    evaluateApply.getApplyTime(),
                    evaluate.getName()
            );
            ArrayList<Map> list = new ArrayList<>();
            list.add(Map.of("touser", applyUser.getLoginname()));
            msgApi.sendMsg(
                    msg,
                    list,
                    List.of(Map.of("tool", MsgApi.sendTool.wechat_enterprise.name()))
            );
        }
        return null;
    }

    /**
     * Returns the application to stateId 1400. The applicant is the userId parameter, and the
     * application is read before the update.
     */
    @At
    @ViReturn
    @RequiresAuthentication
    @RequiresPermissions("evaluate.audit.unit")
    @SLog(tag = "退回", param = true, result = true)
    public Object returnBack(String id, Boolean type, String userId, Audit audit) {
        audit.setAuditor(ShiroUtil.getPrincipalProperty("id").toString());
        audit.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
        audit.setAuditPass(false);
        audit = dao.insert(audit);
        Sys_user applyUser = dao.fetch(Sys_user.class, userId);
        EvaluateApply evaluateApply = evaluateApplyViService.fetch(id);
        Evaluate evaluate = dao.fetch(Evaluate.class, evaluateApply.getEvaluateId());
        // unitAuditId now points at this return's audit, replacing any earlier review id.
        evaluateApplyViService.update(
                Chain.make("stateId", 1400)
                        .add("unitAuditId", audit.getId()),
                Cnd.where("id", "=", id)
        );
        String msg = "%s老师您好，您于%s申请的【%s】评优评先，在单位审核时被退回！".formatted(
                applyUser.getUsername(),
                evaluateApply.getApplyTime(),
                evaluate.getName()
        );
        ArrayList<Map> list = new ArrayList<>();
        list.add(Map.of("touser", applyUser.getLoginname()));
        msgApi.sendMsg(
                msg,
                list,
                List.of(Map.of("tool", MsgApi.sendTool.wechat_enterprise.name()))
        );
        return null;
    }

    /**
     * Deletes the Audit row linked in unitAuditId before nulling the column, because afterwards
     * the id would be lost.
     */
    @At
    @ViReturn
    @RequiresAuthentication
    @RequiresPermissions("evaluate.audit.unit")
    @SLog(tag = "撤回", param = true, result = true)
    public Object rollBack(String id, Boolean type) {
        EvaluateApply evaluateApply = evaluateApplyViService.fetch(id);
        dao.clear("audit", Cnd.NEW().and("id", "=", evaluateApply.getUnitAuditId()));
        // A true type sets 1500, which this listing shows as waiting; a false type sets 1600,
        // which the union listing shows as waiting.
        evaluateApplyViService.update(
                Chain.make("stateId", type ? 1500 : 1600)
                        .add("unitAuditId", null),
                Cnd.where("id", "=", id)
        );
        return null;
    }

}
