/*
 * Serves the school-level review step for evaluation applications: a filtered list, pass, reject,
 * send-back and undo actions, an Excel export of the list, and a zip of applicants' attached
 * files. Each decision first inserts an Audit row and then writes that row's id into the
 * application's schoolAuditId along with a new stateId. This lets rollBack find the school audit
 * record and delete it. doReview and returnBack notify the applicant through MsgApi after
 * updating. pageData and exportTableData build the same joined query but apply different state
 * filters for the same isAudit value.
 */
package io.v.nutz.evaluate.controller;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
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
import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUnionService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.util.ViTool;
import io.v.nutz.web.commons.slog.annotation.SLog;
import io.v.nutz.web.commons.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/evaluate/audit/school")
@IocBean
@Ok("json:full")
public class EvaluateSchoolAuditController {
    /**
     * Generic service bound to the EvaluateApply bean; used to fetch and update applications and
     * to run the list queries as maps.
     */
    @Inject("EvaluateApply")
    private ViService<EvaluateApply> evaluateApplyViService;
    @Inject("Evaluate")
    private ViService<Evaluate> evaluateViService;
    @Inject
    private Dao dao;
    /**
     * Sends the applicant notifications after doReview and returnBack.
     */
    @Inject
    private MsgApi msgApi;
    @Inject
    private SysUserService sysUserService;
    @Inject
    private SysUnionService sysUnionService;
    /**
     * Source of attachment content; downloadAnnex pulls each Sys_file by its filepath.
     */
    @Inject
    private FtpService ftpService;

    @At("")
    @RequiresPermissions("evaluate.audit.school")
    @Ok("beetl:/platform/evaluate/audit/school.html")
    public void index() {
    }

