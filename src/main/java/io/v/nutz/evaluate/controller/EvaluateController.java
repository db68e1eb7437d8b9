/*
 * Serves the add and manage pages for evaluations, and JSON endpoints to search, fetch, create,
 * edit and delete them, plus two lookup lists used by the forms. doHandle chooses between create
 * and edit by whether the posted evaluation has an id. It passes the participation range rows to
 * EvaluateService together with the evaluation. getUnions counts members per union. getHonor
 * builds a two-level honor tree from honor_basic_settings under the root coded H1000.
 */
package io.v.nutz.evaluate.controller;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.evaluate.models.Evaluate;
import io.v.nutz.evaluate.service.EvaluateService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.web.commons.slog.annotation.SLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

/**
 * 评优评先添加
 *
 */
@At("/platform/evaluate")
@Ok("json:full")
@IocBean
public class EvaluateController {

    @Inject
    private EvaluateService evaluateService;

    @At
    @RequiresAuthentication
    @RequiresPermissions("evaluate.add")
    @Ok("beetl:/platform/evaluate/evaluate_add.html")
    public void add() {

    }

    @At
    @RequiresAuthentication
    @RequiresPermissions("evaluate.manage")
    @Ok("beetl:/platform/evaluate/evaluateManage.html")
    public void manage() {

    }

    /**
     * 查询
     *
     * @param pageForm
     * @param year
     * @return
     */
    @At
    @ViReturn
    @RequiresAuthentication
    @SLog(tag = "评优评先查询", param = true, result = true)
    public Object pageData(PageForm pageForm, String year, String evaluateId) {
        Cnd cnd = Cnd.NEW();
        // andEX skips empty values, so the start year and the id filter only when given. groupBy
        // e.id collapses the query's rows to one per evaluation.
        cnd.andEX("year(startTime)", "=", year);
        cnd.andEX("e.id", "=", evaluateId);
        cnd.groupBy("e.id");
        return evaluateService.pageData(pageForm, cnd);
    }

    /**
     * 评优评先带参与范围条件查询
     *
     * @param userId
     * @return
     */
    @At
    @ViReturn
    @RequiresAuthentication
    @SLog(tag = "评优评先带参与范围条件查询", param = true, result = true)
    public Object getEvaluateList(String userId) {
        // The userId is passed to the service unchanged; the range filtering happens there.
        return evaluateService.getEvaluateList(userId);
    }

    /**
     * 新增、修改评优评先
     *
     * @param range
     * @return
     */
    @At
    @ViReturn
    @RequiresAuthentication
    @SLog(tag = "评优评先新增、修改", param = true, result = true)
    public Object doHandle(@Param("evaluate") Evaluate evaluate, @Param("::data") List<NutMap> range) {
        // A blank id means a new evaluation. Otherwise the same range list is handed to edit for
        // the existing record.
        if (StrUtil.isBlank(evaluate.getId())) {
            evaluateService.add(evaluate, range);
        } else {
            evaluateService.edit(evaluate, range);
        }
        return null;
    }

    /**
     * 根据id查询评优评先
     *
     * @param id
     * @return
     */
    @At
    @ViReturn
    @RequiresAuthentication
    @SLog(tag = "根据id查询评优评先", param = true, result = true)
    public Object findOne(String id) {
        if (StrUtil.isBlank(id)) {
            return Result.error("参数错误");
        }
        return evaluateService.findOne(id);
    }

    /**
     * 获取所有基层党组织
     *
     * @return
     */
    @At
    @ViReturn
    public Object getUnions() {
        // For each union, counts the users whose member column is 1. Through the LEFT JOIN, a
        // union with no users still appears, with a count of 0.
        Sql sql = Sqls.create("""
                SELECT
                	gh.*,
                	sum( CASE WHEN u.member = 1 THEN 1 ELSE 0 END ) memberCount
                FROM
                	sys_union gh
                	LEFT JOIN `user` u ON u.unionid = gh.id
                	GROUP BY gh.id
                """);
        return evaluateService.list(sql);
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
    @RequiresPermissions("evaluate.manage")
    public Object doDelete(String id) {
        // Deletes by id through clear, guarded only by the evaluate.manage permission.
        return evaluateService.clear(Cnd.where("id", "=", id));
    }

    /**
     * 获取荣誉列表
     *
     * @return
     */
    @At
    @ViReturn
    public Object getHonor() {
        // h1 is the single root coded H1000, h2 its children and h3 their children. Each row is an
        // h3 leaf carrying its h2 parent's name as parentName.
        Sql sql = Sqls.create("""
                SELECT
                	h2.NAME AS parentName,
                    h3.id as `value`,
                    h3.parentId,
                    h3.name as label
                FROM
                	honor_basic_settings h1
                	LEFT JOIN honor_basic_settings h2 ON h1.id = h2.parentId
                	LEFT JOIN honor_basic_settings h3 ON h2.id = h3.parentId
                WHERE
                	h1.CODE = 'H1000'
                $condition
                """);
        // The same Sql object is reused. This first run orders the leaves by h3.code and is read
        // into list before the condition is replaced.
        List<NutMap> list = evaluateService.listMap(sql.setCondition(Cnd.NEW().asc("h3.code")));
        // The second condition replaces the first and groups by parentId, giving one row per h2
        // parent ordered by h2.code.
        List<NutMap> parentList = evaluateService.listMap(sql.setCondition(Cnd.NEW().groupBy("parentId").asc("h2.code")));

        List<NutMap> result = new ArrayList<>();
        parentList.forEach(item -> {
            NutMap m = new NutMap();
            m.put("value", item.getString("parentId"));
            m.put("label", item.getString("parentName"));
            // For example, parent p1 with leaves a and b becomes {value: p1, label: its name,
            // children: [a, b]}. Rows whose parentId is null never match any parent.
            List<NutMap> collect = list.stream().filter(o -> o.getString("parentId") != null && o.getString("parentId").equals(item.getString("parentId"))).collect(Collectors.toList());
            m.put("children", collect);
            result.add(m);
        });
        return result;
    }
}
