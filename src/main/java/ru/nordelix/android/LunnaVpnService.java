/*
 * Runs the VPN tunnel as a foreground service. A start request publishes starting and queues start
 * on a single worker, which loads the stored link and chosen mode, opens a subscription lease,
 * starts the proxy core with the prepared configuration, establishes the VPN interface and hands
 * it to tun2socks before publishing running and beginning a once-a-second tick on the main thread.
 * The tick updates the notification with traffic rates, sends telemetry samples, queues lease
 * re-verification and ends the tunnel when the lease expires. Every stop path runs stop on the
 * worker, which tears down whatever was set up and publishes stopped with an error code.
 */
package ru.nordelix.android;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belvetec.ang.service.TProxyService;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import xray.XrayCore;

/**
 * The tunnel: the stored subscription's chosen mode runs in the proxy core, and tun2socks carries
 * the VPN interface's packets to it. Every change of state goes out as a quick-controls snapshot.
 */
public final class LunnaVpnService extends VpnService {
    /**
     * Intent actions; any intent whose action is not STOP is treated as a start request.
     */
    static final String START = "ru.nordelix.android.VPN_START";
    static final String STOP = "ru.nordelix.android.VPN_STOP";
    private static final String CHANNEL = "vpn";
    private static final int NOTIFICATION = 1;
    /** Three checks fit in SubscriptionLease.MAX_VERIFICATION_AGE_MS, so one failure is borne. */
    private static final long VERIFY_EVERY_MS = 30_000;
    /** One telemetry sample in 15 s leaves AppTelemetry's queue of four room for other events. */
    private static final long SAMPLE_EVERY_MS = 15_000;

    /**
     * Static and volatile so the screen, tile and widget can read the latest snapshot without
     * binding; publish replaces it on each state change.
     */
    private static volatile QuickControls.State current =
            new QuickControls.State("stopped", "", "", 0L);

    private final SubscriptionLease lease = new SubscriptionLease();
    private final VpnTraffic traffic = new VpnTraffic();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Start, re-verification and stop run here in turn, so they never overlap. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * One Runnable instance, so removeCallbacks in stop cancels exactly what tick posted.
     */
    private final Runnable tick = this::tick;
    private XrayCore core;
    private ParcelFileDescriptor tun;
    /**
     * Set only once tun2socks has started and cleared first in stop; tick treats null as the
     * signal to stop ticking.
     */
    private volatile TProxyService tunnel;
    private String url = "";
    private String title = "";
    /**
     * Lease generation returned by begin; verify checks it with lease.matches, so a check queued
     * for an earlier session does nothing.
     */
    private long session;
    private long verifiedAt;
    private long sampledAt;
    /**
     * Stop reason used when the lease expires; verify overwrites it with the latest failure that
     * was not a denial, and the initial value covers expiry before any check has failed.
     */
    private volatile String lastFailure = "subscription_network_failed";

    static QuickControls.State current() { return current; }

    static Intent intent(Context context, String action) {
        return new Intent(context, LunnaVpnService.class).setAction(action);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat
                .Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName("VPN").build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop is queued on the worker rather than run here, so it waits for a start already in
        // progress.
        if (intent != null && STOP.equals(intent.getAction())) {
            worker.execute(() -> stop(""));
        } else if (!current.active()) {
            publish("starting", "", "");
            // Called at once, before the slow start work, because the service is launched with
            // startForegroundService and must enter the foreground promptly.
            startForeground(NOTIFICATION, notification("Подключение…"));
            worker.execute(this::start);
        }
        // Not sticky: if the process is killed, the system does not restart the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // Called when the system withdraws the VPN; the tunnel is torn down like a requested stop.
        worker.execute(() -> stop(""));
    }

