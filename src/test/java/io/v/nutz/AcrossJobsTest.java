/*
 * End-to-end checks against the running service, which is started once before all tests. One test
 * ties @ViReturn and @SLog together through a real call, one checks sign-in and role checks, and
 * one opens each page as the user it is meant for.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import io.v.nutz.web.commons.slog.SLogAopConfiguration;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nutz.lang.util.NutMap;
import org.slf4j.LoggerFactory;

class AcrossJobsTest extends ServiceSupport {

    @BeforeAll
    static void start() throws Exception {
        startService();
    }

    @Test
    void j22_viReturnWrapsTheResultAndSLogWritesItsLine() throws Exception {
        // Captures the SLog lines. The appender goes on SLogAopConfiguration's logger because that
        // class logs through its own logger.
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((Logger) LoggerFactory.getLogger(SLogAopConfiguration.class)).addAppender(log);
        String id = createEvaluation(unique("j22-"), "2036-01-01", PERSONAL, "un1");

        NutMap found = result("admin", "/platform/evaluate/findOne", "id", id);
        // Code 0 and the {evaluate, data} map under data show that the service's map was wrapped
        // as the Result's data.
        assertEquals(0, found.getInt("code"));
        assertEquals(id, found.getAs("data", NutMap.class).getAs("evaluate", NutMap.class).getString("id"));
        // The tag, the single id argument as a JSON array, and the result part must all appear in
        // one line.
        assertTrue(log.list.stream().map(ILoggingEvent::getFormattedMessage)
                .anyMatch(line -> line.contains("根据id查询评优评先") && line.contains("param=[\"" + id + "\"]") && line.contains("result=")));
        // The second tag must also have been logged, here while createEvaluation ran.
        assertTrue(log.list.stream().map(ILoggingEvent::getFormattedMessage).anyMatch(line -> line.contains("评优评先新增、修改")));
        NutMap error = result("admin", "/platform/evaluate/findOne", "id", "");
        // An empty id gives code 1.
        assertEquals(1, error.getInt("code"));
    }

    @Test
    void j23_signInAndPermissions() throws Exception {
        // No credentials, a wrong password and an unknown login all get 401, while guest can sign
        // in and call getUnions.
        assertEquals(401, call(null, "/platform/evaluate/getUnions").statusCode());
        assertEquals(401, call("admin:wrong", "/platform/evaluate/getUnions").statusCode());
        assertEquals(401, call("nobody", "/platform/evaluate/getUnions").statusCode());
        assertEquals(0, result("guest", "/platform/evaluate/getUnions").getInt("code"));

        HttpResponse<byte[]> refused = call("guest", "/platform/evaluate/manage");
        // Users who are signed in but lack the role must not get 200: guest on manage and
        // unitaudit on the school audit page. admin does get 200.
        assertNotEquals(200, refused.statusCode());
        assertTrue(call("unitaudit", "/platform/evaluate/audit/school").statusCode() != 200);
        assertEquals(200, call("admin", "/platform/evaluate/manage").statusCode());
    }

    @Test
    void j1_j8_j14to17_j20_everyPageOpensForItsUser() throws Exception {
        // Each row gives a user, a page path and a piece of text that page must contain.
        String[][] pages = {{"admin", "/platform/evaluate/add", "doHandle"}, {"admin", "/platform/evaluate/manage", "findOne"},
                {"zhangsan", "/platform/evaluate/apply", "userId: 'u1'"}, {"unitaudit", "/platform/evaluate/audit/unit", "单位审核"},
                {"unionaudit", "/platform/evaluate/audit/union", "部门工会审核"}, {"partyaudit", "/platform/evaluate/audit/party", "院级党组织审核"},
                {"schoolaudit", "/platform/evaluate/audit/school", "downloadAnnex"}, {"schoolaudit", "/platform/evaluate/summary", "exportResult"}};
        for (String[] page : pages) {
            HttpResponse<byte[]> response = call(page[0], page[1]);
            String html = new String(response.body(), StandardCharsets.UTF_8);
            assertEquals(200, response.statusCode(), page[1]);
            assertTrue(html.contains(page[2]) && html.contains("/js/evaluate.js"), page[1]);
        }
        // The shared script must load without signing in.
        assertEquals(200, call(null, "/js/evaluate.js").statusCode());
    }
}
