/*
 * Tests the in-app update flow under Robolectric, from the automatic prompt to the install intent.
 * Each test resets process state with Host.fresh, publishes releases on the StandInServer, opens
 * CompactActivity and drives the dialogs it shows. For the download, the test acts as the phone:
 * download() writes the requested file, the Downloads provider serves it, and signers() makes the
 * package manager report signers that match the app's. Host.await runs the main looper between
 * steps, so background checks and downloads advance before each assertion.
 */
package ru.nordelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import ru.nordelix.stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * A new StandInServer is set up before each test, and each test adds the releases it needs.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Host.fresh also publishes release 25 with minimum 21, so every test starts from that
        // baseline.
        server = Host.fresh();
    }

    /** The system's downloads provider, which serves what DownloadManager fetched. */
    public static final class Downloads extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. download() sets this
         * file and openFile serves it.
         */
        static File file;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri and mode, so every read returns the last downloaded file, read-only.
         * download() must run first, or there is no file to open.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The other provider operations return null or zero.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** What the phone does for the download: fetches the file and marks it done. */
    private static void download(DownloadManager manager, long id) throws Exception {
        // Finds the request the app enqueued by its id, writes the file to that request's
        // destination, and fetches the request's URI from the StandInServer over a real
        // connection.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        Downloads.file = new File(request.getDestination().getPath());
        // The destination directory may not exist yet, and FileOutputStream throws if it is
        // missing.
        Downloads.file.getParentFile().mkdirs();
        try (InputStream input = new URL(request.getUri().toString()).openStream();
             FileOutputStream output = new FileOutputStream(Downloads.file)) {
            input.transferTo(output);
        }
        // Setting size and bytes-so-far to the file length makes progress read as complete. The
        // status is then marked SUCCESSFUL.
        request.setTotalSize(Downloads.file.length());
        request.setBytesSoFar(Downloads.file.length());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    /** The signers that Robolectric's PackageManager can't read: the archive's match the app's. */
    private static void signers(File apk, String... paths) {
        // Gives the installed app and the parsed archive the same SigningInfo with one signature.
        // The archive info is then registered under each given path, so the app reads that signer
        // at every path.
        PackageManager manager = Host.app().getPackageManager();
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signing).setSignatures(new Signature[] {new Signature("0a0b0c")});
        shadowOf(manager).getInternalMutablePackageInfo(Host.app().getPackageName()).signingInfo = signing;
        // Parses the real apk that the stubs build produced. If that file can't be parsed, archive
        // is null and the next line throws.
        PackageInfo archive = manager.getPackageArchiveInfo(apk.getPath(), 0);
        archive.signingInfo = signing;
        // The test passes both the partial and the final file name under app-updates, so both can
        // be read for their signer.
        for (String path : paths) shadowOf(manager).setPackageArchiveInfo(path, archive);
    }

    /**
     * Waits for a dialog that is actually showing. A dismissed dialog stays the latest until a new
     * one appears, so this check keeps a stale one from being returned.
     */
    private static AlertDialog dialog() {
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void checksPromptsDownloadsVerifiesAndInstallsANewRelease() throws Exception {
        // Version 26 is above the baseline release 25. The minimum stays 21, unlike the
        // required-release test, so the prompt can be dismissed.
        server.release(26, 21, "0.6.1-beta5", "lunna-26.apk");
        File updates = new File(Host.app().getFilesDir(), "app-updates");
        signers(new File(System.getProperty("stubs.out"), "downloads/lunna-26.apk"),
                new File(updates, "verified.part").getPath(), new File(updates, "update.apk").getPath());
        // Reports that the app may request package installs.
        shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(true);
        // Registered under the downloads authority so that reads of the finished download reach
        // Downloads.openFile.
        Robolectric.setupContentProvider(Downloads.class, "downloads");
        Activity activity = Robolectric.buildActivity(CompactActivity.class).setup().get();

        AlertDialog prompt = dialog();
        assertEquals("Обновление Lunna VPN", shadowOf(prompt).getTitle().toString());
        // Declining defers release 26. The stored compact_defer_26 time must lie in the future.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.await(() -> !prompt.isShowing());
        assertTrue(activity.getSharedPreferences("nordelix-app-update-ui", 0).getLong("compact_defer_26", 0)
                > System.currentTimeMillis());
        // After the deferral, a manual check still opens the update dialog.
        Host.view(activity.findViewById(android.R.id.content), Button.class, "Проверить обновления").performClick();

        AlertDialog manual = dialog();
        Button positive = manual.getButton(AlertDialog.BUTTON_POSITIVE);
        // The first click starts the download. The app then stores download_id, and the default of
        // -1 means it has not been enqueued yet.
        positive.performClick();
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        Host.await(() -> activity.getSharedPreferences("nordelix-app-updates", 0).getLong("download_id", -1) >= 0);
        download(downloads, activity.getSharedPreferences("nordelix-app-updates", 0).getLong("download_id", -1));
        // After verification, the same positive button is relabelled for install and enabled
        // again.
        Host.await(() -> positive.getText().toString().equals("Установить") && positive.isEnabled());
        positive.performClick();

        // The install request must be ACTION_VIEW on the app's own content URI for update.apk,
        // with the apk MIME type.
        Host.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
        assertEquals("content://ru.nordelix.android.updates/app_updates/update.apk", install.intent.getDataString());
        assertEquals("application/vnd.android.package-archive", install.intent.getType());
    }

    @Test
    public void aRequiredReleaseDisconnectsAndRefusesToConnect() throws Exception {
        // Starts with a running VPN, then publishes release 26 as the minimum, which makes the
        // update required.
        Host.stored();
        Host.toggle("running");
        server.release(26, 26, "0.6.1-beta5", "lunna-26.apk");
        Robolectric.buildActivity(CompactActivity.class).setup();
        assertFalse(shadowOf(dialog()).isCancelable());
        // Delivers the command the app started to stop the VPN.
        Host.runServices();
        Host.await(() -> !LunnaVpnService.current().active());
        // A one-element array lets the lambda record the refusal code.
        String[] refused = new String[1];
        QuickControls.toggle(Host.app(), () -> {}, error -> refused[0] = error, () -> {});
        assertEquals("update_required", refused[0]);
    }

    @Test
    public void aManualCheckSaysTheAppIsUpToDate() throws Exception {
        // Only the baseline release exists. The stored min_supported_version_code shows the
        // automatic check has finished before the manual check, which should report the app as up
        // to date.
        Activity activity = Robolectric.buildActivity(CompactActivity.class).setup().get();
        View screen = activity.findViewById(android.R.id.content);
        Host.await(() -> activity.getSharedPreferences("nordelix", 0).contains("min_supported_version_code"));
        Host.view(screen, Button.class, "Проверить обновления").performClick();
        Host.await(() -> "У вас актуальная версия приложения".equals(ShadowToast.getTextOfLatestToast()));
    }
}
