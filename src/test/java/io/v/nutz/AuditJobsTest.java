/*
 * Drives personal applications through the unit, union, party and school review levels of the
 * running service, checking state codes, list contents and gateway messages at each. The level
 * helper runs one level's whole cycle: guest calls that must change nothing, a pass, a rollBack, a
 * reject and a returnBack on fresh applications, and it ends with the first application passed
 * again. Before that, climb passes an application through every lower level.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nutz.lang.util.NutMap;

class AuditJobsTest extends ServiceSupport {

    /**
     * Evaluation open to union un1; every application in this class is submitted to it.
     */
    private static String evaluateId;

    @BeforeAll
    static void start() throws Exception {
        startService();
        evaluateId = createEvaluation(unique("audit-"), "2026-02-01", PERSONAL, "un1");
    }

    /**
     * Ids on a level's list, narrowed to this class's evaluation and the personal type. With
     * isAudit "false" the list holds rows still waiting at the level, and with "true" rows the
     * level has already reviewed.
     */
    private static List<String> listed(String user, String level, String isAudit) throws Exception {
        return list(user, "/platform/evaluate/audit/" + level + "/pageData", "isAudit", isAudit, "honorType", PERSONAL,
                "evaluateId", evaluateId).stream().map(a -> a.getString("id")).toList();
    }

    private static int state(String id) throws Exception {
        return application(id).getInt("stateId");
    }

    /**
     * Reviews at one level: waiting there, pass moves it up and notifies, rollBack puts it back, reject and return.
     */
    private static String level(String user, String level, String id, int waiting, int passed, int rejected, String notified) throws Exception {
        assertEquals(waiting, state(id));
        assertTrue(listed(user, level, "false").contains(id));
        String pageData = "/platform/evaluate/audit/" + level + "/pageData";
        // Searching through the us.userName field with the seeded applicant name must find the
        // application.
        assertTrue(list(user, pageData, "honorType", PERSONAL, "searchName", "us.userName", "searchKeyword", "张三").stream()
                .anyMatch(a -> id.equals(a.getString("id"))));
        // With this other searchName value, only a zero code is checked, not the rows.
        assertEquals(0, result(user, pageData, "honorType", PERSONAL, "searchName", "申请人", "searchKeyword", "张三").getInt("code"));
        // Guest calls whose answers are ignored; the state check below proves neither took effect.
        call("guest", "/platform/evaluate/audit/" + level + "/doReview", "id", id, "pass", "true");
        call("guest", "/platform/evaluate/audit/" + level + "/returnBack", "id", id, "userId", "u1");
        assertEquals(waiting, state(id));
        int before = messages.size();
        review(user, level, id, true);
        assertEquals(passed, state(id));
        call("guest", "/platform/evaluate/audit/" + level + "/rollBack", "id", id, "type", "true");
        assertEquals(passed, state(id));
        // A pass must send exactly one message, addressed to the next level's auditor login, such
        // as unionaudit after a unit pass.
        List<String> sent = messagesAfter(before);
        assertTrue(sent.size() == 1 && sent.get(0).contains("\"touser\":\"" + notified + "\""), sent.toString());
        assertTrue(listed(user, level, "true").contains(id) && !listed(user, level, "false").contains(id));
        // Read before the rollBack below clears it.
        String auditId = application(id).getString(level + "AuditId");

        // A rollBack by the level's own auditor, unlike the guest's, returns the application to
        // waiting and empties the level's audit id.
        result(user, "/platform/evaluate/audit/" + level + "/rollBack", "id", id, "type", "true");
        assertEquals(waiting, state(id));
        assertNull(application(id).get(level + "AuditId"));

        String other = apply("doSubmit", evaluateId, PERSONAL);
        climb(other, level);
        before = messages.size();
        review(user, level, other, false);
        assertEquals(rejected, state(other));
        assertTrue(messagesAfter(before).get(0).contains("\"touser\":\"zhangsan\""));

        String returned = apply("doSubmit", evaluateId, PERSONAL);
        climb(returned, level);
        // returnBack at any level leaves state 1400, and the last message must carry the return
        // text.
        result(user, "/platform/evaluate/audit/" + level + "/returnBack", "id", returned, "userId", "u1", "opinion", "补充材料");
        assertEquals(1400, state(returned));
        assertTrue(messages.get(messages.size() - 1).contains("被退回"));

        review(user, level, id, true);
        return auditId;
    }

    /**
     * Pairs of auditor login and level segment, from the lowest level to the highest.
     */
    private static final String[][] LEVELS = {{"unitaudit", "unit"}, {"unionaudit", "union"}, {"partyaudit", "party"}, {"schoolaudit", "school"}};

    /**
     * Passes the application through every level below the given one.
     */
    static void climb(String id, String level) throws Exception {
        // Stops at the first pair matching the level, so climb(id, "unit") does nothing and
        // climb(id, "school") passes unit, union and party.
        for (String[] l : LEVELS) {
            if (l[1].equals(level)) {
                return;
            }
            review(l[0], l[1], id, true);
        }
    }

    @Test
    void j14_unitAudit_passRejectReturnRollBack_ownUnitOnly() throws Exception {
        String id = apply("doSubmit", evaluateId, PERSONAL);
        // Unit level: waiting 1500, pass 1600, reject 1550, and a pass notifies unionaudit.
        level("unitaudit", "unit", id, 1500, 1600, 1550, "unionaudit");
        assertEquals(1600, state(id));

        String elsewhere = createEvaluation(unique("audit-"), "2026-02-01", PERSONAL, "un2");
        result("admin", "/platform/evaluate/apply/doSubmit", "evaluateId", elsewhere, "userId", "u0", "unitId", "ut2",
                "unionId", "un2", "honorTypeId", PERSONAL);
        // With no filter, the unit auditor sees only unit ut1 rows, while admin filtering by ut2
        // still finds the application of user u0.
        List<NutMap> seen = list("unitaudit", "/platform/evaluate/audit/unit/pageData");
        assertFalse(seen.isEmpty());
        assertTrue(seen.stream().allMatch(a -> "ut1".equals(a.getString("unitId"))));
        assertFalse(list("admin", "/platform/evaluate/audit/unit/pageData", "unitId", "ut2").isEmpty());
    }

    @Test
    void j15_unionAudit_passRejectReturnRollBack() throws Exception {
        String id = apply("doSubmit", evaluateId, PERSONAL);
        climb(id, "union");
        level("unionaudit", "union", id, 1600, 1700, 1650, "partyaudit");
    }

    @Test
    void j16_partyAudit_passRejectReturnRollBack() throws Exception {
        String id = apply("doSubmit", evaluateId, PERSONAL);
        climb(id, "party");
        level("partyaudit", "party", id, 1700, 1800, 1750, "schoolaudit");
    }

    @Test
    void j17_schoolAudit_endsAt1900WithAnAuditRowPerLevel() throws Exception {
        String id = apply("doSubmit", evaluateId, PERSONAL);
        climb(id, "school");
        // At school level a pass notifies the applicant account instead of another auditor.
        level("schoolaudit", "school", id, 1800, 1900, 1850, "zhangsan");
        NutMap approved = application(id);
        assertEquals(1900, approved.getInt("stateId"));
        List<String> audits = List.of(approved.getString("unitAuditId"), approved.getString("unionAuditId"),
                approved.getString("partyAuditId"), approved.getString("schoolAuditId"));
        // Each level keeps its own audit row: four distinct ids, none equal to the application id.
        assertEquals(4, audits.stream().distinct().count());
        assertFalse(audits.contains(id));
    }
}
