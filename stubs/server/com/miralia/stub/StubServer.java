/*
 * Holds all server state in one instance. start swaps in a freshly loaded instance, but creates
 * the HTTPS listener only on the first call. Because the listener's handler reads the static field
 * on every request, a later start cuts off the tokens, codes and order changes of the earlier
 * instance, which callers may still hold. Orders without an updated stamp get the load time in
 * seconds. Each request body is flattened into a string map and routed under the instance's lock,
 * the same lock that order, signIn and touch take. When an answer has an httpStatus key, that key
 * becomes the response status and is stripped before sending. get_orders returns the event's
 * orders stamped strictly after the client's updated value. update applies each action's enter
 * count to matching tickets and stamps their orders, then answers as get_orders would, starting
 * from -1 when no updated value was sent.
 */
package com.miralia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the ticketing server, which cannot be had here. It answers the app's calls
 * (user/login, user/loginEmail, user/loginGoogle, ajax/terminal2/get_events, get_orders and
 * update) over HTTPS on 127.0.0.1:443 from its own state: users, events and orders read from a
 * JSON file (stubs/data.json by default), tokens it hands out at sign-in, and one-time codes it
 * "sends" by appending a line to an outbox file (target/stub-outbox.txt) and printing it.
 * The app reaches it through the JVM's hosts file (stubs/hosts) and trusts its key through
 * javax.net.ssl.trustStore; both are set in the pom's surefire argLine.
 */
public class StubServer {

    private static final long CODE_LIFETIME_MS = 3 * 60 * 1000;
    private static HttpsServer server;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Long> codeTimes = new HashMap<>();
    private JSONObject data;
    private File outbox = new File(System.getProperty("stub.outbox", "target/stub-outbox.txt"));

    private static StubServer state;

