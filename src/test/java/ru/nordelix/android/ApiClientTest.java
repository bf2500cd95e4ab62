/*
 * Drives ApiClient through sign-in, pairing, devices, connection profiles, account history,
 * payments and the version policy against the server returned by Host.fresh(), a new one for each
 * test. Refusals come back as IllegalStateException whose message is the server's error code,
 * which refused compares. setUp's auth session is authorized straight away, so its access token is
 * ready before each test body runs.
 */
package ru.nordelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nordelix.stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * Requests go to BuildConfig.API_BASE_URL with a trailing slash added.
     */
    private final ApiClient api = new ApiClient(BuildConfig.API_BASE_URL + "/");
    private StandInServer server;
    private String token;

    @Before
    public void setUp() throws Exception {
        server = Host.fresh();
        // The status is read right after the session starts, relying on the server authorizing it
        // at once.
        token = api.getAuthStatus(api.startAuthSession("install-1").sessionId).accessToken;
    }

    private static void refused(String code, ThrowingRunnable call) {
        assertEquals(code, assertThrows(IllegalStateException.class, call).getMessage());
    }

    @Test
    public void signsInPairsAndLogsOut() throws Exception {
        ApiClient.AuthSession session = api.startAuthSession("install-2");
        // The deep link carries the session id as its last part.
        assertTrue(session.telegramDeepLink.endsWith(session.sessionId));
        assertEquals("authorized", api.getAuthStatus(session.sessionId).status);
        refused("session_not_found", () -> api.getAuthStatus("nobody"));

        // Pairing stays pending until another install claims the user code.
        ApiClient.PairingSession pairing = api.startDevicePairing("install-3", "");
        assertEquals("pending", api.getDevicePairingStatus(pairing.pairingId).status);
        assertEquals(3, pairing.pollIntervalSeconds);
        // A null device name yields the display name Android.
        ApiClient.AuthStatus claimed = api.claimPairingCode(pairing.userCode, "install-4", null);
        assertEquals("authorized", claimed.status);
        ApiClient.AuthStatus paired = api.getDevicePairingStatus(pairing.pairingId);
        assertEquals("Android", paired.displayName);
        // The claiming and the waiting installs receive separate tokens.
        assertNotEquals(claimed.accessToken, paired.accessToken);
        // A code already used is refused even with a new install and a name.
        refused("pairing_code_invalid", () -> api.claimPairingCode(pairing.userCode, "install-5", "Pixel"));

        assertEquals("Android", api.validateSession(claimed.accessToken).getJSONObject("user").getString("displayName"));
        // Logout ends only the claimed token; the paired token still validates afterwards.
        api.logout(claimed.accessToken);
        refused("unauthorized", () -> api.validateSession(claimed.accessToken));
        api.validateSession(paired.accessToken);
    }

    @Test
    public void bootstrapsCreatesRenamesRotatesAndDeletesDevices() throws Exception {
        ApiClient.DeviceBootstrap device = api.bootstrapDevice(token);
        // validateURL returns the URL unchanged, so the bootstrap link already passes the client's
        // checks.
        assertEquals(device.subscriptionUrl, SubscriptionClient.validateURL(device.subscriptionUrl));
        int id = Integer.parseInt(device.deviceId);

        JSONObject created = api.createDevice(token, null).getJSONObject("device");
        // A null OS type defaults to android, and the ios device gets a different id.
        assertEquals("android", created.getString("osType"));
        assertNotEquals(created.getInt("id"), api.createDevice(token, "ios").getJSONObject("device").getInt("id"));
        // Surrounding spaces are trimmed, and a name of spaces only is refused.
        assertEquals("Телефон", api.renameDevice(token, id, " Телефон ").getJSONObject("device").getString("name"));
        refused("invalid_device_name", () -> api.renameDevice(token, id, " "));
        // Rotating gives the device a new subscription URL.
        assertNotEquals(device.subscriptionUrl,
                api.rotateDevice(token, id).getJSONObject("device").getString("subscriptionUrl"));
        api.deleteDevice(token, id);
        refused("device_not_found", () -> api.deleteDevice(token, id));
        // Three devices existed, the bootstrapped one and two created; deleting the first leaves
        // 2.
        assertEquals(2, api.dashboard(token).getJSONArray("devices").length());
        // A streamed POST that meets 401 has no error body to read, so the status names it.
        refused("http_401", () -> api.createDevice("stolen", "android"));
    }

    @Test
    public void connectionProfileRetriesOnceWithTheFirstAvailableMode() throws Exception {
        // Until the token is marked paid, the profile is refused.
        refused("payment_required", () -> api.connectionProfile(token, "main"));
        server.paidTokens.add(token);
        // turbo is not among the available modes, so the request is retried once with the first
        // one, main.
        ApiClient.ConnectionProfile profile = api.connectionProfile(token, "turbo");
        assertEquals("main", profile.selectedMode);
        assertEquals("Основной", profile.selectedTitle);
        // Available modes arrive as one comma-joined string in server order.
        assertEquals("main,main2,smart", profile.availableModes);
        assertEquals("Основной 2", profile.profiles.get(1).title);
        assertEquals("vless", new JSONObject(profile.xrayConfigJson).getJSONArray("outbounds")
                .getJSONObject(0).getString("protocol"));
        // A null mode also lands on main.
        assertEquals("main", api.connectionProfile(token, null).selectedMode);
    }

    @Test
    public void readsTheAccountItsHistoryAndTheVersionPolicy() throws Exception {
        api.bootstrapDevice(token);
        JSONObject dashboard = api.dashboard(token);
        // Without a payment, access is refused with payment_required while the device id is
        // already assigned.
        assertFalse(dashboard.getJSONObject("access").getBoolean("allowed"));
        ApiClient.AccessStatus access = api.vpnAccessStatus(token);
        assertFalse(access.allowed);
        assertEquals("payment_required", access.reason);
        assertTrue(access.deviceId > 0);
        // Bootstrapping recorded create_device as the first history item.
        assertEquals("create_device", api.actionsHistory(token).getJSONArray("items")
                .getJSONObject(0).getString("action"));
        assertEquals(0, api.paymentsHistory(token).getJSONArray("items").length());

        ApiClient.AppVersionPolicy policy = api.appVersionPolicy();
        assertEquals(25, policy.latestVersionCode);
        assertFalse(policy.updateAvailable);
        assertEquals("published", policy.releaseStatus);
        // The policy's release is not offered to the running build.
        assertFalse(policy.release().isAvailable(BuildConfig.VERSION_CODE));
    }

    @Test
    public void purchasesStayUnpaid() throws Exception {
        // An empty method comes back as rub, and the payment stays pending.
        JSONObject payment = api.createPayment(token, "month", "", null, 500).getJSONObject("payment");
        assertEquals("pending", payment.getString("status"));
        assertEquals("rub", payment.getString("method"));
        refused("invalid_plan", () -> api.createPayment(token, null, "rub", "", null));
        JSONArray payments = api.paymentsHistory(token).getJSONArray("items");
        assertEquals(payment.getString("id"), payments.getJSONObject(0).getString("id"));

        JSONObject notice = api.dashboard(token).getJSONArray("notifications").getJSONObject(0);
        // The false action leaves the notification in place; the true one removes it, so a second
        // true finds nothing.
        api.notificationAction(token, notice, false);
        api.notificationAction(token, notice, true);
        refused("notification_not_found", () -> api.notificationAction(token, notice, true));

        refused("promo_not_found", () -> api.validatePromo(token, "SPRING"));
        // A null promo code gets the same promo_not_found as an unknown one.
        refused("promo_not_found", () -> api.activatePromo(token, null));
        refused("payment_required", () -> api.switchTariff(token, "family"));
    }

    @Test
    public void normalisesRepliesThatAreNotOk() throws Exception {
        // The update host answers 404 with an error and no "ok".
        refused("not_found", () -> new ApiClient("https://updates.example").dashboard(token));
        // releaseStatus and status disagree here; the parser then gives an empty releaseStatus,
        // and channel feeds releaseChannel.
        JSONObject conflict = new JSONObject().put("latestVersionCode", 26).put("releaseStatus", "published")
                .put("status", "draft").put("channel", "beta");
        ApiClient.AppVersionPolicy policy = ApiClient.parseAppVersionPolicy(conflict);
        assertEquals("", policy.releaseStatus);
        assertEquals("beta", policy.releaseChannel);
        // With no channel at all, releaseChannel is empty rather than null.
        assertEquals("", ApiClient.parseAppVersionPolicy(new JSONObject()).releaseChannel);
    }
}
