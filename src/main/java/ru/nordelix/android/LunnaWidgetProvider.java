/*
 * Home-screen widget whose single button reflects the cached VPN state and starts the right
 * action. Snapshot broadcasts are stored through QuickControls.accept; toggle broadcasts run
 * QuickControls.toggle inside goAsync so the receiver stays alive until it finishes. Updates,
 * option changes, boot and package replacement redraw from the cached state and start a query.
 * Each render picks the click target: open the app when there is no source, the consent trampoline
 * when VPN consent is missing or an earlier toggle failed, otherwise a toggle broadcast back to
 * this provider.
 */
package ru.nordelix.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.RemoteViews;
import android.widget.Toast;

/** Home-screen widget with a single VPN power button. */
public final class LunnaWidgetProvider extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("ru.nordelix.android.QUICK_SNAPSHOT".equals(intent.getAction())) {
            // A snapshot without a bundle is dropped.
            Bundle bundle = intent.getBundleExtra("snapshot");
            if (bundle != null) {
                QuickControls.accept(context, QuickControls.State.from(bundle));
            }
            return;
        }
        if ("ru.nordelix.android.QUICK_TOGGLE".equals(intent.getAction())) {
            // goAsync keeps the broadcast alive past onReceive; pending::finish is passed as the
            // completion callback so it ends once the toggle completes.
            PendingResult pending = goAsync();
            // Consent is needed, so the redraw sees VpnService.prepare return non-null and routes
            // the next tap to the consent trampoline.
            QuickControls.toggle(context, () -> {
                renderAll(context);
                Toast.makeText(context,
                        "Нажмите ещё раз и разрешите подключение VPN", Toast.LENGTH_LONG).show();
            }, error -> {
                // Sets the flag that makes views() send the next tap to the trampoline activity
                // instead of toggling in the background.
                context.getSharedPreferences("quick-controls", Context.MODE_PRIVATE)
                        .edit().putBoolean("open_activity", true).apply();
                renderAll(context);
                Toast.makeText(context,
                        "Откройте Lunna VPN для подключения", Toast.LENGTH_LONG).show();
            }, pending::finish);
            return;
        }
        // The superclass dispatches the standard widget actions to onUpdate,
        // onAppWidgetOptionsChanged and onDisabled.
        super.onReceive(context, intent);
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // After a reboot or an update the tunnel is not running.
            QuickControls.accept(context, new QuickControls.State("stopped", "", "",
                    SystemClock.elapsedRealtime()));
            refresh(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        renderAll(context);
        refresh(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id,
                                          Bundle newOptions) {
        renderAll(context);
        refresh(context);
    }

    @Override public void onDisabled(Context context) {
        // Passes the cached state back to QuickControls.accept.
        QuickControls.accept(context, QuickControls.cached());
    }

    private void refresh(Context context) {
        // Finishing on both the success and failure paths ensures the async broadcast is always
        // released.
        PendingResult pending = goAsync();
        QuickControls.query(context, state -> pending.finish(), pending::finish);
    }

    static void renderAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, LunnaWidgetProvider.class));
        // Every instance gets identical views, built from the cached state.
        for (int id : ids) manager.updateAppWidget(id, views(context));
    }

    static RemoteViews views(Context context) {
        QuickControls.State state = QuickControls.cached();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_vpn);
        views.setInt(R.id.widget_power, "setBackgroundResource",
                state.running() ? R.drawable.widget_power_on : R.drawable.widget_power_off);
        views.setContentDescription(R.id.widget_power, "Lunna VPN. " + state.label() + ". "
                + (state.active() ? "Выключить VPN" : "Включить VPN"));

        PendingIntent action;
        // The order matters: with no source, opening the app comes before consent; both are
        // checked only while the VPN is inactive, so stopping a running tunnel always goes through
        // the toggle broadcast.
        if (!state.active() && !QuickControls.hasSource(context)) {
            action = QuickControls.open(context, false);
        } else if (!state.active() && (VpnService.prepare(context) != null
                || context.getSharedPreferences("quick-controls", Context.MODE_PRIVATE)
                        .getBoolean("open_activity", false))) {
            action = QuickControls.open(context, true);
        } else {
            // An explicit, immutable intent back to this provider; FLAG_UPDATE_CURRENT reuses the
            // same PendingIntent for request code 703 on every render.
            action = PendingIntent.getBroadcast(context, 703,
                    new Intent(context, LunnaWidgetProvider.class).setAction("ru.nordelix.android.QUICK_TOGGLE"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        views.setOnClickPendingIntent(R.id.widget_power, action);
        return views;
    }
}