    /** Starts the server once per JVM, and (re)loads its state from the given data file. */
    public static synchronized StubServer start(File dataFile) throws Exception {
        StubServer fresh = new StubServer();
        fresh.data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        long now = now();
        JSONArray orders = fresh.data.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (!orders.getJSONObject(i).has("updated")) {
                orders.getJSONObject(i).put("updated", now);
            }
        }
        state = fresh;
        if (server == null) {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port", 443)), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server.createContext("/", exchange -> state.handle(exchange));
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.start();
        }
        return fresh;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The state's own view of an order, for tests that read what reached the server. */
    public synchronized JSONObject order(String oid) {
        JSONArray orders = data.optJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.optJSONObject(i).optString("oid").equals(oid)) {
                return orders.optJSONObject(i);
            }
        }
        return null;
    }

    /** Signs the user in as user/login does and returns the token it hands out. */
    public synchronized String signIn(String email) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        return token;
    }

    /** Marks an order as changed now, as an edit on the server's side would. */
    public synchronized void touch(JSONObject order) throws JSONException {
        order.put("updated", now());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] raw = exchange.getRequestBody().readAllBytes();
            Map<String, String> form = parseBody(exchange.getRequestHeaders().getFirst("Content-Type"), raw);
            JSONObject answer;
            synchronized (this) {
                answer = route(path, form, exchange);
            }
            if (answer == null) {
                send(exchange, 404, new JSONObject().put("result", "bad").put("message", "Not found"));
            } else {
                send(exchange, answer.optInt("httpStatus", 200), answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private JSONObject route(String path, Map<String, String> form, HttpExchange exchange) throws Exception {
        switch (path.replaceAll("/+$", "")) {
            case "/user/login":
                return login(form, exchange);
            case "/user/loginEmail":
                return sendCode(form);
            case "/user/loginGoogle":
                return loginGoogle(form, exchange);
            case "/ajax/terminal2/get_events":
                return getEvents(form);
            case "/ajax/terminal2/get_orders":
                return getOrders(form);
            case "/ajax/terminal2/update":
                return update(form);
            default:
                return null;
        }
    }

    private JSONObject login(Map<String, String> form, HttpExchange exchange) throws JSONException {
        String email = form.getOrDefault("email", "");
        JSONObject user = user(email);
        String password = form.getOrDefault("password", "");
        boolean byPassword = !"false".equals(form.get("isLoginByPassword"));
        if (user == null) {
            return unauthorized("משתמש לא קיים");
        }
        if (byPassword && !user.optString("password").equals(password)) {
            return unauthorized("סיסמה שגויה");
        }
        if (!byPassword) {
            Long sentAt = codeTimes.get(email);
            if (!password.equals(codes.get(email)) || sentAt == null
                    || System.currentTimeMillis() - sentAt > CODE_LIFETIME_MS) {
                return unauthorized("הקוד שגוי או שפג תוקפו");
            }
            codes.remove(email);
        }
        return profile(user, exchange);
    }

    private JSONObject loginGoogle(Map<String, String> form, HttpExchange exchange) throws JSONException {
        String idToken = form.getOrDefault("glAccessToken", "");
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) {
            return unauthorized("Invalid token");
        }
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        JSONObject user = user(claims.optString("email"));
        return user == null ? unauthorized("משתמש לא קיים") : profile(user, exchange);
    }

    private JSONObject profile(JSONObject user, HttpExchange exchange) throws JSONException {
        String token = signIn(user.getString("email"));
        exchange.getResponseHeaders().add("Set-Cookie", "csrf_token=" + UUID.randomUUID() + "; Path=/");
        exchange.getResponseHeaders().add("Set-Cookie", "miralia_user_app=" + token + "; Path=/; HttpOnly");
        JSONObject profile = new JSONObject();
        for (String key : new String[]{"firstName", "lastName", "email", "profileImage", "uid", "status"}) {
            profile.put(key, user.opt(key));
        }
        return new JSONObject().put("user", profile);
    }

    private JSONObject sendCode(Map<String, String> form) throws Exception {
        String email = form.getOrDefault("email", "");
        JSONObject user = user(email);
        if (user == null) {
            return new JSONObject().put("isNewUser", true);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(email, code);
        codeTimes.put(email, System.currentTimeMillis());
        String sendTo = form.getOrDefault("sendTo", "phone");
        String line = "to " + ("email".equals(sendTo) ? email : user.optString("phone")) + " (" + email + "): code " + code;
        outbox.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(outbox, StandardCharsets.UTF_8, true)) {
            writer.write(line + "\n");
        }
        System.out.println("[stub outbox] " + line);
        return new JSONObject().put("phone", user.optString("phone"));
    }

    private JSONObject getEvents(Map<String, String> form) throws JSONException {
        JSONObject user = user(tokens.get(form.get("applicationToken")));
        if (user == null) {
            return invalidUser();
        }
        JSONArray mine = new JSONArray();
        JSONArray ids = user.getJSONArray("events");
        JSONArray events = data.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            for (int e = 0; e < ids.length(); e++) {
                if (ids.getString(e).equals(events.getJSONObject(i).getString("eid"))) {
                    mine.put(events.getJSONObject(i));
                }
            }
        }
        return new JSONObject().put("result", "ok").put("events", mine);
    }

    private JSONObject getOrders(Map<String, String> form) throws JSONException {
        if (user(tokens.get(form.get("applicationToken"))) == null) {
            return invalidUser();
        }
        String eid = form.getOrDefault("eid", "");
        long since = Long.parseLong(form.getOrDefault("updated", "-1"));
        long now = now();
        JSONArray changed = new JSONArray();
        JSONArray orders = data.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getString("eid").equals(eid) && order.getLong("updated") > since) {
                changed.put(order);
            }
        }
        return new JSONObject().put("result", "ok").put("orders", changed).put("last_updated", now);
    }

    private JSONObject update(Map<String, String> form) throws JSONException {
        if (user(tokens.get(form.get("applicationToken"))) == null) {
            return invalidUser();
        }
        String eid = form.getOrDefault("eid", "");
        JSONArray actions = new JSONArray(form.getOrDefault("qrs", "[]"));
        JSONArray orders = data.getJSONArray("orders");
        for (int a = 0; a < actions.length(); a++) {
            String qid = actions.getJSONObject(a).getString("qid");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                JSONArray qrs = order.getJSONArray("qrs");
                for (int q = 0; q < qrs.length(); q++) {
                    if (order.getString("eid").equals(eid) && qrs.getJSONObject(q).getString("qid").equals(qid)) {
                        qrs.getJSONObject(q).put("enter", actions.getJSONObject(a).getInt("enter"));
                        touch(order);
                    }
                }
            }
        }
        if (!form.containsKey("updated")) {
            form.put("updated", "-1");
        }
        return getOrders(form);
    }

    private JSONObject user(String email) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; email != null && i < users.length(); i++) {
            if (users.optJSONObject(i).optString("email").equalsIgnoreCase(email)) {
                return users.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject unauthorized(String message) throws JSONException {
        return new JSONObject().put("result", "bad").put("message", message).put("httpStatus", 401);
    }

    private static JSONObject invalidUser() throws JSONException {
        return new JSONObject().put("result", "bad").put("message", "Invalid user");
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        body.remove("httpStatus");
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads a JSON, multipart (MultiPartRequest's) or url-encoded form body into one map. */
    private static Map<String, String> parseBody(String contentType, byte[] raw) throws Exception {
        Map<String, String> form = new HashMap<>();
        String body = new String(raw, StandardCharsets.UTF_8);
        if (contentType == null || body.isEmpty()) {
            return form;
        }
        if (contentType.startsWith("application/json")) {
            JSONObject json = new JSONObject(body);
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                form.put(key, String.valueOf(json.get(key)));
            }
        } else if (contentType.startsWith("multipart/form-data")) {
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
            if (!body.contains("--" + boundary + "--")) {
                throw new IllegalArgumentException("multipart body without its closing delimiter");
            }
            for (String part : body.split("--" + boundary)) {
                int nameAt = part.indexOf("name=\"");
                int valueAt = part.indexOf("\r\n\r\n");
                if (nameAt >= 0 && valueAt >= 0) {
                    String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                    form.put(name, part.substring(valueAt + 4).replaceAll("\r\n(--)?\\s*$", ""));
                }
            }
        } else {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return form;
    }
}
