/*
 * StubServer: a stand-in for the DC Trail app's servers (REST API, bus API, audio,
 * downloads, updates), used for local runs and tests. It serves a data folder
 * (default: system property stub.data, else stubs/data); data files are re-read on
 * every request, so edits take effect at once. Routing is by path only (the REST
 * lists under /rest/api/ answer GET alone, as a server of GET calls does); HTTP on
 * 127.0.0.1:80 and, when -Dstub.keystore is set (PKCS12, password changeit), HTTPS
 * on 127.0.0.1:443 with the same handlers.
 *
 * Data folder:
 *   version.json      "app": {version, isForce} for check_version;
 *                     "update": {appCode, apkFile, pageVersion, pageFile} for get_version
 *   attractions.json  [{id, name, lat, lng, mediaId, stations: [nearest first], description}]
 *   guides.json       [{id, name, attractionId, mediaId, guideId}]
 *   stations.json     [{id, sort, name, lat, lng}] (id = sort = stop number)
 *   notices.json      [{id, content}]
 *   accounts.json     "devices": [{deviceToken, accountType, userUid?, userPwd?}],
 *                     "users": [{name, pwd}] (credentials login_check accepts; a user
 *                     without pwd makes login_check fail with 500, a server error)
 *   bus.json          "developers": [{name, key}], "tokenSeconds",
 *                     "lines": {"<lineId>": {"stations": [{id, seq, name, travelSeconds}],
 *                       "trail": ["lng|lat", ...], "buses": [{id, code, lat, lng, updateTime,
 *                       nextSeq, secondsLeft, status}]}}
 *                     (travelSeconds = time from the previous station on the loop;
 *                      secondsLeft = time the bus needs to reach station nextSeq)
 *   media/<lang>/<mediaId>.mp3  audio files; media/<code>/ is also served as package <code>.zip
 *   updates/<apkFile>.apk       app update; updates/page/ is zipped (entries page/...) as page update
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers the app's HTTP calls from JSON files and media folders in the data folder. Each request
 * goes from handle through params, which merges query and form-body fields, to route, which picks
 * a handler by exact path or by one of the download patterns. Handlers read their data files
 * afresh and answer through sendJson, sendFile or sendZip, all of which end in send. Tokens from
 * login_check and access_token/apply live only in two in-memory maps shared by all worker threads.
 * The line station and bus calls accept an access token only after apply issued it and before it
 * expires. start creates the single instance, and stop releases it so that a later start builds a
 * new one.
 */
public final class StubServer {
    /**
     * One password serves both to open the PKCS12 file and to unlock its key for the TLS key
     * manager.
     */
    private static final char[] STORE_PASS = "changeit".toCharArray();
    /**
     * Each captured group excludes '/', so a matched path names one file directly inside its
     * folder; the APK and PAGE names may also contain dots.
     */
    private static final Pattern MEDIA = Pattern.compile("/app_api/v1/media/([\\w-]+)/([\\w-]+)\\.mp3");
    private static final Pattern PACKAGE = Pattern.compile("/app_api/v1/package/([\\w-]+)\\.zip");
    private static final Pattern APK = Pattern.compile("/app_api/v1/app/([\\w.-]+)\\.apk");
    private static final Pattern PAGE = Pattern.compile("/app_api/v1/page/([\\w.-]+)\\.zip");
    /**
     * Matches only a single "bytes=from-" or "bytes=from-to" range; suffix ranges such as
     * "bytes=-500" or lists of ranges fall through to a full 200 answer.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    /**
     * The one running server, read and replaced only under the class lock taken by start and stop.
     */
    private static StubServer instance;

    /**
     * Volatile because start may point a running server at another folder while worker threads are
     * resolving files against it.
     */
    private volatile File dataDir;
    private final HttpServer http;
    private final HttpsServer https;
    /**
     * Daemon threads keep the JVM from staying alive for the pool alone; main blocks by itself
     * instead.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    /**
     * A user token is honoured by active_check only together with the device token it was issued
     * to.
     */
    private final Map<String, String> userTokens = new ConcurrentHashMap<>();  // userToken -> deviceToken
    /**
     * Expired entries stay in the map, but authorizedLine rejects them by comparing against the
     * current time.
     */
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();  // accessToken -> expiry (ms)
    private final SecureRandom random = new SecureRandom();

