/*
 * Checks that AndroidProfileConfiguration.prepare rewrites a server configuration for the Android
 * tunnel and rejects incomplete ones with a JSONException whose message is an error code; each
 * refusal case alters VALID by one string replacement.
 */
package ru.nordelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidProfileConfigurationTest {
    /**
     * One inbound on port 1080, one DNS server, one hysteria outbound tagged proxy and one rule
     * pointing at it.
     */
    private static final String VALID = "{\"remarks\":\"Основной\",\"inbounds\":[{\"port\":1080}],"
            + "\"dns\":{\"servers\":[\"1.1.1.1\"]},\"outbounds\":[{\"protocol\":\"hysteria\",\"tag\":\"proxy\"}],"
            + "\"routing\":{\"rules\":[{\"outboundTag\":\"proxy\"}]}}";

    private static void refused(String code, String config) {
        assertEquals(code, assertThrows(JSONException.class,
                () -> AndroidProfileConfiguration.prepare(config)).getMessage());
    }

    @Test
    public void preparesTheLocalInboundAndDnsRoute() throws Exception {
        // After preparation the single inbound uses port 10808, an outbound tagged
        // lunna-android-dns follows the server's own, its rule comes before the proxy rule, and
        // remarks is removed.
        JSONObject config = new JSONObject(AndroidProfileConfiguration.prepare(VALID));
        JSONArray inbounds = config.getJSONArray("inbounds");
        assertEquals(1, inbounds.length());
        assertEquals(10808, inbounds.getJSONObject(0).getInt("port"));
        assertEquals("lunna-android-dns", config.getJSONArray("outbounds").getJSONObject(1).getString("tag"));
        JSONArray rules = config.getJSONObject("routing").getJSONArray("rules");
        assertEquals("lunna-android-dns", rules.getJSONObject(0).getString("outboundTag"));
        assertEquals("proxy", rules.getJSONObject(1).getString("outboundTag"));
        assertFalse(config.has("remarks"));
    }

    @Test
    public void refusesIncompleteConfigurations() {
        // Renaming the routing key gives incomplete_server_configuration, while keeping routing
        // but renaming rules gives missing_server_routing_rules; freedom in place of hysteria
        // leaves no proxy outbound.
        refused("incomplete_server_configuration", VALID.replace("\"routing\"", "\"other\""));
        refused("missing_proxy_outbound", VALID.replace("hysteria", "freedom"));
        refused("missing_server_dns", VALID.replace("[\"1.1.1.1\"]", "[]"));
        // String.replace changes every occurrence, so both the outbound tag and the rule's
        // outboundTag become the reserved tag.
        refused("reserved_android_dns_tag", VALID.replace("\"proxy\"}]", "\"lunna-android-dns\"}]"));
        refused("missing_server_routing_rules", VALID.replace("\"rules\"", "\"balancers\""));
    }
}
