/*
 * Stand-in for the WeChat Enterprise message gateway, which can't be reached here.
 * It listens on this machine and prints every message that MsgApi posts, with its recipients:
 *   java stubs/MsgGateway.java [port]   (default 8091; the service's msg.gateway.url points here)
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class MsgGateway {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/send", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("MSG " + body);
            System.out.flush();
            byte[] answer = "{\"errcode\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("message gateway stand-in listening on 127.0.0.1:" + port);
        System.out.flush();
    }
}
