/*
 * Exercises the application endpoints, mostly as zhangsan, against one evaluation created before
 * all tests. Each test makes its own applications, so checks that count entries filter by id or by
 * evaluation. Gateway messages are counted before and after a call to see what that call sent.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Year;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nutz.lang.util.NutMap;

class ApplyJobsTest extends ServiceSupport {

    /**
     * Shared by every test, so all their applications point to the same evaluation.
     */
    private static String evaluateId;

    @BeforeAll
    static void start() throws Exception {
        startService();
        evaluateId = createEvaluation(unique("apply-"), "2026-01-01", PERSONAL, "un1");
    }

    @Test
    void j9_saveForm_savesADraftThenChangesItIgnoringNulls() throws Exception {
        String id = apply("saveForm", evaluateId, PERSONAL);
        NutMap draft = application(id);
        // A saved draft has state 1400 and an applyTime filled by the server.
        assertEquals(1400, draft.getInt("stateId"));
        assertNotNull(draft.getString("applyTime"));

        // The second save sends only id and award. Deeds and state must stay as they were, so null
        // fields are not written.
        result("zhangsan", "/platform/evaluate/apply/saveForm", "id", id, "award", "校级先进");
        NutMap changed = application(id);
        assertEquals("校级先进", changed.getString("award"));
        assertEquals(draft.getString("deeds"), changed.getString("deeds"));
        assertEquals(1400, changed.getInt("stateId"));
    }

    @Test
    void j10_doSubmit_personalWaitsForTheUnitAndCollectiveForTheUnion() throws Exception {
        int before = messages.size();
        String personal = apply("doSubmit", evaluateId, PERSONAL);
        // A personal submit waits at state 1500 and sends one message to unitaudit, whose text
        // names the applicant.
        assertEquals(1500, application(personal).getInt("stateId"));
        List<String> sent = messagesAfter(before);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).contains("\"touser\":\"unitaudit\"") && sent.get(0).contains("张三老师于"));

        before = messages.size();
        String collective = apply("doSubmit", evaluateId, COLLECTIVE);
        // A collective submit waits at 1600, and its one message goes to unionaudit.
        assertEquals(1600, application(collective).getInt("stateId"));
        sent = messagesAfter(before);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).contains("\"touser\":\"unionaudit\""));
    }

    @Test
    void j10_doSubmit_ofADraftResetsItsAuditsWithoutNotifying() throws Exception {
        String id = apply("saveForm", evaluateId, PERSONAL);
        // setv changes only this local map; "old" reaches the server as a request field.
        NutMap draft = application(id).setv("unitAuditId", "old");
        int before = messages.size();
        result("zhangsan", "/platform/evaluate/apply/doSubmit", "id", id, "evaluateId", evaluateId, "userId", "u1",
                "honorTypeId", PERSONAL, "applyTime", draft.getString("applyTime"), "unitAuditId", "old");
        NutMap submitted = application(id);
        assertEquals(1500, submitted.getInt("stateId"));
        // Submitting a draft clears the old unit audit id and sends no message.
        assertNull(submitted.get("unitAuditId"));
        assertTrue(messagesAfter(before).isEmpty());
    }

    @Test
    void j11_pageDataFindOneAndDoDelete() throws Exception {
        String id = apply("saveForm", evaluateId, PERSONAL);
        NutMap listed = applications("zhangsan", "evaluateId", evaluateId, "year", String.valueOf(Year.now().getValue()))
                .stream().filter(a -> id.equals(a.getString("id"))).findFirst().orElseThrow();
        // A draft shows the state name that pageData joins in.
        assertEquals("草稿/已退回", listed.getString("stateName"));
        assertEquals(id, application(id).getString("id"));

        // data holds the deleted row count, 1 here, and afterwards findOne gives null.
        assertEquals(1, result("zhangsan", "/platform/evaluate/apply/doDelete", "id", id).getInt("data"));
        assertNull(application(id));
        // An empty id and a whitespace-only id are rejected with the same message.
        assertEquals("参数错误", result("zhangsan", "/platform/evaluate/apply/doDelete", "id", "").getString("msg"));
        assertEquals("参数错误", result("zhangsan", "/platform/evaluate/apply/findOne", "id", " ").getString("msg"));
    }

    @Test
    void j12_getHonor_givesTheSignedInUsersOwnHonoursWithPrizeNames() throws Exception {
        List<NutMap> own = result("zhangsan", "/platform/evaluate/apply/getHonor").getList("data", NutMap.class);
        // Only the signed-in user's own honours come back, each with its prize name, and guest has
        // none.
        assertEquals(List.of("优秀工会积极分子"), own.stream().map(h -> h.getString("prizeName")).toList());
        assertTrue(result("guest", "/platform/evaluate/apply/getHonor").getList("data", NutMap.class).isEmpty());
    }

    @Test
    void j13_getEvaluateByYear_givesTheEvaluationsAppliedForInThatYear() throws Exception {
        apply("saveForm", evaluateId, PERSONAL);
        List<NutMap> thisYear = result("zhangsan", "/platform/evaluate/apply/getEvaluateByYear", "year",
                String.valueOf(Year.now().getValue())).getList("data", NutMap.class);
        // Exactly one entry for the evaluation is expected, however many applications to it have
        // been saved. A year with no applications gives an empty list.
        assertEquals(1, thisYear.stream().filter(e -> evaluateId.equals(e.getString("evaluateId"))).count());
        assertTrue(result("zhangsan", "/platform/evaluate/apply/getEvaluateByYear", "year", "1999")
                .getList("data", NutMap.class).isEmpty());
    }
}
