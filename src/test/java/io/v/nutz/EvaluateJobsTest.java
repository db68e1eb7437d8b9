package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

class EvaluateJobsTest extends ServiceSupport {

    @BeforeAll
    static void start() throws Exception {
        startService();
    }

    @Test
    void j5_getUnions_countsMembers() throws Exception {
        List<NutMap> unions = result("admin", "/platform/evaluate/getUnions").getList("data", NutMap.class);
        NutMap computer = unions.stream().filter(u -> "un1".equals(u.getString("id"))).findFirst().orElseThrow();
        assertEquals(4, computer.getInt("membercount"));
    }
}
