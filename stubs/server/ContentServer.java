// A stand-in for the SDK's content server, which can't be had here. It implements the contract the
// SDK's client code expects over HTTPS on 127.0.0.1, from the catalog in data/catalog.json, with a
// certificate made at start. Run: java stubs/server/ContentServer.java [port] [dataDir]
// In a package, so that tests (which are in packages) can call it in-process.
package server;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.regex.*;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ContentServer {
    static final Pattern VOD = Pattern.compile("/VOD_APP_ID/[A-Fa-f0-9]{8}(\\d+)/[^/]+"), RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    static final Set<String> ACTIONS = Set.of("PLAY_START", "PLAY_PROGRESS_25", "PLAY_PROGRESS_50", "PLAY_PROGRESS_75", "PLAY_END");
    final Path dir, tmp, trust;
    final HttpsServer http;
    final ExecutorService pool = Executors.newCachedThreadPool();
    final Map<String, Object> catalog;
    final Map<String, Map<String, Object>> apps = new HashMap<>(), byVid = new LinkedHashMap<>(), byFileId = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();                          // token -> appId
    final Map<String, LinkedHashMap<String, Integer>> favs = new HashMap<>(), likes = new HashMap<>(); // uid -> key -> index, oldest first
    final Map<String, Integer> plays = new HashMap<>();
    final List<Map<String, Object>> events = new ArrayList<>();
    final Set<String> eventIds = new HashSet<>();

    public static ContentServer start(int port, Path dataDir) throws Exception { return new ContentServer(port, dataDir); }

    ContentServer(int port, Path dataDir) throws Exception {
        dir = dataDir;
        catalog = obj(J.parse(Files.readString(dir.resolve("catalog.json"))));
        for (Object a : arr(catalog.get("apps"))) apps.put(s(obj(a).get("appId")), obj(a));
        for (Object d : arr(catalog.get("dramas"))) {
            byVid.put(s(obj(d).get("vid")), obj(d));
            for (Object e : arr(obj(d).get("episodes"))) byFileId.put(s(obj(e).get("fileId")), obj(d));
        }
        tmp = Files.createTempDirectory("content-server");
        Path ks = tmp.resolve("server.p12");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "365", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", ks.toString(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        char[] pw = "changeit".toCharArray();
        KeyStore key = KeyStore.getInstance("PKCS12"), tr = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { key.load(in, pw); }
        Files.delete(ks);
        tr.load(null, pw);
        tr.setCertificateEntry("content-server", key.getCertificate("server"));
        trust = tmp.resolve("truststore.p12");
        try (OutputStream o = Files.newOutputStream(trust)) { tr.store(o, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(key, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }
    public String origin() { return "https://127.0.0.1:" + port(); }
    public String baseUrl() { return origin() + "/sdk"; }
    public Path trustStore() { return trust; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try { Files.deleteIfExists(trust); Files.deleteIfExists(tmp); } catch (IOException ignored) { }
    }

    /** The play log events received so far, in arrival order, each with the request's fields plus uid and receivedAt. */
    public synchronized List<Map<String, Object>> playEvents() {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> e : events) copy.add(new LinkedHashMap<>(e));
        return copy;
    }

    public static void main(String[] a) throws Exception {
        Path data = a.length > 1 ? Path.of(a[1]) : Files.isDirectory(Path.of("stubs/server/data")) ? Path.of("stubs/server/data") : Path.of("data");
        ContentServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 0, data);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("baseUrl " + s.baseUrl());
        System.out.println("trustStore " + s.trustStore());
        Thread.currentThread().join();
    }

    void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher m = VOD.matcher(path);
            if (path.equals("/sdk/sdk/app/debug/playLog")) {
                ex.getRequestBody().readAllBytes();
                send(ex, 200, "application/json;charset=utf-8", J.str(page(new ArrayList<Object>(playEvents()), Map.of())).getBytes(UTF_8));
            } else if (path.startsWith("/sdk/sdk/app/")) {
                String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
                Map<String, Object> r;
                try { r = call(path.substring(4), body, ex.getRequestHeaders()::getFirst); }
                catch (RuntimeException e) { r = err(4002, "bad request: " + e); }
                send(ex, 200, "application/json;charset=utf-8", J.str(r).getBytes(UTF_8));
            } else if (path.matches("/img/[\\w.-]+") && Files.isRegularFile(dir.resolve("img").resolve(path.substring(5)))) {
                file(ex, dir.resolve("img").resolve(path.substring(5)), "image/png");
            } else if (m.matches() && byFileId.containsKey(m.group(1))) {
                file(ex, dir.resolve("episode.mp4"), "video/mp4");
            } else send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        } finally { ex.close(); }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** Serves a file, honouring a single "bytes=a-b", "bytes=a-" or "bytes=-n" Range. */
    static void file(HttpExchange ex, Path f, String type) throws IOException {
        byte[] all = Files.readAllBytes(f);
        int len = all.length, a = 0, b = len - 1, status = 200;
        Headers h = ex.getResponseHeaders();
        h.set("Accept-Ranges", "bytes");
        String r = ex.getRequestHeaders().getFirst("Range");
        Matcher m = r == null ? null : RANGE.matcher(r.trim());
        if (m != null && m.matches() && !(m.group(1) + m.group(2)).isEmpty()) {
            if (m.group(1).isEmpty()) a = (int) Math.max(0, len - Long.parseLong(m.group(2)));
            else {
                a = (int) Math.min(Long.parseLong(m.group(1)), len);
                if (!m.group(2).isEmpty()) b = (int) Math.min(b, Long.parseLong(m.group(2)));
            }
            if (a > b) {
                h.set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            h.set("Content-Range", "bytes " + a + "-" + b + "/" + len);
        }
        h.set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) { ex.sendResponseHeaders(status, -1); return; }
        ex.sendResponseHeaders(status, b - a + 1);
        ex.getResponseBody().write(all, a, b - a + 1);
    }

    // ---- the API ----

    synchronized Map<String, Object> call(String path, String body, Function<String, String> hdr) throws Exception {
        String appId = s(hdr.apply("appId")), uid = s(hdr.apply("uid"));
        Map<String, Object> app = apps.get(appId);
        if (app == null) return err(1001, "invalid appId");
        String secret = s(app.get("appSecret")), sig = s(hdr.apply("apiSignature"));
        String expected = encryptAes("POST\n" + path + "\n" + s(hdr.apply("timestamp")) + "\n" + s(hdr.apply("nonce")) + "\n" + body + "\n", secret);
        boolean signed = MessageDigest.isEqual(expected.getBytes(UTF_8), sig.getBytes(UTF_8));
        boolean init = path.equals("/sdk/app/getAccessToken");
        if (!signed) return init ? err(1001, "bad app credentials") : err(4001, "signature verification failed");
        Map<String, Object> req = obj(J.parse(body));
        Object data = req.get("data");
        Map<String, Object> d = data instanceof Map ? obj(data) : Map.of();
        if (init) {
            if (!md5(uid + appId + secret + s(obj(req.get("baseInfo")).get("pkgName"))).equalsIgnoreCase(s(d.get("paramMd5"))))
                return err(1001, "bad app credentials");
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, appId);
            Map<String, Object> r = ok(List.of(), 1, 0);
            Map<String, Object> rd = obj(r.get("data"));
            rd.put("token", token);
            rd.put("appId", appId);
            for (String k : List.of("expiresIn", "vodAppId", "vodLicenseKey", "vodLicenseUrl", "localCacheEnabled", "localCacheTtl")) rd.put(k, app.get(k));
            return r;
        }
        if (!appId.equals(tokens.get(s(hdr.apply("token"))))) return err(4000, "token invalid");
        switch (path.substring("/sdk/app/".length())) {
            case "getDefaultDramasList": case "searchDramas": return list(d, uid);
            case "refreshPlayFile": return refresh(arr(data), uid);
            case "getLanguageList": return page(arr(catalog.get("languages")), Map.of());
            case "getCategoryList": return names("categories", "category", d);
            case "getTagList": return names("tags", "tag", d);
            case "getPlaceholder": {
                String lang = s(d.get("language")).isEmpty() ? "en" : s(d.get("language"));
                Map<String, Object> r = ok(List.of(), 1, 0);
                obj(r.get("data")).put("keyword", byVid.values().stream().filter(x -> lang.equals(x.get("language")))
                        .max(Comparator.comparingLong(this::popularity)).map(x -> s(x.get("title"))).orElse(""));
                return r;
            }
            case "userAction": return action(d, uid);
            case "getLikeList": return userList(likes, d, uid);
            case "getFavList": return userList(favs, d, uid);
            case "log/play": {
                String id = s(d.get("eventId"));
                if (id.isEmpty() || s(d.get("fileId")).isEmpty() || !ACTIONS.contains(s(d.get("action")))) return err(4002, "invalid play event");
                if (eventIds.add(id)) {
                    Map<String, Object> e = new LinkedHashMap<>(d);
                    e.put("uid", uid);
                    e.put("receivedAt", System.currentTimeMillis());
                    events.add(e);
                }
                return ok(List.of(), 1, 0);
            }
            default: return err(4004, "unknown api " + path);
        }
    }

    Map<String, Object> list(Map<String, Object> d, String uid) {
        List<String> vids = strs(d.get("vid")), cats = strs(d.get("categoryIds")), tags = strs(d.get("tagIds")), langs = strs(d.get("languageCodes"));
        String title = s(d.get("title")).toLowerCase(Locale.ROOT);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> x : byVid.values())
            if ((vids.isEmpty() || vids.contains(s(x.get("vid")))) && (cats.isEmpty() || !Collections.disjoint(cats, strs(x.get("categories"))))
                    && (tags.isEmpty() || !Collections.disjoint(tags, strs(x.get("tags")))) && (langs.isEmpty() || langs.contains(s(x.get("language"))))
                    && s(x.get("title")).toLowerCase(Locale.ROOT).contains(title)) hits.add(x);
        switch ((int) n(d.get("sortType"))) {
            case 1: hits.sort(Comparator.comparingInt(x -> !vids.isEmpty() ? vids.indexOf(s(x.get("vid")))
                    : !cats.isEmpty() ? rank(cats, x.get("categories")) : rank(tags, x.get("tags")))); break;
            case 2: hits.sort(Comparator.comparingLong(this::popularity).reversed()); break;
            case 3: hits.sort(Comparator.comparingLong((Map<String, Object> x) -> collects(x)).reversed()); break;
            case 4: hits.sort(Comparator.comparingLong((Map<String, Object> x) -> n(x.get("firstOnlineTime"))).reversed()); break;
            default:
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> x : hits) out.add(drama(x, uid, n(d.get("dataType")) == 0));
        return page(out, d);
    }

    static int rank(List<String> wanted, Object have) {
        return strs(have).stream().mapToInt(wanted::indexOf).filter(i -> i >= 0).min().orElse(Integer.MAX_VALUE);
    }

    Map<String, Object> refresh(List<Object> items, String uid) {
        List<Object> out = new ArrayList<>();
        for (Object o : items) {
            Map<String, Object> x = byVid.get(s(obj(o).get("vid")));
            List<Object> idx = arr(obj(o).get("indexes"));
            if (x != null) for (Object e : arr(x.get("episodes")))
                if (idx.isEmpty() || idx.stream().anyMatch(i -> n(i) == n(obj(e).get("index")))) {
                    Map<String, Object> r = new LinkedHashMap<>();
                    r.put("vid", x.get("vid"));
                    r.putAll(episode(x, obj(e), uid));
                    out.add(r);
                }
        }
        return ok(out, 1, out.size());
    }

    Map<String, Object> names(String key, String prefix, Map<String, Object> d) {
        List<String> langs = new ArrayList<>();
        for (String l : s(d.get("contentLanguages")).split(",")) if (!l.isBlank()) langs.add(l.trim());
        List<Object> out = new ArrayList<>();
        for (Object o : arr(catalog.get(key)))
            if (langs.isEmpty() || langs.contains(s(obj(o).get("language")))) out.add(named(prefix, s(obj(o).get("code"))));
        return page(out, Map.of());
    }

    Map<String, Object> named(String prefix, String code) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put(prefix + "Code", code);
        for (Object o : arr(catalog.get(prefix.equals("tag") ? "tags" : "categories")))
            if (code.equals(obj(o).get("code"))) r.put(prefix + "NameLanguage", obj(o).get("name"));
        return r;
    }

    List<Object> named(String prefix, Object codes) {
        List<Object> out = new ArrayList<>();
        for (String c : strs(codes)) out.add(named(prefix, c));
        return out;
    }

    Map<String, Object> action(Map<String, Object> d, String uid) {
        String vid = s(d.get("vid"));
        int index = (int) n(d.get("index"));
        long type = n(d.get("actionType"));
        boolean on = n(d.get("actionStatus")) == 1;
        Map<String, Object> x = byVid.get(vid);
        if (x == null) return err(4004, "drama not found: " + vid);
        if (type == 2 && ep(x, index) == null) return err(4004, "episode not found: " + vid + " #" + index);
        if (type == 1 || type == 2) {
            LinkedHashMap<String, Integer> m = (type == 1 ? favs : likes).computeIfAbsent(uid, k -> new LinkedHashMap<>());
            String k = type == 1 ? vid : vid + "#" + index;
            m.remove(k);
            if (on) m.put(k, index);
        } else if (type == 3) plays.merge(vid, 1, Integer::sum);
        else return err(4002, "invalid actionType " + type);
        return ok(List.of(), 1, 0);
    }

    Map<String, Object> userList(Map<String, LinkedHashMap<String, Integer>> state, Map<String, Object> d, String uid) {
        List<Map.Entry<String, Integer>> es = new ArrayList<>(state.getOrDefault(uid, new LinkedHashMap<>()).entrySet());
        Collections.reverse(es);
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : es) {
            Map<String, Object> x = byVid.get(e.getKey().split("#")[0]), ep = ep(x, e.getValue()), r = new LinkedHashMap<>();
            r.put("vid", x.get("vid"));
            r.put("index", e.getValue());
            r.put("total", arr(x.get("episodes")).size());
            r.put("title", x.get("title"));
            r.put("coverImage", img(s(ep != null ? ep.get("cover") : x.get("cover"))));
            r.put("categories", named("category", x.get("categories")));
            r.put("tags", named("tag", x.get("tags")));
            out.add(r);
        }
        return page(out, d);
    }

    Map<String, Object> drama(Map<String, Object> x, String uid, boolean full) {
        Map<String, Object> r = new LinkedHashMap<>();
        String cover = img(s(x.get("cover")));
        for (String k : List.of("vid", "title", "progressState", "language", "dubbingLanguage", "firstOnlineTime", "sType")) r.put(k, x.get(k));
        r.put("total", arr(x.get("episodes")).size());
        if (full) r.put("desc", x.get("desc"));
        r.put("coverImage", cover);
        r.put("thumbnailLarge", cover + "?w=540");
        r.put("thumbnailMedium", cover + "?w=360");
        r.put("thumbnailSmall", cover + "?w=180");
        r.put("isCollected", favs.getOrDefault(uid, new LinkedHashMap<>()).containsKey(s(x.get("vid"))));
        r.put("totalCollectCount", collects(x));
        r.put("categories", named("category", x.get("categories")));
        r.put("tags", named("tag", x.get("tags")));
        List<Object> eps = new ArrayList<>();
        for (Object e : arr(x.get("episodes"))) eps.add(episode(x, obj(e), uid));
        r.put("episodes", eps);
        return r;
    }

    Map<String, Object> episode(Map<String, Object> x, Map<String, Object> e, String uid) {
        String fileId = s(e.get("fileId")), key = x.get("vid") + "#" + n(e.get("index"));
        long expire = System.currentTimeMillis() + 2 * 3600_000L;
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("index", e.get("index"));
        r.put("id", e.get("id"));
        r.put("fileId", fileId);
        r.put("playInfoUrl", origin() + "/VOD_APP_ID/" + md5(key).substring(0, 8) + fileId + "/v.mp4");
        r.put("coverImage", img(s(e.get("cover"))));
        r.put("playSign", md5(fileId + ":" + expire));
        r.put("expireTime", expire);
        r.put("totalLikeCount", n(e.get("likes")) + likes.values().stream().filter(m -> m.containsKey(key)).count());
        r.put("isLiked", likes.getOrDefault(uid, new LinkedHashMap<>()).containsKey(key));
        return r;
    }

    Map<String, Object> ep(Map<String, Object> x, long index) {
        for (Object e : arr(x.get("episodes"))) if (n(obj(e).get("index")) == index) return obj(e);
        return null;
    }

    long collects(Map<String, Object> x) {
        return n(x.get("collectCount")) + favs.values().stream().filter(m -> m.containsKey(s(x.get("vid")))).count();
    }

    long popularity(Map<String, Object> x) {
        long sum = plays.getOrDefault(s(x.get("vid")), 0);
        for (Object e : arr(x.get("episodes"))) sum += n(episode(x, obj(e), "").get("totalLikeCount"));
        return sum;
    }

    String img(String name) { return origin() + "/img/" + name; }

    // ---- envelopes ----

    static Map<String, Object> ok(List<Object> records, int current, int size) {
        Map<String, Object> d = new LinkedHashMap<>(), r = new LinkedHashMap<>();
        d.put("dataCode", 0);
        d.put("dataMsg", "");
        d.put("total", records.size());
        d.put("size", size);
        d.put("current", current);
        d.put("pages", records.isEmpty() || size <= 0 ? 0 : (records.size() + size - 1) / size);
        d.put("records", records);
        r.put("code", 200);
        r.put("msg", "");
        r.put("data", d);
        return r;
    }

    /** Pages all records by the request's current (from 1) and size (default: everything on one page). */
    static Map<String, Object> page(List<Object> all, Map<String, Object> d) {
        int current = (int) Math.max(1, n(d.get("current"))), size = (int) n(d.get("size"));
        if (size <= 0) size = Math.max(1, all.size());
        int from = (int) Math.min(all.size(), (long) (current - 1) * size);
        Map<String, Object> r = ok(all, current, size);
        obj(r.get("data")).put("records", new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
        return r;
    }

    static Map<String, Object> err(int dataCode, String msg) {
        Map<String, Object> d = new LinkedHashMap<>(), r = new LinkedHashMap<>();
        d.put("dataCode", dataCode);
        d.put("dataMsg", msg);
        r.put("code", dataCode == 1001 || dataCode == 4000 || dataCode == 4001 ? 401 : 400);
        r.put("msg", msg);
        r.put("data", d);
        return r;
    }

    /** AES/ECB/PKCS5Padding keyed by MD5(secret), Base64: the client's request signature. */
    static String encryptAes(String text, String secret) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(secret.getBytes(UTF_8)), "AES"));
        return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(UTF_8)));
    }

    static String md5(String text) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    // ---- loose JSON access ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }
    @SuppressWarnings("unchecked")
    static List<Object> arr(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }
    static List<String> strs(Object o) { List<String> r = new ArrayList<>(); for (Object x : arr(o)) r.add(s(x)); return r; }
    static String s(Object o) { return o == null ? "" : o.toString(); }
    static long n(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try { return Long.parseLong(s(o).trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** A minimal JSON reader (objects as LinkedHashMap, arrays as ArrayList, integers as Long) and writer. */
    static final class J {
        final String s;
        int i;
        J(String s) { this.s = s; }

        static Object parse(String text) {
            J j = new J(text);
            Object v = j.val();
            j.ws();
            if (j.i != text.length()) throw j.bad();
            return v;
        }

        RuntimeException bad() { return new IllegalArgumentException("bad JSON at " + i); }
        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        void expect(char c) { if (!eat(c)) throw bad(); }

        Object val() {
            ws();
            char c = i < s.length() ? s.charAt(i) : 0;
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); if (i >= s.length() || s.charAt(i) != '"') throw bad(); String k = str(); expect(':'); m.put(k, val()); } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(val()); while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return str();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : (Object) w.equals("true"); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(st, i);
            if (num.isEmpty()) throw bad();
            return num.matches("-?\\d{1,18}") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
        }

        String str() {
            i++;
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
            }
            return b.toString();
        }

        static String str(Object o) { StringBuilder b = new StringBuilder(); write(b, o); return b.toString(); }

        static void write(StringBuilder b, Object o) {
            if (o instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) { b.append(sep); quote(b, s(e.getKey())); b.append(':'); write(b, e.getValue()); sep = ","; }
                b.append('}');
            } else if (o instanceof Collection) {
                b.append('[');
                String sep = "";
                for (Object x : (Collection<?>) o) { b.append(sep); write(b, x); sep = ","; }
                b.append(']');
            } else if (o == null || o instanceof Number || o instanceof Boolean) b.append(o);
            else quote(b, o.toString());
        }

        static void quote(StringBuilder b, String t) {
            b.append('"');
            for (char c : t.toCharArray())
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            b.append('"');
        }
    }
}
