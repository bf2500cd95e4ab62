/*
 * Tests each stage of SubscriptionClient. validateURL checks raw links. load reads links
 * registered on the StandInServer with chosen headers. decode checks raw profile bytes, and
 * codeForTitle maps titles to mode codes. Every rejection is a Failure whose message is an error
 * code, and its denied flag separates refused subscriptions from bad content.
 */
package ru.nordelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionClientTest {
    /**
     * Sixteen letters pass the token-length check, while "short" does not.
     */
    private static final String TOKEN = "abcdefghijklmnop";

    @Before
    public void setUp() throws Exception {
        Host.fresh();
    }

    private static SubscriptionClient.Failure failure(String link) {
        return assertThrows(SubscriptionClient.Failure.class, () -> new SubscriptionClient().load(link));
    }

    private static void invalid(String profiles) {
        SubscriptionClient.Failure failure = assertThrows(SubscriptionClient.Failure.class,
                () -> SubscriptionClient.decode(profiles.getBytes(StandardCharsets.UTF_8)));
        assertEquals("invalid_subscription_profile", failure.getMessage());
    }

    private static String profile(String title, String extra) {
        // Builds a minimal profile with dns, one vless outbound and empty routing. The extra text
        // is inserted before the closing brace.
        return "{\"remarks\":\"" + title + "\",\"dns\":{\"servers\":[\"1.1.1.1\"]},\"outbounds\":"
                + "[{\"protocol\":\"vless\"}],\"routing\":{\"rules\":[]}" + extra + "}";
    }

    @Test
    public void acceptsOnlyTheSubscriptionHostsHttpsLinks() throws Exception {
        // Surrounding spaces and a trailing newline are trimmed. A /sub/d/ path is also accepted.
        assertEquals("https://bot.vpn-provider.example/sub/d/" + TOKEN,
                SubscriptionClient.validateURL(" https://bot.vpn-provider.example/sub/d/" + TOKEN + "\n"));
        // An upper-case host and an explicit port 443 are accepted.
        SubscriptionClient.validateURL("https://BOT.vpn-provider.example:443/sub/" + TOKEN);
        // Rejected: null, http, another host, another port, user info, a query, a fragment, a
        // short token, an extra path segment, and a 129-character token.
        for (String bad : Arrays.asList(null, "http://bot.vpn-provider.example/sub/" + TOKEN,
                "https://bot.example/sub/" + TOKEN, "https://bot.vpn-provider.example:8443/sub/" + TOKEN,
                "https://user@bot.vpn-provider.example/sub/" + TOKEN,
                "https://bot.vpn-provider.example/sub/" + TOKEN + "?a=1",
                "https://bot.vpn-provider.example/sub/" + TOKEN + "#a",
                "https://bot.vpn-provider.example/sub/short", "https://bot.vpn-provider.example/sub/x/" + TOKEN,
                "https://bot.vpn-provider.example/sub/" + "a".repeat(129))) {
            // The failing link is used as the assertion message.
            assertEquals(bad, "invalid_subscription_url",
                    assertThrows(SubscriptionClient.Failure.class, () -> SubscriptionClient.validateURL(bad)).getMessage());
        }
    }

    @Test
    public void readsTheIntervalAndExpiryHeadersAndRefusesAnExpiredSubscription() throws Exception {
        // One hour ahead, in epoch seconds.
        long future = System.currentTimeMillis() / 1_000 + 3_600;
        SubscriptionClient.Document document = new SubscriptionClient().load(Host.paidLink(Host.PROFILES,
                Map.of("profile-update-interval", "0.5", "subscription-userinfo", "upload=0; expire=" + future)));
        // An interval of 0.5 gives 3,600 seconds and 48 gives 86,400, so the result stays between
        // one hour and one day. NaN falls back to 21,600.
        assertEquals(3_600, document.refreshSeconds);
        assertEquals(future, document.expiresAt);
        assertEquals("Smart", document.find("smart").title);
        assertEquals(86_400, new SubscriptionClient().load(Host.paidLink(Host.PROFILES,
                Map.of("profile-update-interval", "48"))).refreshSeconds);
        assertEquals(21_600, new SubscriptionClient().load(Host.paidLink(Host.PROFILES,
                Map.of("profile-update-interval", "NaN"))).refreshSeconds);

        SubscriptionClient.Failure expired = failure(Host.paidLink(Host.PROFILES,
                Map.of("subscription-userinfo", "expire=1700000000")));
        assertEquals("subscription_unavailable", expired.getMessage());
        assertTrue(expired.denied);
    }

    @Test
    public void refusesUnpaidOversizedAndMalformedSubscriptions() throws Exception {
        // This token is not registered, so the subscription is denied.
        SubscriptionClient.Failure unpaid = failure("https://bot.vpn-provider.example/sub/" + TOKEN);
        assertEquals("subscription_unavailable", unpaid.getMessage());
        assertTrue(unpaid.denied);
        // One byte over MAX_BYTES is too large but not a denial. An empty list is unavailable, and
        // an object instead of a list is an invalid profile.
        SubscriptionClient.Failure large = failure(Host.paidLink(" ".repeat(SubscriptionClient.MAX_BYTES + 1), Map.of()));
        assertEquals("subscription_too_large", large.getMessage());
        assertTrue(!large.denied);
        assertEquals("subscription_unavailable", failure(Host.paidLink(" [ ] ", Map.of())).getMessage());
        assertEquals("invalid_subscription_profile", failure(Host.paidLink("{}", Map.of())).getMessage());
    }

    @Test
    public void decodeRefusesUnsafeOrUnknownProfiles() {
        // decode refuses: an unknown title, a second title differing from the first in case and
        // suffix, an api section, a log access path, a nested AllowInsecure, a customSockopt
        // policy, a vmess outbound, and a missing dns block.
        invalid("[" + profile("Неизвестный", "") + "]");
        invalid("[" + profile("Основной", "") + "," + profile("основной · резерв", "") + "]");
        invalid("[" + profile("Основной", ",\"api\":{}") + "]");
        invalid("[" + profile("Основной", ",\"log\":{\"access\":\"/sdcard/log\"}") + "]");
        invalid("[" + profile("Основной", ",\"stats\":{\"tls\":{\"AllowInsecure\":\"false\"}}") + "]");
        invalid("[" + profile("Основной", ",\"policy\":{\"x\":[{\"customSockopt\":[]}]}") + "]");
        invalid("[" + profile("Основной", "").replace("vless", "vmess") + "]");
        invalid("[" + profile("Основной", "").replace("\"dns\":{\"servers\":[\"1.1.1.1\"]},", "") + "]");
        // The mapping goes by words in the title. "LTE 3" still maps to antiblock_lte1, and
        // trailing words after Smart are ignored.
        assertEquals("antiblock_lte2", SubscriptionClient.codeForTitle("Антиглушилка LTE (2)"));
        assertEquals("antiblock_lte1", SubscriptionClient.codeForTitle("LTE 3"));
        assertEquals("smart", SubscriptionClient.codeForTitle("Smart турбо"));
        assertEquals("main3", SubscriptionClient.codeForTitle("Основной 3"));
        assertEquals("abroad_ru", SubscriptionClient.codeForTitle("Для тех, кто за границей"));
    }
}