    @Override
    public void onDestroy() {
        worker.execute(() -> {
            if (current.active()) stop("");
        });
        // shutdown still runs tasks already queued, so the stop queued just above executes.
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Any step can throw; the catch calls stop, which checks each field for null, so a failure at
     * any point undoes only what was already set up.
     */
    private void start() {
        try {
            url = new SubscriptionStore(this).load();
            String code = getSharedPreferences("nordelix-compact", MODE_PRIVATE)
                    .getString("selected_mode", "");
            // missing_profile covers both an absent link or choice and, below, a stored code that
            // the subscription no longer offers.
            if (url.isEmpty() || code.isEmpty()) throw new IOException("missing_profile");
            // The lease opens before the fetch, so the first verification is recorded against this
            // session's generation.
            session = lease.begin(url);
            SubscriptionClient.Mode mode = new SubscriptionClient().load(url).find(code);
            if (mode == null) throw new IOException("missing_profile");
            // The fetch just succeeded, so it counts as the first verification and starts the
            // 30-second clock.
            verifiedAt = SystemClock.elapsedRealtime();
            lease.verify(session, url, verifiedAt);
            title = mode.title;
            core = new XrayCore();
            core.start(AndroidProfileConfiguration.prepare(mode.config));
            // The InetAddress forms; the addresses are those of TProxyService and the prepared DNS.
            tun = new Builder().setSession(title)
                    .addAddress(InetAddress.getByName("10.111.0.2"), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addDnsServer(InetAddress.getByName("1.1.1.1"))
                    .addDnsServer(InetAddress.getByName("1.0.0.1"))
                    .setMtu(1500)
                    .establish();
            // establish returns null when the app is not prepared for VPN, for example after
            // consent was revoked.
            if (tun == null) throw new IOException("vpn_interface_unavailable");
            TProxyService started = new TProxyService(this, tun);
            started.startTun2Socks();
            // Telemetry timing starts from the start time, so the first sample is sent about 15
            // seconds in.
            sampledAt = verifiedAt;
            // tunnel is set only after tun2socks has started, so tick never reads stats from a
            // half-started tunnel.
            tunnel = started;
            publish("running", title, "");
            main.post(tick);
        } catch (Exception error) {
            // A null message becomes vpn_start_failed, so the stopped snapshot always carries an
            // error code.
            stop(error.getMessage() == null ? "vpn_start_failed" : error.getMessage());
        }
    }

    /** Once a second on the main thread while the tunnel runs. */
    private void tick() {
        TProxyService running = tunnel;
        // Once stop has cleared tunnel, the chain ends here without reposting.
        if (running == null) return;
        long now = SystemClock.elapsedRealtime();
        long[] totals = running.trafficStats();
        // traffic.sample works out the rates shown in the notification from these totals.
        VpnTraffic.Rates rates = traffic.sample(session, now, totals);
        NotificationManagerCompat.from(this).notify(NOTIFICATION, notification("↓ "
                + VpnTraffic.format(rates.received) + "   ↑ " + VpnTraffic.format(rates.sent)));
        // Example: with sampledAt at 1000, ticks up to 15999 send nothing, and the tick at 16000
        // sends a sample and moves sampledAt there.
        if (now - sampledAt >= SAMPLE_EVERY_MS) {
            sampledAt = now;
            AppTelemetry.sample(this, session, totals);
        }
        // Checked before re-verification, so an expired lease stops instead of queuing another
        // check, and the return keeps the tick from reposting.
        if (lease.expired(now)) {
            worker.execute(() -> stop(lastFailure));
            return;
        }
        if (now - verifiedAt >= VERIFY_EVERY_MS) {
            // verifiedAt moves when the check is queued, not when it succeeds, so checks keep
            // coming every 30 s even while they fail; a start at 5000 gets checks queued at 35000,
            // 65000 and so on.
            verifiedAt = now;
            // Session and link are copied now, so verify tests the lease against the values at
            // queue time.
            long generation = session;
            String checked = url;
            worker.execute(() -> verify(generation, checked));
        }
        main.postDelayed(tick, 1_000);
    }

    private void verify(long generation, String checked) {
        // Skips checks queued for a session that has since ended or changed.
        if (!lease.matches(generation, checked)) return;
        try {
            new SubscriptionClient().load(checked);
            lease.verify(generation, checked, SystemClock.elapsedRealtime());
        } catch (SubscriptionClient.Failure failure) {
            // A denied answer stops at once; other failures only record their code, and the tunnel
            // keeps running until the lease itself expires.
            if (failure.denied) stop(failure.getMessage());
            else lastFailure = failure.getMessage();
        }
    }

    private void stop(String error) {
        // Cancels a pending tick first; with tunnel cleared next, a tick already running returns
        // without reposting.
        main.removeCallbacks(tick);
        TProxyService running = tunnel;
        tunnel = null;
        long[] totals = null;
        if (running != null) {
            // Totals are read before tun2socks stops and go to AppTelemetry.stopped; they stay
            // null if the tunnel never started.
            totals = running.trafficStats();
            running.stopTun2Socks();
        }
        if (core != null) core.stop();
        core = null;
        try {
            if (tun != null) tun.close();
        } catch (IOException ignored) {
            // The interface is gone either way.
        }
        tun = null;
        lease.end();
        AppTelemetry.stopped(this, totals);
        // traffic is sampled on the main thread in tick, so its reset is posted there too.
        main.post(traffic::reset);
        // An empty error code marks a requested stop, which the status label shows as plain
        // disconnected.
        publish("stopped", "", error);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void publish(String state, String modeTitle, String error) {
        // current is replaced before the broadcast, so a receiver that reads
        // LunnaVpnService.current() sees the new state.
        current = new QuickControls.State(state, modeTitle, error, SystemClock.elapsedRealtime());
        QuickControls.publish(this, current);
    }

    private Notification notification(String text) {
        // The title shows only the app name until a mode title is set; tapping opens
        // CompactActivity through QuickControls.open.
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_quick_moon)
                .setContentTitle(title.isEmpty() ? "Lunna VPN" : "Lunna VPN · " + title)
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(QuickControls.open(this, false))
                .build();
    }
}
