// Stand-in for the vivo data-report server, which can't be had here: prints each report and answers 200.
// Run: java stubs/ReportServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ReportServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("report " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            for (String field : body.split("&")) {
                String[] pair = field.split("=", 2);
                System.out.println("  " + URLDecoder.decode(pair[0], StandardCharsets.UTF_8) + " = "
                        + (pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : ""));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("report server listening on http://127.0.0.1:" + port + "/report");
    }
}
