/*
 * Quick Settings tile that mirrors the VPN state and toggles it on tap. While the tile is
 * listening, a non-exported receiver takes snapshot broadcasts; the cached state is drawn at once,
 * then a fresh query runs, and a failed query shows "unknown", which maps to the unavailable tile
 * state. The listening flag ensures the receiver is registered once and unregistered by whichever
 * comes first, stop or destroy.
 */
package ru.nordelix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.core.content.ContextCompat;

/** Quick Settings tile showing and toggling the VPN state. */
public final class LunnaTileService extends TileService {
    private boolean listening;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(QuickControls.State.from(intent.getBundleExtra("snapshot")));
        }
    };

    @Override
    public void onStartListening() {
        super.onStartListening();
        if (!listening) {
            ContextCompat.registerReceiver(this, receiver,
                    new IntentFilter("ru.nordelix.android.QUICK_SNAPSHOT"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            listening = true;
        }
        update(QuickControls.cached());
        // The failure callback supplies an "unknown" state so the tile does not keep showing a
        // stale cached state.
        QuickControls.query(this, this::update,
                () -> update(new QuickControls.State("unknown", "", "", 0L)));
    }

    @Override public void onStopListening() {
        if (listening) {
            unregisterReceiver(receiver);
            listening = false;
        }
        super.onStopListening();
    }

    @Override public void onDestroy() {
        if (listening) {
            unregisterReceiver(receiver);
            listening = false;
        }
        super.onDestroy();
    }

    @Override public void onClick() {
        super.onClick();
        // The first callback opens the permission path; a "missing_profile" or "update_required"
        // error opens the main screen instead, because granting consent cannot resolve those,
        // while any other error goes to the permission trampoline.
        Runnable toggle = () -> QuickControls.toggle(this, () -> open(true),
                error -> open(!"missing_profile".equals(error)
                        && !"update_required".equals(error)),
                () -> {});
        // A locked device must be unlocked before the toggle can run.
        if (isLocked()) unlockAndRun(toggle); else toggle.run();
    }

    private void open(boolean needsPermission) {
        // From Android 14 the tile launches through a PendingIntent; older versions pass an Intent
        // that needs FLAG_ACTIVITY_NEW_TASK because a service starts it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(QuickControls.open(this, needsPermission));
        } else {
            startActivityAndCollapse(new Intent(this, needsPermission
                    ? QuickPermissionActivity.class : CompactActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    void update(QuickControls.State state) {
        Tile tile = getQsTile();
        if (tile == null) return;
        tile.setLabel("Lunna VPN");
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_quick_moon));
        // Running maps to active, "unknown" to unavailable, and anything else to inactive.
        tile.setState(state.running() ? Tile.STATE_ACTIVE
                : "unknown".equals(state.state)
                ? Tile.STATE_UNAVAILABLE : Tile.STATE_INACTIVE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Subtitles exist from Android Q; an inactive tile shows the selected title instead of
            // the state label.
            tile.setSubtitle(state.active() ? state.label() : QuickControls.selectedTitle(this));
        }
        tile.setContentDescription("Lunna VPN. " + state.label());
        tile.updateTile();
    }
}
