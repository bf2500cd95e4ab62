/*
 * Reports app-open and app-ping events, periodic VPN traffic samples and tunnel-stop events as
 * JSON POSTs, tying each VPN run to a random session id with a per-session sequence number. The
 * synchronized foreground, sample and stopped methods keep the session, baselines and counters in
 * shared static fields and hand each event to send, which posts it on one daemon thread. Every
 * read or write of the stored identity goes through identity, which holds a file lock and replaces
 * the properties file atomically. An enabled value of "false" stops sending, and setting the
 * preference starts a new epoch that ends any open session.
 */
package ru.nordelix.android;

import android.content.Context;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class AppTelemetry {
    /**
     * One worker with a queue of four; DiscardPolicy silently drops an event when the worker is
     * busy and the queue is full, so callers never block on the network.
     */
    private static final ThreadPoolExecutor network = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4), r -> {
        Thread thread = new Thread(r, "lunna-metrics");
        thread.setDaemon(true); return thread;}, new ThreadPoolExecutor.DiscardPolicy());
    /**
     * lastApp stays -1 until the first foreground event, and generation is -1 while no session is
     * active; rx and tx count bytes since the session baseline.
     */
    private static long lastApp = -1, generation = -1, rx, tx, baselineRx, baselineTx;
    private static int sequence; private static String session, metricsEpoch = "";
    static synchronized void foreground(Context context) {
        long now = SystemClock.elapsedRealtime();
        // The first call after process start sends app_open; later calls send app_ping at most
        // once per five minutes of elapsed realtime.
        if (lastApp >= 0 && now - lastApp < 300_000) return;
        send(context, lastApp < 0 ? "app_open" : "app_ping", null, 0, 0, 0);
        lastApp = now; }
    static synchronized void sample(Context context, long gen, long[] total) {
        // Index 1 of total is read as the transmitted total and index 3 as the received total.
        if (total == null || total.length != 4 || total[1] < 0 || total[3] < 0) return;
        try {
            Properties metrics = identity(context, null);
            String epoch = metrics.getProperty("epoch", "");
            // A changed epoch means the preference was set since the session began, so the next
            // sample opens a new session.
            if (!epoch.equals(metricsEpoch)) { session = null; metricsEpoch = epoch; }
            if ("false".equals(metrics.getProperty("enabled"))) { session = null; return; }
        } catch (Exception ignored) { return; }
        // A new tunnel generation or counters going backwards start a fresh session
        if (session == null || generation != gen || total[3] < baselineRx + rx || total[1] < baselineTx + tx) {
            generation = gen; baselineRx = total[3]; baselineTx = total[1];
            session = UUID.randomUUID().toString(); sequence = 0; }
        // Example: with a received baseline of 1000 and total[3] of 1500, rx is 500; a later
        // total[3] of 1400 is below 1000 + 500, so the baseline resets to 1400 and rx to 0.
        rx = total[3] - baselineRx; tx = total[1] - baselineTx;
        send(context, "vpn_sample", session, ++sequence, rx, tx); }
    static synchronized void stopped(Context context, long[] total) {
        if (session == null) return;
        try {
            Properties metrics = identity(context, null);
            if ("false".equals(metrics.getProperty("enabled"))
                || !metricsEpoch.equals(metrics.getProperty("epoch", ""))) {
                // A disabled or changed preference drops the session without sending vpn_stop.
                session = null; generation = -1; tx = 0; rx = 0;
                return; }
        } catch (Exception ignored) { session = null; return; }
        // Final totals are used only when valid and not below the last sample; otherwise the stop
        // reports the last sampled rx and tx.
        if (total != null && total.length == 4 && total[3] >= baselineRx + rx && total[1] >= baselineTx + tx) {
            rx = total[3] - baselineRx; tx = total[1] - baselineTx; }
        send(context, "vpn_stop", session, ++sequence, rx, tx);
        session = null; generation = -1; tx = 0; rx = 0; }
    static boolean enabled(Context context) {
        // An unreadable identity counts as disabled, while a missing value counts as enabled.
        try { return !"false".equals(identity(context, null).getProperty("enabled")); }
        catch (Exception ignored) { return false; } }
    static void setEnabled(Context context, boolean value) { try { identity(context, value); } catch (Exception ignored) {} }
    // Loads or creates the installation identity under a file lock; a non-null preference also starts a new epoch
    private static synchronized Properties identity(Context context, Boolean enablePreference) throws Exception {
        File dir = context.getNoBackupFilesDir();
        // The channel lock serializes other processes and the synchronized method serializes
        // threads here, since one JVM cannot hold two overlapping locks on the same file.
        try (RandomAccessFile lockFile = new RandomAccessFile(new File(dir, "metrics.lock"), "rw");
             FileLock ignored = lockFile.getChannel().lock()) {
            AtomicFile atomic = new AtomicFile(new File(dir, "metrics.properties"));
            Properties metrics = new Properties();
            if (atomic.getBaseFile().exists()) try (FileInputStream input = atomic.openRead()) { metrics.load(input); }
            boolean changed = metrics.getProperty("id") == null || metrics.getProperty("token") == null;
            if (changed) {
                metrics.setProperty("id", UUID.randomUUID().toString());
                // The token is two UUIDs with dashes removed, 64 hex characters.
                metrics.setProperty("token", UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", ""));
                metrics.setProperty("enabled", "true"); }
            if (enablePreference != null) {
                metrics.setProperty("enabled", enablePreference.toString());
                metrics.setProperty("epoch", UUID.randomUUID().toString());
                changed = true; }
            if (changed) {
                // failWrite discards the partial output, so the previous file stays in place when
                // storing fails.
                FileOutputStream output = atomic.startWrite();
                try { metrics.store(output, null); atomic.finishWrite(output); }
                catch (Exception e) { atomic.failWrite(output); throw e; }
            }
            return metrics; } }
    private static void send(Context context, String event, String sessionId, int number, long received, long transmitted) {
        Context app = context.getApplicationContext();
        network.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // Enabled is checked again on the worker, so events queued before disabling are
                // not posted.
                Properties metrics = identity(app, null);
                if ("false".equals(metrics.getProperty("enabled"))) return;
                JSONObject payload = new JSONObject().put("schemaVersion", 1)
                    .put("installationId", metrics.getProperty("id")).put("eventId", UUID.randomUUID().toString())
                    .put("platform", "android").put("build", BuildConfig.VERSION_CODE)
                    .put("version", BuildConfig.VERSION_NAME).put("event", event);
                // Only session events carry the session id, sequence and byte counts.
                if (sessionId != null) payload.put("sessionId", sessionId).put("sequence", number)
                    .put("rxBytes", received).put("txBytes", transmitted);
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection = (HttpURLConnection) new URL("https://bot.example/api/client/v1/telemetry").openConnection();
                // With redirects off, the request and its bearer token are not re-sent to another
                // location.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + metrics.getProperty("token"));
                connection.setRequestProperty("User-Agent", "NordeLix-Android/" + BuildConfig.VERSION_NAME + " (metrics)");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
                // The body is read only on 202, and any failure is ignored with no retry.
                if (connection.getResponseCode() == 202) try (InputStream input = connection.getInputStream()) { input.read(new byte[1024]); }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        }); }
}
