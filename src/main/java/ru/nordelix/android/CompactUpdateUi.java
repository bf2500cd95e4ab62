/*
 * Checks a remote version policy and, when a newer release exists, offers it through an update
 * dialog that drives AppUpdateManager's download and then the system package installer. The host
 * activity must forward its lifecycle: resume() marks the UI visible, subscribes to manager
 * snapshots and starts a check; pause() unsubscribes; destroy() also stops the worker and closes
 * the dialog. The network check runs on a single background thread, and all UI and field updates
 * are posted back to the main looper. Installing first makes sure the app may install packages,
 * using a persisted pending flag so resume() or result() can continue after the settings screen.
 */
package ru.nordelix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class CompactUpdateUi {
    /**
     * Request codes for startActivityForResult; result() reacts only to PERMISSION, so returning
     * from the installer triggers nothing here.
     */
    private static final int PERMISSION = 91;
    private static final int INSTALL = 92;

    private final Activity activity;
    private final Runnable stop;
    private final AppUpdateManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Kept in a field so the same listener object is passed to both observe() and stopObserving().
     */
    private final AppUpdateManager.Listener listener = this::changed;
    private AlertDialog dialog;
    /**
     * Latest offered release; null until a check or a manager snapshot supplies one, which keeps
     * required(), show() and install() inert.
     */
    private AppUpdateRelease release;
    private boolean resumed;
    private boolean installing;
    /**
     * Prevents a second request while one is in flight; it is cleared only inside the posted
     * main-thread callbacks.
     */
    private boolean checking;

    CompactUpdateUi(Activity activity, Runnable stop) {
        this.activity = activity;
        this.stop = stop;
        manager = AppUpdateManager.get(activity);
    }

    boolean required() {
        return release != null && release.isRequired(BuildConfig.VERSION_CODE);
    }

    void resume() {
        resumed = true;
        manager.observe(listener);
        check(false);
        // The user was sent to the unknown-sources settings screen earlier; if permission is now
        // granted, clear the flag first so the install is attempted once, and only when the
        // manager already holds a downloaded file.
        if (activity.getSharedPreferences("nordelix-app-update-ui", Context.MODE_PRIVATE)
                .getBoolean("compact_permission_pending", false)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && activity.getPackageManager().canRequestPackageInstalls()) {
            activity.getSharedPreferences("nordelix-app-update-ui", Context.MODE_PRIVATE)
                    .edit().remove("compact_permission_pending").apply();
            AppUpdateManager.Snapshot snapshot = manager.snapshot();
            if (snapshot != null && snapshot.phase == AppUpdateManager.Phase.READY) {
                release = snapshot.release;
                install();
            }
        }
    }

    void pause() {
        resumed = false;
        manager.stopObserving(listener);
    }

    void destroy() {
        pause();
        // shutdownNow interrupts a running check; its posted callback is still guarded by the
        // isDestroyed check.
        worker.shutdownNow();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * A manual check reports "up to date" and failures with toasts and ignores the one-day
     * deferral; automatic checks stay silent.
     */
    void check(boolean manual) {
        if (checking) {
            return;
        }
        checking = true;
        worker.execute(() -> {
            try {
                AppUpdateRelease value = new ApiClient("https://api.service.example/api/android")
                        .appVersionPolicy().release();
                main.post(() -> {
                    checking = false;
                    if (activity.isDestroyed() || activity.isFinishing()) {
                        return;
                    }
                    // An unpublished policy ends the check silently, even for a manual request.
                    if (!value.isPublished()) {
                        return;
                    }
                    // The minimum supported version is stored even when no update is offered, in a
                    // separate preferences file.
                    activity.getSharedPreferences("nordelix", Context.MODE_PRIVATE)
                            .edit().putInt("min_supported_version_code", value.minimumVersionCode).apply();
                    if (!value.isAvailable(BuildConfig.VERSION_CODE)) {
                        if (manual) {
                            toast("У вас актуальная версия приложения");
                        }
                        return;
                    }
                    release = value;
                    manager.offer(value);
                    // A required release first runs the stop callback, then always shows the
                    // dialog, because the deferral test below is bypassed.
                    if (required()) {
                        stop.run();
                    }
                    // Deferral is stored per version code, so a newer version ignores an older
                    // "Later". The default 0 means show at once; "Later" at time T stores T +
                    // 86,400,000 ms.
                    long defer = activity.getSharedPreferences("nordelix-app-update-ui", Context.MODE_PRIVATE)
                            .getLong("compact_defer_" + value.versionCode, 0L);
                    if (manual || required() || System.currentTimeMillis() >= defer) {
                        show();
                    }
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    checking = false;
                    if (manual) {
                        toast("Не удалось проверить обновления.");
                    }
                });
            }
        });
    }

    void show() {
        if (!resumed || release == null || activity.isDestroyed()) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Обновление Lunna VPN")
                .setMessage("Доступна версия " + release.versionName)
                .setCancelable(!required())
                .setPositiveButton("Скачать и установить", null);
        if (!required()) {
            // "Later" postpones the automatic prompt for this version by one day.
            builder.setNegativeButton("Позже", (ui, choice) -> activity.getSharedPreferences(
                        "nordelix-app-update-ui", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("compact_defer_" + release.versionCode,
                            System.currentTimeMillis() + 24L * 60L * 60L * 1000L)
                    .apply());
        }
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!required());
        // Buttons exist only after the dialog is shown, so the click handler is attached here and
        // the current snapshot is applied immediately.
        dialog.setOnShowListener(ui -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                AppUpdateManager.Snapshot snapshot = manager.snapshot();
                // A file already marked READY is installed; any other phase starts or resumes the
                // download, while changed() disables the button during DOWNLOADING and VERIFYING.
                if (snapshot != null && snapshot.phase == AppUpdateManager.Phase.READY) {
                    install();
                } else {
                    manager.download();
                }
            });
            changed(manager.snapshot());
        });
        dialog.show();
    }

    /**
     * Snapshots whose release is not newer than this build are ignored; otherwise the release is
     * adopted even with no dialog shown, so a later install() uses it.
     */
    private void changed(AppUpdateManager.Snapshot snapshot) {
        if (snapshot == null || !snapshot.release.isAvailable(BuildConfig.VERSION_CODE)) {
            return;
        }
        release = snapshot.release;
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        boolean progress = snapshot.phase == AppUpdateManager.Phase.DOWNLOADING
                || snapshot.phase == AppUpdateManager.Phase.VERIFYING;
        // READY shows the install label, DOWNLOADING or VERIFYING a loading label, any other phase
        // the download label.
        String button = snapshot.phase == AppUpdateManager.Phase.READY ? "Установить"
                : progress ? "Загрузка…" : "Скачать и установить";
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(button);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!progress && !installing);
        // An empty manager message falls back to the plain version text.
        dialog.setMessage(snapshot.message.isEmpty() ? "Доступна версия " + release.versionName
                : snapshot.message);
    }

    private void install() {
        if (installing || !resumed || release == null) {
            return;
        }
        // From Android O the app needs the unknown-sources permission; the pending flag survives
        // the trip to settings so resume() can retry if result() is not reached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            activity.getSharedPreferences("nordelix-app-update-ui", Context.MODE_PRIVATE)
                    .edit().putBoolean("compact_permission_pending", true).apply();
            try {
                activity.startActivityForResult(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())), PERMISSION);
            } catch (RuntimeException error) {
                toast("Разрешите установку обновлений из NordeLix в настройках Android.");
            }
            return;
        }
        // Set before verification so repeated taps cannot start a second verification; cleared
        // when the callback runs.
        installing = true;
        manager.verifyForInstall(release, (file, message) -> {
            installing = false;
            if (!resumed || activity.isDestroyed()) {
                return;
            }
            // A null file means verification failed and the message explains why.
            if (file == null) {
                toast(message);
                return;
            }
            try {
                // The file is exposed through a FileProvider content URI under the package name
                // plus ".updates", since the installer cannot read the app's private storage
                // directly.
                Uri uri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".updates", file);
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // ClipData carries the same URI so the read grant flag applies to it.
                intent.setClipData(ClipData.newRawUri("NordeLix update", uri));
                activity.startActivityForResult(intent, INSTALL);
            } catch (RuntimeException error) {
                toast("Не удалось открыть установщик. Повторите попытку.");
            }
        });
    }

    /**
     * Only the settings return continues the install, and only if permission was actually granted.
     */
    void result(int code) {
        if (code == PERMISSION && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls())) {
            install();
        }
    }

    private void toast(String text) {
        if (!activity.isDestroyed()) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }
}
