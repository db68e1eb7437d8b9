/*
 * Gives the test classes one running service and the helpers they share. startService launches the
 * message gateway process and the service once per JVM. call sends a form POST with Basic
 * credentials, and result, list and the helpers built on them parse its JSON answers.
 * createEvaluation and apply create rows through the actions, then find their ids in pageData
 * lists by a unique name or deeds value.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.nutz.boot.NbApp;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

/**
 * Starts the service once in this JVM (test ports) beside the message gateway stand-in, and calls it over HTTP.
 * MariaDB with the seed data and the FTP server must be running (scripts/services.sh).
 */
public abstract class ServiceSupport {

    /**
     * Honour type ids sent as honorTypeId; getHonor gives them as the values of its first two
     * types.
     */
    protected static final String PERSONAL = "8a8b455b964a41f2bbf18a4896cbd83e";
    protected static final String COLLECTIVE = "6b9e26a9467f49ae88fbd3951377e0f8";
    protected static final String BASE = "http://127.0.0.1:18080";
    /**
     * The reader thread appends to it while tests read it, so it is a copy-on-write list.
     */
    protected static final List<String> messages = new CopyOnWriteArrayList<>();
    private static final HttpClient client = HttpClient.newHttpClient();
    /**
     * Read and set only inside synchronized startService, so the service starts once however many
     * test classes call it.
     */
    private static boolean started;

    protected static synchronized void startService() throws Exception {
        if (started) {
            return;
        }
        // The gateway runs as its own java process from its source file on port 18091, and stderr
        // is merged so one reader drains both streams.
        Process gateway = new ProcessBuilder("java", "stubs/MsgGateway.java", "18091").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(gateway.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the gateway prints its listening line, so the service never posts before
        // the gateway is up; that line is kept out of messages.
        out.readLine();
        // Daemon thread, so it never keeps the JVM alive.
        Thread reader = new Thread(() -> out.lines().forEach(messages::add));
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(gateway::destroy));
        new NbApp(MainLauncher.class).setPrintProcDoc(false)
                .setArgs(new String[]{"--jetty.port=18080", "--msg.gateway.url=http://127.0.0.1:18091/send"}).execute();
        started = true;
    }

    protected static HttpResponse<byte[]> call(String user, String path, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        // Params are name and value pairs. Only the values are URL-encoded, so names such as
        // data[0].unionId go raw, and an odd count fails on params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString()));
        if (user != null) {
            // A user containing a colon is taken as user:password; otherwise the password is
            // 123456. A null user sends no Authorization header.
            String credentials = user.contains(":") ? user : user + ":123456";
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Calls an action that answers a Result and gives that Result.
     */
    protected static NutMap result(String user, String path, String... params) throws Exception {
        HttpResponse<byte[]> response = call(user, path, params);
        // The body must be JSON, so a file download can't go through here.
        return Json.fromJson(NutMap.class, new String(response.body(), StandardCharsets.UTF_8));
    }

    protected static List<String> messagesAfter(int count) throws InterruptedException {
        // Gives the reader thread time to catch the gateway's output; the result holds the
        // messages from index count on.
        Thread.sleep(300);
        return messages.subList(count, messages.size());
    }

    protected static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    /**
     * Creates an evaluation through doHandle and gives its id.
     */
    protected static String createEvaluation(String name, String startTime, String honorTypeId, String... unionIds) throws Exception {
        // Two slots hold the evaluate JSON, then a name and value per union: with un1 and un2 the
        // array is evaluate, json, data[0].unionId, un1, data[1].unionId, un2.
        String[] params = new String[2 + unionIds.length * 2];
        params[0] = "evaluate";
        params[1] = Json.toJson(NutMap.NEW().setv("name", name).setv("startTime", startTime).setv("honorTypeId", honorTypeId));
        for (int i = 0; i < unionIds.length; i++) {
            params[2 + i * 2] = "data[" + i + "].unionId";
            params[3 + i * 2] = unionIds[i];
        }
        assertEquals(0, result("admin", "/platform/evaluate/doHandle", params).getInt("code"));
        // The id is found among the evaluations of the start year, the first four characters of
        // startTime, by matching the name.
        return evaluations("year", startTime.substring(0, 4)).stream().filter(e -> name.equals(e.getString("name")))
                .findFirst().orElseThrow().getString("id");
    }

    protected static List<NutMap> evaluations(String... params) throws Exception {
        return list("admin", "/platform/evaluate/pageData", params);
    }

    /**
     * The list of a paged pageData action.
     */
    protected static List<NutMap> list(String user, String path, String... params) throws Exception {
        // pageSize 1000 keeps all rows on one page; rows past 1000 would be cut off.
        String[] all = Arrays.copyOf(params, params.length + 2);
        all[params.length] = "pageSize";
        all[params.length + 1] = "1000";
        return result(user, path, all).getAs("data", NutMap.class).getList("list", NutMap.class);
    }

    /**
     * zhangsan (unit ut1, union un1) sends an application through saveForm or doSubmit; gives its id, found by its deeds.
     */
    protected static String apply(String action, String evaluateId, String honorTypeId) throws Exception {
        String deeds = unique("deeds");
        assertEquals(0, result("zhangsan", "/platform/evaluate/apply/" + action, "evaluateId", evaluateId, "userId", "u1",
                "unitId", "ut1", "unionId", "un1", "honorTypeId", honorTypeId, "loginname", "zhangsan", "deeds", deeds).getInt("code"));
        return applications("zhangsan", "evaluateId", evaluateId).stream().filter(a -> deeds.equals(a.getString("deeds")))
                .findFirst().orElseThrow().getString("id");
    }

    protected static List<NutMap> applications(String user, String... params) throws Exception {
        return list(user, "/platform/evaluate/apply/pageData", params);
    }

    protected static NutMap application(String id) throws Exception {
        return result("zhangsan", "/platform/evaluate/apply/findOne", "id", id).getAs("data", NutMap.class);
    }

    protected static void review(String user, String level, String id, boolean pass) throws Exception {
        NutMap answer = result(user, "/platform/evaluate/audit/" + level + "/doReview", "id", id, "pass", String.valueOf(pass), "opinion", "意见");
        // Any review that does not answer code 0 fails the test.
        assertEquals(0, answer.getInt("code"));
    }
}
