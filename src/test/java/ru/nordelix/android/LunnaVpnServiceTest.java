/*
 * Tests LunnaVpnService through Host.toggle, running against a stored subscription and checking
 * its published state and its notification. Some tests change the StandInServer's subscriptions
 * while the VPN runs, to cover reverification and lease expiry. Another writes to the tun device
 * from ShadowVpnBuilder to check the rate readout.
 */
package ru.nordelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.nordelix.stubs.ShadowVpnBuilder;
import ru.nordelix.stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LunnaVpnServiceTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.fresh();
    }

    private String notice() {
        // Reads notification 1. String.valueOf turns missing text into "null".
        Notification shown = shadowOf(Host.app().getSystemService(NotificationManager.class))
                .getNotification(1);
        return String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void showsLiveRatesOfThePacketsInTheInterface() throws Exception {
        Host.stored();
        Host.toggle("running");
        Host.passes(Duration.ofSeconds(1));
        // Five writes of 1,000 bytes are 5,000 bytes, which the readout shows as the upload rate
        // over the next second. The real sleep lets the reader see them before the clock moves.
        try (FileOutputStream tun = new FileOutputStream(ShadowVpnBuilder.device())) {
            for (int i = 0; i < 5; i++) tun.write(new byte[1_000]);
        }
        Thread.sleep(500);
        Host.passes(Duration.ofSeconds(1));
        assertEquals("↓ 0 Б/с   ↑ 5.0 КБ/с", notice());
        Host.toggle("stopped");
        assertEquals("", LunnaVpnService.current().error);
    }

    @Test
    public void stopsWhenTheSubscriptionIsDeniedOnReverification() throws Exception {
        String link = Host.stored();
        Host.toggle("running");
        // The token is the path after the last slash. Removing it makes the next check denied.
        server.subscriptions.remove(link.substring(link.lastIndexOf('/') + 1));
        Host.passes(Duration.ofSeconds(30));
        Host.await(() -> !LunnaVpnService.current().active());
        assertEquals("subscription_unavailable", LunnaVpnService.current().error);
    }

    @Test
    public void stopsWhenTheLeaseExpiresWithoutAVerification() throws Exception {
        String link = Host.stored();
        Host.toggle("running");
        // Broken profile content is not a denial, so the service keeps running. The loop advances
        // in 5-second steps up to 95 seconds, with real sleeps for background checks, and stops
        // early once the service is inactive.
        server.subscriptions.put(link.substring(link.lastIndexOf('/') + 1),
                new StandInServer.Subscription("not json", Map.of()));
        for (int second = 0; second < 95 && LunnaVpnService.current().active(); second += 5) {
            Host.passes(Duration.ofSeconds(5));
            Thread.sleep(100);
        }
        Host.await(() -> !LunnaVpnService.current().active());
        assertEquals("invalid_subscription_profile", LunnaVpnService.current().error);
    }

    @Test
    public void refusesToStartOnADeniedSubscription() throws Exception {
        Host.stored();
        // With no subscriptions left, starting is refused, and both the error and the label carry
        // the code.
        server.subscriptions.clear();
        Host.toggle("stopped");
        assertEquals("subscription_unavailable", LunnaVpnService.current().error);
        assertTrue(LunnaVpnService.current().label().contains("subscription_unavailable"));
    }
}
