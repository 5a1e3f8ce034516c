/*
 * Serves the app's HTTP endpoints from memory. start() loads the JSON data files through reset(),
 * then binds a JDK HTTP server on a free localhost port behind a socket relay on port 8989. When
 * the keystore and the news.google.com address allow it, it also binds an HTTPS server on port
 * 443. Every request, from either server, goes through handle(), which records it for requests(),
 * resolves the Bearer token to a user and calls route() while holding the class lock, so the
 * shared users, tokens and lists maps change one request at a time. reset() restores that state
 * and empties the request record.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend (NetworkManager.BASE_URL, http://localhost:8989/), for its speech
 * renderer (/generate_voice on the tts.example, tts.assistant.example and voiceassistant.example
 * hosts, same port) and for the Google News RSS feeds (HTTPS on port 443 of news.google.com, with
 * the self-signed certificate in stubs/keystore.jks). Users, tokens, personal data, addresses,
 * lists, alarms and skills are kept in memory, starting from the JSON files in stubs/data; reset()
 * goes back to them. Replies are computed from the request and that state. api/send_message is
 * answered by {@link Assistant}. Tests call start(), reset() and read requests().
 */
public class Backend {
    public static final int PORT = 8989;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    static final File DIR = new File(System.getProperty("stubs.dir", "stubs"));

    private static boolean started;
    private static final List<Request> REQUESTS = Collections.synchronizedList(new ArrayList<Request>());
    static JsonObject devices, content, tv, news;
    static JsonArray skills;
    static final Map<String, JsonObject> users = new LinkedHashMap<>();
    static final Map<String, String> tokens = new LinkedHashMap<>();

    /** One received request, as tests read it. */
    public static final class Request {
        public final String method, path, query, body, authorization;

        Request(String method, String path, String query, String body, String authorization) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.authorization = authorization;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Backend stand-in on http://localhost:" + PORT + "/ (Ctrl+C to stop)");
        Thread.currentThread().join();
    }

