/*
 * Fetches a JSON array of proxy profiles over HTTPS from one fixed host, checks each profile, and
 * returns them as Modes inside a Document. load validates the URL, opens the connection through
 * the injected ConnectionFactory and reads the body up to MAX_BYTES. It then hands the body to
 * decode, which runs codeForTitle, validateFields and AndroidProfileConfiguration.prepare on each
 * profile. Response headers then set the refresh period and expiry on the decoded Document.
 * Problems are reported as a Failure whose message is a short code and whose denied flag marks
 * answers meaning the subscription itself is gone.
 */
package ru.nordelix.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads size- and time-bounded subscription profiles from the fixed subscription endpoint. */
final class SubscriptionClient {
    /**
     * 8 << 20 is 8,388,608 bytes, applied to the declared Content-Length, to the bytes actually
     * read and to decode's input.
     */
    static final int MAX_BYTES = 8 << 20;
    private final ConnectionFactory connections;

    SubscriptionClient() {
        this(url -> (HttpURLConnection) url.toURL().openConnection());
    }

    SubscriptionClient(ConnectionFactory connections) { this.connections = connections; }

    /**
     * Accepts only https to the fixed host on the default port, with no user info, query or
     * fragment. The path must be /sub/ or /sub/d/ followed by a 16 to 128 character token of
     * letters, digits, underscore or hyphen, and must be unchanged by normalization. Any parse
     * error or rejection, including a null input, becomes the same non-denied
     * invalid_subscription_url Failure.
     */
    static String validateURL(String raw) throws Failure {
        try {
            URI uri = new URI(raw.trim());
            if (!"https".equals(uri.getScheme()) || !"bot.vpn-provider.example".equalsIgnoreCase(uri.getHost())
                    || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getUserInfo() != null
                    || uri.getQuery() != null || uri.getFragment() != null
                    || !uri.getRawPath().matches("/sub/(?:d/)?[A-Za-z0-9_-]{16,128}")
                    || !uri.normalize().getPath().equals(uri.getPath())) throw new Exception();
            return uri.toASCIIString();
        } catch (Exception ignored) {
            throw new Failure("invalid_subscription_url", false);
        }
    }

