package ru.nordelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for every server that the app calls, on 127.0.0.1:443 with its own certificate; the
 * JVM reaches it through stubs/hosts and a trust store, both set in pom.xml.
 * - api.example and api.service.example, /api/android/...: sign-in, devices and billing, a plain
 *   stand-in answering from the request and its memory. The sign-in service confirms a session at
 *   once; billing answers unpaid: payments stay pending and access is not allowed.
 * - bot.vpn-provider.example, /sub/[d/]token: the subscription, a purchase and expiry check. Every
 *   token is refused (403) unless code among the tests puts it in subscriptions as paid.
 * - bot.example, /api/client/v1/telemetry: keeps the events that it takes.
 * - updates.example, /downloads/name.apk: the files of target/stubs/downloads, and /app/version
 *   describes the release set by release(), its hash taken from the file that it serves.
 */
public final class StandInServer {
    private static StandInServer instance;

    /** A paid subscription: its profiles and the headers that go with them. */
    public static final class Subscription {
        final String profiles;
        final Map<String, String> headers;

        public Subscription(String profiles, Map<String, String> headers) {
            this.profiles = profiles;
            this.headers = headers;
        }
    }

    public final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    /** Access tokens whose user has paid; empty unless code among the tests adds one. */
    public final Set<String> paidTokens = ConcurrentHashMap.newKeySet();
    public final List<JSONObject> telemetry = new CopyOnWriteArrayList<>();
    private final File downloads = new File(System.getProperty("stubs.out"), "downloads");
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, JSONObject> pairings = new HashMap<>();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, String> modes = Map.of("main", "Основной", "main2", "Основной 2",
            "smart", "Smart");
    private JSONObject release;
    private int sequence;
    private int status;

    public static synchronized StandInServer start() throws Exception {
        if (instance == null) instance = new StandInServer();
        return instance;
    }

