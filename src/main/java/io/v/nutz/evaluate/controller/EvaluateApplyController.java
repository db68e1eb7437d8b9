/*
 * Serves the apply page and the JSON endpoints for evaluation applications: paged search, draft
 * saving, submission, lookup, deletion, and two read-only lists. saveForm stores a draft at
 * stateId 1400. doSubmit stores or resubmits an application at 1500 or 1600, chosen by comparing
 * the honor type with one fixed id. Only when doSubmit creates a new record does it notify
 * reviewers through enterprise WeChat. The same honor-type test picks the reviewers: either
 * holders of one fixed role in the submitter's unit, or holders of another fixed role in the
 * submitter's union, both taken from the Shiro principal.
 */
package io.v.nutz.evaluate.controller;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import cn.wizzer.framework.base.Result;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.MsgApi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.evaluate.models.Evaluate;
import io.v.nutz.evaluate.models.EvaluateApply;
import io.v.nutz.evaluate.service.EvaluateApplyService;
import io.v.nutz.modules.models.PageForm;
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
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 评优评先申请
 *
 */
@At("/platform/evaluate/apply")
@Ok("json:full")
@IocBean
public class EvaluateApplyController {

    @Inject
    private EvaluateApplyService evaluateApplyService;

    @Inject
    private Dao dao;


    @Inject
    private MsgApi msgApi;
    @At("")
    @RequiresAuthentication
    @RequiresPermissions("evaluate.apply")
    @Ok("beetl:/platform/evaluate/evaluateApply.html")
    public void index() {

    }

    @At
    @ViReturn
    @RequiresAuthentication
    @SLog(tag = "评优评先查询", param = true, result = true)
    public Object pageData(PageForm pageForm,
                           String year,
                           String evaluateId,
                           String honorType) {
        // andEX drops a clause whose value is empty, so year, evaluateId and honorType each filter
        // only when supplied. The aliases app and e refer to tables in the query that
        // EvaluateApplyService.pageData runs.
        Cnd cnd = Cnd.NEW();
        cnd.andEX("app.evaluateId","=",evaluateId);
        cnd.andEX("year(applyTime)","=",year);
        cnd.andEX("e.honorTypeId","=",honorType);
        return evaluateApplyService.pageData(pageForm, cnd);
    }


