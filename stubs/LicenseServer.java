/*
 * Stand-in for the licence server that DatasourcePolicyNum asks (license.num.server.ip/port), JDK only.
 * Run: java stubs/LicenseServer.java 6780
 * No licence can be had here, so it refuses every request: GET /license/num?userName=..&client=.. (and anything
 * else) answers 403 with the reason, and the program falls back to license.num.server.defaultNum.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + ": refused");
            byte[] body = ("no licence for " + ex.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(403, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("licence server stand-in on " + args[0] + ", refusing every request");
    }
}
