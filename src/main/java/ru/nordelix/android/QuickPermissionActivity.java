/*
 * Headless trampoline that runs the quick toggle from a foreground activity, so the system VPN
 * consent dialog can be shown. When the toggle reports that consent is needed, it launches the
 * consent screen and toggles again once consent is granted. Errors hand off to CompactActivity.
 * The awaitingConsent flag, saved across recreation, prevents the completion callback from
 * finishing the activity while consent is pending.
 */
package ru.nordelix.android;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

/** Minimal consent trampoline for quick controls. */
public final class QuickPermissionActivity extends Activity {
    private boolean awaitingConsent;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Recreation while the VPN consent dialog is shown must not replay the toggle.
        awaitingConsent = saved != null && saved.getBoolean("awaiting_consent", false);
        if (!awaitingConsent) perform();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("awaiting_consent", awaitingConsent);
        super.onSaveInstanceState(state);
    }

    private void perform() {
        QuickControls.toggle(this, () -> {
            Intent consent = VpnService.prepare(this);
            // Consent already exists, so the toggle is retried immediately.
            if (consent == null) perform();
            else {
                awaitingConsent = true;
                startActivityForResult(consent, 73);
            }
        }, error -> {
            startActivity(new Intent(this, CompactActivity.class));
            finish();
        }, this::finishUnlessConsent);
    }

    private void finishUnlessConsent() {
        if (!awaitingConsent) finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared before deciding; a denied or cancelled consent closes the trampoline instead of
        // retrying.
        awaitingConsent = false;
        if (requestCode == 73 && resultCode == RESULT_OK) perform();
        else finish();
    }
}
