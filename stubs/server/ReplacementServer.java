/*
 * ReplacementServer: a small STAND-IN for the remote servers that the library
 * com.lorvotra.smartdna6 talks to. It is not the product's server; it implements only what the
 * client code in src/main/java calls:
 *   - configuration:   GET  /dep_list.json (built from the template dep_list.json next to this
 *                      file, with ${base} replaced by this server's own address)
 *   - login:           POST {dep_url}/login (users and roles from users.txt)
 *   - label registry:  POST {dep_url}/fetch, /fetch_track_trace/, /fetch_pre_packaging/,
 *                      /register/, /pre_packaging_verification/, /json_register/,
 *                      /pre_packaging_register/, /track_trace_register/,
 *                      /verification_details/<asset>/ and {smartdna_prod.dep_url}/bitmask_reg/
 *   - uploads:         POST {dep_url}/upload_image/ (signature), /upload_orr_image/,
 *                      /upload_postmortem_image/ (files kept in the data folder)
 *   - OTP SMS gateway: POST {otp_url}/otp_gen/, /otp_resend/, /otp-match/ (the "SMS" is a line
 *                      printed on stdout)
 *   - profile images:  GET  /assets/<name>.png (the PNG files next to this file)
 * Licence: it acts as a licence source that refuses: every company gets a license_valid_until
 * long past the client's 60-day grace, whatever the template says.
 *
 * Everything is kept in memory, except uploaded files. Replies are plain text, status 200, with
 * exactly the strings the client compares against.
 *
 * Run:   java stubs/server/ReplacementServer.java <port> [dataDir]     (JDK 17, no dependencies)
 * Tests: ReplacementServer s = ReplacementServer.start(0); ... s.port() ... s.stop();
 * The data files (dep_list.json, users.txt, *.png) are read from -Dreplacement.server.home=DIR,
 * else from the launched source file's folder, else from ./stubs/server or the working directory
 * (or those of its parents).
 *
 * References "X.name" name the client code in src/main/java/com/lorvotra/smartdna6/: WSH =
 * internal/WebserviceHelper.java, NS = internal/NetworkService.java, SDL = Communicators/
 * SmartDnaLibrary.java, ISS = internal/InitScannerService.java, Utils = internal/Utils.java
 * ("X:n" is a line of it).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReplacementServer {

    /** Utils:551 parses yyyy-MM-dd; Utils:555 adds a 60-day grace. This date is far beyond it. */
    static final String EXPIRED_LICENCE = "2000-01-01";
    /** Registration time as the client itself formats it (Utils.formattedTime). */
    static final DateTimeFormatter REG_TIME =
            DateTimeFormatter.ofPattern("MMMM dd,yyyy,hh:mma", Locale.ENGLISH).withZone(ZoneId.systemDefault());
    static final Set<String> ROLES = Set.of("admin", "operator", "vendor", "auditor"); // SDL.LoginTask
    static final int OTP_PER_MINUTE = 3, OTP_TRIES = 5;
    static final long OTP_LIFETIME_MS = 10 * 60_000;
    static final int MAX_BODY = 32 << 20;
    static final Set<String> ENDPOINTS = Set.of("/login", "/fetch", "/fetch_track_trace/",
            "/fetch_pre_packaging/", "/register/", "/pre_packaging_verification/", "/json_register/",
            "/pre_packaging_register/", "/track_trace_register/", "/bitmask_reg/", "/upload_image/",
            "/upload_orr_image/", "/upload_postmortem_image/", "/otp_gen/", "/otp_resend/", "/otp-match/");
    /** Keys SDL.selectCompany or ISS.onStartCommand read with getString/getJSONObject. */
    static final List<String> COMPANY_KEYS = List.of("dep_url", "iqr_tol", "cloneproof_primary",
            "cloneproof_secondary", "cloneproof_breakpoint", "cloneproof_gray_primary",
            "cloneproof_gray_secondary", "dep_type", "operator", "scanner_mode_perms", "mnumber_mandatory",
            "tolerance", "gateway_id", "auto_scan_limit", "contact_point", "label_type", "license_period",
            "barcode-type", "pod_picture", "bypass_signature", "tertiary_track_trace", "loyalty_scan",
            "iqr_external_refrence", "app_update", "set_enabled", "default_value", "verification_response");

    record User(String name, String password, String role, String company) {}
    record Part(String filename, byte[] data) {}
    record Reply(int status, String type, byte[] body) {
        static Reply text(String s) { return new Reply(200, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }
        static Reply of(int status, String type, String s) { return new Reply(status, type, s.getBytes(StandardCharsets.UTF_8)); }
    }
    static final class Otp { final String code; final long expires; int tries; Otp(String c, long e) { code = c; expires = e; } }

    /** A registered label: the registration row plus what later reports added. */
    static final class Rec {
        final Map<String, String> reg;
        final String mobile, by;
        int verifications;
        String lastStatus = "Registered", childOf = "none";
        long lastReport;
        Rec(Map<String, String> reg, String mobile, String by) { this.reg = reg; this.mobile = mobile; this.by = by; }
        String get(String... keys) {
            for (String k : keys) if (reg.get(k) != null && !reg.get(k).isBlank()) return reg.get(k).trim();
            return "";
        }

        /** The /fetch record. NS.SaveOfflineTask reads it with StringTokenizer("|"), which skips
         *  empty fields, so no field may be empty or contain '|'. NS (upload of the queue,
         *  fromWhere 0) reads indexes 0-2 and 4-7. */
        String line(boolean trackTrace) {
            String smart = get("nfc_data");
            return String.join("|",
                    num(get("d1")), num(get("d2")), num(get("d3")),
                    num(get("angle")),                          // 3: ORR profile (888 = none)
                    num(get("h1")), num(get("h2")), num(get("h3")),
                    txt(get("productDetails", "product_details")), // 7
                    "NA", "NA",                                 // 8, 9: skipped by the client
                    txt(mobile),                                // 10: registering mobile number
                    regTime(get("scan_time", "time_millis")),   // 11
                    // 12: in track_trace mode the parent relation (NS.SaveOfflineTask, case
                    // 12), else smart data; it must contain '[' or the client reads index 13
                    // in its place (same case)
                    trackTrace ? txt(childOf) : (smart.contains("[") ? txt(smart) : "[]"),
                    String.valueOf(verifications));             // 13: verification count
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path home, dataDir;
    private final Object template;
    private final Map<String, User> users;
    private final Map<String, Rec> regular = new HashMap<>(), prePackaging = new HashMap<>();
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final Map<String, String> bitmasks = new HashMap<>();
    private final List<String[]> uploads = new ArrayList<>();           // {kind, original name, stored path}
    private final Map<String, Otp> otps = new HashMap<>();
    private final Map<String, Deque<Long>> otpRequests = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static ReplacementServer start(int port) throws IOException { return start(port, null); }

    /** Starts on 127.0.0.1:port (0 = any free port); uploads go to dataDir (null = a new temp dir). */
    public static ReplacementServer start(int port, Path dataDir) throws IOException {
        return new ReplacementServer(port, dataDir);
    }

    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public Path dataDir() { return dataDir; }
    /** The code last sent by "SMS" to a number and not yet used, or null (for tests). */
    public synchronized String lastOtp(String phoneNumber) { Otp o = otps.get(phoneNumber); return o == null ? null : o.code; }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubs/server/ReplacementServer.java <port> [dataDir]");
            System.exit(2);
        }
        ReplacementServer s = start(Integer.parseInt(args[0]), args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("Uploaded files go to " + s.dataDir());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    }

    private ReplacementServer(int port, Path dataDir) throws IOException {
        home = findHome();
        users = loadUsers(home.resolve("users.txt"));
        template = Json.parse(Files.readString(home.resolve("dep_list.json")));
        checkTemplate(template);
        this.dataDir = dataDir != null ? Files.createDirectories(dataDir) : Files.createTempDirectory("replacement-server");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        System.out.println("Listening on http://127.0.0.1:" + port() + "/");
    }

    // ------------------------------------------------------------------ setup

    static Path findHome() {
        String prop = System.getProperty("replacement.server.home");
        if (prop != null) return Path.of(prop);
        String source = System.getProperty("jdk.launcher.sourcefile");  // set by `java File.java`
        if (source != null) {
            Path dir = Path.of(source).toAbsolutePath().getParent();
            if (dir != null && Files.exists(dir.resolve("dep_list.json"))) return dir;
        }
        Path cwd = Path.of("").toAbsolutePath();
        for (Path d = cwd; d != null; d = d.getParent()) {
            if (Files.exists(d.resolve("stubs/server/dep_list.json"))) return d.resolve("stubs/server");
            if (Files.exists(d.resolve("dep_list.json")) && Files.exists(d.resolve("users.txt"))) return d;
        }
        throw new IllegalStateException("stubs/server/dep_list.json not found from " + cwd
                + " (set -Dreplacement.server.home=DIR)");
    }

    static Map<String, User> loadUsers(Path file) throws IOException {
        Map<String, User> m = new HashMap<>();
        for (String line : Files.readAllLines(file)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+");
            if (f.length < 3 || !ROLES.contains(f[2]))
                throw new IllegalStateException(file + ": bad line (username password role [company]): " + line);
            m.put(f[0], new User(f[0], f[1], f[2], f.length > 3 ? f[3] : "*"));
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static void checkTemplate(Object t) {
        List<String> missing = new ArrayList<>();
        Map<String, Object> root = t instanceof Map ? (Map<String, Object>) t : Map.of();
        Map<String, Object> config = root.get("config") instanceof Map ? (Map<String, Object>) root.get("config") : Map.of();
        for (String k : List.of("version_code", "update_required")) if (!config.containsKey(k)) missing.add("config." + k);
        if (!(root.get("whitelist_make_model") instanceof List)) missing.add("whitelist_make_model");
        Map<String, Object> deps = root.get("dep_list") instanceof Map ? (Map<String, Object>) root.get("dep_list") : Map.of();
        if (!(deps.get("smartdna_prod") instanceof Map<?, ?> prod && prod.containsKey("dep_url")))
            missing.add("dep_list.smartdna_prod.dep_url");
        for (Map.Entry<String, Object> e : deps.entrySet()) {
            if (e.getKey().equals("smartdna_prod")) continue;
            Map<String, Object> co = e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : Map.of();
            for (String k : COMPANY_KEYS) if (!co.containsKey(k)) missing.add("dep_list." + e.getKey() + "." + k);
        }
        if (!missing.isEmpty()) throw new IllegalStateException("dep_list.json template lacks " + missing);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        Reply r;
        try {
            r = route(ex, method, path);
        } catch (IllegalArgumentException e) {                          // e.g. a malformed %-escape
            r = Reply.of(400, "text/plain; charset=UTF-8", "bad request");
        } catch (Exception e) {
            e.printStackTrace();
            r = Reply.of(500, "text/plain; charset=UTF-8", "server error");
        }
        try {
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            ex.getResponseBody().write(r.body());
        } finally {
            ex.close();
        }
        String shown = r.type().startsWith("text/plain") ? new String(r.body(), StandardCharsets.UTF_8) : r.body().length + " bytes";
        System.out.println(method + " " + path + " -> " + r.status() + " " + (shown.length() > 100 ? shown.substring(0, 100) + "..." : shown));
    }

    private Reply route(HttpExchange ex, String method, String path) throws IOException {
        if (method.equals("GET")) {
            if (path.equals("/dep_list.json")) return Reply.of(200, "application/json; charset=UTF-8", depList(ex));
            if (path.matches("/assets/[A-Za-z0-9_]+\\.png") && Files.isRegularFile(home.resolve(path.substring(8))))
                return new Reply(200, "image/png", Files.readAllBytes(home.resolve(path.substring(8))));
            return Reply.of(404, "text/plain", "not found");
        }
        // Paths are exact: the client follows no redirects and takes only 200 (WSH: setRedirecting, resp).
        // {dep_url} = <base>/<company>, so an endpoint may carry one leading segment.
        String prefix = null, ep = path;
        if (!ENDPOINTS.contains(ep) && !ep.startsWith("/verification_details/")) {
            int i = path.indexOf('/', 1);
            if (i < 0) return Reply.of(404, "text/plain", "not found");
            prefix = decode(path.substring(1, i));
            ep = path.substring(i);
        }
        boolean details = ep.matches("/verification_details/[^/]+/");
        if (!ENDPOINTS.contains(ep) && !details) return Reply.of(404, "text/plain", "not found");
        if (!method.equals("POST")) return Reply.of(405, "text/plain", "POST only");
        Map<String, String> f = new LinkedHashMap<>();
        Map<String, Part> files = new LinkedHashMap<>();
        readForm(ex, f, files);
        if (details) return Reply.of(200, "text/html; charset=UTF-8", details(f, decode(ep.substring(22, ep.length() - 1))));
        return Reply.text(switch (ep) {
            case "/login" -> login(f, prefix);
            case "/fetch" -> fetch(f, regular, false);
            case "/fetch_track_trace/" -> fetch(f, regular, true);          // WSH.fetchDataFromUrl
            case "/fetch_pre_packaging/" -> fetch(f, prePackaging, false);  // WSH.fetchDataFromUrl
            case "/register/" -> registerForm(f, regular);
            case "/pre_packaging_verification/" -> registerForm(f, prePackaging); // WSH.registerDataToUrl
            case "/json_register/" -> bulk(f, files, "json_file", regular, false);   // WSH.uploadJSON
            case "/pre_packaging_register/" -> bulk(f, files, "json_file", prePackaging, false);
            case "/track_trace_register/" -> bulk(f, files, "scan_records", regular, true); // WSH.uploadTrackTraceJSON
            case "/bitmask_reg/" -> bitmask(f);
            case "/upload_image/" -> upload(f, files, "signature");       // WSH.uploadFile
            case "/upload_orr_image/" -> upload(f, files, "orr");
            case "/upload_postmortem_image/" -> upload(f, files, "postmortem");
            case "/otp_gen/", "/otp_resend/" -> otpSend(f);
            case "/otp-match/" -> otpMatch(f);
            default -> throw new IllegalStateException(ep);
        });
    }

    // ------------------------------------------------------------------ configuration

    @SuppressWarnings("unchecked")
    private String depList(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = host != null && host.matches("[A-Za-z0-9.-]+(:[0-9]{1,5})?|\\[[0-9A-Fa-f:.]+\\](:[0-9]{1,5})?")
                ? "http://" + host : baseUrl();
        Map<String, Object> root = (Map<String, Object>) withBase(template, base);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) root.get("dep_list")).entrySet())
            if (!e.getKey().equals("smartdna_prod") && e.getValue() instanceof Map)
                ((Map<String, Object>) e.getValue()).put("license_valid_until", EXPIRED_LICENCE); // refuses, always
        return Json.write(root);
    }

    private static Object withBase(Object v, String base) {
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> c = new LinkedHashMap<>();
            m.forEach((k, x) -> c.put((String) k, withBase(x, base)));
            return c;
        }
        if (v instanceof List<?> l) return new ArrayList<>(l.stream().map(x -> withBase(x, base)).toList());
        return v instanceof String s ? s.replace("${base}", base) : v;
    }

    @SuppressWarnings("unchecked")
    private boolean isCompany(String name) {
        Object deps = ((Map<String, Object>) template).get("dep_list");
        return name != null && !name.equals("smartdna_prod") && ((Map<String, Object>) deps).containsKey(name);
    }

    // ------------------------------------------------------------------ login and registry

    private User auth(Map<String, String> f) {
        User u = users.get(val(f, "username"));
        return u != null && u.password().equals(val(f, "password")) ? u : null;
    }

    /** SDL.LoginTask: the role (lowercase, ControllerActivity compares with equals), "invalid
     *  user" = wrong name or password, "invalid access" = right password but not this company's
     *  user. */
    private String login(Map<String, String> f, String company) {
        User u = auth(f);
        if (u == null) return "invalid user";
        if (isCompany(company) && !u.company().equals("*") && !u.company().equals(company)) return "invalid access";
        return u.role();
    }

    /** WSH.fetchDataFromUrl. No password check: the client has no reply for it (NS.SaveOfflineTask),
     *  and a refusal here would make NS (fromWhere 1/2) skip the registration whose reply does tell
     *  the user. */
    private synchronized String fetch(Map<String, String> f, Map<String, Rec> registry, boolean trackTrace) {
        String code = val(f, "asset_code");
        if (code.isEmpty()) return "Missing Data";                     // NS.SaveOfflineTask
        Rec r = registry.get(code);
        return r == null ? "none" : r.line(trackTrace);                // "none": NS.SaveOfflineTask, NS fromWhere 1/2
    }

    /** One scan report (WSH.registerDataToUrl): a form field set, or one row of a bulk JSON file. */
    private synchronized String registerForm(Map<String, String> f, Map<String, Rec> registry) {
        User u = auth(f);
        if (u == null) return "unauthorised access";                   // NS fromWhere 1/2 and 6
        if (val(f, "asset_code").isEmpty()) return "Missing Data";
        return report(registry, f, u, val(f, "scan_auth"), null, "register");
    }

    /** Replies NS (fromWhere 1/2 and 6) tells apart: Success, Success-P1 (already registered),
     *  Success-P2 (inconsistent data), Success-P3 (registration not allowed: operators may not
     *  register, SDL.register). */
    private String report(Map<String, Rec> registry, Map<String, String> row, User u, String mobile, String childOf, String via) {
        String code = val(row, "asset_code"), status = val(row, "status");
        Map<String, String> stored = new LinkedHashMap<>(row);
        stored.remove("password");
        stored.putIfAbsent("username", u.name());
        stored.put("received_via", via);
        stored.put("received_at", String.valueOf(System.currentTimeMillis()));
        reports.add(stored);
        if (code.isEmpty() || status.isEmpty()) return "Success-P2";
        Rec r = registry.get(code);
        if (status.equalsIgnoreCase("Registered")) {
            if (u.role().equals("operator")) return "Success-P3";
            if (r != null) return "Success-P1";
            registry.put(code, r = new Rec(stored, mobile, u.name()));
        } else if (r != null && !status.equalsIgnoreCase("Unregistered")) {
            r.verifications++;                                         // shown as XXvrfcn_countXX
            r.lastStatus = status;
        }
        if (r != null) {
            r.lastReport = System.currentTimeMillis();
            if (childOf != null && !childOf.isBlank()) r.childOf = childOf.trim();
        }
        return "Success";
    }

    private static final List<String> RANK = List.of("Success", "Success-P1", "Success-P2", "Success-P3");

    /** Multipart bulk upload: a JSON array file (NS.cursor2Json, NS.cursor2JsonForTrackTrace) plus
     *  username/password/scan_auth. */
    private synchronized String bulk(Map<String, String> f, Map<String, Part> files, String part,
                                     Map<String, Rec> registry, boolean trackTrace) {
        User u = auth(f);
        if (u == null) return "unauthorised access";
        Part p = files.get(part);
        Object rows;
        try {
            rows = p == null ? null : Json.parse(new String(p.data(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            rows = null;
        }
        if (!(rows instanceof List<?> list)) return "Missing Data";
        String worst = "Success";
        for (Object o : list) {
            Map<String, String> row = strings(o);
            row.putIfAbsent("company_name", val(f, "company_name"));  // track&trace rows lack it
            String r = report(registry, row, u, val(f, "scan_auth"), trackTrace ? row.get("child_of") : null,
                    trackTrace ? "track_trace_register" : "json_register");
            if (RANK.indexOf(r) > RANK.indexOf(worst)) worst = r;
        }
        return worst;
    }

    /** WSH.registerBitmask: form field sharedbitmask = [{"barcode":..,"new_bitmask":..}]; reply ignored. */
    private synchronized String bitmask(Map<String, String> f) {
        Object list;
        try {
            list = Json.parse(val(f, "sharedbitmask"));
        } catch (RuntimeException e) {
            return "Missing Data";
        }
        if (!(list instanceof List<?> l)) return "Missing Data";
        for (Object o : l) {
            Map<String, String> m = strings(o);
            String code = val(m, "barcode"), mask = val(m, "new_bitmask");
            if (!code.isEmpty() && !mask.isEmpty() && !mask.equals("none")) bitmasks.put(code, mask);
        }
        return "Success";
    }

    /** Parts myfile, user, username, password (WSH.uploadFile); the client wants exactly "OK". */
    private String upload(Map<String, String> f, Map<String, Part> files, String kind) throws IOException {
        if (auth(f) == null) return "unauthorised access";
        Part p = files.get("myfile");
        if (p == null) return "Missing Data";
        Path dir = Files.createDirectories(dataDir.resolve(kind));
        String safe = p.filename().replaceAll("[^A-Za-z0-9._-]", "_").replaceFirst("^\\.+", "");
        if (safe.isEmpty()) safe = "upload";
        synchronized (this) {
            Path target = dir.resolve(safe);
            for (int n = 1; Files.exists(target); n++) target = dir.resolve(n + "-" + safe);
            Files.write(target, p.data(), StandardOpenOption.CREATE_NEW);
            uploads.add(new String[] {kind, p.filename(), target.toString()});
        }
        return "OK";
    }

    // ------------------------------------------------------------------ OTP (SMS gateway)

    /** WSH.sendOtpApi: "otp sent", "too many requests" (more than OTP_PER_MINUTE per number in a
     *  minute); anything else is a failure to the client. */
    private synchronized String otpSend(Map<String, String> f) {
        String number = val(f, "phonenumber");
        if (!number.matches("\\+?[0-9]{1,5}\\+?[0-9]{7,13}")) return "invalid number"; // Utils.isValidCountryCode, isValidNumber
        long now = System.currentTimeMillis();
        Deque<Long> q = otpRequests.computeIfAbsent(number, k -> new ArrayDeque<>());
        while (!q.isEmpty() && now - q.peekFirst() > 60_000) q.pollFirst();
        if (q.size() >= OTP_PER_MINUTE) return "too many requests";
        q.addLast(now);
        String code = String.format("%04d", random.nextInt(10_000));  // the PIN view has 4 boxes
        otps.put(number, new Otp(code, now + OTP_LIFETIME_MS));
        // Stand-in for the SMS; SMSReceiver.onReceive looks for this text.
        System.out.println("SMS to " + number + ": smartDNA activation code:" + code
                + (val(f, "hash").isEmpty() ? "" : "  (app hash " + val(f, "hash") + ")"));
        return "otp sent";
    }

    /** WSH.otpMatchApi: "true" only for the code last sent to that number (once, within its lifetime). */
    private synchronized String otpMatch(Map<String, String> f) {
        String number = val(f, "phonenumber");
        Otp o = otps.get(number);
        if (o == null) return "false";
        if (System.currentTimeMillis() > o.expires || ++o.tries > OTP_TRIES) {
            otps.remove(number);
            return "false";
        }
        if (!o.code.equals(val(f, "otp"))) return "false";
        otps.remove(number);
        return "true";
    }

    // ------------------------------------------------------------------ verification details page

    /** VerificationPopupActivity posts username/password and shows the page in a WebView. */
    private synchronized String details(Map<String, String> f, String asset) {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Asset " + esc(asset)
                + "</title></head><body><h1>Asset " + esc(asset) + "</h1>");
        Rec r = regular.get(asset);
        if (auth(f) == null) h.append("<p>unauthorised access</p>");
        else if (r == null) h.append("<p>This asset is not registered.</p>");
        else {
            h.append("<table>");
            String[][] rows = {
                    {"Status", r.lastStatus},
                    {"Registered", regTime(r.get("scan_time", "time_millis"))},
                    {"Registered by", r.by},
                    {"Company", r.get("company_name")},
                    {"Product details", r.get("productDetails", "product_details")},
                    {"Registering mobile", r.mobile},
                    {"Location", r.get("location")},
                    {"Verifications", String.valueOf(r.verifications)},
                    {"Last report", r.lastReport == 0 ? "" : REG_TIME.format(Instant.ofEpochMilli(r.lastReport))},
                    {"Parent", r.childOf},
                    {"Bitmask", bitmasks.getOrDefault(asset, r.get("bit_mask"))}};
            for (String[] row : rows)
                h.append("<tr><th>").append(esc(row[0])).append("</th><td>").append(esc(row[1])).append("</td></tr>");
            h.append("</table>");
            StringBuilder imgs = new StringBuilder();   // uploads named <asset>|... or <asset>_...
            for (String[] u : uploads)
                if (u[1].startsWith(asset + "|") || u[1].startsWith(asset + "_"))
                    imgs.append("<li>").append(esc(u[0] + ": " + u[1])).append("</li>");
            if (imgs.length() > 0) h.append("<h2>Images</h2><ul>").append(imgs).append("</ul>");
        }
        if (auth(f) != null) {
            StringBuilder seen = new StringBuilder();   // every scan report received for it
            for (Map<String, String> rep : reports)
                if (val(rep, "asset_code").equals(asset))
                    seen.append("<li>").append(esc(regTime(val(rep, "received_at")) + " " + val(rep, "status")
                            + " by " + val(rep, "username") + " (" + val(rep, "received_via") + ")")).append("</li>");
            if (seen.length() > 0) h.append("<h2>Reports</h2><ul>").append(seen).append("</ul>");
        }
        return h.append("</body></html>").toString();
    }

    // ------------------------------------------------------------------ helpers

    static String val(Map<String, String> m, String k) { String v = m.get(k); return v == null ? "" : v.trim(); }
    static String txt(String s) { s = s.replace('|', '/').trim(); return s.isEmpty() ? "NA" : s; }
    static String num(String s) {
        try { return String.valueOf(Double.parseDouble(s)); } catch (NumberFormatException e) { return "0.0"; }
    }
    static String regTime(String millis) {
        try { return REG_TIME.format(Instant.ofEpochMilli(Long.parseLong(millis.trim()))); }
        catch (RuntimeException e) { return txt(millis); }
    }
    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    static String decode(String s) { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }

    static Map<String, String> strings(Object o) {
        Map<String, String> m = new LinkedHashMap<>();
        if (o instanceof Map<?, ?> src)
            src.forEach((k, v) -> m.put(String.valueOf(k), v == null ? "" : v instanceof String s ? s
                    : v instanceof Map || v instanceof List ? Json.write(v) : v.toString()));
        return m;
    }

    /** Reads an urlencoded or multipart/form-data body into fields (text) and files. */
    static void readForm(HttpExchange ex, Map<String, String> fields, Map<String, Part> files) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body;
        try (InputStream in = ex.getRequestBody()) { body = in.readNBytes(MAX_BODY + 1); }
        if (body.length > MAX_BODY) throw new IOException("body too large");
        Matcher b = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") && b.find()) {
            parseMultipart(body, b.group(1), fields, files);
        } else {
            // UrlEncodedFormEntity(params) without a charset encodes ISO-8859-1 (WSH.loginToUrl etc.).
            Charset cs = charset(type, StandardCharsets.ISO_8859_1);
            for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
                fields.put(URLDecoder.decode(k, cs), URLDecoder.decode(v, cs));
            }
        }
    }

    static Charset charset(String contentType, Charset dflt) {
        Matcher m = Pattern.compile("(?i)charset=\"?([A-Za-z0-9._-]+)").matcher(contentType);
        try { return m.find() ? Charset.forName(m.group(1)) : dflt; } catch (RuntimeException e) { return dflt; }
    }

    /** MultipartEntityBuilder bodies: text parts (text/plain; charset=ISO-8859-1) and file parts. */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, Part> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = {'\r', '\n', '\r', '\n'};
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            int headEnd = indexOf(body, crlf2, start);
            if (headEnd >= 0 && headEnd + 4 <= end) {
                String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, end);
                String name = param(head, "name"), filename = param(head, "filename");
                Matcher ct = Pattern.compile("(?im)^content-type:(.*)$").matcher(head);
                if (name == null) { /* not a form field */ }
                else if (filename != null) files.put(name, new Part(filename, content));
                else fields.put(name, new String(content, charset(ct.find() ? ct.group(1) : "", StandardCharsets.ISO_8859_1)));
            }
            pos = next;
        }
    }

    static String param(String head, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ minimal JSON

    /** A JSON number kept as written. */
    record Num(String raw) { public String toString() { return raw; } }

    /** Just enough JSON for dep_list.json and the client's upload files: objects keep key order. */
    static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) throw j.err();
            return v;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw err();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); String k = str(); if (!eat(':')) throw err(); m.put(k, value()); } while (eat(','));
                if (!eat('}')) throw err();
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                if (!eat(']')) throw err();
                return l;
            }
            if (c == '"') return str();
            for (String lit : new String[] {"true", "false", "null"})
                if (s.startsWith(lit, i)) { i += lit.length(); return lit.equals("null") ? null : Boolean.valueOf(lit); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (st == i) throw err();
            return new Num(s.substring(st, i));
        }

        private String str() {
            if (i >= s.length() || s.charAt(i) != '"') throw err();
            StringBuilder b = new StringBuilder();
            for (i++; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"') { i++; return b.toString(); }
                // Control characters inside a string are taken as they stand, where the JSON
                // standard requires them to be escaped.
                if (c != '\\') { b.append(c); continue; }
                if (++i >= s.length()) break;
                char e = s.charAt(i);
                switch (e) {
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'n' -> b.append('\n');
                    case 'r' -> b.append('\r');
                    case 't' -> b.append('\t');
                    case 'u' -> {
                        if (i + 4 >= s.length()) throw err();
                        b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    }
                    // Any other escaped character stands for itself here, so \x gives x. The JSON
                    // standard allows only \", \\, \/ and the escapes above.
                    default -> b.append(e);
                }
            }
            throw err();
        }

        private boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private IllegalArgumentException err() { return new IllegalArgumentException("bad JSON at " + i); }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v instanceof Map<?, ?> m) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    b.append(sep);
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List<?> l) {
                b.append('[');
                for (int k = 0; k < l.size(); k++) { if (k > 0) b.append(','); write(l.get(k), b); }
                b.append(']');
            } else if (v instanceof String str) quote(str, b);
            else b.append(v); // Num, Boolean, null
        }

        private static void quote(String str, StringBuilder b) {
            b.append('"');
            for (char c : str.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
