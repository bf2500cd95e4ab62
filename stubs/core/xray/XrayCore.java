package xray;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the proxy core that runs the configuration prepared by AndroidProfileConfiguration.
 * No registry serves the core, so this keeps only the calls that the VPN service makes: start
 * checks the configuration and holds its SOCKS inbound open until stop; it proxies nothing.
 */
public final class XrayCore {
    private ServerSocket inbound;

    public synchronized void start(String config) throws JSONException, IOException {
        JSONObject json = new JSONObject(config);
        JSONObject socks = json.getJSONArray("inbounds").getJSONObject(0);
        if (!"socks".equals(socks.optString("protocol"))
                || json.getJSONArray("outbounds").length() == 0
                || json.getJSONObject("routing").getJSONArray("rules").length() == 0) {
            throw new JSONException("core_invalid_config");
        }
        inbound = new ServerSocket(socks.getInt("port"), 50,
                InetAddress.getByName(socks.getString("listen")));
    }

    public synchronized void stop() {
        if (inbound == null) return;
        try {
            inbound.close();
        } catch (IOException ignored) {
            // Closing a listening socket that is already broken leaves nothing to release.
        }
        inbound = null;
    }
}
