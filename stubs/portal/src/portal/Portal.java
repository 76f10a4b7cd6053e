/*
 * Portal stand-in: the server. Serves https://portal.example on 127.0.0.1 for the app's runs (the tests
 * and the README's launcher), with the keystore the build makes. It loads data.json into memory, routes
 * each request and answers it: sign-in, sessions and the account go to Accounts, the web pages, files and
 * photos to Pages, the update offer to Update, and every system reading and system action to Sites.
 * Requests are handled one at a time under one lock, so the in-memory state needs no other guarding.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Portal {
    private static HttpsServer server;
    /** The whole data file, as loaded and since changed by requests. */
    static JSONObject data;

    private Portal() {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void ensureStarted() throws Exception {
        if (server != null) return;
        load();
        String store = System.getProperty("portal.keystore");
        if (store == null) throw new IllegalStateException("Set -Dportal.keystore (the build makes target/portal/portal.jks).");
        char[] pass = System.getProperty("portal.storepass", "portalpass").toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(store), pass), pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        int port = Integer.getInteger("portal.port", 443);
        // Listens where this JVM resolves portal.example (the hosts file maps it to this machine).
        InetAddress at = InetAddress.getByName("portal.example");
        HttpsServer s = HttpsServer.create(new InetSocketAddress(at, port), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.createContext("/", Portal::handle);
        s.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "portal");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
        log("portal.example is up on " + at.getHostAddress() + ":" + port, true);
    }

    /** Runs the stand-in on its own until the process is stopped. */
    public static void main(String[] args) throws Exception {
        ensureStarted();
        new CountDownLatch(1).await();
    }

    /** Test hook: back to data.json as written, with nobody signed in and no codes out. */
    public static void reset() throws Exception {
        synchronized (Portal.class) {
            load();
            Accounts.forget();
        }
    }

    /** Test hook: one system's live entry, as JSON text (null when there is no such system). */
    public static String system(String key) {
        synchronized (Portal.class) {
            JSONObject s = find(key);
            return s == null ? null : s.toString();
        }
    }

    /** Test hook: sets one field of a system to a JSON value, e.g. put("figtree-home", "upgrade", "true"). */
    public static void put(String key, String field, String json) throws Exception {
        synchronized (Portal.class) {
            find(key).put(field, new JSONObject("{\"v\":" + json + "}").get("v"));
        }
    }

    private static void load() throws Exception {
        Path file = Path.of("stubs/portal/data.json");
        data = new JSONObject(Files.readString(file));
    }

    /** The system entry with this key, or null. */
    static JSONObject find(String key) {
        JSONArray all = data.optJSONArray("systems");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject s = all.optJSONObject(i);
            if (s != null && s.optString("key").equals(key)) return s;
        }
        return null;
    }

    private static void handle(HttpExchange ex) {
        Call c = null;
        try {
            c = new Call(ex);
            synchronized (Portal.class) {
                route(c);
            }
        } catch (Exception e) {
            log("failed: " + ex.getRequestURI() + ": " + e, true);
            try {
                if (c == null) c = new Call(ex);
                c.json(500, fail("The portal stand-in hit a snag: " + e.getMessage()));
            } catch (Exception ignored) {
                // nothing more to say
            }
        }
        try {
            if (c != null) c.send();
        } catch (IOException e) {
            log("reply lost: " + e, false);
        } finally {
            ex.close();
        }
    }

    private static void route(Call c) throws Exception {
        switch (c.path) {
            case "/api/staff-calc.php" -> Accounts.signIn(c);
            case "/api/staff-password-reset.php" -> Accounts.reset(c);
            case "/api/staff-monitor.php" -> Accounts.fleet(c);
            case "/api/app-update.php" -> Update.offer(c);
            case "/api/my-solar.php" -> {
                if (c.method.equals("POST")) mySolarPost(c);
                else mySolarGet(c);
            }
            default -> {
                if (c.path.startsWith("/downloads/")) Update.apk(c);
                else if (c.path.startsWith("/api/")) c.json(404, fail("There\u2019s nothing at " + c.path + "."));
                else Pages.page(c);
            }
        }
    }

    private static void mySolarGet(Call c) throws Exception {
        Accounts.Session who = Accounts.session(c);
        if (who == null) {
            c.json(401, auth());
            return;
        }
        if (c.q.containsKey("me")) {
            c.json(200, Accounts.me(who));
            return;
        }
        JSONObject system = Accounts.visible(who, c.q.get("system"));
        if (system == null) {
            c.json(403, fail("That system isn\u2019t on this login."));
        } else if (c.q.containsKey("doc")) {
            Pages.doc(c, system);
        } else if (c.q.containsKey("photo")) {
            Pages.photo(c, system);
        } else {
            byte[] pdf = Sites.pdf(system, c.q);
            if (pdf != null) c.file("application/pdf", pdf, system.optString("key") + ".pdf");
            else c.json(200, Sites.get(system, c.q));
        }
    }

    private static void mySolarPost(Call c) throws Exception {
        JSONObject body = c.json();
        if (body == null) {
            c.json(400, fail("That request wasn\u2019t JSON."));
            return;
        }
        if (body.optString("action").equals("invite")) {
            Accounts.invite(c, body);
            return;
        }
        Accounts.Session who = Accounts.session(c);
        if (who == null) {
            c.json(401, auth());
            return;
        }
        JSONObject system = Accounts.visible(who, body.optString("system"));
        JSONObject reply = Accounts.act(c, who, system, body);
        if (reply == null && system == null) {
            c.json(403, fail("That system isn\u2019t on this login."));
            return;
        }
        if (reply == null) reply = Sites.act(system, body);
        if (reply == null) reply = fail("That isn\u2019t something this portal does.");
        c.json(200, reply);
    }

    // ---- small shared pieces ----

    static JSONObject ok(String message) throws Exception {
        return new JSONObject().put("ok", true).put("message", message);
    }

    static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("ok", false).put("message", message);
    }

    static JSONObject auth() throws Exception {
        return new JSONObject().put("ok", false).put("error", "auth").put("message", "Sign in again.");
    }

    /** The portal's clock (Sim's, so -Dportal.now pins both), with Brisbane's offset. */
    static OffsetDateTime now() {
        return Sim.now().atOffset(ZoneOffset.ofHours(10)).truncatedTo(ChronoUnit.SECONDS);
    }

    /** One line to the log file (portal.log, default target/portal/portal.log), and to stdout when loud. */
    static synchronized void log(String line, boolean loud) {
        String text = "[portal " + now() + "] " + line;
        if (loud) System.out.println(text);
        File file = new File(System.getProperty("portal.log", "target/portal/portal.log"));
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(file, StandardCharsets.UTF_8, true))) {
            out.println(text);
        } catch (IOException e) {
            System.out.println(text + " (log file: " + e.getMessage() + ")");
        }
    }

    /** One request and the reply being built for it; send() writes the reply out after the lock is let go. */
    static final class Call {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> q;
        final byte[] body;
        private int status = 200;
        private String type = "text/plain; charset=utf-8";
        private byte[] out = new byte[0];

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            q = pairs(ex.getRequestURI().getRawQuery(), "&");
            body = ex.getRequestBody().readAllBytes();
        }

        /** name=value pairs split on sep, decoded (form and query encoding). */
        static Map<String, String> pairs(String raw, String sep) {
            Map<String, String> map = new LinkedHashMap<>();
            if (raw == null || raw.isBlank()) return map;
            for (String part : raw.split(sep)) {
                int eq = part.indexOf('=');
                String k = eq < 0 ? part : part.substring(0, eq);
                String v = eq < 0 ? "" : part.substring(eq + 1);
                if (!k.isBlank()) {
                    map.put(URLDecoder.decode(k.trim(), StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
            }
            return map;
        }

        /** The request's cookies by name (values are tokens, so no decoding beyond trimming). */
        Map<String, String> cookies() {
            Map<String, String> map = new LinkedHashMap<>();
            for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
                for (String part : header.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) map.putIfAbsent(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
            return map;
        }

        Map<String, String> form() {
            return pairs(new String(body, StandardCharsets.UTF_8), "&");
        }

        /** The body as a JSON object, or null when it isn't one. */
        JSONObject json() {
            try {
                return new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                return null;
            }
        }

        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        void json(int status, JSONObject reply) {
            this.status = status;
            type = "application/json; charset=utf-8";
            out = reply.toString().getBytes(StandardCharsets.UTF_8);
        }

        void html(int status, String page) {
            this.status = status;
            type = "text/html; charset=utf-8";
            out = page.getBytes(StandardCharsets.UTF_8);
        }

        void file(String type, byte[] bytes, String name) {
            status = 200;
            this.type = type;
            out = bytes;
            ex.getResponseHeaders().set("Content-Disposition", "inline; filename=\"" + name + "\"");
        }

        void text(int status, String text) {
            this.status = status;
            type = "text/plain; charset=utf-8";
            out = text.getBytes(StandardCharsets.UTF_8);
        }

        /** 303 to a path on this site. */
        void redirect(String to) {
            status = 303;
            type = "text/html; charset=utf-8";
            out = ("<a href=\"" + Pages.esc(to) + "\">Continue</a>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Location", to);
        }

        void cookie(String setCookie) {
            ex.getResponseHeaders().add("Set-Cookie", setCookie);
        }

        void send() throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            log(method + " " + ex.getRequestURI() + " -> " + status, false);
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                try (OutputStream o = ex.getResponseBody()) {
                    o.write(out);
                }
            }
        }
    }
}
