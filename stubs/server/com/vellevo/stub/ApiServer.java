package com.vellevo.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement for the Vellevo API server, which can't be had here: a small working server with its
 * state in memory (JDK HttpServer + Gson). Users register and sign in by email, get an app key
 * (sent back in the A9_APP_KEY header), receive their daily lessons, answer them and get a score,
 * and keep an account, reception settings, desserts, a workbook and diplomas. Paths are those of
 * VellevoConfig.Paths; the JSON shapes follow the app's model classes.
 *
 * Standalone: {@code mvn -q test-compile exec:java} (see the README); it listens on the port of
 * {@code domain} in src/main/assets/global.properties.
 */
public class ApiServer {

    private static final Gson GSON = new Gson();

    public final String domain;
    private final HttpServer server;
    final Map<Integer, Product> products = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, Boolean> pushTokens = new LinkedHashMap<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    /** Whether a new user must do the action page before the first lesson is built. */
    public volatile boolean actionRequiredForNewUsers;
    /** Answers every request of these paths with an HTTP 500, to play a failing server. */
    public final List<String> failingPaths = Collections.synchronizedList(new ArrayList<String>());

    public ApiServer(int port) throws IOException {
        domain = "http://localhost:" + port;
        products.put(1021, new Product(1021));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(port(args.length > 0 ? args[0] : "src/main/assets/global.properties"));
        server.start();
        System.out.println("API replacement listening on " + server.domain);
    }

    /** The port of the app's {@code domain} setting. */
    public static int port(String globalProperties) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new java.io.FileInputStream(globalProperties)) {
            properties.load(in);
        }
        return URI.create(properties.getProperty("domain")).getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // Inspection, for tests --------------------------------------------------------------------

    /** One request as the server received it. */
    public static final class Request {
        public final String method, path;
        public final Map<String, String> headers, params;

        Request(String method, String path, Map<String, String> headers, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.params = params;
        }
    }

    /** The requests received for this path, oldest first. */
    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests)
                if (request.path.equals(path))
                    found.add(request);
        }
        return found;
    }

    public synchronized User user(String email) {
        return users.get(email.toLowerCase());
    }

    public synchronized Product product(int family) {
        return products.get(family);
    }

    /** Whether the push token is registered, and active; null when the server never heard of it. */
    public synchronized Boolean pushToken(String token) {
        return pushTokens.get(token);
    }

    /** Ends every session of the user, as signing out of all devices does. */
    public synchronized void signOutEverywhere(String email) {
        sessions.values().removeIf(session -> session.email.equals(email.toLowerCase()));
    }

    /** The daily delivery: the user receives {@code count} more lessons. */
    public synchronized void deliverLessons(String email, int count) {
        User user = user(email);
        for (int i = 0; i < count; i++)
            user.lessons.add(new Lesson(user.lessons.size() + 1));
    }

    // Requests --------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            byte[] body = read(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && contentType != null && contentType.startsWith("application/x-www-form-urlencoded") && body[0] != '{')
                params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            else if (body.length > 0 && body[0] == '{')
                for (Map.Entry<String, com.google.gson.JsonElement> e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet())
                    params.put(e.getKey(), e.getValue().getAsString());
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
                headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            requests.add(new Request(exchange.getRequestMethod(), path, headers, params));
            if (failingPaths.contains(path)) {
                send(exchange, 500, "text/plain", "Server error".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Reply reply;
            synchronized (this) {
                reply = Routes.route(this, exchange.getRequestMethod(), path, params, headers.get("a9_app_key"));
            }
            send(exchange, reply.code, reply.contentType, reply.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty())
            return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return params;
    }

    /** An answer: status code, content type and body. */
    static final class Reply {
        final int code;
        final String contentType;
        final byte[] body;

        Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Reply notFound() {
            return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // State -------------------------------------------------------------------------------------

    /** A product's configuration, as /m/7/products/<family>.json serves it. */
    public static final class Product {
        public final int family;
        public String appName = "Vellevo";
        public String dessertsMenuName = "";
        public String freeTestIntroText = "";
        public boolean shopSupported = true;
        public boolean hasOnlyVocab = false;
        public boolean showDesserts = true, showGrammar = true, showPortfolio = true, showRecommend = true,
                showScience = true, showPedagogicalInterests = true;
        public boolean shouldChooseLanguage = false;
        public final List<List<String>> languages = new ArrayList<>();

        Product(int family) {
            this.family = family;
            languages.add(java.util.Arrays.asList("en", "English"));
            languages.add(java.util.Arrays.asList("fr", "Français"));
            languages.add(java.util.Arrays.asList("es", "Español"));
        }
    }

    /** A learner, keyed by email. */
    public static final class User {
        public final String email;
        public final int family;
        public String firstName = "", lastName = "", country;
        public boolean actionRequired;
        /** Set by the first home request once there is nothing left to do first; the lesson is ready from the next one. */
        boolean building;
        public final List<Lesson> lessons = new ArrayList<>();
        public String reminderTime = "", reminderTimezone = "", vacationStart = "", vacationEnd = "";
        public int receiveMail = 1, receivePush = 1;
        public final int[] deliveryDays = {1, 1, 1, 1, 1, 0, 0};
        public long registered = System.currentTimeMillis();

        User(String email, int family) {
            this.email = email;
            this.family = family;
        }

        int lessonsDone() {
            int done = 0;
            for (Lesson lesson : lessons)
                if (lesson.answers != null)
                    done++;
            return done;
        }
    }

    /** One lesson delivered to a user; its answers once sent. */
    public static final class Lesson {
        public final int number;
        public Map<String, String> answers;
        public int score;

        Lesson(int number) {
            this.number = number;
        }
    }

    /** An app key; a key made by signing in with an existing email works once the mailed link is opened. */
    public static final class Session {
        public final String appKey = UUID.randomUUID().toString().replace("-", "");
        public final String email;
        public final String verificationToken = UUID.randomUUID().toString().replace("-", "");
        public boolean verified;

        Session(String email, boolean verified) {
            this.email = email;
            this.verified = verified;
        }
    }

    /** The verification link mailed for the user's latest sign-in. */
    public synchronized String verificationLink(String email) {
        String link = null;
        for (Session session : sessions.values())
            if (session.email.equals(email.toLowerCase()))
                link = domain + "/m/6/verify-login/" + session.verificationToken;
        return link;
    }

    static final Pattern NUMBER = Pattern.compile("(\\d+)");

    /** The last number in the text: "/m/7/products/1021.json" gives 1021. */
    static int number(String text) {
        Matcher matcher = NUMBER.matcher(text);
        int number = -1;
        while (matcher.find())
            number = Integer.parseInt(matcher.group(1));
        return number;
    }

    static JsonObject object() {
        return new JsonObject();
    }
}