    private StandInServer() throws Exception {
        release(25, 21, "0.6.0-beta4.2", "lunna-25.apk");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(
                new File(System.getProperty("stubs.out"), "server.p12"))) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(work -> {
            Thread thread = new Thread(work, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Publishes a release of a file in target/stubs/downloads. */
    public synchronized void release(int versionCode, int minimum, String name, String file)
            throws Exception {
        File apk = new File(downloads, file);
        StringBuilder sha = new StringBuilder();
        if (apk.isFile()) {
            for (byte value : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))) {
                sha.append(String.format("%02x", value & 0xff));
            }
        }
        release = new JSONObject().put("ok", true).put("latestVersionCode", versionCode)
                .put("latestVersionName", name).put("minSupportedVersionCode", minimum)
                .put("downloadUrl", "https://updates.example/downloads/" + file)
                .put("apkSha256", sha.toString()).put("releaseStatus", "published")
                .put("releaseChannel", "beta").put("message", "");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            if (host.equals("bot.vpn-provider.example") && path.matches("/sub/(d/)?[A-Za-z0-9_-]+")) {
                Subscription paid = subscriptions.get(path.substring(path.lastIndexOf('/') + 1));
                if (paid == null) {
                    send(exchange, 403, "{\"error\":\"subscription_not_paid\"}");
                } else {
                    paid.headers.forEach(exchange.getResponseHeaders()::set);
                    send(exchange, 200, paid.profiles);
                }
            } else if (host.equals("bot.example") && path.equals("/api/client/v1/telemetry")) {
                telemetry.add(new JSONObject(body(exchange)));
                send(exchange, 202, "{\"accepted\":true}");
            } else if (host.equals("updates.example") && path.matches("/downloads/[A-Za-z0-9._-]+\\.apk")
                    && new File(downloads, path.substring(11)).isFile()) {
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                byte[] apk = Files.readAllBytes(new File(downloads, path.substring(11)).toPath());
                exchange.sendResponseHeaders(200, apk.length);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(apk);
                }
            } else if ((host.equals("api.example") || host.equals("api.service.example"))
                    && path.startsWith("/api/android/")) {
                synchronized (this) {
                    status = 200;
                    String reply = api(exchange, path.substring(12)).toString();
                    send(exchange, status, reply);
                }
            } else {
                send(exchange, 404, "{\"error\":\"not_found\"}");
            }
        } catch (Exception error) {
            send(exchange, 500, "{\"error\":\"stand_in_failed\"}");
        }
    }

    /** The backend; error() sets the HTTP status that its reply goes with. */
    private JSONObject api(HttpExchange exchange, String path) throws Exception {
        String method = exchange.getRequestMethod();
        JSONObject in = method.equals("POST") ? new JSONObject(body(exchange)) : new JSONObject();
        if (method.equals("POST") && path.equals("/auth/session")) {
            String id = UUID.randomUUID().toString();
            sessions.put(id, new JSONObject().put("installId", in.optString("installId")));
            return ok().put("sessionId", id).put("telegramDeepLink", "https://bot.example/login/" + id)
                    .put("expiresAt", Instant.now().plusSeconds(600).toString());
        }
        if (method.equals("GET") && path.startsWith("/auth/session/")) {
            JSONObject session = sessions.get(path.substring(14));
            if (session == null) return error(404, "session_not_found");
            // The sign-in service stand-in confirms every session when it is first asked.
            if (!session.has("accessToken")) session.put("accessToken", newUser("Telegram user"));
            return authorized(session.getString("accessToken"));
        }
        if (method.equals("POST") && path.equals("/pairing/device")) {
            String id = UUID.randomUUID().toString();
            String code = String.format("%06d", ++sequence * 7919 % 1_000_000);
            pairings.put(id, new JSONObject().put("userCode", code)
                    .put("deviceName", in.optString("deviceName")));
            return ok().put("pairingId", id).put("userCode", code).put("qrPayload", "pair:" + code)
                    .put("expiresAt", Instant.now().plusSeconds(600).toString()).put("pollIntervalSeconds", 3);
        }
        if (method.equals("GET") && path.startsWith("/pairing/device/")) {
            JSONObject pairing = pairings.get(path.substring(16));
            if (pairing == null) return error(404, "pairing_not_found");
            return pairing.has("accessToken") ? authorized(pairing.getString("accessToken"))
                    : ok().put("status", "pending");
        }
        if (method.equals("POST") && path.equals("/pairing/code/claim")) {
            for (JSONObject pairing : pairings.values()) {
                if (pairing.getString("userCode").equals(in.optString("code")) && !pairing.has("accessToken")) {
                    String token = newUser(pairing.getString("deviceName"));
                    pairing.put("accessToken", token);
                    String claimer = UUID.randomUUID().toString().replace("-", "");
                    users.put(claimer, users.get(token));
                    return authorized(claimer);
                }
            }
            return error(404, "pairing_code_invalid");
        }
        if (method.equals("GET") && path.equals("/app/version")) {
            int installed = Integer.parseInt(exchange.getRequestHeaders().getFirst("X-App-Version-Code"));
            return new JSONObject(release.toString())
                    .put("updateAvailable", release.getInt("latestVersionCode") > installed)
                    .put("updateRequired", release.getInt("minSupportedVersionCode") > installed);
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header == null ? "" : header.replaceFirst("^Bearer ", "");
        JSONObject user = users.get(token);
        if (user == null) return error(401, "unauthorized");
        JSONArray devices = user.getJSONArray("devices");
        boolean paid = paidTokens.contains(token);
        switch (method + " " + path) {
            case "POST /devices/bootstrap": {
                JSONObject device = device(user, in.optString("deviceName"), in.optString("platform"));
                return ok().put("deviceId", String.valueOf(device.getInt("id")))
                        .put("subscriptionUrl", device.getString("subscriptionUrl"))
                        .put("tariff", user.getString("tariff")).put("balanceDays", 0);
            }
            case "POST /connection/profile": {
                String mode = in.optString("mode");
                if (in.optInt("configurationSchema") != 2) return error(400, "unsupported_schema");
                if (!modes.containsKey(mode)) {
                    return error(409, "mode_not_available").put("availableModes", new JSONArray(List.of("main", "main2", "smart")));
                }
                if (!paid) return error(402, "payment_required");
                JSONArray profiles = new JSONArray();
                for (String code : List.of("main", "main2", "smart")) {
                    profiles.put(new JSONObject().put("code", code).put("title", modes.get(code)));
                }
                return ok().put("configurationSchema", 2).put("selectedMode", mode)
                        .put("selectedTitle", modes.get(mode)).put("profiles", profiles)
                        .put("selectedVlessUri", "vless://" + token + "@" + mode + ".vpn.example:443")
                        .put("xrayConfig", new JSONObject().put("outbounds", new JSONArray()
                                .put(new JSONObject().put("protocol", "vless").put("tag", mode))));
            }
            case "GET /bootstrap":
                return ok().put("user", new JSONObject().put("displayName", user.getString("displayName")))
                        .put("devices", devices).put("tariff", user.getString("tariff"))
                        .put("balanceDays", 0).put("access", new JSONObject().put("allowed", paid))
                        .put("notifications", user.getJSONArray("notifications"));
            case "POST /devices/create": {
                for (int i = 0; i < devices.length(); i++) {
                    if (devices.getJSONObject(i).optString("clientMutationId")
                            .equals(in.optString("clientMutationId"))) {
                        return ok().put("device", devices.getJSONObject(i));
                    }
                }
                JSONObject device = device(user, "Устройство " + (devices.length() + 1), in.optString("osType"));
                return ok().put("device", device.put("clientMutationId", in.optString("clientMutationId")));
            }
            case "POST /devices/delete":
            case "POST /devices/rotate":
            case "POST /devices/rename": {
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject device = devices.getJSONObject(i);
                    if (device.getInt("id") != in.optInt("deviceId", -1)) continue;
                    log(user, path.substring(9) + "_device");
                    if (path.endsWith("delete")) {
                        devices.remove(i);
                        return ok();
                    }
                    if (path.endsWith("rotate")) {
                        device.put("subscriptionUrl", subscriptionUrl());
                    } else if (in.optString("name").trim().isEmpty()) {
                        return error(400, "invalid_device_name");
                    } else {
                        device.put("name", in.getString("name").trim());
                    }
                    return ok().put("device", device);
                }
                return error(404, "device_not_found");
            }
            case "POST /payments/create": {
                if (in.optString("planCode").isEmpty()) return error(400, "invalid_plan");
                String id = UUID.randomUUID().toString();
                JSONObject payment = new JSONObject().put("id", id).put("planCode", in.getString("planCode"))
                        .put("method", in.optString("method")).put("amount", in.optInt("customAmount", 0))
                        .put("status", "pending");
                user.getJSONArray("payments").put(payment);
                user.getJSONArray("notifications").put(new JSONObject().put("id", "payment-" + id)
                        .put("title", "Оплата ожидает подтверждения"));
                log(user, "create_payment");
                return ok().put("payment", payment);
            }
            case "POST /notifications/click":
            case "POST /notifications/dismiss": {
                JSONArray notifications = user.getJSONArray("notifications");
                for (int i = 0; i < notifications.length(); i++) {
                    if (!notifications.getJSONObject(i).getString("id").equals(in.optString("notificationId"))) continue;
                    if (path.endsWith("dismiss")) notifications.remove(i);
                    log(user, path.endsWith("dismiss") ? "dismiss_notification" : "click_notification");
                    return ok();
                }
                return error(404, "notification_not_found");
            }
            case "POST /promo/validate":
            case "POST /promo/activate":
                // Billing keeps no promo codes.
                return error(404, "promo_not_found");
            case "POST /tariff/switch":
                return paid ? ok().put("tariff", user.put("tariff", in.optString("tariffCode")).getString("tariff"))
                        : error(402, "payment_required");
            case "POST /auth/logout":
                users.remove(token);
                return ok();
            case "GET /auth/me":
                return ok().put("user", new JSONObject().put("displayName", user.getString("displayName")));
            case "GET /access/status":
                return ok().put("allowed", paid).put("reason", paid ? "" : "payment_required")
                        .put("balanceDays", 0).put("deviceId", devices.length() == 0 ? 0
                                : devices.getJSONObject(0).getInt("id")).put("deviceStatus", "active");
            case "GET /history/actions":
                return ok().put("items", user.getJSONArray("actions"));
            case "GET /history/payments":
                return ok().put("items", user.getJSONArray("payments"));
            default:
                return error(404, "not_found");
        }
    }

    private String newUser(String name) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        users.put(token, new JSONObject().put("displayName", name.isEmpty() ? "Android" : name)
                .put("tariff", "").put("devices", new JSONArray()).put("payments", new JSONArray())
                .put("notifications", new JSONArray()).put("actions", new JSONArray()));
        return token;
    }

    private JSONObject device(JSONObject user, String name, String osType) throws Exception {
        JSONObject device = new JSONObject().put("id", ++sequence).put("name", name)
                .put("osType", osType).put("subscriptionUrl", subscriptionUrl());
        user.getJSONArray("devices").put(device);
        log(user, "create_device");
        return device;
    }

    private String subscriptionUrl() {
        return "https://bot.vpn-provider.example/sub/" + UUID.randomUUID().toString().replace("-", "");
    }

    private void log(JSONObject user, String action) throws Exception {
        user.getJSONArray("actions").put(new JSONObject().put("action", action)
                .put("at", Instant.now().toString()));
    }

    private JSONObject authorized(String token) throws Exception {
        return ok().put("status", "authorized").put("accessToken", token)
                .put("displayName", users.get(token).getString("displayName"));
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }

    private JSONObject error(int code, String error) throws Exception {
        status = code;
        return new JSONObject().put("ok", false).put("error", error);
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().putIfAbsent("Content-Type", new ArrayList<>(List.of("application/json")));
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
