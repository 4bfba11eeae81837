/*
 * Stand-in for the Elasticsearch REST API (only the calls the web service makes), JDK only.
 * Run: java stubs/ElasticSearch.java 9200
 *   PUT /_cluster/settings {"persistent":{..},"transient":{..}} -> keeps each setting given (flat "a.b" keys or nested
 *       objects; a null value removes it), answers {"acknowledged":true,"persistent":{..},"transient":{..}} with the
 *       settings of the request
 *   GET /_cluster/settings[?flat_settings=true] -> {"persistent":{..},"transient":{..}}, every kept setting
 * Setting values are kept as strings, and answered nested ({"action":{"auto_create_index":"true"}}) unless
 * flat_settings=true, as Elasticsearch does. To add an endpoint: a route(method, path regex, handler) line in main;
 * Json.parse and Json.write read and write the bodies.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ElasticSearch {

    interface Handler {
        Object handle(Matcher path, Map<String, String> query, Object body) throws Exception;
    }

    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String type, String reason) {
            super(type + ": " + reason);
            this.status = status;
        }
    }

    static final List<Object[]> ROUTES = new ArrayList<>(); // method, path pattern, handler
    static final Map<String, Map<String, Object>> SETTINGS = new LinkedHashMap<>(); // scope -> flat key -> value

    static void route(String method, String regex, Handler handler) {
        ROUTES.add(new Object[] {method, Pattern.compile(regex), handler});
    }

    public static void main(String[] args) throws Exception {
        SETTINGS.put("persistent", new TreeMap<>());
        SETTINGS.put("transient", new TreeMap<>());
        route("GET", "/_cluster/settings", (m, q, body) -> view(SETTINGS, q));
        route("PUT", "/_cluster/settings", ElasticSearch::putSettings);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ElasticSearch::handle);
        server.start();
        System.out.println("Elasticsearch stand-in on " + args[0]);
    }

    static synchronized Object putSettings(Matcher m, Map<String, String> q, Object body) {
        if (!(body instanceof Map)) {
            throw new Fail(400, "action_request_validation_exception", "no settings to update");
        }
        Map<String, Map<String, Object>> applied = new LinkedHashMap<>();
        for (String scope : SETTINGS.keySet()) {
            Map<String, Object> given = new TreeMap<>();
            Object o = ((Map<?, ?>) body).get(scope);
            if (o instanceof Map) {
                flatten("", (Map<?, ?>) o, given);
            }
            for (Map.Entry<String, Object> e : given.entrySet()) {
                if (e.getValue() == null) {
                    SETTINGS.get(scope).remove(e.getKey());
                } else {
                    e.setValue(String.valueOf(e.getValue()));
                    SETTINGS.get(scope).put(e.getKey(), e.getValue());
                }
            }
            applied.put(scope, given);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("acknowledged", true);
        answer.putAll(view(applied, q));
        return answer;
    }

    static void flatten(String prefix, Map<?, ?> in, Map<String, Object> out) {
        for (Map.Entry<?, ?> e : in.entrySet()) {
            String key = prefix + e.getKey();
            if (e.getValue() instanceof Map) {
                flatten(key + ".", (Map<?, ?>) e.getValue(), out);
            } else {
                out.put(key, e.getValue());
            }
        }
    }

    /** The scopes' settings, flat when flat_settings=true, else nested on the dots of their keys. */
    @SuppressWarnings("unchecked")
    static synchronized Map<String, Object> view(Map<String, Map<String, Object>> scopes, Map<String, String> q) {
        Map<String, Object> out = new LinkedHashMap<>();
        boolean flat = "true".equals(q.get("flat_settings"));
        for (Map.Entry<String, Map<String, Object>> scope : scopes.entrySet()) {
            Map<String, Object> view = new TreeMap<>();
            for (Map.Entry<String, Object> e : scope.getValue().entrySet()) {
                if (flat) {
                    view.put(e.getKey(), e.getValue());
                    continue;
                }
                Map<String, Object> node = view;
                String[] parts = e.getKey().split("\\.");
                for (int i = 0; i < parts.length - 1; i++) {
                    node = (Map<String, Object>) node.computeIfAbsent(parts[i], k -> new TreeMap<String, Object>());
                }
                node.put(parts[parts.length - 1], e.getValue());
            }
            out.put(scope.getKey(), view);
        }
        return out;
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        int status = 200;
        Object answer;
        try {
            Map<String, String> query = new LinkedHashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String p : raw.split("&")) {
                    String[] kv = p.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object body = text.isBlank() ? null : Json.parse(text);
            answer = null;
            boolean pathKnown = false;
            for (Object[] r : ROUTES) {
                Matcher m = ((Pattern) r[1]).matcher(ex.getRequestURI().getPath());
                if (m.matches()) {
                    pathKnown = true;
                    if (r[0].equals(ex.getRequestMethod())) {
                        answer = ((Handler) r[2]).handle(m, query, body);
                        break;
                    }
                }
            }
            if (answer == null) {
                throw pathKnown ? new Fail(405, "method_not_allowed", ex.getRequestMethod() + " not allowed")
                        : new Fail(404, "no_handler_found", ex.getRequestURI().getPath());
            }
        } catch (Exception e) {
            status = e instanceof Fail ? ((Fail) e).status : 400;
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("reason", e.getMessage());
            answer = Map.of("error", error, "status", status);
        }
        byte[] out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Minimal JSON reader and writer: objects (as LinkedHashMap), arrays (List), strings, numbers, booleans, null. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) {
                throw new Fail(400, "parse_exception", "unexpected text at " + j.i);
            }
            return v;
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!eat(c)) {
                throw new Fail(400, "parse_exception", "expected '" + c + "' at " + i);
            }
        }

        Object value() {
            ws();
            if (i >= s.length()) {
                throw new Fail(400, "parse_exception", "unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) {
                    return m;
                }
                do {
                    ws();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) {
                    return l;
                }
                do {
                    l.add(value());
                } while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            switch (word) {
            case "true": return true;
            case "false": return false;
            case "null": return null;
            default:
                try {
                    return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
                } catch (NumberFormatException e) {
                    throw new Fail(400, "parse_exception", "unexpected '" + word + "' at " + start);
                }
            }
        }

        String string() {
            if (i >= s.length() || s.charAt(i) != '"') {
                throw new Fail(400, "parse_exception", "expected a string at " + i);
            }
            StringBuilder b = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                char c = s.charAt(i);
                if (c == '\\') {
                    c = s.charAt(++i);
                    switch (c) {
                    case 'n': c = '\n'; break;
                    case 't': c = '\t'; break;
                    case 'r': c = '\r'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'u': c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; break;
                    default: break;
                    }
                }
                b.append(c);
            }
            i++;
            return b.toString();
        }

        static String write(Object v) {
            if (v == null) {
                return "null";
            }
            if (v instanceof Map) {
                StringBuilder b = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(b.length() > 1 ? "," : "").append(write(String.valueOf(e.getKey()))).append(':')
                            .append(write(e.getValue()));
                }
                return b.append('}').toString();
            }
            if (v instanceof Collection) {
                StringBuilder b = new StringBuilder("[");
                for (Object o : (Collection<?>) v) {
                    b.append(b.length() > 1 ? "," : "").append(write(o));
                }
                return b.append(']').toString();
            }
            if (v instanceof String) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        b.append('\\').append(c);
                    } else if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                return b.append('"').toString();
            }
            return String.valueOf(v);
        }
    }
}
