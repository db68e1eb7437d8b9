/*
 * Covers the school level's spreadsheet export and attachment download, along with the summary
 * list and docx result export of approved applications. Applications are submitted by the
 * applicant account and raised to the school level with AuditJobsTest.climb. A school pass
 * approves them, leaving them at state 1900. Evaluations here start in the current year, which the
 * year filters and the docx title rely on.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

class ExportJobsTest extends ServiceSupport {

    private static final String YEAR = String.valueOf(Year.now().getValue());
    private static String evaluateName;
    private static String evaluateId;

    @BeforeAll
    static void start() throws Exception {
        startService();
        evaluateName = unique("export-");
        evaluateId = createEvaluation(evaluateName, YEAR + "-01-01", PERSONAL, "un1");
    }

    /**
     * Submits a new application and leaves it waiting at the school level.
     */
    private static String atSchool() throws Exception {
        String id = apply("doSubmit", evaluateId, PERSONAL);
        AuditJobsTest.climb(id, "school");
        return id;
    }

    private static Sheet exportedSheet(NutMap filter) throws Exception {
        // The filter goes as JSON in the data parameter; the answer body is parsed as a workbook,
        // and its first sheet is returned.
        byte[] body = call("schoolaudit", "/platform/evaluate/audit/school/exportTableData", "data", Json.toJson(filter)).body();
        return WorkbookFactory.create(new ByteArrayInputStream(body)).getSheetAt(0);
    }

    @Test
    void j18_exportTableData_givesAWorkbookWithARowPerApplication() throws Exception {
        String id = atSchool();
        String deeds = application(id).getString("deeds");
        NutMap filter = NutMap.NEW().setv("honorType", PERSONAL).setv("year", YEAR).setv("isAudit", "false").setv("honorTypeBoolean", true);
        Sheet sheet = exportedSheet(filter);
        // Row 0 is the header, and the row counts below include it.
        assertEquals("申请人姓名", sheet.getRow(0).getCell(0).getStringCellValue());
        List<Row> ours = new ArrayList<>();
        // Column 9 holds the deeds, which unique() keeps distinct, so exactly one row must match
        // this application.
        sheet.forEach(row -> {
            if (deeds.equals(row.getCell(9).getStringCellValue())) {
                ours.add(row);
            }
        });
        assertEquals(1, ours.size());
        assertEquals("张三", ours.get(0).getCell(0).getStringCellValue());
        assertEquals("计算机学院分工会", ours.get(0).getCell(6).getStringCellValue());
        int waiting = result("schoolaudit", "/platform/evaluate/audit/school/pageData", "isAudit", "false", "honorType", PERSONAL,
                "year", YEAR).getAs("data", NutMap.class).getInt("totalCount");
        // Rows must equal the school's waiting total for the year plus the header row.
        assertEquals(waiting + 1, sheet.getPhysicalNumberOfRows());

        String elsewhere = apply("doSubmit", createEvaluation(unique("export-"), YEAR + "-01-01", PERSONAL, "un1"), PERSONAL);
        AuditJobsTest.climb(elsewhere, "school");
        // The same filter map is reused: the year is dropped and the evaluation id added, so an
        // application of another evaluation, also waiting at school, must be left out.
        filter.remove("year");
        List<String> exported = new ArrayList<>();
        exportedSheet(filter.setv("evaluateId", evaluateId)).forEach(row -> exported.add(row.getCell(9).getStringCellValue()));
        assertTrue(exported.contains(deeds) && !exported.contains(application(elsewhere).getString("deeds")), exported.toString());
    }

    @Test
    void j19_downloadAnnex_zipsEachApplicantsAttachmentsFromFtp() throws Exception {
        String name = unique("annex-") + ".txt";
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", 2121);
        ftp.login("evaluate", "evaluate");
        ftp.enterLocalPassiveMode();
        // The result of makeDirectory is not checked; only storing the file must succeed.
        ftp.makeDirectory("/test");
        assertTrue(ftp.storeFile("/test/" + name, new ByteArrayInputStream("附件内容".getBytes(StandardCharsets.UTF_8))));
        ftp.disconnect();
        // The first saveForm creates the application; the second, sent with its id, attaches the
        // uploaded file as a JSON list of filename and filepath.
        String id = apply("saveForm", evaluateId, PERSONAL);
        result("zhangsan", "/platform/evaluate/apply/saveForm", "id", id,
                "files", "[{\"filename\":\"" + name + "\",\"filepath\":\"/test/" + name + "\"}]");

        byte[] body = call("schoolaudit", "/platform/evaluate/audit/school/downloadAnnex", "ids", id).body();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body), StandardCharsets.UTF_8);
        List<String> names = new ArrayList<>();
        String content = null;
        // Reads every entry and keeps the content of the one whose name ends in the file name.
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            names.add(entry.getName());
            if (entry.getName().endsWith(name)) {
                content = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // Exactly one entry, inside a folder named by the applicant's union and name.
        assertEquals(List.of("评优评先附件汇总/计算机学院分工会-张三/" + name), names);
        assertEquals("附件内容", content);
    }

    @Test
    void j20_summaryPageData_listsTheApprovedApplications() throws Exception {
        String approved = atSchool();
        review("schoolaudit", "school", approved, true);
        // This application stays waiting at school and must not be listed.
        String waiting = atSchool();
        List<NutMap> list = list("admin", "/platform/evaluate/summary/pageData", "year", YEAR, "evaluateId", evaluateId,
                "honorType", PERSONAL, "unionId", "un1");
        assertTrue(list.stream().anyMatch(a -> approved.equals(a.getString("id")) && evaluateName.equals(a.getString("evaluateName"))
                && "张三".equals(a.getString("userName")) && "计算机学院".equals(a.getString("unitName"))));
        // Every listed row must be approved at 1900.
        assertTrue(list.stream().allMatch(a -> a.getInt("stateId") == 1900 && !waiting.equals(a.getString("id"))));
    }

    @Test
    void j21_exportResult_rendersTheYearsResultsAsDocx() throws Exception {
        review("schoolaudit", "school", atSchool(), true);
        // The collective evaluation, open to un1 and un2, gets one application from each union:
        // the applicant account's through apply, and user u0's in un2 through the admin.
        String collective = createEvaluation(unique("collective-"), YEAR + "-01-01", COLLECTIVE, "un1", "un2");
        apply("doSubmit", collective, COLLECTIVE);
        result("admin", "/platform/evaluate/apply/doSubmit", "evaluateId", collective, "userId", "u0", "unitId", "ut2",
                "unionId", "un2", "honorTypeId", COLLECTIVE);
        for (NutMap application : applications("admin", "evaluateId", collective)) {
            AuditJobsTest.climb(application.getString("id"), "school");
            review("schoolaudit", "school", application.getString("id"), true);
        }
        // The year is sent as a JSON number.
        HttpResponse<byte[]> response = call("admin", "/platform/evaluate/summary/exportResult", "data", "{\"year\":" + YEAR + "}");
        // The download name must end in .docx; the closing quote belongs to the quoted filename.
        assertTrue(response.headers().firstValue("Content-Disposition").orElseThrow().endsWith(".docx\""));
        byte[] body = response.body();
        String text = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(body))).getText();
        assertTrue(text.contains(YEAR + "年度评优评先公示结果"));
        assertTrue(text.contains(evaluateName) && text.contains("计算机学院：张三"), text);
        // (?s) lets the dot match line breaks; the count sentence must show a number followed by
        // the evaluation name.
        assertTrue(text.matches("(?s).*共评选出.*\\d+名" + evaluateName + ".*"));
        // Both collective unions must appear joined, in either order.
        assertTrue(text.contains("计算机学院分工会、机关分工会") || text.contains("机关分工会、计算机学院分工会"), text);
    }
}