    /**
     * Returns one page of applications joined with applicant name, state name and colour, unit
     * name and union name. The filters are ANDed into the $condition placeholder, and rows are
     * ordered newest applyTime first.
     */
    @At
    @ViReturn
    public Object pageData(PageForm pageForm, String honorType, Integer year, String isAudit, String unitId, String unionId, String evaluateId) {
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
        cnd.andExcludeEmpty("ha.evaluateId", "=", evaluateId);
        cnd.andExcludeEmpty("us.unionid", "=", unionId);
        cnd.andExcludeEmpty("us.unitid", "=", unitId);
        cnd.andExcludeEmpty("YEAR(ha.applyTime)", "=", year);
        // honorType is added with plain and, unlike the andExcludeEmpty filters above it.
        cnd.and("ha.honorTypeId", "=", honorType);
        // A blank isAudit keeps rows that have a schoolAuditId and a stateId above 1700, plus
        // every row at 1800. "true" keeps rows with a non-null, non-empty schoolAuditId and a
        // stateId above 1400. "false" keeps only rows at 1800. Any other value adds no state
        // filter. For example, a row at 1850 with an audit id appears under blank and "true",
        // while a row at 1400 appears under neither.
        if (StrUtil.isBlank(isAudit)) {
            cnd.and(Cnd.exps(Cnd.exps("schoolAuditId", "is not", null).and("ha.stateId", ">", 1700)).or("ha.stateId", "=", 1800));
        } else if (isAudit.equals("true")) {
            cnd.and("schoolAuditId", "is not", null).and("schoolAuditId", "!=", "").and("ha.stateId", ">", 1400);
        } else if (isAudit.equals("false")) {
            cnd.and("ha.stateId", "=", 1800);
        }
        // Search applies only when both searchName and keyword are given and the name consists of
        // letters, digits, underscore and dot. The name is passed to andLike as the column, not as
        // a bound value.
        if (Vi.isNotBlank(pageForm.getSearchName(), pageForm.getSearchKeyword())
                && pageForm.getSearchName().matches("[A-Za-z0-9_.]+")) {
            cnd.where().andLike(pageForm.getSearchName(), pageForm.getSearchKeyword());
        }
        cnd.desc("ha.applyTime");
        sql.setCondition(cnd);
        return evaluateApplyViService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    /**
     * Records the school decision for one application and notifies the applicant. The Audit's
     * auditor and login name come from the current Shiro principal, not from the request.
     */
    @At
    @ViReturn
    @RequiresPermissions("evaluate.audit.school")
    public Object doReview(String id, boolean pass, Audit audit) {
        EvaluateApply evaluateApply = evaluateApplyViService.fetch(id);
        Sys_user applyUser = dao.fetch(Sys_user.class, evaluateApply.getUserId());
        Evaluate evaluate = dao.fetch(Evaluate.class, evaluateApply.getEvaluateId());
        audit.setAuditor(ShiroUtil.getPrincipalProperty("id").toString());
        audit.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
        audit.setAuditPass(pass);
        // The insert must come first, so the generated Audit id exists when it is stored in
        // schoolAuditId.
        audit = dao.insert(audit);
        // A pass sets stateId 1900 and a reject sets 1850. In both cases schoolAuditId now points
        // at the new Audit row, which rollBack later deletes.
        evaluateApplyViService.update(Chain.make("stateId", pass ? 1900 : 1850).add("schoolAuditId", audit.getId()), Cnd.where("id", "=", id));
        String msg = "";
        // The template is filled in order with the applicant's username, applyTime and the
        // evaluation name. The two texts differ only in saying the application passed or was
        // rejected at school union review.
        if (pass) msg = "%s老师您好，您于%s申请的【%s】评优评先已经审核通过！";
        else msg = "%s老师您好，您于%s申请的【%s】评优评先，在校工会审核时被驳回！";
        msg = msg.formatted(applyUser.getUsername(), evaluateApply.getApplyTime(), evaluate.getName());
        ArrayList<Map> list = new ArrayList<>();
        // The recipient is addressed by login name, and delivery uses only the wechat_enterprise
        // send tool.
        list.add(Map.of("touser", applyUser.getLoginname()));
        msgApi.sendMsg(msg, list, List.of(Map.of("tool", MsgApi.sendTool.wechat_enterprise.name())));
        return null;
    }

    /**
     * 校级审核时退回操作
     */
    @At
    @ViReturn
    @RequiresAuthentication
    @RequiresPermissions("evaluate.audit.school")
    @SLog(tag = "退回", param = true, result = true)
    public Object returnBack(String id, Boolean type, String userId, Audit audit) {
        // Stores a non-passing Audit, sets stateId 1400 and tells the applicant the application
        // was sent back. The recipient is looked up from the userId parameter, not from the
        // application's own userId.
        audit.setAuditor(ShiroUtil.getPrincipalProperty("id").toString());
        audit.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
        audit.setAuditPass(false);
        audit = dao.insert(audit);
        Sys_user applyUser = dao.fetch(Sys_user.class, userId);
        EvaluateApply evaluateApply = evaluateApplyViService.fetch(id);
        Evaluate evaluate = dao.fetch(Evaluate.class, evaluateApply.getEvaluateId());
        evaluateApplyViService.update(Chain.make("stateId", 1400).add("schoolAuditId", audit.getId()), Cnd.where("id", "=", id));
        String msg = "%s老师您好，您于%s申请的【%s】评优评先，在校工会审核时被退回！".formatted(applyUser.getUsername(), evaluateApply.getApplyTime(), evaluate.getName());
        ArrayList<Map> list = new ArrayList<>();
        list.add(Map.of("touser", applyUser.getLoginname()));
        msgApi.sendMsg(msg, list, List.of(Map.of("tool", MsgApi.sendTool.wechat_enterprise.name())));
        return null;
    }

    /**
     * 校级审核时撤回操作
     */
    @At
    @ViReturn
    @RequiresAuthentication
    @RequiresPermissions("evaluate.audit.school")
    @SLog(tag = "撤回", param = true, result = true)
    public Object rollBack(String id, Boolean type) {
        // The application must be read before the update, because the update clears schoolAuditId,
        // the only link to the Audit row being deleted.
        EvaluateApply evaluateApply = evaluateApplyViService.fetch(id);
        dao.clear("audit", Cnd.NEW().and("id", "=", evaluateApply.getSchoolAuditId()));
        // Back at stateId 1800 with no school audit, the application again matches the blank and
        // "false" isAudit filters in pageData.
        evaluateApplyViService.update(Chain.make("stateId", 1800).add("schoolAuditId", null), Cnd.where("id", "=", id));
        return null;
    }

    /**
     * 导出审核数据列表
     */
    @At
    @Ok("void")
    public void exportTableData(String data, HttpServletResponse response) {
        // The filters arrive as one JSON string with the same keys as pageData's parameters, plus
        // honorTypeBoolean, which picks the column layout.
        NutMap map = Json.fromJson(NutMap.class, data);
        String honorType = map.getString("honorType");
        Integer year = map.getAs("year", Integer.class);
        String isAudit = map.getString("isAudit");
        String unitId = map.getString("unitId");
        String unionId = map.getString("unionId");
        Boolean honorTypeBoolean = map.getBoolean("honorTypeBoolean");
        String evaluateId = map.getString("evaluateId");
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
        cnd.andExcludeEmpty("ha.evaluateId", "=", evaluateId);
        cnd.andExcludeEmpty("us.unionid", "=", unionId);
        cnd.andExcludeEmpty("us.unitid", "=", unitId);
        cnd.andExcludeEmpty("YEAR(ha.applyTime)", "=", year);
        cnd.and("ha.honorTypeId", "=", honorType);
        // Here a blank isAudit keeps rows with any schoolAuditId or stateId 1800. "true" only
        // requires a non-null schoolAuditId, without the stateId bounds pageData uses.
        if (StrUtil.isBlank(isAudit)) {
            cnd.and(Cnd.exps("schoolAuditId", "is not", null).or("ha.stateId", "=", 1800));
        } else if (isAudit.equals("true")) {
            cnd.and("schoolAuditId", "is not", null);
        } else if (isAudit.equals("false")) {
            cnd.and("ha.stateId", "=", 1800);
        }
        cnd.desc("ha.applyTime");
        sql.setCondition(cnd);
        List<NutMap> dataList = evaluateApplyViService.listMap(sql);
        List<ExcelExportEntity> entityList = new ArrayList<>();
        // true gives individual-applicant columns: name, staff number, sex, political status,
        // title, unit and union. false gives unit-applicant columns: unit, leader and the
        // headcounts. Each entity maps a header to a row key with a column width.
        if (honorTypeBoolean) {
            entityList.add(new ExcelExportEntity("申请人姓名", "username", 20));
            entityList.add(new ExcelExportEntity("工号", "loginname", 20));
            entityList.add(new ExcelExportEntity("性别", "userSex", 20));
            entityList.add(new ExcelExportEntity("政治面貌", "political", 20));
            entityList.add(new ExcelExportEntity("职称", "jobTitle", 20));
            entityList.add(new ExcelExportEntity("单位", "unitName", 20));
            entityList.add(new ExcelExportEntity("工会", "unionName", 20));
        } else {
            entityList.add(new ExcelExportEntity("申请单位", "unitName", 20));
            entityList.add(new ExcelExportEntity("负责人", "unitLeader", 20));
            entityList.add(new ExcelExportEntity("单位人数", "unitPeopleNum", 20));
            entityList.add(new ExcelExportEntity("单位女职工人数", "unitFemalePeopleNum", 20));
            entityList.add(new ExcelExportEntity("单位会员人数", "memberNum", 20));
        }
        // These trailing columns appear in both layouts; the width of 40 is for the free-text
        // award and deeds fields.
        entityList.add(new ExcelExportEntity("申请时间", "applyTime", 20));
        entityList.add(new ExcelExportEntity("曾受何种奖励", "award", 40));
        entityList.add(new ExcelExportEntity("主要事迹", "deeds", 40));
        try {
            // Response headers are set before the workbook is written so they precede the body.
            // Any failure is rethrown unchecked through Lang.wrapThrow.
            ViTool.excelResponse(response, "评优评先汇总表.xls");
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entityList, dataList);
            workbook.write(response.getOutputStream());
        } catch (Exception e) {
            throw Lang.wrapThrow(e);
        }
    }

