/*
 * Tests the compact main screen the way a user drives it. Each test opens CompactActivity through
 * the launcher intent, finds views by type and leading text with Host.view, and clicks them.
 * Assertions read back the visible status texts, the SubscriptionStore and QuickControls. The
 * telemetry test also counts the events the StandInServer received for this installation's id.
 * Modes and VPN state load in the background, so the tests wait for them with Host.await.
 */
package ru.nordelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.nordelix.stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CompactActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.fresh();
    }

    /** The app as the launcher opens it. */
    private View open() {
        // Checks that the launcher entry point is CompactActivity before building the activity
        // with that same intent.
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        assertEquals(CompactActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(CompactActivity.class, launch).setup().get();
        return activity.findViewById(android.R.id.content);
    }

    private static void click(View screen, String text) {
        Host.view(screen, Button.class, text).performClick();
    }

    @Test
    public void opensOnTheStoredLinkItsChosenModeAndTheVpnState() throws Exception {
        String link = Host.stored();
        View screen = open();
        // Host.view matches on a prefix, so this finds the label that begins with the stored link.
        assertNotNull(Host.view(screen, TextView.class, "Подписка: " + link));
        assertNotNull(Host.view(screen, TextView.class, "Отключено"));
        // The radio label joins the profile title with its protocols and appears only after the
        // subscription loads. The plain-title lookups below match the same buttons by prefix.
        Host.await(() -> Host.view(screen, RadioButton.class, "Основной · VLESS") != null);
        assertTrue(Host.view(screen, RadioButton.class, "Основной").isChecked());
        assertFalse(Host.view(screen, RadioButton.class, "Smart").isChecked());
    }

    @Test
    public void savesShowsAndRemovesTheLinkAndRefusesABadOne() throws Exception {
        View screen = open();
        // With null text, this finds the first EditText on the screen.
        EditText field = Host.view(screen, EditText.class, null);
        // A plain-http link is refused with invalid_subscription_url, and the screen still shows
        // no subscription.
        field.setText("http://bot.vpn-provider.example/sub/abcdefghijklmnop");
        click(screen, "Сохранить ссылку");
        assertNotNull(Host.view(screen, TextView.class, "Ошибка: invalid_subscription_url"));
        assertNotNull(Host.view(screen, TextView.class, "Подписка не добавлена"));

        String link = Host.paidLink(Host.PROFILES, java.util.Map.of());
        // The surrounding spaces must be trimmed: the store should hold the bare link.
        field.setText(" " + link + " ");
        click(screen, "Сохранить ссылку");
        assertNotNull(Host.view(screen, TextView.class, "Подписка: " + link));
        assertEquals(link, new SubscriptionStore(Host.app()).load());
        assertTrue(QuickControls.hasSource(Host.app()));

        // Removing the link leaves an empty string in the store.
        click(screen, "Удалить ссылку");
        assertNotNull(Host.view(screen, TextView.class, "Подписка не добавлена"));
        assertEquals("", new SubscriptionStore(Host.app()).load());
    }

    @Test
    public void listsTheModesOfTheSubscriptionAndKeepsTheChoice() throws Exception {
        View screen = open();
        Host.view(screen, EditText.class, null).setText(Host.paidLink(Host.PROFILES, java.util.Map.of()));
        click(screen, "Сохранить ссылку");
        // The Smart profile's label lists both of its outbound protocols.
        Host.await(() -> Host.view(screen, RadioButton.class, "Smart · Hysteria2 · VLESS") != null);
        assertNotNull(Host.view(screen, RadioButton.class, "Основной · VLESS"));
        Host.view(screen, RadioButton.class, "Smart").performClick();
        // The chosen mode is persisted and can be read back through QuickControls.selectedTitle.
        assertEquals("Smart", QuickControls.selectedTitle(Host.app()));
    }

    @Test
    public void showsTheCodeOfADeniedSubscription() throws Exception {
        // This token is not registered on the server, so loading it is denied.
        new SubscriptionStore(Host.app()).save("https://bot.vpn-provider.example/sub/unpaid_token_123456");
        View screen = open();
        Host.await(() -> Host.view(screen, TextView.class, "Ошибка: subscription_unavailable") != null);
    }

    @Test
    public void connectsAndDisconnectsFromTheScreen() throws Exception {
        Host.stored();
        View screen = open();
        click(screen, "Подключить");
        Host.runServices();
        Host.await(() -> Host.view(screen, TextView.class, "Подключено · Основной") != null);
        click(screen, "Отключить");
        Host.runServices();
        Host.await(() -> Host.view(screen, Button.class, "Подключить") != null);
        assertNotNull(Host.view(screen, TextView.class, "Отключено"));
    }

    @Test
    public void refusesToConnectWithoutAChosenMode() throws Exception {
        View screen = open();
        // Without Host.stored no mode has been chosen, so connecting is refused with
        // missing_profile.
        click(screen, "Подключить");
        assertNotNull(Host.view(screen, TextView.class, "Ошибка: missing_profile"));
    }

    @Test
    public void sendsTelemetryUntilTheSwitchIsTurnedOff() throws Exception {
        Host.stored();
        View screen = open();
        // Opening the screen sends exactly one app_open.
        Host.await(() -> events("app_open") == 1);
        Host.toggle("running");
        // Sixteen seconds of looper time while the VPN runs yield one vpn_sample. After the stop,
        // the count is still one.
        Host.passes(Duration.ofSeconds(16));
        Host.await(() -> events("vpn_sample") == 1);
        Host.toggle("stopped");
        Host.await(() -> events("vpn_stop") == 1);
        assertEquals(events("vpn_sample"), 1);

        Switch telemetry = Host.view(screen, Switch.class, "Отправлять");
        assertTrue(telemetry.isChecked());
        // With telemetry off, the same run-and-stop cycle repeats. The real 300 ms sleep gives
        // background sends time, so a count still at one shows nothing new was sent.
        telemetry.performClick();
        assertFalse(AppTelemetry.enabled(Host.app()));
        Host.toggle("running");
        Host.passes(Duration.ofSeconds(16));
        Host.toggle("stopped");
        Thread.sleep(300);
        assertEquals(1, events("vpn_sample"));
    }

    /** This installation's events that reached the stand-in. */
    private long events(String name) {
        // Reads this installation's id from metrics.properties. If the file can't be read, the
        // count is 0, so awaits keep polling until the first event writes it.
        String id;
        try (FileInputStream input = new FileInputStream(
                new File(Host.app().getNoBackupFilesDir(), "metrics.properties"))) {
            Properties metrics = new Properties();
            metrics.load(input);
            id = metrics.getProperty("id");
        } catch (IOException error) {
            return 0;
        }
        // Counts only events with this name and id. optString gives "" for a missing key, and if
        // the id is null no event matches, so the count is 0.
        return server.telemetry.stream().filter(event -> event.optString("event").equals(name)
                && event.optString("installationId").equals(id)).count();
    }
}
