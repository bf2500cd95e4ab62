/*
 * Builds the launcher screen in code and keeps it in step with the tunnel. A broadcast receiver,
 * registered only while the screen is resumed, feeds service snapshots into the status line and
 * the connect button, and onResume also reads LunnaVpnService.current() to catch changes made
 * while paused. The connect button goes through QuickControls.toggle, which stops or starts the
 * service or hands back to this screen to run the system VPN consent. Saving or removing the link
 * goes through SubscriptionStore and then showSource, which fetches the link's modes on one
 * background thread and returns them to the main thread, where picking a mode writes the choice
 * that LunnaVpnService.start and QuickControls.toggle later read.
 */
package ru.nordelix.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The launcher screen, built in code: link, modes, connection, updates and telemetry. */
public final class CompactActivity extends Activity {
    /**
     * Request code for the VPN consent screen; onActivityResult retries the toggle only for this
     * code together with RESULT_OK.
     */
    private static final int CONSENT = 72;

    /**
     * A single thread, so mode loads queued by successive showSource calls run one at a time and
     * in order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Receives QuickControls.publish broadcasts on the main thread, so show can touch views
     * directly; a missing bundle shows as the unknown state.
     */
    private final BroadcastReceiver snapshots = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            show(QuickControls.State.from(intent.getBundleExtra("snapshot")));
        }
    };
    private CompactUpdateUi updates;
    private TextView state;
    private TextView source;
    private TextView message;
    private Button connect;
    private EditText link;
    private RadioGroup modes;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The callback handed to CompactUpdateUi sends STOP to the service only when the last
        // snapshot is starting or running.
        updates = new CompactUpdateUi(this, () -> {
            if (LunnaVpnService.current().active()) {
                startService(LunnaVpnService.intent(this, LunnaVpnService.STOP));
            }
        });
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(32, 32, 32, 32);
        // Each helper adds its widget to the column as it is called, so the order of these calls
        // is the on-screen order.
        state = text(column, "");
        connect = button(column, "Подключить", view -> toggle());
        source = text(column, "");
        link = new EditText(this);
        link.setHint("Ссылка на подписку");
        link.setSingleLine();
        column.addView(link);
        button(column, "Сохранить ссылку", view -> save());
        button(column, "Удалить ссылку", view -> remove());
        message = text(column, "");
        text(column, "Режимы");
        modes = new RadioGroup(this);
        column.addView(modes);
        button(column, "Проверить обновления", view -> updates.check(true));
        Switch telemetry = new Switch(this);
        telemetry.setText("Отправлять анонимную статистику");
        // The switch gets its stored state before the listener is attached, so setting it here
        // does not write the setting back.
        telemetry.setChecked(AppTelemetry.enabled(this));
        telemetry.setOnCheckedChangeListener((view, on) -> AppTelemetry.setEnabled(this, on));
        column.addView(telemetry);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
        showSource();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppTelemetry.foreground(this);
        // Not exported, so only broadcasts from this app reach it, matching QuickControls.publish
        // restricting its Intent to the package; it is unregistered in onPause, so the two calls
        // must stay paired.
        ContextCompat.registerReceiver(this, snapshots, new IntentFilter(QuickControls.SNAPSHOT),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Snapshots broadcast while the screen was paused were missed, so the service state is
        // read directly.
        show(LunnaVpnService.current());
        updates.resume();
    }

    @Override
    protected void onPause() {
        updates.pause();
        unregisterReceiver(snapshots);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        updates.destroy();
        // Interrupts a mode load still running and drops any loads still queued.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Once consent is granted, the toggle runs again through QuickControls.toggle; every
        // result is also passed to updates.result, whatever its code.
        if (requestCode == CONSENT && resultCode == RESULT_OK) toggle();
        updates.result(requestCode);
    }

    private void toggle() {
        QuickControls.toggle(this, () -> {
            // needsPermission runs when QuickControls.toggle found consent missing; prepare is
            // asked again here, and if consent exists by now the toggle simply repeats instead of
            // opening the dialog.
            Intent consent = VpnService.prepare(this);
            if (consent == null) toggle();
            else startActivityForResult(consent, CONSENT);
        }, error -> message.setText("Ошибка: " + error), () -> {});
    }

    private void show(QuickControls.State snapshot) {
        state.setText(snapshot.label());
        // Starting counts as active, so while connecting the button already offers to disconnect.
        connect.setText(snapshot.active() ? "Отключить" : "Подключить");
    }

    private void save() {
        try {
            // The input and message are cleared only after a successful save; a failing save keeps
            // the typed text and shows the exception message.
            new SubscriptionStore(this).save(link.getText().toString());
            link.setText("");
            message.setText("");
            showSource();
        } catch (Exception error) {
            message.setText("Ошибка: " + error.getMessage());
        }
    }

    private void remove() {
        try {
            new SubscriptionStore(this).clear();
            message.setText("");
            showSource();
        } catch (Exception error) {
            message.setText("Ошибка: " + error.getMessage());
        }
    }

    /** Shows the stored link and loads its modes off the main thread. */
    private void showSource() {
        // Declared before the try because both branches assign it; a failed load is treated as no
        // link and its error is shown.
        String stored;
        try {
            stored = new SubscriptionStore(this).load();
        } catch (Exception error) {
            stored = "";
            message.setText("Ошибка: " + error.getMessage());
        }
        source.setText(stored.isEmpty() ? "Подписка не добавлена" : "Подписка: " + stored);
        // Old modes are removed at once, so a changed or removed link never shows the previous
        // list while the new one loads.
        modes.removeAllViews();
        if (stored.isEmpty()) return;
        // stored is assigned twice and so is not effectively final; this copy is what the
        // background lambda captures.
        String url = stored;
        worker.execute(() -> {
            try {
                List<SubscriptionClient.Mode> list = new SubscriptionClient().load(url).modes;
                // Views may only be changed on the main thread, so both the list and the error go
                // back through runOnUiThread.
                runOnUiThread(() -> showModes(list));
            } catch (SubscriptionClient.Failure failure) {
                runOnUiThread(() -> message.setText("Ошибка: " + failure.getMessage()));
            }
        });
    }

    private void showModes(List<SubscriptionClient.Mode> list) {
        SharedPreferences choice = getSharedPreferences("nordelix-compact", MODE_PRIVATE);
        String chosen = choice.getString("selected_mode", "");
        // Cleared again because two queued loads each call showModes; without this the second list
        // would be appended to the first.
        modes.removeAllViews();
        for (SubscriptionClient.Mode mode : list) {
            RadioButton option = new RadioButton(this);
            option.setText(mode.title + " · " + mode.protocols);
            modes.addView(option);
            // The button whose code equals the stored selected_mode starts checked.
            option.setChecked(mode.code.equals(chosen));
            // Code and title are stored together: LunnaVpnService.start looks the mode up by code,
            // while QuickControls.toggle refuses to start when the title is empty.
            option.setOnClickListener(view -> choice.edit().putString("selected_mode", mode.code)
                    .putString("selected_title", mode.title).apply());
        }
    }

    private TextView text(LinearLayout column, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        column.addView(view);
        return view;
    }

    private Button button(LinearLayout column, String label, View.OnClickListener action) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(action);
        column.addView(view);
        return view;
    }
}