    @At
    @ViReturn
    @RequiresAuthentication
    @SLog(tag = "保存评优评先", param = true, result = true)
    public Object saveForm(EvaluateApply evaluateApply) {

        // A non-blank id means an existing draft. updateIgnoreNull writes only the non-null fields
        // of the form, so the stored applyTime and stateId are kept.
        if (Strings.isNotBlank(evaluateApply.getId())) {
            //修改
            evaluateApplyService.updateIgnoreNull(evaluateApply);
        } else {
            //新增
            evaluateApply.setApplyTime(DateUtil.getDate());
            // New drafts start at stateId 1400, the same value that returnBack in
            // EvaluatePartyAuditController sets, so a returned application ends up in this draft
            // state.
            evaluateApply.setStateId(1400);
            evaluateApplyService.insert(evaluateApply);
        }
        return null;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    @SLog(tag = "申请评优评先新增、修改", param = true, result = true)
    public Object doSubmit(EvaluateApply evaluateApply) {
        // On resubmission the stateId is recomputed from the honor type: 1500 when it equals the
        // fixed id, otherwise 1600.
        if (Strings.isNotBlank(evaluateApply.getId())) {
            //修改
            evaluateApply.setStateId("8a8b455b964a41f2bbf18a4896cbd83e".equals(evaluateApply.getHonorTypeId())?1500:1600);
            // Clearing all four audit ids detaches earlier review records, so the application goes
            // through review again with no recorded decisions.
            evaluateApply.setUnitAuditId(null);
            evaluateApply.setUnionAuditId(null);
            evaluateApply.setPartyAuditId(null);
            evaluateApply.setSchoolAuditId(null);
            // Plain update writes null fields as well, which is what stores the cleared audit ids.
            // This path sends no notifications.
            evaluateApplyService.update(evaluateApply);
        } else {
            // applyTime is set before the insert because it is later formatted into the
            // notification text.
            evaluateApply.setApplyTime(DateUtil.getDate());
            evaluateApply.setStateId("8a8b455b964a41f2bbf18a4896cbd83e".equals(evaluateApply.getHonorTypeId())?1500:1600);
            evaluateApplyService.insert(evaluateApply);
            Sql sql;
            CndPlus cndPlus = CndPlus.create();

            // Repeats the honor-type test used for stateId, so the notified group matches the
            // state just stored.
            if("8a8b455b964a41f2bbf18a4896cbd83e".equals(evaluateApply.getHonorTypeId())){
                sql = Sqls.create("""
                SELECT
                    su.*
                FROM
                   sys_user su
                LEFT JOIN sys_user_role sur ON sur.userId = su.id
                    $condition
                """);
                cndPlus.andExcludeEmpty("sur.roleId","=","dd35baa967f84bcca823ec7e72be2ec8");
                // The unit id comes from the logged-in user's principal, so only reviewers in the
                // submitter's own unit are selected.
                cndPlus.andExcludeEmpty("su.unitid","=", ((Sys_unit) ShiroUtil.getPrincipalProperty("unit")).getId());
            }else{
                sql = Sqls.create("""
                SELECT
                	u.*
                FROM
                	sys_user_role ur
                LEFT JOIN sys_user u ON ur.userid = u.id
                    $condition
                """);
                //基层党组织接收，申请人所在基层党组织或用人单位的基层党组织管理员；
                cndPlus.andExcludeEmpty("ur.roleId","=","5d342e614e9a48288d50154bcdcc75d3");
                // The union id comes from the principal, restricting recipients to the submitter's
                // union.
                cndPlus.andExcludeEmpty("ur.unionId","=", ((Sys_union) ShiroUtil.getPrincipalProperty("union")).getId());
            }

            // The condition fills the $condition placeholder in whichever query was chosen above.
            sql.setCondition(cndPlus);
            List<NutMap> userList = evaluateApplyService.listMap(sql);

            // The applicant and the evaluation are fetched once, outside the loop, using the ids
            // carried on the submitted form.
            Sys_user applyUser = dao.fetch(Sys_user.class,evaluateApply.getUserId());
            Evaluate evaluate = dao.fetch(Evaluate.class,evaluateApply.getEvaluateId());
            // One message goes to each matched reviewer, addressed by loginname, using only the
            // enterprise WeChat tool. An empty userList sends nothing.
            for (NutMap map : userList) {
                String msg = "%s老师您好，%s老师于%s申请的【%s】评优评先需要您的审核！".formatted(map.getString("username"),applyUser.getUsername(),evaluateApply.getApplyTime(),evaluate.getName());
                ArrayList<Map> list = new ArrayList<>();
                list.add(Map.of("touser", map.getString("loginname")));
                msgApi.sendMsg(msg, list, List.of(Map.of("tool", MsgApi.sendTool.wechat_enterprise.name())));
            }
        }
        return null;
    }

    /**
     * 根据Id查询
     *
     * @param id
     * @return
     */
    @At
    @ViReturn
    @RequiresAuthentication
    @SLog(tag = "查询评优评先", param = true, result = true)
    public Object findOne(String id) {
        // A blank id is answered with an error Result and never reaches the service.
        if (StrUtil.isBlank(id)) {
            return Result.error("参数错误");
        }
       return evaluateApplyService.findOne(id);
    }

    /**
     * 删除评优评先
     *
     * @param id
     * @return
     */
    @At
    @ViReturn
    @RequiresAuthentication
    @SLog(tag = "删除评优评先", param = true, result = true)
    public Object doDelete(String id) {
        // The same blank-id guard as findOne keeps an empty id away from the delete.
        if (StrUtil.isBlank(id)) {
            return Result.error("参数错误");
        }
        return evaluateApplyService.doDelete(id);
    }

    /**
     * 获取荣誉列表
     *
     * @return
     */
    @At
    @ViReturn
    @RequiresAuthentication
    @SLog(tag = "查询荣誉列表", param = true, result = true)
    public Object getHonor() {
        // Lists the current user's honors, with the prize name resolved through
        // honor_basic_settings, newest grantDate first.
        Sql sql = Sqls.create("""
                SELECT
                	h.*,
                	hbs.NAME as prizeName
                FROM
                	honor h
                	LEFT JOIN honor_basic_settings hbs ON h.prize = hbs.id
                    $condition
                """);
        Cnd cnd = Cnd.NEW();
        // The userId comes from the principal rather than from a request parameter, so callers see
        // only their own honors.
        cnd.and("h.userId", "=", ShiroUtil.getPrincipalProperty("id"));
        cnd.desc("h.grantDate");
        sql.setCondition(cnd);
        return evaluateApplyService.listMap(sql);
    }

    /**
     * 根据年份查询，返回评优评先
     *
     * @param year
     * @return
     */
    @At
    @ViReturn
    @RequiresAuthentication
    @SLog(tag = "根据年份查询荣誉列表", param = true, result = true)
    public Object getEvaluateByYear(Integer year) {
        Sql sql = Sqls.create("""
                SELECT
                	ea.*,
                	e.name as evaluateName
                FROM
                	evaluate_apply ea
                LEFT JOIN
                    evaluate e on e.id = ea.evaluateId
                    $condition
                """);
        Cnd cnd = Cnd.NEW();

        cnd.and("year(applyTime)", "=", year);
        // Grouping by evaluateId gives one row per evaluation applied for in that year, ordered by
        // applyTime descending.
        cnd.groupBy("ea.evaluateId");
        cnd.desc("applyTime");
        sql.setCondition(cnd);
        return evaluateApplyService.listMap(sql);
    }
}
