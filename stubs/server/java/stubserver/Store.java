// Stand-in for the app's backend (stubs/server), for runs and tests; not part of the app.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the app's backend, for runs and tests: its in-memory state, loaded from the seed
 * (classpath resource /seed.json). Each table is a list of records (JSONObjects) whose fields carry
 * the names the app reads. Uploaded and seeded images are kept in {@link #files}. Handlers run
 * one at a time while holding this object's lock; a test that changes the state holds it too.
 */
public final class Store {
    /** Salt of every account and pay password hash (the app's LoginActivity literal). */
    static final String PASSWORD_SALT = "PASSWORD_SALT_PLACEHOLDER";
    /** Salt of the trade (withdrawal) password hash. */
    static final String TRADE_SALT = "SALT_PLACEHOLDER";

    final long started = System.currentTimeMillis();
    final Random random = new Random();
    /** Stored files, keyed "folder/name", served under /uploadImg/folder/name. */
    final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private final JSONObject system;
    private long newsVersion;
    private int fileCount;

    Store(JSONObject seed) throws Exception {
        for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONArray rows = seed.optJSONArray(name);
            if (rows == null) continue;
            List<JSONObject> table = table(name);
            for (int i = 0; i < rows.length(); i++) table.add(load(rows.getJSONObject(i)));
        }
        system = seed.getJSONObject("system");
        for (JSONObject n : table("news")) newsVersion = Math.max(newsVersion, n.optLong("fversion"));
        for (JSONObject v : table("vips")) seedImage("vip", v.optString("fheadImg"));
        for (JSONObject a : table("adverts")) seedImage("advert", a.optString("fimg"));
        for (JSONObject g : table("goods")) {
            JSONArray imgs = g.getJSONArray("imgs");
            for (int i = 0; i < imgs.length(); i++) seedImage("goods", imgs.getString(i));
        }
        files.put("app/" + system.getString("fappFile"), ("Update package of the stand-in backend, version "
                + system.getInt("fversion") + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** A seed record: "xHours" becomes "x" in epoch ms from the start, plain passwords become hashes. */
    private JSONObject load(JSONObject seed) throws Exception {
        JSONObject r = new JSONObject();
        for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.endsWith("Hours")) {
                r.put(k.substring(0, k.length() - 5), started + Math.round(seed.getDouble(k) * 3600000));
            } else if (k.equals("password")) {
                r.put("fpassword", md5(seed.getString(k) + PASSWORD_SALT));
            } else if (k.equals("payPassword")) {
                r.put("fppassword", md5(seed.getString(k) + PASSWORD_SALT));
            } else if (k.equals("tradePassword")) {
                r.put("ftpassword", md5(seed.getString(k) + TRADE_SALT));
            } else {
                r.put(k, seed.get(k));
            }
        }
        return r;
    }

    /** The live rows of a table (created empty when unknown). */
    public List<JSONObject> table(String name) {
        List<JSONObject> t = tables.get(name);
        if (t == null) {
            t = new ArrayList<>();
            tables.put(name, t);
        }
        return t;
    }

    /** Current version code and update file name ({@code fversion}, {@code fappFile}). */
    public JSONObject system() {
        return system;
    }

    long now() {
        return System.currentTimeMillis();
    }

    /** Rows whose field, as text, equals the value (an empty value matches nothing). */
    List<JSONObject> where(String table, String key, Object value) {
        List<JSONObject> out = new ArrayList<>();
        String v = String.valueOf(value);
        if (v.isEmpty()) return out;
        for (JSONObject r : table(table)) if (v.equals(r.optString(key))) out.add(r);
        return out;
    }

    JSONObject find(String table, String key, Object value) {
        List<JSONObject> rows = where(table, key, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    JSONObject byId(String table, Object id) {
        return find(table, "fid", id);
    }

    /** Adds a record with the next free fid. */
    JSONObject insert(String table, JSONObject r) throws Exception {
        long max = 0;
        for (JSONObject o : table(table)) max = Math.max(max, o.optLong("fid"));
        JSONObject row = StubServer.obj("fid", max + 1);
        for (Iterator<String> it = r.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("fid")) row.put(k, r.get(k));
        }
        table(table).add(row);
        return row;
    }

    /** Newest first by the time field, then by fid. */
    static List<JSONObject> newest(List<JSONObject> rows, final String timeKey) {
        List<JSONObject> out = new ArrayList<>(rows);
        Collections.sort(out, (a, b) -> {
            int c = Long.compare(b.optLong(timeKey), a.optLong(timeKey));
            return c != 0 ? c : Long.compare(b.optLong("fid"), a.optLong("fid"));
        });
        return out;
    }

    /** Copy of the named fields that the record has. */
    static JSONObject copy(JSONObject r, String... names) throws Exception {
        return new JSONObject(r, names);
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /** A money or number field as a double (0 when missing or not a number). */
    static double num(JSONObject r, String key) {
        try {
            return Double.parseDouble(r.optString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void addBalance(JSONObject vip, double amount) throws Exception {
        vip.put("ftotal", money(num(vip, "ftotal") + amount));
    }

    /** Stores an upload under a new name with the original's extension; answers the name. */
    String saveFile(String folder, String original, byte[] data) {
        String ext = ".jpg";
        int dot = original == null ? -1 : original.lastIndexOf('.');
        if (dot >= 0 && original.length() - dot <= 5) ext = original.substring(dot).toLowerCase(Locale.ROOT);
        String name = now() + "_" + (++fileCount) + ext;
        files.put(folder + "/" + name, data);
        return name;
    }

    /** The SMS stand-in: the text goes to the server log and to the "sms" table. */
    void sms(String phone, String text) throws Exception {
        insert("sms", StubServer.obj("fphone", phone, "ftext", text, "fcreatTime", now()));
        System.out.println("[SMS to " + phone + "] " + text);
    }

    /** A message for the person, with the next rising version. */
    void news(Object userId, String type, String content) throws Exception {
        insert("news", StubServer.obj("fuserId", userId, "ftype", type, "fcontent", content,
                "fcreatTime", now(), "fversion", ++newsVersion));
    }

    /** A wallet trade record: positive amounts are income, negative ones spending. */
    void trade(Object userId, double amount, String type, String content) throws Exception {
        insert("trades", StubServer.obj("fuserId", userId, "amount", (amount >= 0 ? "+" : "-") + money(Math.abs(amount)),
                "transactionType", amount >= 0 ? "收入" : "支出", "ftype", type, "fcontent", content,
                "fcreatTime", now()));
    }

    private void seedImage(String folder, String name) throws Exception {
        if (!name.isEmpty() && !name.equals("null")) files.put(folder + "/" + name, png(name));
    }

    /** A small solid PNG whose colour is picked from the name. */
    static byte[] png(String name) throws Exception {
        int[] palette = {0xE53935, 0x1E88E5, 0x43A047, 0xFB8C00, 0x8E24AA, 0x00ACC1,
                0x6D4C41, 0xFDD835, 0x3949AB, 0xD81B60, 0x7CB342, 0x546E7A};
        int rgb = palette[(name.hashCode() & 0x7fffffff) % palette.length];
        int w = 160, h = 120;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] ihdr = {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
