/*
 * Reports on applications at stateId 1900: a filtered paged list, and a Word document of one
 * year's results rendered from a classpath template. exportResult runs three grouped queries for
 * that year: counts per evaluation, collective winners joined by union name, and individual
 * winners as unit and user pairs. It places the results under year, evaluateStr, evaluateList and
 * evaluateSingleList in one map. poi-tl renders that map, with HackLoopTableRenderPolicy expanding
 * the bound list keys into repeated table rows.
 */
package io.v.nutz.evaluate.controller;

import cn.hutool.core.util.StrUtil;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.HackLoopTableRenderPolicy;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;
import io.v.nutz.web.commons.slog.annotation.SLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/evaluate/summary")
@IocBean
@Ok("json:full")
public class EvaluateSummaryController {

    /**
     * Untyped ViService, used only to run the raw SQL queries below as maps.
     */
    @Inject
    private ViService viService;

    @At("")
    @RequiresPermissions("evaluate.summary")
    @Ok("beetl:/platform/evaluate/summary.html")
    public void index() {
    }

    /**
     * Uses the same joins as the school audit list plus the evaluation name, and is fixed to
     * stateId 1900. Every other filter goes through andExcludeEmpty.
     */
    @At
    @ViReturn
    @RequiresAuthentication
    @SLog(tag = "评优评先查询统计", param = true, result = true)
    public Object pageData(PageForm pageForm, Integer year, String unionId, String unitId, String honorType, String evaluateId) {
        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create("""
                SELECT
                	ea.*,
                	e.NAME AS evaluateName,
                	unit.NAME AS unitName,
                	un.unionName,
                	us.userName
                FROM
                	evaluate_apply ea
                	LEFT JOIN evaluate e ON e.id = ea.evaluateId
                	LEFT JOIN `user` us ON us.id = ea.userId
                	LEFT JOIN sys_unit unit ON ea.unitId = unit.id
                	LEFT JOIN sys_union un ON ea.unionId = un.id
                    $condition
                """);
        cnd.andExcludeEmpty("ea.evaluateId", "=", evaluateId);
        cnd.andExcludeEmpty("YEAR(ea.applyTime)", "=", year);
        cnd.andExcludeEmpty("ea.unionid", "=", unionId);
        cnd.andExcludeEmpty("us.unitid", "=", unitId);
        cnd.andExcludeEmpty("ea.honorTypeId", "=", honorType);
        cnd.and("ea.stateId", "=", 1900);
        cnd.desc("ea.applyTime");
        sql.setCondition(cnd);
        return viService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    /**
     * 导出word结果
     */
    @At
    @Ok("void")
    @RequiresAuthentication
    public void exportResult(String data, HttpServletResponse response) throws IOException {
        // Only the year key of the JSON is read, and every query below binds it through @year.
        NutMap dataMap = Json.fromJson(NutMap.class, data);
        Integer year = dataMap.getInt("year");
        NutMap map = new NutMap();
        map.put("year", year);
        // 获取评选项目及人数
        Sql countSql = Sqls.create("""
                SELECT
                	e.NAME AS evaluateName,
                	count(*) AS num
                FROM
                	evaluate_apply ea
                	LEFT JOIN evaluate e ON e.id = ea.evaluateId
                WHERE
                	stateId = '1900'
                	AND YEAR ( applyTime ) = @year
                GROUP BY
                	ea.evaluateId
                """).setParam("year", year);
        List<NutMap> list = viService.listMap(countSql);
        String evaluateStr = "";
        if (Lang.isNotEmpty(list)) {
            // Each row adds its count, the measure word 家 if the evaluation name contains 家
            // (otherwise 名), the name and a full-width comma. For example, rows (3, A) and (2, B家)
            // give "3名A，2家B家，".
            for (NutMap item : list) {
                evaluateStr += item.getString("num") + (item.getString("evaluateName").contains("家") ? "家" : "名") + item.getString("evaluateName") + "，";
            }
        }
        // This drops the trailing comma when there were rows; with none the string stays empty.
        map.put("evaluateStr", Lang.isNotEmpty(list) ? evaluateStr.substring(0, evaluateStr.length() - 1) : evaluateStr);
        // 获取评优评先集体信息
        Sql sql = Sqls.create("""
                SELECT
                	e.NAME AS evaluateName,
                	GROUP_CONCAT( un.unionName SEPARATOR '、' ) AS evaluateUnit
                FROM
                	evaluate_apply ea
                	LEFT JOIN evaluate e ON e.id = ea.evaluateId
                	LEFT JOIN `user` us ON us.id = ea.userId
                	LEFT JOIN sys_unit unit ON ea.unitId = unit.id
                	LEFT JOIN sys_union un ON ea.unionId = un.id
                WHERE
                	stateId = '1900'
                	AND YEAR ( applyTime ) = @year
                	AND ea.honorTypeId = '6b9e26a9467f49ae88fbd3951377e0f8'
                GROUP BY
                	ea.evaluateId
                """).setParam("year", year);
        List<NutMap> evaluateList = viService.listMap(sql);
        // GROUP_CONCAT gives null when a group has no union names, so null is replaced with an
        // empty string before rendering.
        evaluateList.forEach(item -> item.put("evaluateUnit", StrUtil.nullToEmpty(item.getString("evaluateUnit"))));
        map.put("evaluateList", evaluateList);
        // 获取评优评先个人信息
        Sql singleSql = Sqls.create("""
                SELECT
                	e.NAME AS evaluateName,
                	GROUP_CONCAT( unit.NAME, '：', us.username ) AS evaluateUserList
                FROM
                	evaluate_apply ea
                	LEFT JOIN evaluate e ON e.id = ea.evaluateId
                	LEFT JOIN `user` us ON us.id = ea.userId
                	LEFT JOIN sys_unit unit ON ea.unitId = unit.id
                	LEFT JOIN sys_union un ON ea.unionId = un.id
                WHERE
                	stateId = '1900'
                	AND YEAR ( applyTime ) = @year
                	AND ea.honorTypeId = '8a8b455b964a41f2bbf18a4896cbd83e'
                GROUP BY
                	ea.evaluateId
                """).setParam("year", year);
        List<NutMap> singleList = viService.listMap(singleSql);
        List<NutMap> evaluateSingleList = new ArrayList<>();
        for (NutMap item : singleList) {
            NutMap m = NutMap.NEW();
            String evaluateName = item.getString("evaluateName");
            String evaluateUserList = item.getString("evaluateUserList");
            if (StrUtil.isNotBlank(evaluateUserList)) {
                // GROUP_CONCAT joins the rows with commas, and each piece is "unit：username". For
                // example, "unitA：userA,unitB：userB" becomes two single-key rows for the nested
                // evaluateUserList table.
                String[] split = evaluateUserList.split(",");
                List<Map> userList = new ArrayList<>();
                for (String s : split) {
                    userList.add(Map.of("user", s));
                    m.put("evaluateUserList", userList);
                }
            } else {
                m.put("evaluateUserList", new ArrayList<>());
            }
            // Groups without users still get an empty evaluateUserList, so each entry the template
            // loops over has the key.
            m.put("evaluateName", evaluateName);
            evaluateSingleList.add(m);
        }
        map.put("evaluateSingleList", evaluateSingleList);
        HackLoopTableRenderPolicy policy = new HackLoopTableRenderPolicy();

        // All three list keys share one loop policy, so each list element becomes a copy of its
        // template table row.
        Configure config = Configure.newBuilder().bind("evaluateSingleList", policy).bind("evaluateList", policy).bind("evaluateUserList", policy).build();
        String fileName = "评优评先公示结果";
        response.addHeader("Content-Type", "application/octet-stream");
        // The UTF-8 bytes of the name are re-read as ISO-8859-1 so the header carries the raw
        // UTF-8 bytes.
        response.addHeader("Content-Disposition", "attachment; filename=\"" + new String((fileName + ".docx").getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + "\"");
        // The template is loaded from the classpath; the assert takes effect only when assertions
        // are enabled.
        InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/evaluate/evaluate.docx");
        assert inputStream != null;
        // try-with-resources closes both the template stream and the compiled template after
        // rendering into the response.
        try (inputStream; XWPFTemplate template = XWPFTemplate.compile(inputStream, config)) {
            template.render(map, response.getOutputStream());
        }
    }
}