    Document load(String subscriptionUrl) throws Failure {
        String validated = validateURL(subscriptionUrl);
        // Overall 20-second budget for the body, on top of the 10-second connect and read
        // timeouts; it is checked after each successful read.
        long deadline = System.nanoTime() + 20_000_000_000L;
        HttpURLConnection connection = null;
        try {
            connection = connections.open(new URI(validated));
            // Redirects are not followed, so a 3xx reaches the non-200 branch below and becomes a
            // network failure instead of leaving the validated host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "ExampleVPN-Android/" + BuildConfig.VERSION_NAME + " (subscription; schema2)");
            int status = connection.getResponseCode();
            // These statuses mark the Failure as denied; every other status except 200 is a plain,
            // non-denied network failure.
            if (status == 401 || status == 403 || status == 404 || status == 410) {
                throw new Failure("subscription_unavailable", true);
            }
            if (status != 200) throw new Failure("subscription_network_failed", false);
            // A declared length over the cap fails early; an absent length of -1 passes, and the
            // read loop then enforces the cap.
            if (connection.getContentLengthLong() > MAX_BYTES) throw new Failure("subscription_too_large", false);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] bytes = new byte[16_384];
                while (true) {
                    int read = input.read(bytes);
                    if (read == -1) break;
                    if (System.nanoTime() > deadline) throw new Failure("subscription_network_failed", false);
                    // Checked before writing, so the buffer never exceeds the cap: 8,380,000
                    // buffered plus a 16,384-byte read is 8,396,384, above 8,388,608, and fails.
                    if (body.size() + read > MAX_BYTES) throw new Failure("subscription_too_large", false);
                    body.write(bytes, 0, read);
                }
            }
            Document document = decode(body.toByteArray());
            try {
                // The header is in hours and the result is clamped to 1 to 24 hours in seconds: 12
                // gives 43,200, 0.5 rises to 3,600 and 48 drops to 86,400. A null header makes
                // parseDouble throw, and NaN or infinity fail isFinite, so both keep the default.
                double hours = Double.parseDouble(connection.getHeaderField("profile-update-interval"));
                if (Double.isFinite(hours)) {
                    document.refreshSeconds = (long) Math.max(3_600, Math.min(86_400, hours * 3_600));
                }
            } catch (Exception ignored) {
                // Missing or malformed interval keeps the default refresh period.
            }
            String userInfo = connection.getHeaderField("subscription-userinfo");
            if (userInfo != null) {
                // Semicolon-separated key=value pairs; only expire is read, as Unix seconds, and a
                // later expire entry overwrites an earlier one.
                for (String field : userInfo.split(";")) {
                    String[] parsed = field.trim().split("=", 2);
                    if (parsed.length == 2 && "expire".equals(parsed[0].trim())) {
                        try { document.expiresAt = Long.parseLong(parsed[1].trim()); }
                        catch (Exception ignored) { /* malformed expiry is ignored */ }
                    }
                }
            }
            // An expiry of zero or less means none was given; a past expiry is reported like a
            // refused subscription, with denied set.
            if (document.expiresAt > 0 && document.expiresAt <= System.currentTimeMillis() / 1_000) {
                throw new Failure("subscription_unavailable", true);
            }
            return document;
        } catch (Failure error) {
            throw error;
        } catch (Exception ignored) {
            // URI, I/O, timeout and other non-Failure exceptions all collapse into one non-denied
            // network failure, while Failures pass through unchanged.
            throw new Failure("subscription_network_failed", false);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Builds one Mode per array element, in order. Each profile needs a title that maps to an
     * unused code, only allowed top-level keys, acceptance by validateFields and
     * AndroidProfileConfiguration.prepare, and outbounds limited to five protocols. A single bad
     * profile fails the whole document, and an empty body or empty array is reported as denied.
     */
    static Document decode(byte[] body) throws Failure {
        if (body.length > MAX_BYTES) throw new Failure("subscription_too_large", false);
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) throw new Failure("subscription_unavailable", true);
        try {
            JSONArray profiles = new JSONArray(text);
            if (profiles.length() == 0) throw new Failure("subscription_unavailable", true);
            Document document = new Document(new ArrayList<>());
            Set<String> seenCodes = new HashSet<>();
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject profile = profiles.getJSONObject(i);
                String title = profile.getString("remarks");
                String code = codeForTitle(title);
                // Two titles mapping to one code, such as two containing smart, fail the document,
                // so codes are unique within it.
                if (code.isEmpty() || !seenCodes.add(code)) throw new Failure("invalid_subscription_profile", false);
                Set<String> allowedRoot = new HashSet<>(Arrays.asList(
                        "remarks", "meta", "log", "stats", "dns", "inbounds", "outbounds",
                        "routing", "policy", "observatory", "burstObservatory"));
                Iterator<String> rootKeys = profile.keys();
                while (rootKeys.hasNext()) {
                    if (!allowedRoot.contains(rootKeys.next())) throw new Failure("invalid_subscription_profile", false);
                }
                validateFields(profile);
                // The return value is discarded; an exception raised here rejects the profile
                // through the catch below.
                AndroidProfileConfiguration.prepare(profile.toString());
                // A TreeSet keeps labels unique and sorted, so a profile with both vless and
                // hysteria outbounds shows Hysteria2 · VLESS.
                Set<String> visibleProtocols = new TreeSet<>();
                JSONArray outbounds = profile.getJSONArray("outbounds");
                for (int outbound = 0; outbound < outbounds.length(); outbound++) {
                    String protocol = outbounds.getJSONObject(outbound).optString("protocol");
                    if ("hysteria".equals(protocol)) visibleProtocols.add("Hysteria2");
                    else if ("vless".equals(protocol)) visibleProtocols.add("VLESS");
                    else if (!Arrays.asList("loopback", "freedom", "blackhole").contains(protocol)) {
                        throw new Failure("invalid_subscription_profile", false);
                    }
                }
                document.modes.add(new Mode(code, title, String.join(" · ", visibleProtocols), profile.toString()));
            }
            return document;
        } catch (Failure error) {
            throw error;
        } catch (Exception ignored) {
            throw new Failure("invalid_subscription_profile", false);
        }
    }

    /**
     * Walks every nested object and array and compares keys in lowercase. A fixed set of keys is
     * forbidden outright, allowinsecure must be the boolean false, and access and error must be
     * none or empty. Other scalar values are not checked.
     */
    private static void validateFields(Object value) throws Exception {
        if (value instanceof JSONArray) {
            JSONArray values = (JSONArray) value;
            for (int i = 0; i < values.length(); i++) validateFields(values.get(i));
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String normalized = key.toLowerCase(Locale.ROOT);
                Object child = object.get(key);
                if (Arrays.asList("env", "certificatefile", "keyfile", "file", "browserforwarder",
                        "dialerproxy", "proxysettings", "sendthrough", "customsockopt").contains(normalized)) {
                    throw new Failure("invalid_subscription_profile", false);
                }
                // The string "false" or JSON null fails here; only the boolean false passes.
                if ("allowinsecure".equals(normalized) && !Boolean.FALSE.equals(child)) {
                    throw new Failure("invalid_subscription_profile", false);
                }
                if (("access".equals(normalized) || "error".equals(normalized))
                        && !"none".equals(child) && !"".equals(child)) {
                    throw new Failure("invalid_subscription_profile", false);
                }
                validateFields(child);
            }
        }
    }

    /**
     * Substring checks run in the written order, so the first match wins: a title holding both
     * smart and lte yields smart, and an unmatched title yields the empty code that decode
     * rejects.
     */
    static String codeForTitle(String title) {
        String value = title.toLowerCase(Locale.ROOT);
        if (value.contains("smart")) return "smart";
        if (value.contains("lte")) {
            // A 2 after lte, optionally with spaces or parentheses, as in LTE (2) or lte2, selects
            // the second variant; LTE 1 or a bare LTE gives the first.
            return Pattern.compile("lte\\s*\\(?\\s*2\\s*\\)?").matcher(value).find()
                    ? "antiblock_lte2" : "antiblock_lte1";
        }
        if (value.contains("турбо")) return "turbo";
        if (value.contains("антиглушилка")) return "antiblock";
        if (value.contains("за границей")) return "abroad_ru";
        // Numbered titles also contain the bare word, so they must be tested before the final
        // fallback.
        if (value.contains("основной 3")) return "main3";
        if (value.contains("основной 2")) return "main2";
        return value.contains("основной") ? "main" : "";
    }

    interface ConnectionFactory { HttpURLConnection open(URI url) throws IOException; }
    /**
     * Result of one load: modes in response order, a refresh period defaulting to 21,600 seconds
     * (six hours), and expiry in Unix seconds, where 0 means none.
     */
    static final class Document {
        final List<Mode> modes;
        long refreshSeconds = 21_600;
        long expiresAt;
        Document(List<Mode> modes) { this.modes = modes; }
        Mode find(String code) { for (Mode mode : modes) if (mode.code.equals(code)) return mode; return null; }
    }
    static final class Mode {
        final String code; final String title; final String protocols; final String config;
        Mode(String code, String title, String protocols, String config) {
            this.code = code; this.title = title; this.protocols = protocols; this.config = config;
        }
    }
    /**
     * As an IOException it fits throws IOException signatures; the message is the code, and denied
     * marks an unusable subscription rather than a transient error.
     */
    static final class Failure extends IOException {
        final boolean denied;
        Failure(String code, boolean denied) { super(code); this.denied = denied; }
    }
}
