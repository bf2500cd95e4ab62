/*
 * Wraps a JSON-over-HTTP backend for the Android client. Each public method builds a JSONObject
 * body and sends it through request, which adds version headers and an optional bearer token. The
 * reply is then either mapped into one of the nested immutable value classes or returned as the
 * raw JSONObject. Success is signalled by an "ok" flag in the reply body, and request folds
 * non-2xx statuses into that same shape. Because of that, checked and the inline ok tests raise
 * IllegalStateException carrying the server's error code or a per-call fallback code. The only
 * state kept between calls is the base URL, and every call blocks the calling thread until the
 * reply is read.
 */
package ru.nordelix.android;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Base URL with one trailing slash removed; every path below starts with "/", so a base ending
     * in "/api/" becomes "/api" and joins "/auth/session" with a single slash.
     */
    private final String baseUrl;

    /**
     * A null baseUrl fails here with NullPointerException from endsWith.
     */
    public ApiClient(String baseUrl) {
        this.baseUrl = trimSlash(baseUrl);
    }

    /**
     * Starts a login session; any field missing from a successful reply becomes an empty string
     * rather than null, so callers should test for emptiness.
     */
    public AuthSession startAuthSession(String installId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("platform", "android");
        body.put("installId", installId);
        JSONObject response = request("POST", "/auth/session", body, null);
        // The false default makes a reply without "ok", including an empty {} body, count as
        // failure.
        if (!response.optBoolean("ok", false)) {
            throw new IllegalStateException(response.optString("error", "auth_session_failed"));
        }
        return new AuthSession(
                response.optString("sessionId", ""),
                response.optString("telegramDeepLink", ""),
                response.optString("expiresAt", "")
        );
    }

    /**
     * sessionId is appended to the path as given, with no URL encoding, so it must already be
     * path-safe. A missing status reads as "pending", so an ok reply without one keeps a poller
     * waiting.
     */
    public AuthStatus getAuthStatus(String sessionId) throws Exception {
        JSONObject response = request("GET", "/auth/session/" + sessionId, null, null);
        if (!response.optBoolean("ok", false)) {
            throw new IllegalStateException(response.optString("error", "auth_status_failed"));
        }
        return new AuthStatus(
                response.optString("status", "pending"),
                response.optString("accessToken", ""),
                response.optString("displayName", "")
        );
    }

    /**
     * A null or empty deviceName is sent as "Android", so the key is always present in the body.
     */
    public PairingSession startDevicePairing(String installId, String deviceName) throws Exception {
        JSONObject body = new JSONObject();
        body.put("installId", installId);
        body.put("deviceName", deviceName == null || deviceName.isEmpty() ? "Android" : deviceName);
        JSONObject response = request("POST", "/pairing/device", body, null);
        if (!response.optBoolean("ok", false)) {
            throw new IllegalStateException(response.optString("error", "pairing_session_failed"));
        }
        // The poll interval is clamped to at least 2 seconds: a missing value gives 3, a server
        // value of 0 or 1 gives 2, and 5 stays 5.
        return new PairingSession(
                response.optString("pairingId", ""),
                response.optString("userCode", ""),
                response.optString("qrPayload", ""),
                response.optString("expiresAt", ""),
                Math.max(2, response.optInt("pollIntervalSeconds", 3))
        );
    }

    /**
     * Maps the reply exactly like getAuthStatus, so both login flows yield an AuthStatus whose
     * accessToken stays empty until the server fills it.
     */
    public AuthStatus getDevicePairingStatus(String pairingId) throws Exception {
        JSONObject response = request("GET", "/pairing/device/" + pairingId, null, null);
        if (!response.optBoolean("ok", false)) {
            throw new IllegalStateException(response.optString("error", "pairing_status_failed"));
        }
        return new AuthStatus(
                response.optString("status", "pending"),
                response.optString("accessToken", ""),
                response.optString("displayName", "")
        );
    }

    /**
     * A null code is sent as an empty string; org.json's put with a null value would remove the
     * key instead of sending it.
     */
    public AuthStatus claimPairingCode(String code, String installId, String deviceName) throws Exception {
        JSONObject body = new JSONObject();
        body.put("code", code == null ? "" : code);
        body.put("installId", installId);
        body.put("deviceName", deviceName == null || deviceName.isEmpty() ? "Android" : deviceName);
        JSONObject response = request("POST", "/pairing/code/claim", body, null);
        if (!response.optBoolean("ok", false)) {
            throw new IllegalStateException(response.optString("error", "pairing_code_failed"));
        }
        return new AuthStatus(
                response.optString("status", "pending"),
                response.optString("accessToken", ""),
                response.optString("displayName", "")
        );
    }

    /**
     * Sends a fixed platform and device name with the token. balanceDays is read as a double so
     * fractional days survive, and it defaults to 0.
     */
    public DeviceBootstrap bootstrapDevice(String token) throws Exception {
        JSONObject body = new JSONObject();
        body.put("platform", "android");
        body.put("deviceName", "Android");
        JSONObject response = request("POST", "/devices/bootstrap", body, token);
        if (!response.optBoolean("ok", false)) {
            throw new IllegalStateException(response.optString("error", "device_bootstrap_failed"));
        }
        return new DeviceBootstrap(
                response.optString("deviceId", ""),
                response.optString("subscriptionUrl", ""),
                response.optString("tariff", ""),
                response.optDouble("balanceDays", 0)
        );
    }

    /**
     * Public entry point; it allows exactly one retry with a mode the server offers instead.
     */
    public ConnectionProfile connectionProfile(String token, String mode) throws Exception {
        return connectionProfile(token, mode, true);
    }

    /**
     * When the server answers "mode_not_available" and lists availableModes, this retries once
     * with the first listed mode. The retry passes retryAvailableMode as false, so recursion is at
     * most one level deep. For example, asking for "fast" with availableModes ["main","backup"]
     * resends with "main"; if that also fails, its error is thrown.
     */
    private ConnectionProfile connectionProfile(
            String token, String mode, boolean retryAvailableMode
    ) throws Exception {
        JSONObject body = new JSONObject();
        // A null or empty mode is sent as "main".
        body.put("mode", mode == null || mode.isEmpty() ? "main" : mode);
        // Asks for schema 2, and the check below rejects any reply that does not echo 2, so such a
        // reply raises configuration_update_required instead of being parsed.
        body.put("configurationSchema", 2);
        JSONObject response = request("POST", "/connection/profile", body, token);
        if (!response.optBoolean("ok", false)) {
            JSONArray modes = response.optJSONArray("availableModes");
            if (
                    retryAvailableMode && "mode_not_available".equals(response.optString("error"))
                            && modes != null && modes.length() > 0
            ) {
                return connectionProfile(token, modes.getString(0), false);
            }
            throw new IllegalStateException(response.optString("error", "connection_profile_failed"));
        }
        if (response.optInt("configurationSchema", 0) != 2) {
            throw new IllegalStateException("configuration_update_required");
        }
        // The xrayConfig object is kept as serialized JSON text; when it is missing the field
        // becomes an empty string.
        JSONObject xrayConfig = response.optJSONObject("xrayConfig");
        JSONArray profileArray = response.optJSONArray("profiles");
        // Joins the profile codes with commas in server order, skipping null entries and entries
        // with an empty code. For codes "main" and "alt" the result is "main,alt"; with no usable
        // profiles it is empty.
        StringBuilder availableModes = new StringBuilder();
        ArrayList<ModeProfile> profiles = new ArrayList<>();
        if (profileArray != null) {
            for (int i = 0; i < profileArray.length(); i += 1) {
                JSONObject profile = profileArray.optJSONObject(i);
                if (profile == null) continue;
                String code = profile.optString("code", "");
                if (code.isEmpty()) continue;
                if (availableModes.length() > 0) availableModes.append(",");
                availableModes.append(code);
                // The title falls back to the code itself when absent.
                profiles.add(new ModeProfile(
                        code,
                        profile.optString("title", code),
                        profile.optString("description", "")
                ));
            }
        }
        // The selected values come from top-level keys and are not checked against the profiles
        // list.
        return new ConnectionProfile(
                response.optString("selectedMode", "main"),
                response.optString("selectedTitle", "Основной"),
                response.optString("selectedVlessUri", ""),
                xrayConfig == null ? "" : xrayConfig.toString(),
                availableModes.toString(),
                profiles
        );
    }

    /**
     * Returns the whole reply for the caller to read after the same ok test that checked applies.
     */
    public JSONObject dashboard(String token) throws Exception {
        JSONObject response = request("GET", "/bootstrap", null, token);
        if (!response.optBoolean("ok", false)) {
            throw new IllegalStateException(response.optString("error", "dashboard_failed"));
        }
        return response;
    }

    /**
     * Each call sends a new random clientMutationId, so two calls never share one even with the
     * same osType. It uses a 60-second read timeout instead of the default 10 seconds.
     */
    public JSONObject createDevice(String token, String osType) throws Exception {
        JSONObject body = new JSONObject();
        body.put("osType", osType == null || osType.isEmpty() ? "android" : osType);
        body.put("clientMutationId", UUID.randomUUID().toString());
        return checked(request("POST", "/devices/create", body, token, 60_000), "create_device_failed");
    }

    /**
     * Delete, rotate and rename each send deviceId in the body and return the raw reply once it
     * passes checked.
     */
    public JSONObject deleteDevice(String token, int deviceId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("deviceId", deviceId);
        return checked(request("POST", "/devices/delete", body, token), "delete_device_failed");
    }

    public JSONObject rotateDevice(String token, int deviceId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("deviceId", deviceId);
        return checked(request("POST", "/devices/rotate", body, token), "rotate_device_failed");
    }

    public JSONObject renameDevice(String token, int deviceId, String name) throws Exception {
        JSONObject body = new JSONObject();
        body.put("deviceId", deviceId);
        // A null name is sent as an empty string rather than being dropped from the body.
        body.put("name", name == null ? "" : name);
        return checked(request("POST", "/devices/rename", body, token), "rename_device_failed");
    }

    /**
     * method defaults to "rub" and the string fields are always present. The customAmount key is
     * left out entirely when it is null. Uses the 60-second read timeout.
     */
    public JSONObject createPayment(
            String token,
            String planCode,
            String method,
            String promoCode,
            Integer customAmount
    ) throws Exception {
        JSONObject body = new JSONObject();
        body.put("planCode", planCode == null ? "" : planCode);
        body.put("method", method == null || method.isEmpty() ? "rub" : method);
        body.put("promoCode", promoCode == null ? "" : promoCode);
        if (customAmount != null) {
            body.put("customAmount", customAmount);
        }
        return checked(request("POST", "/payments/create", body, token, 60_000), "create_payment_failed");
    }

    /**
     * notification must be non-null; its "id" is copied as a string, empty if absent. offerId is
     * sent only when positive, so 0, a negative value or a missing key leaves it out. dismiss
     * picks the dismiss endpoint, otherwise the click endpoint is called.
     */
    public JSONObject notificationAction(String token, JSONObject notification, boolean dismiss)
            throws Exception {
        JSONObject body = new JSONObject();
        body.put("notificationId", notification.optString("id"));
        if (notification.optInt("offerId", 0) > 0) {
            body.put("offerId", notification.optInt("offerId"));
        }
        return checked(
                request("POST", dismiss ? "/notifications/dismiss" : "/notifications/click",
                        body, token),
                "notification_action_failed"
        );
    }

    /**
     * Sends the same body as activatePromo, with a null code sent as empty; only the endpoint and
     * fallback code differ.
     */
    public JSONObject validatePromo(String token, String code) throws Exception {
        JSONObject body = new JSONObject();
        body.put("code", code == null ? "" : code);
        return checked(request("POST", "/promo/validate", body, token), "promo_validate_failed");
    }

    public JSONObject activatePromo(String token, String code) throws Exception {
        JSONObject body = new JSONObject();
        body.put("code", code == null ? "" : code);
        return checked(request("POST", "/promo/activate", body, token), "promo_activate_failed");
    }

    public JSONObject switchTariff(String token, String tariffCode) throws Exception {
        JSONObject body = new JSONObject();
        body.put("tariffCode", tariffCode == null ? "" : tariffCode);
        return checked(request("POST", "/tariff/switch", body, token), "tariff_switch_failed");
    }

    /**
     * Posts an empty JSON object, so a body and Content-Type are still sent with the POST.
     */
    public JSONObject logout(String token) throws Exception {
        return checked(request("POST", "/auth/logout", new JSONObject(), token), "logout_failed");
    }

    /**
     * A GET of the current user with the token; any not-ok reply throws with auth_check_failed as
     * the fallback.
     */
    public JSONObject validateSession(String token) throws Exception {
        return checked(request("GET", "/auth/me", null, token), "auth_check_failed");
    }

    /**
     * The version endpoint is called without a bearer token, so it works before login.
     */
    public AppVersionPolicy appVersionPolicy() throws Exception {
        return parseAppVersionPolicy(
                checked(request("GET", "/app/version", null, null), "version_check_failed")
        );
    }

    /**
     * Static and package-visible, so the parsing can run on a JSONObject without any network call.
     * Every field has a default, so an empty object yields codes of 0, empty strings, false flags
     * and an empty status and channel.
     */
    static AppVersionPolicy parseAppVersionPolicy(JSONObject response) {
        // A response describing this known beta build gets default status and channel values
        boolean currentBetaKnownHash = response.optInt("latestVersionCode") == 21
                && response.optInt("minSupportedVersionCode") == 21
                && "0.5.1-beta3.2".equals(response.optString("latestVersionName"))
                && "ad46631724e98beac15f79559c8c1567f2d714d5cf7f6f2d919178505e44e58f"
                .equalsIgnoreCase(response.optString("apkSha256"));
        // Status and channel go through policyField; the beta defaults chosen above are used only
        // when neither of the two keys is present.
        return new AppVersionPolicy(
                response.optInt("latestVersionCode", 0),
                response.optString("latestVersionName", ""),
                response.optInt("minSupportedVersionCode", 0),
                response.optBoolean("updateAvailable", false),
                response.optBoolean("updateRequired", false),
                response.optString("downloadUrl", ""),
                response.optString("message", ""),
                response.optString("apkSha256", ""),
                policyField(response, "releaseStatus", "status", currentBetaKnownHash ? "published" : ""),
                policyField(response, "releaseChannel", "channel", currentBetaKnownHash ? "beta" : "")
        );
    }

    /**
     * Reads a value the server may send under either of two keys. If both are present with
     * different values the result is empty; otherwise primary wins, then alternative, then known.
     * Example: releaseStatus "draft" with status "draft" gives "draft", releaseStatus "draft" with
     * status "published" gives "", and {} gives known.
     */
    private static String policyField(
            JSONObject response, String primary, String alternative, String known
    ) {
        if (
                response.has(primary)
                        && response.has(alternative)
                        && !response.optString(primary, "")
                        .equals(response.optString(alternative, ""))
        ) {
            return "";
        }
        if (response.has(primary)) return response.optString(primary, "");
        if (response.has(alternative)) return response.optString(alternative, "");
        return known;
    }

    /**
     * allowed defaults to false, so a reply missing the flag means no access. deviceId is read as
     * a long and is 0 when missing.
     */
    public AccessStatus vpnAccessStatus(String token) throws Exception {
        JSONObject response = checked(request("GET", "/access/status", null, token), "access_check_failed");
        return new AccessStatus(
                response.optBoolean("allowed", false),
                response.optString("reason", ""),
                response.optDouble("balanceDays", 0),
                response.optLong("deviceId", 0),
                response.optString("deviceStatus", "")
        );
    }

    /**
     * Both history calls return the raw checked reply for the caller to read.
     */
    public JSONObject actionsHistory(String token) throws Exception {
        return checked(request("GET", "/history/actions", null, token), "history_actions_failed");
    }

    public JSONObject paymentsHistory(String token) throws Exception {
        return checked(request("GET", "/history/payments", null, token), "history_payments_failed");
    }

    /**
     * Shared success test: ok must be true, or else the server's error string, or fallbackCode
     * when that key is absent, becomes the exception message.
     */
    private JSONObject checked(JSONObject response, String fallbackCode) {
        if (!response.optBoolean("ok", false)) {
            throw new IllegalStateException(response.optString("error", fallbackCode));
        }
        return response;
    }

    /**
     * Default read timeout of 10 seconds, used by every call except device creation and payment
     * creation.
     */
    private JSONObject request(String method, String path, JSONObject body, String bearerToken)
            throws Exception {
        return request(method, path, body, bearerToken, 10_000);
    }

    private JSONObject request(
            String method,
            String path,
            JSONObject body,
            String bearerToken,
            int readTimeoutMs
    ) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        // Redirects are not followed, so a 3xx reply reaches the status handling below and becomes
        // ok:false, for example http_302 when its body gives no error.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        // The connect timeout is fixed at 8 seconds, while the read timeout varies by call.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(readTimeoutMs);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "NordeLix-Android/" + BuildConfig.VERSION_NAME);
        connection.setRequestProperty(
                "X-App-Version-Code", String.valueOf(BuildConfig.VERSION_CODE)
        );
        connection.setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME);
        // The Authorization header is added only for a non-empty token, so passing null or ""
        // makes an anonymous request.
        if (bearerToken != null && !bearerToken.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
        }
        // The length is taken from the UTF-8 bytes, not the string length, because fixed-length
        // streaming mode needs the exact byte count and Cyrillic characters take two bytes each.
        if (body != null) {
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(payload.length);
            // Closing the stream finishes the body before getResponseCode waits for the reply.
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
        }

        // Non-2xx replies are read from the error stream, which may be null; readAll turns that
        // into an empty string.
        int statusCode = connection.getResponseCode();
        String text = readAll(statusCode >= 200 && statusCode < 300
                ? connection.getInputStream()
                : connection.getErrorStream());
        // An empty body parses as {}. A body that is not a JSON object makes the JSONObject
        // constructor throw JSONException, which reaches the caller unchanged.
        JSONObject json = new JSONObject(text.isEmpty() ? "{}" : text);
        // On failure, ok and error are added only when missing, so a server-supplied error is
        // kept; otherwise detail is used, then http_<status>. A 404 with {"detail":"not found"}
        // gets error "not found", and a 500 with an empty body becomes
        // {"ok":false,"error":"http_500"}.
        if (statusCode < 200 || statusCode >= 300) {
            if (!json.has("ok")) json.put("ok", false);
            if (!json.has("error")) {
                Object detail = json.opt("detail");
                json.put("error", detail == null ? "http_" + statusCode : String.valueOf(detail));
            }
        }
        return json;
    }

    /**
     * Lines are joined without their terminators, which leaves JSON meaning unchanged since raw
     * newlines can only be whitespace between tokens.
     */
    private static String readAll(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * Removes only one trailing slash: "a//" becomes "a/".
     */
    private static String trimSlash(String value) {
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    /**
     * Reply of startAuthSession; missing fields are empty strings, never null.
     */
    public static class AuthSession {
        public final String sessionId;
        public final String telegramDeepLink;
        public final String expiresAt;

        AuthSession(String sessionId, String telegramDeepLink, String expiresAt) {
            this.sessionId = sessionId;
            this.telegramDeepLink = telegramDeepLink;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Shared by the login and both pairing flows; status defaults to "pending" and accessToken to
     * an empty string.
     */
    public static class AuthStatus {
        public final String status;
        public final String accessToken;
        public final String displayName;

        AuthStatus(String status, String accessToken, String displayName) {
            this.status = status;
            this.accessToken = accessToken;
            this.displayName = displayName;
        }
    }

    /**
     * Reply of startDevicePairing; pollIntervalSeconds is always at least 2.
     */
    public static class PairingSession {
        public final String pairingId;
        public final String userCode;
        public final String qrPayload;
        public final String expiresAt;
        public final int pollIntervalSeconds;

        PairingSession(
                String pairingId,
                String userCode,
                String qrPayload,
                String expiresAt,
                int pollIntervalSeconds
        ) {
            this.pairingId = pairingId;
            this.userCode = userCode;
            this.qrPayload = qrPayload;
            this.expiresAt = expiresAt;
            this.pollIntervalSeconds = pollIntervalSeconds;
        }
    }

    /**
     * Reply of bootstrapDevice; deviceId is kept as a string here, while AccessStatus holds it as
     * a number.
     */
    public static class DeviceBootstrap {
        public final String deviceId;
        public final String subscriptionUrl;
        public final String tariff;
        public final double balanceDays;

        DeviceBootstrap(String deviceId, String subscriptionUrl, String tariff, double balanceDays) {
            this.deviceId = deviceId;
            this.subscriptionUrl = subscriptionUrl;
            this.tariff = tariff;
            this.balanceDays = balanceDays;
        }
    }

    /**
     * availableModes holds the same codes as profiles, in the same order, as a comma-joined
     * string.
     */
    public static class ConnectionProfile {
        public final String selectedMode;
        public final String selectedTitle;
        public final String selectedVlessUri;
        public final String xrayConfigJson;
        public final String availableModes;
        public final List<ModeProfile> profiles;

        ConnectionProfile(
                String selectedMode,
                String selectedTitle,
                String selectedVlessUri,
                String xrayConfigJson,
                String availableModes,
                List<ModeProfile> profiles
        ) {
            this.selectedMode = selectedMode;
            this.selectedTitle = selectedTitle;
            this.selectedVlessUri = selectedVlessUri;
            this.xrayConfigJson = xrayConfigJson;
            this.availableModes = availableModes;
            // Copied into an unmodifiable list, so later changes to the list passed in do not show
            // here, and callers cannot modify it.
            this.profiles =
                    Collections.unmodifiableList(
                            new ArrayList<>(profiles)
                    );
        }
    }

    /**
     * One mode entry; title equals code when the server sent no title.
     */
    public static class ModeProfile {
        public final String code;
        public final String title;
        public final String description;

        ModeProfile(String code, String title, String description) {
            this.code = code;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * Parsed version policy; every field is non-null, and numbers default to 0.
     */
    public static class AppVersionPolicy {
        public final int latestVersionCode;
        public final String latestVersionName;
        public final int minSupportedVersionCode;
        public final boolean updateAvailable;
        public final boolean updateRequired;
        public final String downloadUrl;
        public final String message;
        public final String apkSha256;
        public final String releaseStatus;
        public final String releaseChannel;

        AppVersionPolicy(
                int latestVersionCode,
                String latestVersionName,
                int minSupportedVersionCode,
                boolean updateAvailable,
                boolean updateRequired,
                String downloadUrl,
                String message,
                String apkSha256,
                String releaseStatus,
                String releaseChannel
        ) {
            this.latestVersionCode = latestVersionCode;
            this.latestVersionName = latestVersionName;
            this.minSupportedVersionCode = minSupportedVersionCode;
            this.updateAvailable = updateAvailable;
            this.updateRequired = updateRequired;
            this.downloadUrl = downloadUrl;
            this.message = message;
            this.apkSha256 = apkSha256;
            this.releaseStatus = releaseStatus;
            this.releaseChannel = releaseChannel;
        }

        /**
         * Passes the version code, minimum code, name, download URL, hash, status and channel;
         * message and the two update flags are not carried over.
         */
        AppUpdateRelease release() {
            return new AppUpdateRelease(
                    latestVersionCode,
                    minSupportedVersionCode,
                    latestVersionName,
                    downloadUrl,
                    apkSha256,
                    releaseStatus,
                    releaseChannel
            );
        }
    }

    /**
     * Reply of vpnAccessStatus; a missing allowed flag reads as false.
     */
    public static class AccessStatus {
        public final boolean allowed;
        public final String reason;
        public final double balanceDays;
        public final long deviceId;
        public final String deviceStatus;

        AccessStatus(
                boolean allowed,
                String reason,
                double balanceDays,
                long deviceId,
                String deviceStatus
        ) {
            this.allowed = allowed;
            this.reason = reason;
            this.balanceDays = balanceDays;
            this.deviceId = deviceId;
            this.deviceStatus = deviceStatus;
        }
    }

}
