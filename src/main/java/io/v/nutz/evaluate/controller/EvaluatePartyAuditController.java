/*
 * Serves the college-level party organization's review of evaluation applications: a paged list of
 * applications plus approve/reject, return and undo actions. Each decision inserts an Audit row
 * stamped with the current principal's id and loginname and links it through partyAuditId.
 * doReview moves stateId to 1800 on pass or 1750 on reject. returnBack moves it to 1400, and
 * rollBack deletes the linked audit and restores 1700. Approval notifies the holders of one fixed
 * role; rejection and return notify the applicant; all messages go through MsgApi's enterprise
 * WeChat tool.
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

/**
 * 评优评先二级单位（学院）党组织审核
 *
 */
@At("/platform/evaluate/audit/party")
@IocBean
@Ok("json:full")
public class EvaluatePartyAuditController {
    @Inject("EvaluateApply")
    private ViService<EvaluateApply> evaluateApplyViService;

    @Inject
    private Dao dao;

    @Inject
    private MsgApi msgApi;

    @At("")
    @RequiresPermissions("evaluate.audit.party")
    @Ok("beetl:/platform/evaluate/audit/party.html")
    public void index() {

    }

    @At
    @ViReturn
    public Object pageData(PageForm pageForm,
                           String honorType,
                           Integer year,
                           String isAudit,
                           String unitId,
                           String unionId,
                           String evaluateId) {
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
        // The optional filters narrow by evaluation, the applicant's union and unit, and the year
        // of applyTime.
        cnd.andExcludeEmpty("ha.evaluateId","=",evaluateId);
        cnd.andExcludeEmpty("us.unionid", "=", unionId);
        cnd.andExcludeEmpty("us.unitid", "=", unitId);
        cnd.andExcludeEmpty("YEAR(ha.applyTime)", "=", year);
        // honorType is added with plain and, so it is part of the condition on every call.
        cnd.and("ha.honorTypeId", "=", honorType);
        // Three views are possible. Blank isAudit lists applications this level has audited with
        // stateId above 1600, plus those waiting at 1700. "true" lists those with a non-empty
        // partyAuditId beyond 1400, and "false" lists only those at 1700. Any other value adds no
        // state filter.
        if (StrUtil.isBlank(isAudit)) {//加载全部
            cnd.and(Cnd.exps(Cnd.exps("partyAuditId","is not",null).and("ha.stateId",">",1600)).or("ha.stateId","=",1700));
        } else if (isAudit.equals("true")){
            cnd.and("partyAuditId","is not",null).and("partyAuditId","!=","").and("ha.stateId",">",1400);
        } else if (isAudit.equals("false")) {//加载待审核的
            cnd.and("ha.stateId", "=", 1700);
        }
        // 搜索字段名直接拼入SQL，只接受列名形式
        if (Vi.isNotBlank(pageForm.getSearchName(), pageForm.getSearchKeyword())
                && pageForm.getSearchName().matches("[A-Za-z0-9_.]+")) {
            // The regex admits only letters, digits, underscores and dots. For example,
            // "us.userName" is searched, while "name desc" is ignored.
            cnd.where().andLike(pageForm.getSearchName(), pageForm.getSearchKeyword());
        }
        // Newest applications are listed first; the page number and size come from pageForm.
        cnd.desc("ha.applyTime");
        sql.setCondition(cnd);
        return evaluateApplyViService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }
    /**
     * 审核
     *
     */
    @At
    @ViReturn
    @RequiresPermissions("evaluate.audit.party")
    public Object doReview(String id,boolean pass,Audit audit) {
        // The auditor identity comes from the session principal, not from the submitted Audit.
        audit.setAuditor(ShiroUtil.getPrincipalProperty("id").toString());
        audit.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
        audit.setAuditPass(pass);
        // The audit is inserted first so its generated id can be linked on the application.
        audit = dao.insert(audit);
        // For example, pass=true stores stateId 1800 with the new audit id, and pass=false stores
        // 1750 with it.
        evaluateApplyViService.update(Chain.make("stateId",pass?1800:1750).add("partyAuditId",audit.getId()),Cnd.where("id","=",id));

        // The application is re-read after the update to get the applicant, applyTime and
        // evaluation for the message.
        EvaluateApply evaluateApply = dao.fetch(EvaluateApply.class, id);
        Sys_user applyUser = dao.fetch(Sys_user.class, evaluateApply.getUserId());//申请人
        Evaluate evaluate = dao.fetch(Evaluate.class,evaluateApply.getEvaluateId());
        if (pass){
            CndPlus cndPlus = CndPlus.create();
            Sql sql = Sqls.create("""
                    SELECT
                    	u.*
                    FROM
                    	sys_user_role ur
                    LEFT JOIN sys_user u ON ur.userid = u.id
                        $condition
                    """);
            //接收申请人所在学校党委管理员核实各单位审批结果
            cndPlus.andExcludeEmpty("ur.roleId","=","9b01918f873645048f8a85a4fc06d135");
            // Only the role id is filtered, so every holder of that role is notified, whatever
            // their unit or union.
            sql.setCondition(cndPlus);
            List<NutMap> userList = evaluateApplyViService.listMap(sql);
            for (NutMap map : userList) {
                String msg = "%s老师您好，%s老师于%s申请的【%s】评优评先需要您的审核！".formatted(map.getString("username"),applyUser.getUsername(),evaluateApply.getApplyTime(),evaluate.getName());
                ArrayList<Map> list = new ArrayList<>();
                list.add(Map.of("touser", map.getString("loginname")));
                msgApi.sendMsg(msg, list, List.of(Map.of("tool", MsgApi.sendTool.wechat_enterprise.name())));
            }
        }else {
            //驳回：告知申请人本人审批结果
            String msg = "%s老师您好，您于%s申请的【%s】评优评先，在院级党组织审核时被驳回！".formatted(applyUser.getUsername(),evaluateApply.getApplyTime(),evaluate.getName());
            // On rejection, only the applicant is messaged, addressed by loginname.
            ArrayList<Map> list = new ArrayList<>();
            list.add(Map.of("touser", applyUser.getLoginname()));
            msgApi.sendMsg(msg, list, List.of(Map.of("tool", MsgApi.sendTool.wechat_enterprise.name())));
        }
        return null;
    }

