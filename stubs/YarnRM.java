/*
 * Stand-in for the YARN ResourceManager REST API (only the calls RestartAppService makes), JDK only.
 * Run: java stubs/YarnRM.java 8888 Kafka2Hive Kafka2Es setl_app log_app
 * Each name after the port is a long-running application of queue "work", started RUNNING.
 *   GET /ws/v1/cluster/apps[?queue=q]   -> {"apps":{"app":[{"id","name","queue","state"},...]}}
 *   PUT /ws/v1/cluster/apps/{id}/state  with {"state":"KILLED"} -> 202, the app turns KILLED; like the
 *       service supervisor on the real cluster, a new attempt of the same name is then submitted RUNNING.
 *   GET /ws/v1/cluster/apps/{id}/state  -> {"state":...}
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the applications as string arrays in one shared list, guarded by the class lock, and
 * serves them over HTTP. submit appends a RUNNING entry with the next sequence number, and handle
 * matches each request path to list, read or kill entries, answering through reply.
 */
public class YarnRM {
    static final long CLUSTER_TS = System.currentTimeMillis();
    static final List<String[]> apps = new ArrayList<>(); // id, name, queue, state
    static int seq = 0;

    static synchronized String[] submit(String name) {
        String[] app = {String.format("application_%d_%04d", CLUSTER_TS, ++seq), name, "work", "RUNNING"};
        apps.add(app);
        return app;
    }

    static synchronized String[] find(String id) {
        for (String[] a : apps) if (a[0].equals(id)) return a;
        return null;
    }

    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) submit(args[i]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/ws/v1/cluster/apps", YarnRM::handle);
        server.start();
        System.out.println("YARN RM stand-in on " + args[0] + " with " + apps.size() + " apps");
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        Matcher m = Pattern.compile("/ws/v1/cluster/apps/([^/]+)/state").matcher(path);
        String method = ex.getRequestMethod();
        if (path.matches("/ws/v1/cluster/apps/?") && method.equals("GET")) {
            String queue = null;
            if (query != null) for (String p : query.split("&")) if (p.startsWith("queue=")) queue = p.substring(6);
            StringBuilder sb = new StringBuilder();
            synchronized (YarnRM.class) {
                for (String[] a : apps) {
                    if (queue != null && !queue.equals(a[2])) continue;
                    sb.append(sb.length() == 0 ? "" : ",").append(String.format(
                            "{\"id\":\"%s\",\"name\":\"%s\",\"queue\":\"%s\",\"state\":\"%s\"}", a[0], a[1], a[2], a[3]));
                }
            }
            reply(ex, 200, sb.length() == 0 ? "{\"apps\":null}" : "{\"apps\":{\"app\":[" + sb + "]}}");
        } else if (m.matches() && find(m.group(1)) == null) {
            reply(ex, 404, "{\"RemoteException\":{\"message\":\"application " + m.group(1) + " not found\"}}");
        } else if (m.matches() && method.equals("GET")) {
            reply(ex, 200, "{\"state\":\"" + find(m.group(1))[3] + "\"}");
        } else if (m.matches() && method.equals("PUT")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher s = Pattern.compile("\"state\"\\s*:\\s*\"(\\w+)\"").matcher(body);
            if (!s.find() || !s.group(1).equals("KILLED")) {
                reply(ex, 400, "{\"RemoteException\":{\"message\":\"only the KILLED state can be set\"}}");
                return;
            }
            String[] app = find(m.group(1));
            synchronized (YarnRM.class) {
                if (app[3].equals("RUNNING") || app[3].equals("ACCEPTED")) {
                    app[3] = "KILLED";
                    // Unlike the real ResourceManager, a kill here also appends a new entry with
                    // the same name under a new id, so callers must find the new attempt by name.
                    submit(app[1]);
                }
            }
            reply(ex, 202, "{\"state\":\"" + app[3] + "\"}");
        } else {
            reply(ex, 405, "{\"RemoteException\":{\"message\":\"unsupported " + method + " " + path + "\"}}");
        }
    }

    static void reply(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
