/*
 * Stand-in for the WebHDFS REST API of an HDFS NameNode, where Hive keeps its tables' data (the calls the web service
 * makes, and those that put data there), JDK only. Run: java stubs/WebHdfs.java 9870
 * Paths are kept in memory, a file as its length (its data is not kept).
 *   PUT    /webhdfs/v1/<path>?op=MKDIRS -> {"boolean":true}; ?op=CREATE, body: the file's data, taken at once (no
 *          redirect to a DataNode) -> 201; parents are made as needed
 *   GET    ?op=LISTSTATUS -> {"FileStatuses":{"FileStatus":[{"pathSuffix","type","length"}]}}
 *   GET    ?op=GETCONTENTSUMMARY -> {"ContentSummary":{"directoryCount","fileCount","length","spaceConsumed"}}
 *   GET    ?op=GETSTATUS -> {"FsStatus":{"capacity","used","remaining"}}: the disk the stand-in runs on, "used" being
 *          the files' lengths
 *   DELETE ?op=DELETE&recursive=true -> {"boolean":true}, false when the path is missing
 * A missing path answers 404 {"RemoteException":{"exception":"FileNotFoundException",..}}.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class WebHdfs {

    static final TreeMap<String, Long> PATHS = new TreeMap<>(Map.of("/", -1L)); // path -> length, -1 for a directory

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/webhdfs/v1", WebHdfs::handle);
        server.start();
        System.out.println("WebHDFS stand-in on " + args[0]);
    }

    static synchronized void handle(HttpExchange ex) throws java.io.IOException {
        String given = ex.getRequestURI().getPath().substring("/webhdfs/v1".length()).replaceAll("/+$", "");
        String path = given.isEmpty() ? "/" : given, query = "&" + ex.getRequestURI().getQuery() + "&";
        String op = ex.getRequestMethod() + " " + query.replaceAll("(?i).*&op=([a-z]*)&.*", "$1").toUpperCase();
        long size = ex.getRequestBody().readAllBytes().length;
        Long at = PATHS.get(path);
        SortedMap<String, Long> below = PATHS.subMap(path.equals("/") ? "/" : path + "/", path + "/\uffff");
        int status = 200;
        String answer;
        if (op.startsWith("PUT ")) {
            for (int i = path.indexOf('/', 1); i > 0; i = path.indexOf('/', i + 1)) PATHS.putIfAbsent(path.substring(0, i), -1L);
            PATHS.put(path, op.equals("PUT CREATE") ? size : -1L);
            status = op.equals("PUT CREATE") ? 201 : 200;
            answer = "{\"boolean\":true}";
        } else if (op.equals("DELETE DELETE")) {
            below.clear();
            answer = "{\"boolean\":" + (!path.equals("/") && PATHS.remove(path) != null) + "}";
        } else if (op.equals("GET GETSTATUS")) {
            long used = PATHS.values().stream().mapToLong(l -> Math.max(l, 0)).sum();
            answer = String.format("{\"FsStatus\":{\"capacity\":%d,\"used\":%d,\"remaining\":%d}}", new File("/").getTotalSpace(), used,
                    new File("/").getUsableSpace());
        } else if (at == null) {
            status = 404;
            answer = "{\"RemoteException\":{\"exception\":\"FileNotFoundException\",\"message\":\"File does not exist: " + path + "\"}}";
        } else if (op.equals("GET LISTSTATUS")) {
            List<String> list = new ArrayList<>();
            if (at >= 0) list.add(status("", at));
            below.forEach((p, l) -> {
                if (p.indexOf('/', path.length() + 1) < 0) list.add(status(p.substring(p.lastIndexOf('/') + 1), l));
            });
            answer = "{\"FileStatuses\":{\"FileStatus\":" + list + "}}";
        } else if (op.equals("GET GETCONTENTSUMMARY")) {
            long dirs = at < 0 ? 1 : 0, files = 1 - dirs, length = Math.max(at, 0);
            for (long l : below.values()) {
                dirs += l < 0 ? 1 : 0;
                files += l < 0 ? 0 : 1;
                length += Math.max(l, 0);
            }
            answer = String.format("{\"ContentSummary\":{\"directoryCount\":%d,\"fileCount\":%d,\"length\":%d,\"spaceConsumed\":%d}}",
                    dirs, files, length, length);
        } else {
            status = 400;
            answer = "{\"RemoteException\":{\"exception\":\"IllegalArgumentException\",\"message\":\"Invalid value for webhdfs parameter op\"}}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static String status(String suffix, long length) {
        return String.format("{\"pathSuffix\":\"%s\",\"type\":\"%s\",\"length\":%d}", suffix.replace("\"", "\\\""),
                length < 0 ? "DIRECTORY" : "FILE", Math.max(length, 0));
    }
}
