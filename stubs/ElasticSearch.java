/*
 * Stand-in for the Elasticsearch REST API (only the calls the web service makes), JDK only.
 * Run: java stubs/ElasticSearch.java 9200
 *   PUT /_cluster/settings {"persistent":{..},"transient":{..}} -> keeps each setting given (flat "a.b" keys or nested
 *       objects; a null value removes it), answers {"acknowledged":true,"persistent":{..},"transient":{..}} with the
 *       settings of the request
 *   GET /_cluster/settings[?flat_settings=true] -> {"persistent":{..},"transient":{..}}, every kept setting
 *   GET /_cluster/health -> the stand-in is one node; GET /_cat/indices, /_cat/allocation -> as with ?format=json&bytes=b
 *       (the disk being the one the stand-in runs on)
 *   PUT /<index>/_doc/<id> (makes the index; a document adds its JSON length to its size), DELETE /<index>;
 *   PUT /_template/<name> keeps the template with its settings under "index.", GET /_template[/<name>]
 * Setting values are kept as strings, and answered nested ({"action":{"auto_create_index":"true"}}) unless
 * flat_settings=true, as Elasticsearch does. To add an endpoint: a route(method, path regex, handler) line in main;
 * Json.parse and Json.write read and write the bodies, a thrown Fail answers an error.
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

        Fail(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    static final List<Object[]> ROUTES = new ArrayList<>(); // method, path pattern, handler
    static final Map<String, Map<String, Object>> SETTINGS = new LinkedHashMap<>(); // scope -> flat key -> value
    static final Map<String, long[]> INDICES = new TreeMap<>(); // name -> {documents, bytes}
    static final Map<String, Object> TEMPLATES = new TreeMap<>();

    static void route(String method, String regex, Handler handler) {
        ROUTES.add(new Object[] {method, Pattern.compile(regex), handler});
    }

    public static void main(String[] args) throws Exception {
        SETTINGS.put("persistent", new TreeMap<>());
        SETTINGS.put("transient", new TreeMap<>());
        route("GET", "/_cluster/settings", (m, q, body) -> view(SETTINGS, q));
        route("PUT", "/_cluster/settings", ElasticSearch::putSettings);
        // The health answer is fixed at green with one node and only these two fields, unlike
        // Elasticsearch, which reports the cluster's actual status along with many more fields.
        route("GET", "/_cluster/health", (m, q, body) -> Map.of("status", "green", "number_of_nodes", 1));
        // _cat answers are always JSON with sizes in plain bytes, whatever the query asks.
        // Elasticsearch answers as text unless format=json is given, and scales sizes unless bytes
        // is set.
        route("GET", "/_cat/indices", (m, q, body) -> catIndices());
        route("GET", "/_cat/allocation", (m, q, body) -> allocation());
        route("GET", "/_template(?:/([^/]+))?", ElasticSearch::getTemplates);
        route("PUT", "/_template/([^/]+)", ElasticSearch::putTemplate);
        route("DELETE", "/([^_/][^/]*)", ElasticSearch::deleteIndex);
        route("PUT", "/([^_/][^/]*)/_doc/([^/]+)", ElasticSearch::addDoc);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ElasticSearch::handle);
        server.start();
        System.out.println("Elasticsearch stand-in on " + args[0]);
    }

    static synchronized Object putSettings(Matcher m, Map<String, String> q, Object body) {
        if (!(body instanceof Map)) throw new Fail(400, "no settings to update");
        Map<String, Map<String, Object>> applied = new LinkedHashMap<>();
        for (String scope : SETTINGS.keySet()) {
            Map<String, Object> given = new TreeMap<>();
            if (((Map<?, ?>) body).get(scope) instanceof Map) flatten("", (Map<?, ?>) ((Map<?, ?>) body).get(scope), given);
            for (Map.Entry<String, Object> e : given.entrySet()) {
                if (e.getValue() != null) e.setValue(String.valueOf(e.getValue()));
                if (e.getValue() == null) SETTINGS.get(scope).remove(e.getKey());
                else SETTINGS.get(scope).put(e.getKey(), e.getValue());
            }
            applied.put(scope, given);
        }
        Map<String, Object> answer = new LinkedHashMap<>(Map.of("acknowledged", true));
        answer.putAll(view(applied, q));
        return answer;
    }

    static void flatten(String prefix, Map<?, ?> in, Map<String, Object> out) {
        for (Map.Entry<?, ?> e : in.entrySet()) {
            if (e.getValue() instanceof Map) flatten(prefix + e.getKey() + ".", (Map<?, ?>) e.getValue(), out);
            else out.put(prefix + e.getKey(), e.getValue());
        }
    }

    /** The scopes' settings, flat when flat_settings=true, else nested on the dots of their keys. */
    static synchronized Map<String, Object> view(Map<String, Map<String, Object>> scopes, Map<String, String> q) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> scope : scopes.entrySet()) {
            out.put(scope.getKey(), "true".equals(q.get("flat_settings")) ? new TreeMap<>(scope.getValue()) : nest(scope.getValue()));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> nest(Map<String, Object> flat) {
        Map<String, Object> view = new TreeMap<>();
        for (Map.Entry<String, Object> e : flat.entrySet()) {
            String[] parts = e.getKey().split("\\.");
            Map<String, Object> node = view;
            for (int i = 0; i < parts.length - 1; i++) node = (Map<String, Object>) node.computeIfAbsent(parts[i], k -> new TreeMap<>());
            node.put(parts[parts.length - 1], e.getValue());
        }
        return view;
    }

    static synchronized Object deleteIndex(Matcher m, Map<String, String> q, Object body) {
        if (INDICES.remove(m.group(1)) == null) throw new Fail(404, "index_not_found_exception");
        return Map.of("acknowledged", true);
    }

    static synchronized Object addDoc(Matcher m, Map<String, String> q, Object body) {
        if (!(body instanceof Map)) throw new Fail(400, "request body is required");
        // Each PUT adds a document even when its id is already in the index, and the answer is
        // always "created". Elasticsearch replaces the document, leaves the count as it was,
        // answers "updated" and also returns _id and _version.
        long[] index = INDICES.computeIfAbsent(m.group(1), k -> new long[2]);
        index[0]++;
        // The size grows by the JSON length of the body, not by what Elasticsearch would store on
        // disk.
        index[1] += Json.write(body).getBytes(StandardCharsets.UTF_8).length;
        return Map.of("_index", m.group(1), "result", "created");
    }

    static synchronized Object catIndices() {
        List<Object> out = new ArrayList<>();
        INDICES.forEach((name, i) -> out.add(Map.of("index", name, "docs.count", "" + i[0], "store.size", "" + i[1])));
        return out;
    }

    static synchronized Object allocation() {
        java.io.File disk = new java.io.File("/");
        long total = disk.getTotalSpace(), avail = disk.getUsableSpace(), indices = 0;
        for (long[] i : INDICES.values()) indices += i[1];
        return List.of(Map.of("disk.indices", "" + indices, "disk.used", "" + (total - avail), "disk.avail", "" + avail,
                "disk.total", "" + total, "node", "stand-in"));
    }

    static synchronized Object getTemplates(Matcher m, Map<String, String> q, Object body) {
        if (m.group(1) == null) return new TreeMap<>(TEMPLATES);
        if (!TEMPLATES.containsKey(m.group(1))) throw new Fail(404, "no such template");
        return Map.of(m.group(1), TEMPLATES.get(m.group(1)));
    }

    @SuppressWarnings("unchecked")
    static synchronized Object putTemplate(Matcher m, Map<String, String> q, Object body) {
        if (!(body instanceof Map)) throw new Fail(400, "template body is required");
        Map<String, Object> template = new LinkedHashMap<>((Map<String, Object>) body), settings = new TreeMap<>();
        if (template.get("settings") instanceof Map) flatten("", (Map<?, ?>) template.get("settings"), settings);
        Map<String, Object> kept = new TreeMap<>();
        settings.forEach((k, v) -> kept.put(k.startsWith("index.") ? k : "index." + k, String.valueOf(v)));
        template.put("settings", nest(kept));
        TEMPLATES.put(m.group(1), template);
        return Map.of("acknowledged", true);
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        int status = 200;
        Object answer = null;
        try {
            Map<String, String> query = new LinkedHashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String p : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = p.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object body = text.isBlank() ? null : Json.parse(text);
            boolean pathKnown = false;
            for (Object[] r : ROUTES) {
                Matcher m = ((Pattern) r[1]).matcher(ex.getRequestURI().getPath());
                pathKnown |= m.matches();
                if (m.matches() && r[0].equals(ex.getRequestMethod())) {
                    answer = ((Handler) r[2]).handle(m, query, body);
                    break;
                }
            }
            if (answer == null) throw pathKnown ? new Fail(405, "method not allowed") : new Fail(404, "no handler found");
        } catch (Exception e) {
            status = e instanceof Fail ? ((Fail) e).status : 400;
            // Errors carry only a reason, without the type and root_cause fields that
            // Elasticsearch puts in its error object.
            answer = Map.of("error", Map.of("reason", String.valueOf(e.getMessage())), "status", status);
        }
        byte[] out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Minimal JSON reader and writer: objects (LinkedHashMap), arrays (List), strings, numbers, booleans, null. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            if (j.skip() != s.length()) throw new Fail(400, "unexpected text at " + j.i);
            return v;
        }

        int skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i;
        }

        boolean eat(char c) {
            boolean found = skip() < s.length() && s.charAt(i) == c;
            if (found) i++;
            return found;
        }

        void expect(char c) {
            if (!eat(c)) throw new Fail(400, "expected '" + c + "' at " + i);
        }

        Object value() {
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    skip();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (skip() < s.length() && s.charAt(i) == '"') return string();
            int start = i;
            while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            try {
                return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
            } catch (NumberFormatException e) {
                throw new Fail(400, "unexpected '" + word + "' at " + start);
            }
        }

        String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw new Fail(400, "expected a string at " + i);
            StringBuilder b = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                char c = s.charAt(i);
                if (c == '\\') {
                    c = s.charAt(++i);
                    int at = "nrtbf".indexOf(c);
                    if (at >= 0) c = "\n\r\t\b\f".charAt(at);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                        i += 4;
                    }
                }
                b.append(c);
            }
            i++;
            return b.toString();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            if (v instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(b.length() == 0 ? "{" : ",").append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
                }
                return b.length() == 0 ? "{}" : b.append('}').toString();
            }
            if (v instanceof Collection) {
                for (Object o : (Collection<?>) v) b.append(b.length() == 0 ? "[" : ",").append(write(o));
                return b.length() == 0 ? "[]" : b.append(']').toString();
            }
            if (!(v instanceof String)) return String.valueOf(v);
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return "\"" + b + "\"";
        }
    }
}