    /**
     * 退回
     *
     */
    @At
    @ViReturn
    @RequiresAuthentication
    @RequiresPermissions("evaluate.audit.party")
    @SLog(tag = "退回", param = true, result = true)
    public Object returnBack(String id,Boolean type,String userId,Audit audit) {
        // 填写（学院）党组织退回意见后，退回申请人
        audit.setAuditor(ShiroUtil.getPrincipalProperty("id").toString());
        // Like doReview, the auditor and loginname come from the principal, and the audit is
        // always recorded as not passed.
        audit.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
        audit.setAuditPass(false);
        audit = dao.insert(audit);

        // The applicant is fetched from the userId request parameter, not from the application
        // record.
        Sys_user applyUser = dao.fetch(Sys_user.class, userId);//申请人
        EvaluateApply evaluateApply = evaluateApplyViService.fetch(id);
        Evaluate evaluate = dao.fetch(Evaluate.class,evaluateApply.getEvaluateId());
        // stateId 1400 equals the draft state that saveForm gives new records. Resubmitting
        // through doSubmit then clears partyAuditId again.
        evaluateApplyViService.update(Chain.make("stateId",1400).add("partyAuditId",audit.getId()),Cnd.where("id","=",id));

        String msg = "%s老师您好，您于%s申请的【%s】评优评先，在院级党组织审核时被退回！".formatted(applyUser.getUsername(),evaluateApply.getApplyTime(),evaluate.getName());
        ArrayList<Map> list = new ArrayList<>();
        list.add(Map.of("touser", applyUser.getLoginname()));
        msgApi.sendMsg(msg, list, List.of(Map.of("tool", MsgApi.sendTool.wechat_enterprise.name())));
        return null;
    }
    /**
     * 撤回
     *
     */
    @At
    @ViReturn
    @RequiresAuthentication
    @RequiresPermissions("evaluate.audit.party")
    @SLog(tag = "撤回", param = true, result = true)
    public Object rollBack(String id,Boolean type) {
        // partyAuditId must be read before the update below nulls it; otherwise the audit row to
        // delete could not be found.
        EvaluateApply evaluateApply = evaluateApplyViService.fetch(id);
        // Deletes the linked row from the audit table by its id.
        dao.clear("audit",Cnd.NEW().and("id","=",evaluateApply.getPartyAuditId()));
        // Resets to 1700, the value the isAudit "false" view lists as waiting for this level.
        evaluateApplyViService.update(Chain.make("stateId",1700).add("partyAuditId",null),Cnd.where("id","=",id));
        return null;
    }
}