    /** Starts the servers once per JVM; later calls do nothing. Their threads are daemons, so they
     * never keep a JVM alive. */
    public static synchronized void start() {
        if (started) return;
        reset();
        // The JDK server's dispatcher thread takes its daemon flag from the thread that starts it.
        RuntimeException[] failure = new RuntimeException[1];
        Thread starter = new Thread(() -> {
            try {
                startServers();
            } catch (RuntimeException e) {
                failure[0] = e;
            }
        }, "backend-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failure[0] != null) throw failure[0];
        started = true;
    }

    static void startServers() {
        try {
            InetAddress local = InetAddress.getByName("localhost");
            HttpServer http = HttpServer.create(new InetSocketAddress(local, 0), 50);
            http.createContext("/", Backend::handle);
            http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
            http.start();
            front(new ServerSocket(PORT, 50, local), http.getAddress());
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in: cannot listen on localhost:" + PORT, e);
        }
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(new File(DIR, "keystore.jks"))) {
                ks.load(in, "stubpass".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "stubpass".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            // Unlike news.google.com, which presents a certificate issued by a public authority,
            // this server presents the self-signed one from keystore.jks, so a client connects
            // only if it trusts that keystore. Binding succeeds only where news.google.com
            // resolves to a local address; otherwise the catch below prints that feeds are not
            // served and the 8989 server keeps running.
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("news.google.com"), 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", Backend::handle);
            https.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "news"); t.setDaemon(true); return t; }));
            https.start();
        } catch (Exception e) {
            System.err.println("backend stand-in: news feeds not served (" + e + ")");
        }
    }

    /**
     * Port 8989 itself. The JDK server reads a request for "//register" as one for host "register"
     * with an empty path and answers 404 before any handler runs, so each connection here gets the
     * leading slashes of its request line collapsed and is relayed to the JDK server on an inner
     * port, one request per connection ("Connection: close" both ways).
     */
    static void front(ServerSocket ss, InetSocketAddress inner) {
        daemon(() -> {
            while (true) {
                Socket client = ss.accept();
                daemon(() -> {
                    try (Socket c = client; Socket s = new Socket(inner.getAddress(), inner.getPort())) {
                        InputStream in = c.getInputStream(), sin = s.getInputStream();
                        s.getOutputStream().write(head(in, true));
                        OutputStream sout = s.getOutputStream();
                        daemon(() -> pump(in, sout));
                        c.getOutputStream().write(head(sin, false));
                        pump(sin, c.getOutputStream());
                    }
                });
            }
        });
    }

    interface Job {
        void run() throws IOException;
    }

    static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (IOException ignored) {
                // the other side went away
            }
        }, "backend-front");
        t.setDaemon(true);
        t.start();
    }

    /** Reads an HTTP head, collapses the request target's leading slashes, and sets Connection: close. */
    static byte[] head(InputStream in, boolean request) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int n = 0, ch; n < 4; ) {
            if ((ch = in.read()) < 0) throw new IOException("closed");
            b.write(ch);
            n = (ch == '\r' || ch == '\n') ? n + 1 : 0;
        }
        StringBuilder out = new StringBuilder();
        String[] lines = new String(b.toByteArray(), StandardCharsets.ISO_8859_1).split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            if (i == 0 && request) out.append(lines[0].replaceFirst(" /+", " /")).append("\r\n");
            else if (!lines[i].isEmpty() && !lines[i].toLowerCase(Locale.ROOT).startsWith("connection:")) out.append(lines[i]).append("\r\n");
        }
        return out.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static void pump(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    /** Clears the in-memory state and the request record, back to the data files. */
    public static synchronized void reset() {
        devices = read("devices.json");
        content = read("content.json");
        tv = read("tv.json");
        news = read("news.json");
        JsonObject accounts = read("accounts.json");
        skills = accounts.getAsJsonArray("skills");
        users.clear();
        tokens.clear();
        for (JsonElement e : accounts.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            users.put(u.get("email").getAsString().toLowerCase(), u);
            if (u.has("token")) tokens.put(u.get("token").getAsString(), u.get("email").getAsString().toLowerCase());
        }
        REQUESTS.clear();
    }

    /** Requests received since the last reset(), oldest first. */
    public static List<Request> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    /** The user a "Bearer <token>" header names, or null. */
    public static synchronized JsonObject user(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String email = tokens.get(authorization.substring(7).trim());
        return email == null ? null : users.get(email);
    }

    static JsonObject read(String name) {
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(new File(DIR, "data/" + name)), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in: cannot read stubs/data/" + name, e);
        }
    }

    /** One request being answered. */
    static final class Ex {
        final HttpExchange x;
        final String path, body, auth;
        final Map<String, String> q = new LinkedHashMap<>();
        JsonObject user;

        Ex(HttpExchange x, String path, String body) {
            this.x = x;
            this.path = path;
            this.body = body;
            this.auth = x.getRequestHeaders().getFirst("Authorization");
            String raw = x.getRequestURI().getRawQuery();
            // a form body (the login's POST) carries its parameters as a query does
            String type = x.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded") && !body.isEmpty()) {
                raw = raw == null ? body : raw + "&" + body;
            }
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        String p(String name) {
            String v = q.get(name);
            return v == null ? "" : v;
        }

        JsonObject json() {
            try {
                return JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        void send(int code, String type, byte[] data) throws IOException {
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(data);
            }
        }

        void text(int code, String s) throws IOException {
            send(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        void json(int code, JsonElement e) throws IOException {
            send(code, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }

        void ok() throws IOException {
            JsonObject o = new JsonObject();
            o.addProperty("status", "ok");
            json(200, o);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static void handle(HttpExchange x) throws IOException {
        // "//api/x" would parse as authority "api", so the path is cut from the request target as sent.
        java.net.URI uri = x.getRequestURI();
        String target = uri.getScheme() != null ? uri.getRawPath() : uri.toString().split("[?#]", 2)[0];
        String path = decode(target.replace("+", "%2B")).replaceAll("/{2,}", "/");
        String body = new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8);
        REQUESTS.add(new Request(x.getRequestMethod(), path, decodeOrNull(x.getRequestURI().getRawQuery()), body,
                x.getRequestHeaders().getFirst("Authorization")));
        Ex e = new Ex(x, path, body);
        try {
            synchronized (Backend.class) {
                e.user = user(e.auth);
                route(e);
            }
        } catch (RuntimeException err) {
            err.printStackTrace();
            e.text(500, String.valueOf(err));
        } finally {
            x.close();
        }
    }

    static String decodeOrNull(String raw) {
        return raw == null ? null : decode(raw);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static final String[] AUTH_PATHS = {"/api/get_personal_data", "/api/get_addresses", "/api/update_personal_data",
            "/api/delete_profile", "/user/personal_data", "/api/record_feedback", "/api/record_rating", "/api/get_user_skills",
            "/api/set_user_skill", "/api/alarm/update", "/api/reminder/update", "/api/TODO/update", "/api/shopping/update",
            "/api/log_active_apps", "/api/update_address"};

    static void route(Ex e) throws IOException {
        String path = e.path;
        if (path.startsWith("/news/rss")) {
            News.feed(e);
            return;
        }
        for (String p : AUTH_PATHS) {
            if (p.equals(path) && e.user == null) {
                JsonObject o = new JsonObject();
                o.addProperty("message", "Unauthenticated.");
                e.json(401, o);
                return;
            }
        }
        JsonObject u = e.user;
        switch (path) {
            case "/api/checkPhoneModel": {
                JsonObject d = device(e.p("manufacturer"), e.p("model"));
                e.text(200, d == null ? "0" : d.get("id").getAsString());
                return;
            }
            case "/api/is_version_supported": {
                boolean known = false;
                for (JsonElement v : devices.getAsJsonArray("versions")) known |= v.getAsString().equals(e.p("version_name"));
                e.text(200, known ? "ok" : "update");
                return;
            }
            case "/api/get_device_settings": {
                JsonObject d = device(e.p("manufacturer"), e.p("model"));
                if (d == null) e.text(404, "unknown device");
                else e.json(200, d);
                return;
            }
            case "/api/isEmailAvailable": {
                JsonObject known = users.get(e.p("email").trim().toLowerCase());
                e.text(200, known == null ? "ok" : known.has("password") ? "used" : "gmail");
                return;
            }
            case "/api/login": {
                JsonObject known = users.get(e.p("email").trim().toLowerCase());
                JsonObject o = new JsonObject();
                if (known == null || !known.has("password") || !known.get("password").getAsString().equals(e.p("password"))) {
                    o.addProperty("error", "Bad credentials");
                } else if (!known.get("verified").getAsBoolean()) {
                    o.addProperty("error", "Verify email");
                } else {
                    o.addProperty("token", newToken(known));
                }
                e.json(200, o);
                return;
            }
            case "/api/register_gmail": {
                String email = e.p("email").trim().toLowerCase();
                JsonObject known = users.get(email);
                if (known == null) {
                    known = newUser(email, null, e.p("first_name"), e.p("name"), e.p("language"));
                    known.addProperty("verified", true);
                }
                JsonObject o = new JsonObject();
                o.addProperty("token", newToken(known));
                e.json(200, o);
                return;
            }
            case "/register": {
                JsonObject b = e.json();
                String email = str(b, "email").trim().toLowerCase();
                String pass = str(b, "password");
                if (!email.contains("@") || users.containsKey(email) || pass.length() < 6 || !pass.equals(str(b, "password_confirmation"))
                        || str(b, "first_name").isEmpty() || str(b, "name").isEmpty()) {
                    e.text(422, "invalid registration");
                    return;
                }
                // Accounts made here are usable at once, as if the confirmation e-mail had been followed.
                newUser(email, pass, str(b, "first_name"), str(b, "name"), str(b, "language")).addProperty("verified", true);
                e.json(201, new JsonObject());
                return;
            }
            case "/api/password/email":
                e.text(200, users.containsKey(e.p("email").trim().toLowerCase()) ? "ok" : "Nu există niciun cont cu această adresă de e-mail.");
                return;
            case "/api/get_detailed_suggestions":
                e.json(200, byLanguage(content.getAsJsonObject("detailed_suggestions"), e.p("language")));
                return;
            case "/api/get_suggestions":
                e.json(200, byLanguage(content.getAsJsonObject("suggestions"), e.p("language")));
                return;
            case "/api/get_forecast":
                e.json(200, Weather.forecast(e.p("cityName"), LocalDate.now(), LocalTime.now()));
                return;
            case "/api/get_personal_data": {
                JsonObject per = u.getAsJsonObject("personal");
                JsonObject o = new JsonObject();
                o.addProperty("last_name", str(u, "last_name"));
                o.addProperty("first_name", str(u, "first_name"));
                o.addProperty("email", str(u, "email"));
                o.add("phone", per.get("phone"));
                o.add("sex", per.get("sex"));
                o.add("birthday", per.get("birthday"));
                e.json(200, o);
                return;
            }
            case "/api/get_addresses":
                e.json(200, u.getAsJsonObject("addresses"));
                return;
            case "/api/update_personal_data": {
                JsonObject in = e.json().has("updateJSON") ? e.json().getAsJsonObject("updateJSON") : new JsonObject();
                for (String k : new String[]{"first_name", "last_name"}) if (in.has(k)) u.add(k, in.get(k));
                for (String k : new String[]{"phone", "sex", "birthday"}) {
                    if (in.has(k)) u.getAsJsonObject("personal").add(k, "null".equals(str(in, k)) ? null : in.get(k));
                }
                e.ok();
                return;
            }
            case "/api/delete_profile":
                if (!md5(str(u, "email")).equalsIgnoreCase(e.p("email"))) {
                    e.text(403, "email mismatch");
                    return;
                }
                users.values().remove(u);
                tokens.values().removeIf(v -> v.equals(str(u, "email").toLowerCase()));
                e.ok();
                return;
            case "/user/personal_data": {
                JsonObject per = u.getAsJsonObject("personal");
                String html = "<html><head><meta charset=\"utf-8\"><title>Datele mele</title></head><body><h1>Datele mele</h1><ul>"
                        + "<li>Nume: " + str(u, "last_name") + "</li><li>Prenume: " + str(u, "first_name") + "</li><li>E-mail: "
                        + str(u, "email") + "</li><li>Telefon: " + str(per, "phone") + "</li><li>Adrese: " + u.getAsJsonObject("addresses").size()
                        + "</li></ul></body></html>";
                e.send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "/api/record_feedback":
                array(u, "feedback").add(e.p("text"));
                e.ok();
                return;
            case "/api/record_rating":
                array(u, "ratings").add(e.p("rating"));
                e.ok();
                return;
            case "/api/set_user_skill": {
                JsonArray mine = u.getAsJsonArray("skills");
                JsonElement id = JsonParser.parseString(e.p("skill_id"));
                mine.remove(id);
                if (!"0".equals(e.p("active_value"))) mine.add(id);
            }
            // fall through: the reply is the updated skill list
            case "/api/get_user_skills": {
                JsonArray out = new JsonArray();
                for (JsonElement s : skills) {
                    JsonObject o = s.getAsJsonObject().deepCopy();
                    o.addProperty("active", u.getAsJsonArray("skills").contains(o.get("id")) ? 1 : 0);
                    out.add(o);
                }
                e.json(200, out);
                return;
            }
            case "/api/alarm/update":
            case "/api/reminder/update":
            case "/api/TODO/update":
            case "/api/shopping/update": {
                JsonObject in = e.json();
                // "/api/alarm/update" -> alarm_list, "/api/TODO/update" -> TODO_LIST, ...
                String list = path.startsWith("/api/alarm") ? "alarm_list" : path.substring(5, path.indexOf("/update")).toUpperCase() + "_LIST";
                if (!in.has("updateJSON") || !in.get("updateJSON").isJsonObject()) {
                    e.text(400, "updateJSON missing");
                    return;
                }
                object(u, "lists").add(list, in.get("updateJSON"));
                e.ok();
                return;
            }
            case "/api/update_address": {
                // AddAddressActivity: {"titlu", "titlu_vechi" (null for a new address), "updateJSON": {oras, strada, ...}}
                JsonObject in = e.json(), addresses = u.getAsJsonObject("addresses");
                if (str(in, "titlu").isEmpty() || !in.has("updateJSON") || !in.get("updateJSON").isJsonObject()) {
                    e.text(400, "titlu and updateJSON required");
                    return;
                }
                if (!str(in, "titlu_vechi").isEmpty() && !str(in, "titlu_vechi").equals(str(in, "titlu"))) addresses.remove(str(in, "titlu_vechi"));
                addresses.add(str(in, "titlu"), in.get("updateJSON"));
                u.addProperty("last_address", str(in, "titlu"));
                e.ok();
                return;
            }
            case "/api/log_active_apps":
                u.add("active_apps", e.json());
                e.ok();
                return;
            case "/api/getRandomWallpaperName": {
                JsonArray names = content.getAsJsonObject("wallpapers").getAsJsonArray(e.p("category_id"));
                if (names == null) e.text(404, "unknown category");
                else e.text(200, names.get(new Random().nextInt(names.size())).getAsString());
                return;
            }
            case "/api/getWallpaperFile":
                image(e, e.p("name"));
                return;
            case "/api/get_movie_info":
                Tv.movieInfo(e);
                return;
            case "/api/get_tv_schedule":
                e.json(200, Tv.schedule(LocalDate.now()));
                return;
            case "/api/send_message":
                // the assistant takes a moment to answer, as the real one does: the app shows a
                // reply at least 600 ms after the user's bubble and times that with the wall clock
                try {
                    Thread.sleep(650);
                } catch (InterruptedException ignored) {
                }
                e.json(200, Assistant.reply(e.q, u));
                return;
            case "/generate_voice":
                e.send(200, "audio/wav", wav(e.p("text")));
                return;
            default:
                if (path.startsWith("/img/")) image(e, path.substring(5));
                else e.text(404, "not found: " + path);
        }
    }

    static JsonObject device(String manufacturer, String model) {
        for (JsonElement d : devices.getAsJsonArray("devices")) {
            JsonObject o = d.getAsJsonObject();
            if (str(o, "manufacturer").equalsIgnoreCase(manufacturer.trim()) && str(o, "model").equalsIgnoreCase(model.trim())) {
                return o.getAsJsonObject("settings");
            }
        }
        return null;
    }

    static JsonObject newUser(String email, String password, String first, String last, String language) {
        JsonObject u = new JsonObject();
        u.addProperty("email", email);
        if (password != null) u.addProperty("password", password);
        u.addProperty("first_name", first);
        u.addProperty("last_name", last);
        u.addProperty("language", language);
        u.addProperty("verified", false);
        u.add("personal", new JsonObject());
        u.add("addresses", new JsonObject());
        u.add("skills", new JsonArray());
        users.put(email, u);
        return u;
    }

    static String newToken(JsonObject u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, str(u, "email").toLowerCase());
        return token;
    }

    /** The value for language ("romana" counts as "ro"), else the Romanian one. */
    static JsonElement byLanguage(JsonObject perLanguage, String language) {
        String l = language.toLowerCase(Locale.ROOT).startsWith("rom") ? "ro" : language.toLowerCase(Locale.ROOT);
        return perLanguage.has(l) ? perLanguage.get(l) : perLanguage.get("ro");
    }

    static String str(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    static JsonArray array(JsonObject o, String key) {
        if (!o.has(key)) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    static JsonObject object(JsonObject o, String key) {
        if (!o.has(key)) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    /** The user's stored list (alarm_list, REMINDER_LIST, TODO_LIST or SHOPPING_LIST), empty if none. */
    public static synchronized JsonObject list(JsonObject user, String name) {
        JsonElement l = user == null || !user.has("lists") ? null : user.getAsJsonObject("lists").get(name);
        return l == null ? new JsonObject() : l.getAsJsonObject();
    }

    static void image(Ex e, String name) throws IOException {
        File f = new File(DIR, "data/img/" + new File(name).getName());
        if (f.isFile()) e.send(200, "image/png", Files.readAllBytes(f.toPath()));
        else e.text(404, "no image " + name);
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Silent 16 kHz 16-bit mono PCM WAV, 0.3 s plus 70 ms per character of text (at most 60 s). */
    static byte[] wav(String text) {
        // Unlike a speech renderer, which voices the text, this returns only a WAV header and
        // zero-filled samples whose count follows the text length. For example, 10 characters give
        // 16000 * 1000 / 1000 = 16000 samples, 32000 data bytes and a 32044-byte reply. From 853
        // characters on, the 60 s cap holds the reply at 960000 samples.
        int samples = 16000 * Math.min(60000, 300 + 70 * text.length()) / 1000;
        int data = samples * 2;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
        return b.array();
    }

    static final DateTimeFormatter TV_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    static String tvTime(ZonedDateTime t) {
        return TV_TIME.format(t);
    }

    static ZoneId zone() {
        return ZoneId.systemDefault();
    }
}