    /**
     * Gathers the attachments of the given applications into one folder per applicant, zips that
     * tree, streams the zip as the response body, and then removes the temporary files.
     */
    @At
    @Ok("void")
    public void downloadAnnex(String[] ids, HttpServletResponse response) throws IOException {
        response.reset();
        response.setContentType("application/x-msdownload;charset=utf-8");
        // The random UU32 directory names keep concurrent downloads in separate temp folders.
        String tmpPath = "tmp/" + R.UU32();
        File tmpDir = new File(tmpPath + "/评优评先附件汇总");
        tmpDir.mkdirs();
        for (String id : ids) {
            String fileName = "";
            EvaluateApply evaluateApply = evaluateApplyViService.fetch(id);
            Sys_user user = sysUserService.fetchLinks(sysUserService.fetch(evaluateApply.getUserId()), "unit");
            // If the user's unit has a unionid, the folder is named "<unionname>-<username>";
            // otherwise it is just the username. Applicants whose folder names match share one
            // folder, and files with the same filename overwrite each other.
            if (user.getUnit() != null && Strings.isNotBlank(user.getUnit().getUnionid())) {
                Sys_union union = sysUnionService.fetch(user.getUnit().getUnionid());
                fileName += union.getUnionname() + "-";
            }
            fileName += user.getUsername();
            List<Sys_file> files = evaluateApply.getFiles();
            File tDir = new File(tmpDir + "/" + fileName);
            tDir.mkdirs();
            if (files != null) {
                for (Sys_file file : files) {
                    // Each attachment is written from FTP into a local file named by its filename,
                    // and try-with-resources closes it even if the download throws.
                    try (FileOutputStream outputStream = new FileOutputStream(tDir.getPath() + "/" + file.getFilename())) {
                        ftpService.download(file.getFilepath(), outputStream);
                    }
                }
            }
        }
        String aimsDir = "zipTmp/" + R.UU32();
        String aimsName = "评优评先附件汇总.zip";
        String aimsPath = aimsDir + "/" + aimsName;
        // 将文件夹压缩成zip
        FileUtil.compressToZip(tmpDir.getPath(), aimsDir, aimsName);
        //设置文件下载头
        response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(aimsName, "UTF-8"));
        File aimsFile = new File(aimsPath);
        // The finally block removes the zip and both random directories whether or not the copy
        // succeeds.
        try (FileInputStream inputStream = new FileInputStream(aimsFile)) {
            IOUtils.copy(inputStream, response.getOutputStream());
        } finally {
            //删除压缩包
            aimsFile.delete();
            //删除临时文件夹及压缩包父文件夹
            FileUtil.deleteDir(new File(tmpPath));
            FileUtil.deleteDir(new File(aimsDir));
        }
    }
}
