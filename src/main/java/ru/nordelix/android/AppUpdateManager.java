/*
 * Downloads, checks and stages one app update APK at a time, and reports progress to a single
 * listener. The object is a process-wide singleton. Its single worker thread runs every change to
 * `release` and `downloadId`, and it polls `DownloadManager` each second. An offered release
 * starts at AVAILABLE. `download` then queues a job into the external files dir. Polling tracks
 * that job, and on success it copies the file into internal storage while hashing it, then checks
 * package name, version code and signers before reaching READY. `verifyForInstall` repeats those
 * checks before handing the file to the caller. The release and job id are kept in
 * `SharedPreferences` so `restore` can resume after a restart.
 */
package ru.nordelix.android;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class AppUpdateManager {
    interface Listener { void onUpdateChanged(Snapshot state); }
    interface InstallCallback { void onResult(File apk, String error); }

    enum Phase { AVAILABLE, DOWNLOADING, VERIFYING, READY, ERROR }

    /**
     * Immutable state passed to listeners. `downloaded` and `total` are byte counts, set to zero
     * in phases that carry no progress. `total` comes straight from `DownloadManager`, which
     * reports -1 while the size is unknown.
     */
    static final class Snapshot {
        final AppUpdateRelease release;
        final Phase phase;
        final long downloaded, total;
        final String message;

        Snapshot(AppUpdateRelease release, Phase phase, long downloaded, long total, String message) {
            this.release = release;
            this.phase = phase;
            this.downloaded = downloaded;
            this.total = total;
            this.message = message;
        }
    }

    private static AppUpdateManager instance;

    private final Context context;
    private final DownloadManager downloads;
    private final SharedPreferences prefs;
    /**
     * Listener calls are posted here so they always run on the main looper, never on the worker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Being single-threaded, this executor keeps `offer`, `download`, `restore` and the polling
     * task from overlapping, which is why `release` and `downloadId` need no locks.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private Listener listener;
    private AppUpdateRelease release;
    /**
     * -1 means no `DownloadManager` job is in flight; the value is persisted under `download_id`.
     */
    private long downloadId = -1L;
    /**
     * Volatile because the worker writes it while the main thread and callers read it.
     */
    private volatile Snapshot snapshot;

    static synchronized AppUpdateManager get(Context context) {
        // Only the application context is kept, so the singleton does not hold on to the caller's
        // context.
        if (instance == null) instance = new AppUpdateManager(context.getApplicationContext());
        return instance;
    }

    private AppUpdateManager(Context context) {
        this.context = context;
        downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        prefs = context.getSharedPreferences("nordelix-app-updates", Context.MODE_PRIVATE);
        // `restore` is queued before the polling task, and the single thread makes it finish
        // before the first poll, one second later.
        worker.execute(this::restore);
        worker.scheduleWithFixedDelay(this::pollDownload, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Only one listener is kept, and a new one replaces the old. The current snapshot reaches it
     * at once on the calling thread; later updates arrive via the main looper.
     */
    void observe(Listener next) {
        listener = next;
        if (snapshot != null) next.onUpdateChanged(snapshot);
    }

    /**
     * The listener is cleared only if `target` is still the registered one, so a stale observer
     * detaching late cannot remove its replacement.
     */
    void stopObserving(Listener target) {
        if (listener == target) listener = null;
    }

    Snapshot snapshot() { return snapshot; }

    /**
     * Releases that are not newer than the installed build are ignored. If version, hash and URL
     * all match the current release, any download or verified file is kept. Otherwise old
     * artifacts are discarded and the flow restarts at AVAILABLE.
     */
    void offer(AppUpdateRelease next) {
        worker.execute(() -> {
            if (!next.isAvailable(BuildConfig.VERSION_CODE)) return;
            if (release != null && release.identity().equals(next.identity())) {
                release = next;
                persist();
                // The current phase is re-emitted so listeners see the refreshed release fields
                // without losing progress.
                if (snapshot != null) emit(snapshot.phase, snapshot.downloaded, snapshot.total, snapshot.message);
                return;
            }
            clearArtifacts();
            release = next;
            persist();
            emit(Phase.AVAILABLE, 0, 0, "");
        });
    }

    void withdraw() {
        worker.execute(() -> {
            clearArtifacts();
            release = null;
            prefs.edit().clear().apply();
            // The snapshot is dropped without an emit, so the listener gets no notification of the
            // withdrawal.
            snapshot = null;
        });
    }

    void download() {
        worker.execute(() -> {
            // Nothing happens if there is no release, a job is already queued, or a verified APK
            // is already READY.
            if (release == null || downloadId != -1L
                    || snapshot != null && snapshot.phase == Phase.READY) return;
            try {
                release.validateDownload();
                if (downloads == null) throw new IOException("download_manager_unavailable");
                // Any leftover file at the fixed destination is removed, so the new job writes to
                // the same path that `clearArtifacts` deletes.
                File old = externalDownload();
                if (old == null) throw new IOException("update_storage_unavailable");
                if (old.exists() && !old.delete()) throw new IOException("update_storage_unavailable");
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(release.downloadUrl))
                        .setTitle("ExampleApp " + release.versionName)
                        .setDescription("Загрузка обновления приложения")
                        .setMimeType("application/octet-stream")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                        .setAllowedOverRoaming(false)
                        .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                                "app-updates/update.download");
                downloadId = downloads.enqueue(request);
                // The job id must be committed so a restart can find the job. If the commit fails,
                // the job is cancelled and its files deleted before reporting the error.
                if (!persist()) {
                    clearArtifacts();
                    throw new IOException("update_storage_unavailable");
                }
                emit(Phase.DOWNLOADING, 0, 0, "Загрузка обновления…");
            } catch (Exception e) { fail(e); }
        });
    }

    /**
     * Runs only when `expected` matches the current release and the phase is READY. The staged APK
     * is hashed and inspected again, since it sat on disk after its first check. The result goes
     * to `callback` on the main thread, as either the file with an empty error or null with a user
     * message. On failure, every artifact is deleted.
     */
    void verifyForInstall(AppUpdateRelease expected, InstallCallback callback) {
        worker.execute(() -> {
            try {
                if (release == null || !release.identity().equals(expected.identity())
                        || snapshot == null || snapshot.phase != Phase.READY) {
                    throw new IOException("update_not_ready");
                }
                emit(Phase.VERIFYING, 0, 0, "Проверяем файл перед установкой…");
                File apk = verifiedApk();
                verifyFile(context, apk, release, BuildConfig.VERSION_CODE);
                emit(Phase.READY, apk.length(), apk.length(), "Обновление готово к установке");
                main.post(() -> callback.onResult(apk, ""));
            } catch (Exception e) {
                clearArtifacts();
                fail(e);
                main.post(() -> callback.onResult(null, friendlyError(e)));
            }
        });
    }

    private void restore() {
        try {
            int version = prefs.getInt("version", 0);
            // A stored version at or below the installed one, including 0 when nothing is stored,
            // means the update is gone or already installed. For example, stored 25 with installed
            // 25 is cleared. The id is loaded first so `clearArtifacts` can cancel its job.
            if (version <= BuildConfig.VERSION_CODE) {
                downloadId = prefs.getLong("download_id", -1L);
                clearArtifacts();
                prefs.edit().clear().apply();
                return;
            }
            downloadId = prefs.getLong("download_id", -1L);
            release = new AppUpdateRelease(version, prefs.getInt("minimum", 0),
                    prefs.getString("name", ""), prefs.getString("url", ""), prefs.getString("sha", ""),
                    prefs.getString("status", ""), prefs.getString("channel", ""));
            release.validateDownload();
            File verified = verifiedApk();
            // With no job but a verified file present, the file is checked again and reported
            // READY. Otherwise the phase is AVAILABLE or DOWNLOADING, and polling runs at once
            // instead of waiting one second.
            if (downloadId == -1L && verified.isFile()) {
                emit(Phase.VERIFYING, 0, 0, "Проверяем загруженное обновление…");
                verifyFile(context, verified, release, BuildConfig.VERSION_CODE);
                emit(Phase.READY, verified.length(), verified.length(), "Обновление готово к установке");
            } else {
                emit(downloadId == -1L ? Phase.AVAILABLE : Phase.DOWNLOADING, 0, 0, "");
                pollDownload();
            }
        } catch (Exception e) {
            clearArtifacts();
            fail(e);
        }
    }

    private void pollDownload() {
        // Runs each second on the worker and does nothing unless a job and a release exist. If the
        // job's row has gone, for example after the user removes the download, it counts as a
        // failure.
        if (downloadId == -1L || release == null) return;
        try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor == null || !cursor.moveToFirst()) throw new IOException("download_missing");
            // A negative progress count is clamped to 0. A `total` of -1 passes the size cap.
            long downloaded = Math.max(0, cursor.getLong(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            if (downloaded > AppUpdateRelease.MAX_APK_BYTES || total > AppUpdateRelease.MAX_APK_BYTES) {
                throw new IOException("update_too_large");
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                verifyDownload(total);
            } else if (status == DownloadManager.STATUS_FAILED) {
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                throw new IOException(reason == DownloadManager.ERROR_INSUFFICIENT_SPACE
                        ? "update_insufficient_space" : "download_failed");
            } else {
                emit(Phase.DOWNLOADING, downloaded, total,
                        status == DownloadManager.STATUS_PAUSED
                                ? "Загрузка приостановлена. Проверьте подключение к интернету."
                                : "Загрузка обновления…");
            }
        } catch (Exception e) {
            // Any failure cancels the job and sets `downloadId` to -1, so later ticks return early
            // until a new download is queued.
            clearArtifacts();
            fail(e);
        }
    }

    /**
     * Copies the finished download into internal storage as `verified.part`, hashing it on the
     * way, then inspects the archive. Only after both checks is the file renamed to `update.apk`,
     * so that name only ever holds a file that passed.
     */
    private void verifyDownload(long total) throws Exception {
        release.validateDownload();
        emit(Phase.VERIFYING, 0, total, "Проверяем безопасность обновления…");
        File target = verifiedApk();
        File targetDir = target.getParentFile();
        if (!targetDir.isDirectory() && !targetDir.mkdirs()) throw new IOException("update_storage_unavailable");
        // Keep 16 MiB of headroom beyond the APK size.
        if (total > 0 && targetDir.getUsableSpace() < total + 16L * 1024L * 1024L) {
            // For a 100 MiB download, fewer than 116 MiB usable ends here. A total of 0 or -1
            // skips the check.
            throw new IOException("update_insufficient_space");
        }
        File part = new File(targetDir, "verified.part");
        try (ParcelFileDescriptor.AutoCloseInputStream input = new ParcelFileDescriptor.AutoCloseInputStream(
                downloads.openDownloadedFile(downloadId));
             FileOutputStream output = new FileOutputStream(part)) {
            AppUpdateRelease.copyVerified(input, output, release.sha256, AppUpdateRelease.MAX_APK_BYTES);
            // Syncing forces the bytes to storage before the rename makes the file count as
            // verified.
            output.getFD().sync();
        }
        verifyArchive(context, part, release, BuildConfig.VERSION_CODE);
        if (!part.renameTo(target)) throw new IOException("update_storage_unavailable");
        // The job is removed and the id reset only after the rename. The id, persisted as -1,
        // sends a later `restore` down the READY path.
        downloads.remove(downloadId);
        downloadId = -1L;
        if (!persist()) throw new IOException("update_storage_unavailable");
        emit(Phase.READY, target.length(), target.length(), "Обновление готово к установке");
    }

    static void verifyFile(Context context, File apk, AppUpdateRelease expected, int installed) throws Exception {
        expected.validateDownload();
        try (FileInputStream input = new FileInputStream(apk)) {
            // The hash is computed by copying into a stream that discards everything.
            AppUpdateRelease.copyVerified(input, new OutputStream() {
                @Override public void write(int value) {}
                @Override public void write(byte[] buffer, int offset, int count) {}
            }, expected.sha256, AppUpdateRelease.MAX_APK_BYTES);
        }
        verifyArchive(context, apk, expected, installed);
    }

    /**
     * Passes only if the archive's package name equals this app's, its version code equals the
     * release's and exceeds `installed`, and its signer set equals the installed app's. For
     * example, code 26 with expected 26 and installed 25 passes, while 25 fails. Set comparison
     * ignores order and duplicates. API 28 and above use signing certificates; older versions use
     * legacy signatures.
     */
    static void verifyArchive(Context context, File apk, AppUpdateRelease expected, int installed)
            throws Exception {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageManager manager = context.getPackageManager();
        PackageInfo candidate = manager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo current = manager.getPackageInfo(context.getPackageName(), flags);
        if (candidate == null || !context.getPackageName().equals(candidate.packageName)) {
            throw new IOException("update_package_mismatch");
        }
        long candidateCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? candidate.getLongVersionCode()
                : candidate.versionCode;
        if (candidateCode != expected.versionCode || candidateCode <= installed) {
            throw new IOException("update_version_mismatch");
        }
        Signature[] candidateCerts = signers(candidate);
        Signature[] currentCerts = signers(current);
        if (candidateCerts == null || currentCerts == null || candidateCerts.length == 0
                || currentCerts.length == 0 || !new HashSet<>(Arrays.asList(candidateCerts))
                .equals(new HashSet<>(Arrays.asList(currentCerts)))) {
            throw new IOException("update_signature_mismatch");
        }
    }

    private static Signature[] signers(PackageInfo info) {
        // Returns null when the package info carries no signing data, which `verifyArchive` treats
        // as a mismatch.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.signingInfo == null ? null
                : info.signingInfo.getApkContentsSigners() : info.signatures;
    }

    private File verifiedApk() {
        return new File(context.getFilesDir(), "app-updates/update.apk");
    }

    private File externalDownload() {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return directory == null ? null : new File(directory, "app-updates/update.download");
    }

    /**
     * Errors while removing the job are swallowed, and failed file deletes are ignored, so cleanup
     * always runs to the end. Only `download_id` is removed from prefs; the release fields stay.
     */
    private void clearArtifacts() {
        if (downloadId != -1L && downloads != null) {
            try { downloads.remove(downloadId); } catch (RuntimeException ignored) {}
        }
        downloadId = -1L;
        verifiedApk().delete();
        new File(context.getFilesDir(), "app-updates/verified.part").delete();
        File external = externalDownload();
        if (external != null) external.delete();
        prefs.edit().remove("download_id").apply();
    }

    /**
     * Uses `commit` so the caller learns synchronously whether the write succeeded. It returns
     * false when there is no release.
     */
    private boolean persist() {
        if (release == null) return false;
        return prefs.edit()
                .putInt("version", release.versionCode)
                .putInt("minimum", release.minimumVersionCode)
                .putString("name", release.versionName)
                .putString("url", release.downloadUrl)
                .putString("sha", release.sha256)
                .putString("status", release.status)
                .putString("channel", release.channel)
                .putLong("download_id", downloadId)
                .commit();
    }

    private void fail(Exception e) { emit(Phase.ERROR, 0, 0, friendlyError(e)); }

    /**
     * The snapshot is stored immediately, but delivery is posted. The listener is read at delivery
     * time, so one that has detached gets no queued updates.
     */
    private void emit(Phase phase, long downloaded, long total, String message) {
        Snapshot state = new Snapshot(release, phase, downloaded, total, message);
        snapshot = state;
        main.post(() -> {
            Listener current = listener;
            if (current != null) current.onUpdateChanged(state);
        });
    }

    /**
     * Maps internal error codes by substring. For example, `update_checksum_mismatch` gets the
     * verification message, while `update_too_large` and `download_failed` get the generic network
     * message.
     */
    private static String friendlyError(Exception e) {
        String text = e.getMessage() == null ? "" : e.getMessage();
        if (text.contains("insufficient_space") || text.contains("No space left")) {
            return "Недостаточно свободного места. Освободите место и попробуйте снова.";
        }
        if (text.contains("mismatch") || text.contains("invalid_release") || text.contains("untrusted")) {
            return "Файл обновления не прошёл проверку. Установка отменена. "
                    + "Попробуйте загрузить его снова.";
        }
        return "Не удалось загрузить обновление. Проверьте интернет и попробуйте снова.";
    }
}
