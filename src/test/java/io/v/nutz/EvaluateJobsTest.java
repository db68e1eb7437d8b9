/*
 * Checks the evaluation admin actions over HTTP. These cover creating and editing through doHandle
 * with a range of unions, findOne, the pageData filters by year and id, the evaluations open to a
 * user, union member counts, deletion and the honour type tree. Tests create evaluations with
 * unique names and find them again through pageData.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nutz.boot.AppContext;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.lang.util.NutMap;

class EvaluateJobsTest extends ServiceSupport {

    @BeforeAll
    static void start() throws Exception {
        startService();
    }

    @Test
    void j2_doHandle_createsAndEditsWithItsRange() throws Exception {
        String id = createEvaluation(unique("j2-"), "2031-03-01", PERSONAL, "un1", "un2");
        // findOne answers the evaluation under evaluate and its range rows under data, one row per
        // union, so two unions give two rows.
        NutMap one = result("admin", "/platform/evaluate/findOne", "id", id).getAs("data", NutMap.class);
        assertEquals(2, one.getList("data", NutMap.class).size());

        one.getAs("evaluate", NutMap.class).setv("name", "j2-edited");
        // Sending only un2 as data[0] replaces the range: afterwards un1's row is gone.
        result("admin", "/platform/evaluate/doHandle", "evaluate", one.getString("evaluate"), "data[0].unionId", "un2");
        one = result("admin", "/platform/evaluate/findOne", "id", id).getAs("data", NutMap.class);
        assertEquals("j2-edited", one.getAs("evaluate", NutMap.class).getString("name"));
        assertEquals(List.of("un2"), one.getList("data", NutMap.class).stream().map(r -> r.getString("unionId")).toList());

        // An empty id must answer a non-zero code with the error text checked below.
        NutMap blank = result("admin", "/platform/evaluate/findOne", "id", "");
        assertEquals("参数错误", blank.getString("msg"));
        assertTrue(blank.getInt("code") != 0);
    }

    @Test
    void j3_pageData_filtersByYearOfStartTimeAndById() throws Exception {
        String first = createEvaluation(unique("j3-"), "2032-01-10", PERSONAL, "un1");
        String second = createEvaluation(unique("j3-"), "2032-06-10", COLLECTIVE, "un1", "un2");
        String other = createEvaluation(unique("j3-"), "2033-01-10", PERSONAL, "un1");
        // The year filter works on the start time's year, so the 2033 evaluation is left out.
        List<NutMap> year = evaluations("year", "2032");
        List<String> ids = year.stream().map(e -> e.getString("id")).toList();
        assertTrue(ids.containsAll(List.of(first, second)) && !ids.contains(other));
        assertTrue(year.stream().allMatch(e -> e.getString("startTime").startsWith("2032")));
        List<NutMap> byId = evaluations("evaluateId", second);
        assertEquals(1, byId.size());
        // unionNames carries the name of every union in the range.
        assertTrue(byId.get(0).getString("unionNames").contains("计算机学院分工会"));
        assertTrue(byId.get(0).getString("unionNames").contains("机关分工会"));
    }

    @Test
    void j4_getEvaluateList_holdsOnlyEvaluationsOpenToTheUsersUnion() throws Exception {
        String open = createEvaluation(unique("j4-"), "2034-01-01", PERSONAL, "un1");
        String closed = createEvaluation(unique("j4-"), "2034-01-01", PERSONAL, "un2");
        // User u1 must see the evaluation open to un1 and not the one open only to un2.
        List<String> ids = result("zhangsan", "/platform/evaluate/getEvaluateList", "userId", "u1")
                .getList("data", NutMap.class).stream().map(e -> e.getString("id")).toList();
        assertTrue(ids.contains(open));
        assertFalse(ids.contains(closed));
    }

    @Test
    void j5_getUnions_countsMembers() throws Exception {
        List<NutMap> unions = result("admin", "/platform/evaluate/getUnions").getList("data", NutMap.class);
        NutMap computer = unions.stream().filter(u -> "un1".equals(u.getString("id"))).findFirst().orElseThrow();
        // Relies on the seed data giving union un1 four members.
        assertEquals(4, computer.getInt("membercount"));
    }

    @Test
    void j6_doDelete_removesTheEvaluation() throws Exception {
        String id = createEvaluation(unique("j6-"), "2035-01-01", PERSONAL, "un1");
        // A guest delete must leave the row; the admin delete answers data 1 and removes it.
        call("guest", "/platform/evaluate/doDelete", "id", id);
        assertEquals(1, evaluations("evaluateId", id).size());
        assertEquals(1, result("admin", "/platform/evaluate/doDelete", "id", id).getInt("data"));
        assertTrue(evaluations("evaluateId", id).isEmpty());
    }

    @Test
    void j7_getHonor_givesTheTwoLevelTreeUnderH1000_evenWithAChildlessType() throws Exception {
        // The row goes straight into the table through the running app's Dao, and the finally
        // block deletes it so the seed tree is restored.
        Dao dao = AppContext.getDefault().getIoc().get(Dao.class);
        dao.insert("honor_basic_settings", Chain.make("id", "h1003").add("parentId", "h1000").add("code", "H1003").add("name", "先进个人"));
        try {
            List<NutMap> types = result("admin", "/platform/evaluate/getHonor").getList("data", NutMap.class);
            // The added type must come third, with an empty children list rather than no list.
            assertEquals(List.of("个人荣誉", "集体荣誉", "先进个人"), types.stream().map(t -> t.getString("label")).toList());
            assertEquals(List.of(PERSONAL, COLLECTIVE), types.subList(0, 2).stream().map(t -> t.getString("value")).toList());
            List<NutMap> personal = types.get(0).getList("children", NutMap.class);
            assertEquals(List.of("优秀工会工作者", "优秀工会积极分子"), personal.stream().map(h -> h.getString("label")).toList());
            assertTrue(types.get(2).getList("children", NutMap.class).isEmpty());
        } finally {
            dao.clear("honor_basic_settings", Cnd.where("id", "=", "h1003"));
        }
    }
}
