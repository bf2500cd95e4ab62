/*
 * Connects an Android VPN interface to a local SOCKS5 proxy through a native tunnel library, which
 * is loaded when the class is first used. startTun2Socks writes a YAML config into the app's files
 * directory. It then passes that path and the interface's file descriptor to the native start call
 * on a daemon thread, so the caller is not held by that call. stopTun2Socks asks the native side
 * to stop, then interrupts and drops the worker. trafficStats returns the native side's counters
 * as they come.
 */
package com.belvetec.ang.service;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class TProxyService {
    private static final String TAG = "LunnaTProxyService";
    private static final String VPN_IPV4 = "10.111.0.2";
    private static final int VPN_MTU = 1500;
    private static final String SOCKS_HOST = "127.0.0.1";
    private static final int SOCKS_PORT = 10808;

    static {
        System.loadLibrary("hev-socks5-tunnel");
    }

    private final Context context;
    private final ParcelFileDescriptor vpnInterface;
    /**
     * Only startTun2Socks sets this and only stopTun2Socks clears it, with no locking between
     * them.
     */
    private Thread workerThread;

    public TProxyService(Context context, ParcelFileDescriptor vpnInterface) {
        this.context = context.getApplicationContext();
        this.vpnInterface = vpnInterface;
    }

    public void startTun2Socks() {
        try {
            // The config is rewritten on every start, because writeFile opens the file without
            // append.
            File configFile = new File(context.getFilesDir(), "hev-socks5-tunnel.yaml");
            writeFile(configFile, buildConfig());
            // The native side gets only the raw int, so vpnInterface must stay open while the
            // worker runs.
            final int fd = vpnInterface.getFd();
            workerThread = new Thread(() -> {
                try {
                    // Errors from the native call are only logged here and never reach the caller,
                    // which has already returned.
                    TProxyStartService(configFile.getAbsolutePath(), fd);
                } catch (Throwable error) {
                    Log.e(TAG, "hev-socks5-tunnel worker stopped with error", error);
                }
            }, "lunna-hev-socks5-tunnel");
            workerThread.setDaemon(true);
            workerThread.start();
        } catch (Exception error) {
            Log.e(TAG, "hev-socks5-tunnel start failed", error);
            // Only failures while writing the config or starting the thread reach the caller. They
            // arrive with a tun2socks_start_failed: prefix, and a null message becomes empty.
            throw new IllegalStateException("tun2socks_start_failed:" + safe(error.getMessage()), error);
        }
    }

    public void stopTun2Socks() {
        try {
            TProxyStopService();
        } catch (Exception error) {
            // A failed stop is logged and swallowed, so the worker is still cleared below.
            Log.w(TAG, "hev-socks5-tunnel stop failed", error);
        }
        Thread thread = workerThread;
        workerThread = null;
        if (thread != null) {
            // The thread is interrupted but not joined, so this returns without waiting for the
            // worker to end.
            thread.interrupt();
        }
    }

    public long[] trafficStats() {
        return TProxyGetStats();
    }

    private String buildConfig() {
        return "tunnel:\n"
            + "  mtu: " + VPN_MTU + "\n"
            + "  ipv4: " + VPN_IPV4 + "\n"
            + "socks5:\n"
            + "  port: " + SOCKS_PORT + "\n"
            + "  address: " + SOCKS_HOST + "\n"
            + "  udp: 'udp'\n"
            + "misc:\n"
            + "  tcp-read-write-timeout: 300000\n"
            + "  udp-read-write-timeout: 60000\n"
            + "  log-level: warn\n";
    }

    private void writeFile(File file, String content) throws Exception {
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static native void TProxyStartService(String configPath, int fd);

    private static native void TProxyStopService();

    private static native long[] TProxyGetStats();

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
