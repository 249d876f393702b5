// Stand-in for the game SDK's HTTP server, which cannot be had here: a small
// in-memory fake on loopback for tests. Only the JDK is used.
package com.fenranix.sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class SdkServer {
    private static final Set<String> ENDPOINTS = new HashSet<>(Arrays.asList("regBind", "login", "isAuth",
            "authSend", "authCode", "productList", "paymentVerify", "sendLog", "announcement"));
    private static final Pattern ORDER_ID = Pattern.compile("\"orderId\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern IMAGE_PATH = Pattern.compile("/img/[A-Za-z0-9_-]+\\.png");

    private final String gameKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Map<String, String>> lastRequests = new HashMap<>();
    private final Map<String, Integer> counts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();     // account -> password
    private final Map<String, String> guests = new HashMap<>();        // uuid -> member account
    private final Map<String, String> mobilePasswords = new HashMap<>(); // country+mobile -> password
    private final Map<String, String> boundMobiles = new HashMap<>();  // account -> country+mobile
    private final Map<String, String> codes = new HashMap<>();         // account -> last code sent
    private final Map<String, String> pendingMobiles = new HashMap<>(); // account -> mobile awaiting code
    private final Set<String> verifiedOrders = new HashSet<>();
    private int guestCount;
    private HttpServer server;
    private byte[] png;

    public SdkServer(String gameKey) {
        this.gameKey = gameKey;
    }

    public SdkServer start() throws IOException {
        png = makePng();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized Map<String, String> lastRequest(String endpoint) {
        return lastRequests.get(endpoint);
    }

    public synchronized int count(String endpoint) {
        return counts.getOrDefault(endpoint, 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (method.equals("GET") && IMAGE_PATH.matcher(path).matches()) {
                send(exchange, 200, "image/png", png);
            } else if (method.equals("POST") && ENDPOINTS.contains(path.substring(1))) {
                Map<String, String> fields = parseForm(readAll(exchange.getRequestBody()));
                String json = toJson(answer(path.substring(1), fields));
                send(exchange, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized Map<String, Object> answer(String endpoint, Map<String, String> p) throws IOException {
        lastRequests.put(endpoint, p);
        counts.put(endpoint, count(endpoint) + 1);
        if (!sign(p).equals(p.get("verify"))) {
            return reply(9, "verify error");
        }
        switch (endpoint) {
            case "regBind": return regBind(p);
            case "login": return login(p);
            case "isAuth": {
                String mobile = boundMobiles.get(p.get("account"));
                return mobile == null ? reply(1, "no mobile", "mobile", "") : reply(0, "ok", "mobile", mobile);
            }
            case "authSend": {
                String account = p.get("account");
                codes.put(account, String.format("%06d", random.nextInt(1000000)));
                pendingMobiles.put(account, value(p, "country") + value(p, "mobile"));
                return reply(0, "ok");
            }
            case "authCode": {
                String account = p.get("account");
                String code = codes.get(account);
                if (code == null || !pendingMobiles.containsKey(account) || !code.equals(p.get("code"))) {
                    return reply(7, "wrong code");
                }
                boundMobiles.put(account, pendingMobiles.remove(account));
                return reply(0, "ok");
            }
            case "productList": return productList(p);
            case "paymentVerify": {
                Matcher m = ORDER_ID.matcher(value(p, "inapp_purchase_data"));
                if (!m.find() || m.group(1).isEmpty()) {
                    return reply(2, "purchase data required");
                }
                return verifiedOrders.add(m.group(1)) ? reply(0, "ok") : reply(11, "order already verified");
            }
            case "sendLog":
                return reply(0, "ok");
            default: // announcement
                return reply(0, "ok", "image", Arrays.asList(baseUrl() + "img/1.png", baseUrl() + "img/2.png"));
        }
    }

    private Map<String, Object> regBind(Map<String, String> p) {
        String account = value(p, "account");
        String password = value(p, "password");
        if (account.isEmpty() || password.isEmpty()) {
            return reply(2, "account and password required");
        }
        if (passwords.containsKey(account)) {
            return reply(3, "account exists");
        }
        passwords.put(account, password);
        if (!value(p, "uuid").isEmpty()) {
            guests.put(p.get("uuid"), account);
        }
        return session(account);
    }

    private Map<String, Object> login(Map<String, String> p) {
        if (!value(p, "account").isEmpty() && p.containsKey("password")) {
            String password = passwords.get(p.get("account"));
            if (password == null) {
                return reply(4, "account not found");
            }
            return password.equals(p.get("password")) ? session(p.get("account")) : reply(5, "wrong password");
        }
        if (!value(p, "uuid").isEmpty()) {
            String member = guests.get(p.get("uuid"));
            if (member == null) {
                member = "guest_" + (++guestCount);
                guests.put(p.get("uuid"), member);
            }
            return session(member);
        }
        for (String kind : new String[] {"google", "fb", "line"}) {
            if (!value(p, kind + "_id").isEmpty()) {
                return value(p, kind + "_token").isEmpty()
                        ? reply(6, "token required") : session(kind + "_" + p.get(kind + "_id"));
            }
        }
        if (!value(p, "mid").isEmpty()) {
            return session("gpg_" + p.get("mid"));
        }
        if (!value(p, "mobile").isEmpty() && !value(p, "country").isEmpty() && p.containsKey("password")) {
            String member = p.get("country") + p.get("mobile");
            String password = mobilePasswords.get(member);
            if (password == null) {
                mobilePasswords.put(member, p.get("password"));
            } else if (!password.equals(p.get("password"))) {
                return reply(5, "wrong password");
            }
            return session(member);
        }
        return reply(1, "unknown login");
    }

    private Map<String, Object> productList(Map<String, String> p) throws IOException {
        String id = value(p, "product_id");
        if (id.isEmpty()) {
            return reply(2, "product_id required");
        }
        Map<String, Object> inApp = obj("name", "Google Play", "link", "");
        Map<String, Object> web = obj("name", "Web payment",
                "link", baseUrl() + "pay?product_id=" + URLEncoder.encode(id, "UTF-8"));
        return reply(0, "ok", "item", Arrays.asList(inApp, web));
    }

    private Map<String, Object> session(String memberAccount) {
        return reply(0, "ok", "session", UUID.randomUUID().toString().replace("-", ""),
                "info", obj("member_account", memberAccount));
    }

    private static Map<String, Object> reply(int status, String message, Object... extra) {
        Map<String, Object> reply = obj("status", status, "message", message);
        reply.putAll(obj(extra));
        return reply;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String value(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    /** md5 of the fields other than verify, sorted by key, as k=v joined by &, followed by the game key. */
    private String sign(Map<String, String> p) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!e.getKey().equals("verify")) {
                text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(text.append(gameKey).toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return fields;
    }

    private static String toJson(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(toJson(e.getKey()));
                out.append(':').append(toJson(e.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(toJson(item));
            }
            return out.append(']').toString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else {
                out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return out.append('"').toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] makePng() throws IOException {
        BufferedImage image = new BufferedImage(320, 120, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[320 * 120];
        Arrays.fill(pixels, 0x3366CC);
        image.setRGB(0, 0, 320, 120, pixels, 0, 320);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
