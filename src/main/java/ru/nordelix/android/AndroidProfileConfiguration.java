/*
 * Checks a server's JSON proxy config and rewrites it for the Android tunnel. It needs non-empty
 * outbounds with at least one vless or hysteria entry, a routing object with rules, and DNS
 * servers. Each gap throws a coded JSONException. It then replaces all inbounds with one loopback
 * SOCKS inbound, appends a dns outbound, and puts a DNS rule ahead of the server's rules. Finally
 * it drops several top-level keys and returns the text.
 */
package ru.nordelix.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AndroidProfileConfiguration {
  private static final String ANDROID_DNS_TAG = "lunna-android-dns";

  private AndroidProfileConfiguration() {}

  static String prepare(String source) throws JSONException {
    JSONObject config = new JSONObject(source);
    JSONArray outbounds = config.optJSONArray("outbounds");
    if (outbounds == null || outbounds.length() == 0 || config.optJSONObject("routing") == null) {
      throw new JSONException("incomplete_server_configuration");
    }

    boolean hasProxyOutbound = false;
    for (int index = 0; index < outbounds.length(); index++) {
      String protocol = outbounds.getJSONObject(index).optString("protocol");
      if ("vless".equals(protocol) || "hysteria".equals(protocol)) hasProxyOutbound = true;
    }
    if (!hasProxyOutbound) throw new JSONException("missing_proxy_outbound");

    JSONObject dns = config.optJSONObject("dns");
    if (dns == null || dns.optJSONArray("servers") == null || dns.getJSONArray("servers").length() == 0) {
      throw new JSONException("missing_server_dns");
    }

    for (int index = 0; index < outbounds.length(); index++) {
      JSONObject outbound = outbounds.getJSONObject(index);
      // The tag is reserved because the appended dns outbound and the new first rule both use it.
      if (ANDROID_DNS_TAG.equals(outbound.optString("tag"))) throw new JSONException("reserved_android_dns_tag");
    }

    // The inbound listens on loopback port 10808 with UDP on, matching the address TProxyService
    // writes into the tunnel config.
    JSONObject inbound = new JSONObject()
      .put("tag", "socks-in")
      .put("listen", "127.0.0.1")
      .put("port", 10808)
      .put("protocol", "socks")
      .put("settings", new JSONObject().put("auth", "noauth").put("udp", true))
      .put("sniffing", new JSONObject()
        .put("enabled", true)
        .put("destOverride", new JSONArray().put("http").put("tls"))
        .put("routeOnly", true));
    JSONObject dnsOutbound = new JSONObject().put("tag", ANDROID_DNS_TAG).put("protocol", "dns");
    // The dns outbound is appended in place, so it comes after every server outbound.
    outbounds.put(dnsOutbound);

    JSONObject routing = config.getJSONObject("routing");
    JSONArray existingRules = routing.optJSONArray("rules");
    if (existingRules == null) throw new JSONException("missing_server_routing_rules");
    JSONArray rules = new JSONArray().put(new JSONObject()
      .put("type", "field")
      .put("inboundTag", new JSONArray().put("socks-in"))
      .put("ip", new JSONArray().put("1.1.1.1/32").put("1.0.0.1/32"))
      .put("port", "53")
      .put("network", "tcp,udp")
      .put("outboundTag", ANDROID_DNS_TAG));
    for (int index = 0; index < existingRules.length(); index++) rules.put(existingRules.get(index));
    routing.put("rules", rules);
    // Server inbounds are replaced outright, not merged.
    config.put("inbounds", new JSONArray().put(inbound));
    // These keys are left out of the returned text. Keys that are absent are simply skipped.
    config.remove("remarks");
    config.remove("meta");
    config.remove("api");
    config.remove("metrics");
    return config.toString();
  }
}
