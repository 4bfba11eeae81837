/*
 * Stand-in for a collector agent's HTTP interface (the calls the web service makes to it), JDK only.
 * Run: java stubs/Collector.java 18600
 * The web service reaches a collector at http://<its registered ip>:<config.collector.port>.
 *   PUT /config/{collectorId}  JSON configuration -> the agent takes the configuration pushed to it and keeps it;
 *                                                    answers {"result":true}
 *   GET /config/{collectorId}  -> the configuration last pushed to that collector (404 when none)
 *   PUT /connexity/test {"type":"ftp","params":{"ip","port","username","password"}} -> the agent tries its log
 *       forwarding target: connects, expects the FTP greeting (220) and, given a username, logs in (230);
 *       answers {"result":true|false,"message":"..."}
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Collector {

    static final Map<String, String> CONFIGS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", Collector::handle);
        server.start();
        System.out.println("collector stand-in on " + args[0]);
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher config = Pattern.compile("/config/([^/]+)").matcher(path);
        if (config.matches() && method.equals("PUT")) {
            CONFIGS.put(config.group(1), body);
            reply(ex, 200, "{\"result\":true}");
        } else if (config.matches() && method.equals("GET")) {
            String kept = CONFIGS.get(config.group(1));
            reply(ex, kept == null ? 404 : 200, kept == null ? "{\"result\":false}" : kept);
        } else if (path.equals("/connexity/test") && method.equals("PUT")) {
            String message;
            boolean ok = false;
            if (!"ftp".equalsIgnoreCase(field(body, "type"))) {
                message = "unsupported test type " + field(body, "type");
            } else {
                try {
                    message = ftpLogin(field(body, "ip"), Integer.parseInt(field(body, "port")),
                            field(body, "username"), field(body, "password"));
                    ok = true;
                } catch (Exception e) {
                    message = e.toString();
                }
            }
            reply(ex, 200, "{\"result\":" + ok + ",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        } else {
            reply(ex, 404, "{\"result\":false}");
        }
    }

    /** The value of a string or number field of the body, or null. */
    static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((\\\\.|[^\"\\\\])*)\"|(-?\\d+))").matcher(body);
        return !m.find() ? null : m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(4);
    }

    static String ftpLogin(String ip, int port, String user, String password) throws Exception {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip, port), 3000);
            s.setSoTimeout(3000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            String reply = reply(in);
            if (!reply.startsWith("220")) {
                throw new IllegalStateException("ftp server not ready: " + reply);
            }
            if (user != null && !user.isEmpty()) {
                out.write("USER " + user + "\r\n");
                out.flush();
                reply = reply(in);
                if (reply.startsWith("331")) {
                    out.write("PASS " + (password == null ? "" : password) + "\r\n");
                    out.flush();
                    reply = reply(in);
                }
                if (!reply.startsWith("230")) {
                    throw new IllegalStateException("ftp login failed: " + reply);
                }
            }
            out.write("QUIT\r\n");
            out.flush();
            return "ftp " + ip + ":" + port + " reachable";
        }
    }

    /** The last line of an FTP reply ("ddd text"), after any "ddd-" continuation lines. */
    static String reply(BufferedReader in) throws java.io.IOException {
        String line;
        do {
            line = in.readLine();
            if (line == null) {
                throw new IllegalStateException("ftp connection closed");
            }
        } while (line.length() < 4 || line.charAt(3) != ' ');
        return line;
    }

    static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
