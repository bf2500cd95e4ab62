/*
 * Holds the tunnel snapshot format and the actions shared by the tile, the widget and the consent
 * screen. A State travels as a Bundle under the snapshot extra of a package-restricted SNAPSHOT
 * broadcast, and accept stores the latest one in cached and asks the widgets and tile to redraw.
 * toggle applies a fixed order of checks before stopping or starting LunnaVpnService and reports
 * each refusal through its error callback. The mode title and link presence are read from the same
 * preference file that CompactActivity and LunnaVpnService use.
 */
package ru.nordelix.android;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.TileService;

import androidx.core.content.ContextCompat;

import java.util.function.Consumer;

/** Shared state and actions of the tile, the widget and the consent trampoline. */
final class QuickControls {
    static final String SNAPSHOT = "ru.nordelix.android.QUICK_SNAPSHOT";

    /**
     * Last snapshot passed to accept, kept apart from LunnaVpnService.current; it stays unknown
     * until a snapshot is accepted.
     */
    private static volatile State cached = new State("unknown", "", "", 0L);

    private QuickControls() {}

    /** A snapshot of the tunnel: its state, the mode title, an error code and when it was taken. */
    static final class State {
        final String state;
        final String title;
        final String error;
        final long at;

        State(String state, String title, String error, long at) {
            this.state = state;
            this.title = title;
            this.error = error;
            this.at = at;
        }

        /** A missing bundle reads as unknown. */
        static State from(Bundle bundle) {
            // Each key also falls back on its own default, so a partial bundle still gives a
            // usable State.
            if (bundle == null) return new State("unknown", "", "", 0L);
            return new State(bundle.getString("state", "unknown"), bundle.getString("title", ""),
                    bundle.getString("error", ""), bundle.getLong("at", 0L));
        }

        /**
         * Uses the same keys that from reads, so a State survives the broadcast round trip
         * unchanged.
         */
        Bundle bundle() {
            Bundle bundle = new Bundle();
            bundle.putString("state", state);
            bundle.putString("title", title);
            bundle.putString("error", error);
            bundle.putLong("at", at);
            return bundle;
        }

        boolean running() { return "running".equals(state); }

        /** Running or on its way there, so that a toggle stops it. */
        boolean active() { return running() || "starting".equals(state); }

        /**
         * Only the three known states have their own text; any other, including unknown, falls
         * back to one label, and a stopped state with an error shows the code after the error
         * prefix.
         */
        String label() {
            switch (state) {
                case "running": return title.isEmpty() ? "Подключено" : "Подключено · " + title;
                case "starting": return "Подключение…";
                case "stopped": return error.isEmpty() ? "Отключено" : "Ошибка: " + error;
                default: return "Состояние неизвестно";
            }
        }
    }

    static State cached() { return cached; }

    static void accept(Context context, State state) {
        cached = state;
        LunnaWidgetProvider.renderAll(context);
        // A tile cannot be redrawn directly from here; requestListeningState asks the system to
        // bind LunnaTileService so it can refresh.
        TileService.requestListeningState(context, new ComponentName(context, LunnaTileService.class));
    }

    /** Sends a snapshot to this package's widget, tile and screen. */
    static void publish(Context context, State state) {
        // setPackage limits delivery to this app's receivers, matching CompactActivity's
        // non-exported registration.
        context.sendBroadcast(new Intent(SNAPSHOT).setPackage(context.getPackageName())
                .putExtra("snapshot", state.bundle()));
    }

    /** Answers on the main thread with the VPN service's state; noAnswer runs if none can come. */
    static void query(Context context, Consumer<State> answer, Runnable noAnswer) {
        // The application context is kept, so the posted work does not hold the caller itself.
        Context app = context.getApplicationContext();
        // Handler.post returns false when the main looper is exiting, and then no answer will ever
        // come.
        boolean posted = new Handler(Looper.getMainLooper()).post(() -> {
            State state = LunnaVpnService.current();
            accept(app, state);
            answer.accept(state);
        });
        if (!posted) noAnswer.run();
    }

    static void toggle(Context context, Runnable needsPermission, Consumer<String> error,
                       Runnable done) {
        try {
            // Active includes starting, so a toggle during connection also stops.
            if (LunnaVpnService.current().active()) {
                context.startService(LunnaVpnService.intent(context, LunnaVpnService.STOP));
            } else if (context.getSharedPreferences("nordelix", Context.MODE_PRIVATE)
                    .getInt("min_supported_version_code", 0) > BuildConfig.VERSION_CODE) {
                // Example: a stored minimum of 26 against build version 25 refuses with
                // update_required; with nothing stored the minimum reads as 0.
                error.accept("update_required");
                return;
            } else if (!hasSource(context) || selectedTitle(context).isEmpty()) {
                // Checks the link key and the title that CompactActivity.showModes writes; the
                // mode code LunnaVpnService reads is not checked here.
                error.accept("missing_profile");
                return;
            } else if (VpnService.prepare(context) != null) {
                // Consent needs an activity, so the caller decides how to show it.
                needsPermission.run();
                return;
            } else {
                // Started as a foreground service because LunnaVpnService calls startForeground as
                // soon as it accepts a start.
                ContextCompat.startForegroundService(context,
                        LunnaVpnService.intent(context, LunnaVpnService.START));
            }
            // Reached only after a stop or start request; every refusal returns before it and
            // leaves open_activity as it is.
            context.getSharedPreferences("quick-controls", Context.MODE_PRIVATE)
                    .edit().remove("open_activity").apply();
        } finally {
            // done runs on every path, including refusals and exceptions.
            done.run();
        }
    }

    static PendingIntent open(Context context, boolean needsPermission) {
        // NEW_TASK lets the PendingIntent start an activity from a notification, tile or widget,
        // which have no task of their own.
        Intent intent = new Intent(context, needsPermission
                ? QuickPermissionActivity.class : CompactActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code follows the target, 1 for the consent screen and 0 for the main screen;
        // FLAG_IMMUTABLE keeps senders from filling in the Intent.
        return PendingIntent.getActivity(context, needsPermission ? 1 : 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The chosen mode is kept beside the stored link, in SubscriptionStore's preferences. */
    static String selectedTitle(Context context) {
        return context.getSharedPreferences("nordelix-compact", Context.MODE_PRIVATE)
                .getString("selected_title", "");
    }

    static boolean hasSource(Context context) {
        // Only the key's presence is checked, not whether the stored link can be read.
        return context.getSharedPreferences("nordelix-compact", Context.MODE_PRIVATE)
                .contains("subscription_encrypted");
    }
}
