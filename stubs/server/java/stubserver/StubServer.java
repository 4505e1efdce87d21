// Stand-in for the app's backend (stubs/server), for runs and tests; not part of the app.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend, for runs and tests: a small HTTP server on 127.0.0.1, written from
 * the app's calls. It serves {@code /api/<name>} (GET, form-urlencoded POST and multipart POST) from
 * the in-memory {@link Store} and {@code GET /uploadImg/<folder>/<file>} from the stored files.
 * Answers are JSON unless an endpoint's caller reads plain text. Run it with
 * {@code java stubserver.StubServer [port]} (port 8080 by default); tests call {@link #start(int)}.
 *
 * <p>Order status ids ({@code fstatusId}, also answered as {@code status}), one per OrderIndicator
 * tab: 11 未支付 (saved, unpaid), 12 待确认 (paid, lines wait for the supplier), 13 待发货 (every line
 * decided, one or more accepted), 14 待收货 (shipped; only the seed has one), 16 已退款 (every line
 * refused and refunded). As a getOrderList filter, 0 or none lists every order and 15 lists the paid
 * ones (12, 13 and 14). Order line {@code fstatus}: 3 unpaid, 1 paid and waiting for the supplier,
 * 2 accepted, 0 refused (refunded to the buyer's balance).
 */
public final class StubServer {

    /** One endpoint: answers a JSONObject or JSONArray (JSON), a String (plain text) or bytes. */
    interface Api {
        Object call(Req r) throws Exception;
    }

    /** An HTTP error answer with a plain-text message. */
    static final class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A request's parameters (query, form or multipart text parts) and uploaded files. */
    static final class Req {
        final Map<String, String> params = new HashMap<>();
        /** File parts by part name, in name order. */
        final Map<String, byte[]> files = new TreeMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        /** This server's base URL as the client reached it. */
        String base;

        String s(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        int num(String key, int fallback) {
            try {
                return Integer.parseInt(s(key));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** A decimal parameter, or NaN when it is not a number. */
        double dec(String key) {
            try {
                return Double.parseDouble(s(key));
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Map<String, Api> apis = new HashMap<>();

    private StubServer(HttpServer http, ExecutorService executor, Store store) {
        this.http = http;
        this.executor = executor;
        this.store = store;
        AccountApi.register(apis, store);
        ShopApi.register(apis, store);
        OrderApi.register(apis, store);
        WalletApi.register(apis, store);
        NoticeApi.register(apis, store);
    }

    /** Starts a server with a fresh state from the seed; port 0 picks a free port. */
    public static StubServer start(int port) throws Exception {
        Store store = new Store(new JSONObject(new String(readAll(StubServer.class.getResourceAsStream("/seed.json")),
                StandardCharsets.UTF_8)));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        StubServer server = new StubServer(http, executor, store);
        http.createContext("/", server::handle);
        http.setExecutor(executor);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The live state; hold its lock while changing it. */
    public Store store() {
        return store;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server running at http://127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        Object out;
        try {
            Req r = parse(ex);
            if (path.startsWith("/api/")) {
                Api api = apis.get(path.substring(5));
                if (api == null) throw new Fail(404, "No such endpoint: " + path);
                synchronized (store) {
                    out = api.call(r);
                }
            } else if (path.startsWith("/uploadImg/")) {
                synchronized (store) {
                    out = store.files.get(path.substring(11));
                }
                if (out == null) throw new Fail(404, "No such file: " + path);
            } else {
                throw new Fail(404, "Not found: " + path);
            }
        } catch (Fail f) {
            code = f.code;
            out = f.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = String.valueOf(e);
        }
        byte[] body;
        String type;
        if (out instanceof byte[]) {
            body = (byte[]) out;
            type = path.endsWith(".png") ? "image/png" : path.endsWith(".apk")
                    ? "application/vnd.android.package-archive" : "image/jpeg";
        } else {
            body = String.valueOf(out).getBytes(StandardCharsets.UTF_8);
            type = (out instanceof JSONObject || out instanceof JSONArray ? "application/json" : "text/plain")
                    + "; charset=UTF-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null ? host : "127.0.0.1:" + port());
        form(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            multipart(body, attr(type, "boundary"), r);
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    private static void form(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            if (!k.isEmpty()) into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** Splits a multipart body: parts with a filename are files, the others text. */
    private static void multipart(byte[] b, String boundary, Req r) {
        if (boundary == null) return;
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = {'\r', '\n', '\r', '\n'};
        // The first delimiter may open the body without a leading CRLF.
        int pos = indexOf(b, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        int skip = delimiter.length - 2;
        while (pos >= 0) {
            int start = pos + skip;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            int head = indexOf(b, headEnd, start);
            if (head < 0) break;
            int next = indexOf(b, delimiter, head + 4);
            if (next < 0) break;
            String headers = new String(b, start, head - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(b, head + 4, next);
            String name = attr(headers, "name");
            String file = attr(headers, "filename");
            if (name != null && file != null) {
                r.files.put(name, data);
                r.fileNames.put(name, file);
            } else if (name != null) {
                r.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
            skip = delimiter.length;
        }
    }

    /** The value of {@code key=value} or {@code key="value"} in a header. */
    private static String attr(String header, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=(?:\"([^\"]*)\"|([^;\\s]*))").matcher(header);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A JSON object from name/value pairs; a null value is JSON null. */
    static JSONObject obj(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        return o;
    }

    /** {@code res} 1 and the given pairs. */
    static JSONObject ok(Object... kv) throws Exception {
        JSONObject o = obj("res", 1);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        return o;
    }

    /** {@code res} 0 with the message the screens toast. */
    static JSONObject fail(String baseMsg) throws Exception {
        return obj("res", 0, "baseMsg", baseMsg);
    }

    static JSONArray array(Iterable<JSONObject> rows) {
        JSONArray a = new JSONArray();
        for (JSONObject o : rows) a.put(o);
        return a;
    }

    /** One page of rows ({@code pageNO} from 1, {@code pageSize} 10 unless given). */
    static JSONObject page(java.util.List<JSONObject> rows, Req r) throws Exception {
        int size = r.num("pageSize", 10);
        if (size <= 0) size = 10;
        int no = Math.max(1, r.num("pageNO", 1));
        JSONArray list = new JSONArray();
        long from = (long) (no - 1) * size;
        for (long i = from; i < Math.min(rows.size(), from + size); i++) list.put(rows.get((int) i));
        return ok("pageNO", no, "pageSize", size, "pageCount", (rows.size() + size - 1) / size,
                "total", rows.size(), "list", list);
    }
}