    private StubServer(File dataDir) throws Exception {
        this.dataDir = dataDir;
        // The stub.address property can move both listeners off the loopback address.
        InetAddress loopback = InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1"));
        String keyStore = System.getProperty("stub.keystore");
        // Backlog 0 leaves the queue length to the system default; binding port 80 may need extra
        // privileges on some systems.
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        if (keyStore != null && !keyStore.isEmpty()) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                store.load(in, STORE_PASS);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, STORE_PASS);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            try {
                https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            } catch (IOException e) {
                // Frees port 80 before the exception leaves, so a later start can bind it again.
                http.stop(0);
                throw e;
            }
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } else {
            https = null;
        }
        // Both listeners share the same handler and thread pool, so HTTP and HTTPS give identical
        // answers.
        for (HttpServer server : https == null ? List.of(http) : List.of(http, https)) {
            server.createContext("/", this::handle);
            server.setExecutor(pool);
            server.start();
        }
    }

    /** Starts the server once per JVM; later calls return it, switching to dataDir if that differs. */
    public static synchronized StubServer start(File dataDir) {
        // Made absolute so that a relative and an absolute spelling of the same folder compare
        // equal below.
        File dir = (dataDir != null ? dataDir : new File(System.getProperty("stub.data", "stubs/data")))
                .getAbsoluteFile();
        if (instance == null) {
            try {
                instance = new StubServer(dir);
            } catch (Exception e) {
                throw new IllegalStateException("cannot start stub server", e);
            }
        } else if (!dir.equals(instance.dataDir)) {
            instance.dataDir = dir;
            // Tokens issued against the old folder's accounts and developers are dropped together
            // with it.
            instance.userTokens.clear();
            instance.accessTokens.clear();
        }
        return instance;
    }

    public void stop() {
        // Same lock as start, so a concurrent start cannot hand out an instance that is being
        // stopped.
        synchronized (StubServer.class) {
            http.stop(0);
            if (https != null) {
                https.stop(0);
            }
            // shutdownNow interrupts workers still serving requests.
            pool.shutdownNow();
            if (instance == this) {
                instance = null;
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer server = start(args.length > 0 ? new File(args[0]) : null);
        System.out.println("StubServer serving " + server.dataDir + " on http://127.0.0.1:80"
                + (server.https != null ? " and https://127.0.0.1:443" : " (no stub.keystore: no HTTPS)"));
        // Joining the current thread never returns, which keeps the JVM alive while the pool
        // threads are daemons.
        Thread.currentThread().join();
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) {
        try {
            // params reads the whole request body before routing, so handlers only ever see the
            // merged map.
            route(ex, ex.getRequestURI().getPath(), params(ex));
        } catch (Exception e) {
            try {
                // Any handler failure, such as a missing JSON key or a malformed parameter,
                // becomes a 500 whose body is the exception's text.
                sendJson(ex, 500, obj("error", String.valueOf(e)));
            } catch (Exception ignored) {
                // headers were already sent
            }
        } finally {
            // Always closes the exchange, so each connection is released even after an error.
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        // HEAD counts as non-GET here, so HEAD on a REST list gets the 405 headers.
        if (path.startsWith("/rest/api/") && !"GET".equals(ex.getRequestMethod())) {
            sendJson(ex, 405, obj("error", "GET only"));
            return;
        }
        switch (path) {
            case "/rest/api/app/check_version": checkVersion(ex); return;
            case "/rest/api/attraction/list": restList(ex, "attractions.json"); return;
            case "/rest/api/attraction/guideList": restList(ex, "guides.json"); return;
            case "/rest/api/station/list": restList(ex, "stations.json"); return;
            case "/rest/api/notice": restList(ex, "notices.json"); return;
            case "/app_api/v1/user/auto_device_check": deviceCheck(ex, p); return;
            case "/app_api/v1/user/login_check": login(ex, p); return;
            case "/app_api/v1/user/active_check": activeCheck(ex, p); return;
            case "/api/customer_api/v1/access_token/apply": applyToken(ex, p); return;
            case "/api/customer_api/v1/line/stations": lineStations(ex, p); return;
            case "/api/line/trail": trail(ex, p); return;
            case "/api/customer_api/v1/line/buses": lineBuses(ex, p); return;
            case "/api/customer_api/v1/station/buses": stationBuses(ex, p); return;
            case "/app_api/v1/app/get_version": getVersion(ex, p); return;
            default: break;
        }
        // Paths that match no exact route are tried against the download patterns in turn; the
        // first match wins.
        Matcher m;
        if ((m = MEDIA.matcher(path)).matches()) {
            sendFile(ex, file("media/" + m.group(1) + "/" + m.group(2) + ".mp3"), "audio/mpeg");
        } else if ((m = PACKAGE.matcher(path)).matches()) {
            File dir = file("media/" + m.group(1));
            // The zip entries are named code/..., matching the media/code folder layout.
            sendZip(ex, dir, m.group(1) + "/");
        } else if ((m = APK.matcher(path)).matches()) {
            sendFile(ex, file("updates/" + m.group(1) + ".apk"), "application/vnd.android.package-archive");
        } else if ((m = PAGE.matcher(path)).matches()) {
            sendZip(ex, file("updates/page"), "page/");
        } else {
            sendJson(ex, 404, obj("error", "not found"));
        }
    }

    // ---- REST API ----

    private void checkVersion(HttpExchange ex) throws IOException {
        // A missing "app" object throws and becomes a 500; a missing isForce reads as 0.
        JSONObject app = readObject("version.json").getJSONObject("app");
        sendJson(ex, 200, obj("status", okStatus(),
                "result", obj("version", app.getString("version"), "isForce", app.getIntValue("isForce"))));
    }

    private void restList(HttpExchange ex, String name) throws IOException {
        // The file's array or object is sent unchanged as "result", with key order kept by read.
        sendJson(ex, 200, obj("status", okStatus(), "result", read(name)));
    }

    private void deviceCheck(HttpExchange ex, Map<String, String> p) throws IOException {
        // A request without deviceToken never matches, because indexWhere skips a null value.
        JSONObject device = findBy(readObject("accounts.json").getJSONArray("devices"),
                "deviceToken", p.get("deviceToken"));
        if (device == null) {
            sendJson(ex, 200, obj("code", 10004, "msg", "device not found"));
            return;
        }
        int type = device.getIntValue("accountType");
        JSONObject result = obj("accountType", type);
        // Only account type 2 carries stored credentials; other types return the type alone.
        if (type == 2) {
            result.put("userUid", device.getString("userUid"));
            result.put("userPwd", device.getString("userPwd"));
        }
        sendJson(ex, 200, obj("code", 0, "result", result));
    }

    private void login(HttpExchange ex, Map<String, String> p) throws IOException {
        JSONObject user = findBy(readObject("accounts.json").getJSONArray("users"), "name", p.get("name"));
        String device = p.get("deviceToken");
        if (user == null || device == null || device.isEmpty() || !user.getString("pwd").equals(p.get("pwd"))) {
            sendJson(ex, 200, obj("code", 10012, "msg", "wrong user name or password"));
            return;
        }
        // Every successful login adds a new token, and earlier tokens stay valid.
        String token = newToken("ut");
        userTokens.put(token, device);
        sendJson(ex, 200, obj("code", 0, "result", obj("userToken", token)));
    }

    private void activeCheck(HttpExchange ex, Map<String, String> p) throws IOException {
        String token = p.get("userToken");
        // Example: a token issued by a login with deviceToken "d1" passes only when the request
        // also sends deviceToken "d1".
        boolean ok = token != null && p.get("deviceToken") != null
                && p.get("deviceToken").equals(userTokens.get(token));
        sendJson(ex, 200, ok ? obj("code", 0) : obj("code", 10012, "msg", "user token not valid"));
    }

    // ---- bus API ----

    private void applyToken(HttpExchange ex, Map<String, String> p) throws IOException {
        JSONObject bus = readObject("bus.json");
        JSONObject dev = findBy(bus.getJSONArray("developers"), "name", p.get("develop_name"));
        if (dev == null || !dev.getString("key").equals(p.get("develop_key"))) {
            sendJson(ex, 401, obj("error", "invalid developer"));
            return;
        }
        // Example: tokenSeconds 3600 gives an expiry of now + 3,600,000 ms; the 1000L keeps the
        // product in long arithmetic.
        int seconds = bus.containsKey("tokenSeconds") ? bus.getIntValue("tokenSeconds") : 3600;
        String token = newToken("at");
        accessTokens.put(token, System.currentTimeMillis() + seconds * 1000L);
        sendJson(ex, 200, obj("accessToken", token, "expiresIn", seconds));
    }

    private void lineStations(HttpExchange ex, Map<String, String> p) throws IOException {
        JSONObject line = authorizedLine(ex, p);
        if (line == null) {
            return;
        }
        List<Object> out = new ArrayList<>();
        for (JSONObject s : stations(line)) {
            // Only id, seq and name leave the server; travelSeconds is kept for the ETA
            // calculation.
            out.add(obj("id", s.getString("id"), "seq", s.getIntValue("seq"), "name", s.getString("name")));
        }
        sendJson(ex, 200, obj("stations", out));
    }

    private void trail(HttpExchange ex, Map<String, String> p) throws IOException {
        // Unlike the other line calls, the trail needs no access token.
        JSONObject line = line(p);
        if (line == null) {
            sendJson(ex, 404, obj("error", "unknown line"));
            return;
        }
        sendJson(ex, 200, obj("result", obj("points", line.getJSONArray("trail"))));
    }

    private void lineBuses(HttpExchange ex, Map<String, String> p) throws IOException {
        JSONObject line = authorizedLine(ex, p);
        if (line == null) {
            return;
        }
        List<JSONObject> stations = stations(line);
        List<Object> out = new ArrayList<>();
        for (JSONObject bus : runningBuses(line)) {
            out.add(busJson(bus, stations));
        }
        sendJson(ex, 200, obj("buses", out));
    }

    private void stationBuses(HttpExchange ex, Map<String, String> p) throws IOException {
        JSONObject line = authorizedLine(ex, p);
        if (line == null) {
            return;
        }
        List<JSONObject> stations = stations(line);
        // An unknown or missing station_id leaves target at -1, and the answer is an empty list.
        int target = indexWhere(stations, "id", p.get("station_id"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject bus : target < 0 ? List.<JSONObject>of() : runningBuses(line)) {
            // A bus whose nextSeq matches no station is left out.
            int i = indexWhere(stations, "seq", bus.getString("nextSeq"));
            if (i < 0) {
                continue;
            }
            // Example: stations with seq 1, 2 and 3 have travelSeconds 60, 90 and 120; a bus with
            // nextSeq 2 and 30 seconds left, asked about seq 1, gets 30 + 90 (reaching seq 3) + 60
            // (back to seq 1) = 180. The loop ends because the target index lies inside the list.
            long eta = bus.getLongValue("secondsLeft");
            while (i != target) {  // ride on around the loop to the requested station
                i = (i + 1) % stations.size();
                eta += stations.get(i).getLongValue("travelSeconds");
            }
            JSONObject item = busJson(bus, stations);
            item.put("eta", eta);
            out.add(item);
        }
        // Sorted so that the bus arriving soonest comes first.
        out.sort(Comparator.comparingLong(b -> b.getLongValue("eta")));
        sendJson(ex, 200, obj("buses", out));
    }

    private JSONObject line(Map<String, String> p) throws IOException {
        JSONObject lines = readObject("bus.json").getJSONObject("lines");
        String id = p.get("line_id");
        // An unknown line_id also yields null, because getJSONObject finds no entry.
        return lines == null || id == null ? null : lines.getJSONObject(id);
    }

    /** The requested line, or null after answering 401/404. */
    private JSONObject authorizedLine(HttpExchange ex, Map<String, String> p) throws IOException {
        // The token is checked before the line, so a bad token gets 401 even when the line is
        // unknown; an expiry equal to the current time still passes.
        Long expiry = p.get("access_token") == null ? null : accessTokens.get(p.get("access_token"));
        if (expiry == null || expiry < System.currentTimeMillis()) {
            sendJson(ex, 401, obj("error", "invalid or expired access_token"));
            return null;
        }
        JSONObject line = line(p);
        if (line == null) {
            sendJson(ex, 404, obj("error", "unknown line"));
        }
        return line;
    }

    private static List<JSONObject> stations(JSONObject line) {
        // The stations are sorted by seq into the loop order that the ETA walk in stationBuses
        // depends on; a station without seq sorts as 0.
        return line.getJSONArray("stations").toJavaList(JSONObject.class).stream()
                .sorted(Comparator.comparingInt(s -> s.getIntValue("seq"))).collect(Collectors.toList());
    }

    private static List<JSONObject> runningBuses(JSONObject line) {
        return line.getJSONArray("buses").toJavaList(JSONObject.class).stream()
                .filter(b -> b.getIntValue("status") == 1).collect(Collectors.toList());
    }

    private static JSONObject busJson(JSONObject bus, List<JSONObject> stations) {
        int next = bus.getIntValue("nextSeq");
        int i = indexWhere(stations, "seq", String.valueOf(next));
        String updateTime = bus.getString("updateTime");
        if (updateTime == null) {
            // A bus without updateTime is stamped with the server's current local time.
            updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }
        return obj("id", bus.getIntValue("id"), "code", bus.getString("code"), "lat", bus.get("lat"),
                "lng", bus.get("lng"), "updateTime", updateTime, "nextStationNumber", next,
                "nextStationName", i < 0 ? "" : stations.get(i).getString("name"),
                "status", bus.getIntValue("status"));
    }

    // ---- updates ----

    private void getVersion(HttpExchange ex, Map<String, String> p) throws IOException {
        String client = p.get("version");
        // A missing or blank version gets code 400 inside an HTTP 200 answer.
        if (client == null || client.isBlank()) {
            sendJson(ex, 200, obj("code", 400));
            return;
        }
        JSONObject u = readObject("version.json").getJSONObject("update");
        // An app update takes precedence: client "3.1.2" with appCode 4 compares 3 < 4 and gets
        // status 1. Otherwise "4.1" against pageVersion "4.1.1" compares [4,1,0] with [4,1,1] and
        // gets status 2, and an equal or newer version gets status 0.
        if (parts(client)[0] < u.getIntValue("appCode")) {
            sendJson(ex, 200, obj("code", 200, "status", 1,
                    "url", "https://downloads.example/app_api/v1/app/" + u.getString("apkFile") + ".apk"));
        } else if (compareVersions(client, u.getString("pageVersion")) < 0) {
            sendJson(ex, 200, obj("code", 200, "status", 2,
                    "url", "https://downloads.example/app_api/v1/page/" + u.getString("pageFile") + ".zip"));
        } else {
            sendJson(ex, 200, obj("code", 200, "status", 0));
        }
    }

    private static int[] parts(String version) {
        // Each dot-separated part keeps only its digits, and an empty part counts as 0, so "v1..3"
        // gives [1, 0, 3]; a digit run beyond int range throws NumberFormatException, which handle
        // turns into a 500.
        return Arrays.stream(version.trim().split("\\."))
                .mapToInt(s -> s.replaceAll("\\D", "").isEmpty() ? 0 : Integer.parseInt(s.replaceAll("\\D", "")))
                .toArray();
    }

    private static int compareVersions(String a, String b) {
        int[] x = parts(a);
        int[] y = parts(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing trailing part counts as 0, so "1.2" equals "1.2.0".
            int c = Integer.compare(i < x.length ? x[i] : 0, i < y.length ? y[i] : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    // ---- files and zips ----

    private void sendFile(HttpExchange ex, File f, String type) throws IOException {
        // Directories and missing files both get 404.
        if (!f.isFile()) {
            sendJson(ex, 404, obj("error", "not found"));
            return;
        }
        sendBytes(ex, Files.readAllBytes(f.toPath()), type);
    }

    /** Zips every file under dir as prefix + relative path (sorted, file times kept, so bytes are stable). */
    private void sendZip(HttpExchange ex, File dir, String prefix) throws IOException {
        // An existing but empty folder still yields a valid zip with no entries.
        if (!dir.isDirectory()) {
            sendJson(ex, 404, obj("error", "not found"));
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip is built entirely in memory so its length is known and Range requests can slice
        // it.
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(dir.toPath())) {
            for (Path f : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                // Backslashes from Windows paths become '/' so the entry names are the same on
                // every system.
                ZipEntry entry = new ZipEntry(prefix + dir.toPath().relativize(f).toString().replace('\\', '/'));
                entry.setTime(f.toFile().lastModified());
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        // Called only after the try block has closed the ZipOutputStream, which writes the central
        // directory; sending earlier would give a truncated archive.
        sendBytes(ex, bytes.toByteArray(), "application/zip");
    }

    private void sendBytes(HttpExchange ex, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) {
            send(ex, 200, data);
            return;
        }
        long from = Long.parseLong(m.group(1));
        // Example: with 1000 bytes, "bytes=200-" gives 200-999 and "bytes=900-5000" is clamped to
        // 900-999.
        long to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
        // Example: "bytes=1000-" on 1000 bytes, or any range on an empty body, gets 416 with the
        // total length.
        if (from >= data.length || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(ex, 416, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        // The casts cannot overflow, because both ends are now below data.length.
        send(ex, 206, Arrays.copyOfRange(data, (int) from, (int) to + 1));
    }

    // ---- helpers ----

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        // Query fields go in first, so a form-body field with the same name overwrites them.
        parseForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        // The body is always drained, but it is parsed only when it is a form or has no
        // Content-Type; JSON bodies add no parameters.
        if (body.length > 0 && (type == null || type.contains("x-www-form-urlencoded"))) {
            parseForm(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String form, Map<String, String> p) {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                // "a" alone gives key "a" with value ""; a repeated key keeps its last value.
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                // URLDecoder turns '+' into a space and throws on a bad % escape, which becomes a
                // 500.
                p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    private File file(String relative) {
        // Resolved against dataDir at call time, so a folder switch by start affects the very next
        // lookup.
        return new File(dataDir, relative);
    }

    private Object read(String name) throws IOException {
        // OrderedField keeps each object's keys in file order, so the REST lists come back in the
        // same order as written.
        return JSON.parse(Files.readString(file(name).toPath()), Feature.OrderedField);
    }

    private JSONObject readObject(String name) throws IOException {
        // A file whose top level is an array throws ClassCastException here, which becomes a 500.
        return (JSONObject) read(name);
    }

    private static JSONObject findBy(JSONArray items, String key, String value) {
        List<JSONObject> list = items == null ? List.of() : items.toJavaList(JSONObject.class);
        int i = indexWhere(list, key, value);
        return i < 0 ? null : list.get(i);
    }

    private static int indexWhere(List<JSONObject> items, String key, String value) {
        // A null value matches nothing; values are compared as strings, so an int seq 2 matches
        // "2".
        for (int i = 0; value != null && i < items.size(); i++) {
            if (value.equals(items.get(i).getString(key))) {
                return i;
            }
        }
        return -1;
    }

    private String newToken(String prefix) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder(prefix).append('-');
        for (byte x : b) {
            // The Byte argument is formatted unsigned, so each byte gives exactly two hex digits
            // and a token is the prefix, '-' and 32 hex characters.
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static JSONObject okStatus() {
        return obj("code", 0, "msg", "ok");
    }

    /**
     * Arguments alternate between key and value; the ordered JSONObject emits keys in the order
     * given.
     */
    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static void sendJson(HttpExchange ex, int code, Object body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", JSON_TYPE);
        send(ex, code, JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends with Content-Length (never chunked); HEAD gets the headers only. */
    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        // HttpExchange treats length 0 as chunked and -1 as no body, so an empty body is sent as
        // -1 and never as 0.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }
}
