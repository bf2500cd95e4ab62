/*
 * Acts as the phone around the app in a test. fresh() resets static state the app keeps between
 * tests and starts the StandInServer. stored() and paidLink() set up subscriptions. runServices()
 * hands the started intents to one LunnaVpnService controller. await() and passes() advance the
 * main looper. fresh() clears the shared service controller, so each test should call it first.
 */
package ru.nordelix.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import ru.nordelix.stubs.StandInServer;

/** What the phone does around the app in a test: a fresh process, started services, time. */
final class Host {
    /**
     * Two profiles: "Основной", with one vless outbound that the routing rule targets, and
     * "Smart", with hysteria and vless outbounds. Both keep the dns, outbounds and routing shape
     * the decode tests require.
     */
    static final String PROFILES = "[{\"remarks\":\"Основной\",\"dns\":{\"servers\":[\"1.1.1.1\"]},"
            + "\"outbounds\":[{\"protocol\":\"vless\",\"tag\":\"proxy\"},{\"protocol\":\"freedom\"}],"
            + "\"routing\":{\"rules\":[{\"type\":\"field\",\"outboundTag\":\"proxy\"}]}},"
            + "{\"remarks\":\"Smart\",\"dns\":{\"servers\":[\"1.1.1.1\"]},\"outbounds\":"
            + "[{\"protocol\":\"hysteria\"},{\"protocol\":\"vless\"}],\"routing\":{\"rules\":[]}}]";
    /**
     * Created on the first runServices call and reused, so later commands reach the same service
     * instance.
     */
    private static ServiceController<LunnaVpnService> service;

    private Host() {}

    /** A new process, its VPN consent given: the stand-in server up, no earlier test's state. */
    static StandInServer fresh() throws Exception {
        // Static fields outlive a test. Each is set back to a starting value: no update manager, a
        // stopped VPN, an unknown cached state, and no telemetry session.
        ReflectionHelpers.setStaticField(AppUpdateManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LunnaVpnService.class, "current",
                new QuickControls.State("stopped", "", "", 0L));
        ReflectionHelpers.setStaticField(QuickControls.class, "cached",
                new QuickControls.State("unknown", "", "", 0L));
        ReflectionHelpers.setStaticField(AppTelemetry.class, "lastApp", -1L);
        ReflectionHelpers.setStaticField(AppTelemetry.class, "session", null);
        service = null;
        // A null prepare result means VPN consent is already given.
        ShadowVpnService.setPrepareResult(null);
        StandInServer server = StandInServer.start();
        server.release(25, 21, "0.6.0-beta4.2", "lunna-25.apk");
        return server;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers a paid subscription (tests only) and returns its link. */
    static String paidLink(String profiles, Map<String, String> headers) throws Exception {
        // A random UUID without dashes gives a fresh 32-character token on every call.
        String token = UUID.randomUUID().toString().replace("-", "");
        StandInServer.start().subscriptions.put(token, new StandInServer.Subscription(profiles, headers));
        return "https://bot.vpn-provider.example/sub/" + token;
    }

    /** A stored paid link with the main mode chosen, as the screen leaves them. */
    static String stored() throws Exception {
        String link = paidLink(PROFILES, Map.of());
        new SubscriptionStore(app()).save(link);
        // commit writes synchronously, so the screen reads this choice as soon as it opens.
        app().getSharedPreferences("nordelix-compact", 0).edit().putString("selected_mode", "main")
                .putString("selected_title", "Основной").commit();
        return link;
    }

    /** Hands the services that the app started to a service, as Android does. */
    static void runServices() {
        Intent next;
        // Drains every started intent. The first one builds and creates the service, and each one
        // then gets startCommand with flags 0 and start id 1.
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(LunnaVpnService.class, next).create();
            service.withIntent(next).startCommand(0, 1);
        }
    }

    static LunnaVpnService service() {
        // Throws if runServices has not created a service since fresh().
        return service.get();
    }

    /** Toggles through QuickControls and waits for the state that follows. */
    static void toggle(String expected) {
        // fresh() granted consent, so a consent request or an error fails the test.
        QuickControls.toggle(app(), () -> fail("consent"), error -> fail(error), () -> {});
        runServices();
        await(() -> LunnaVpnService.current().state.equals(expected));
    }

    static void await(BooleanSupplier done) {
        // Polls up to 500 times with 20 ms sleeps, about ten seconds in real time. Each round
        // first runs the main looper's pending work, and the real sleep lets background threads
        // progress.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
        fail("timed out");
    }

    static void passes(Duration time) {
        // Moves the main looper's clock forward and runs tasks that fall due, without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The view showing the given text, found as a person finds it. */
    static <T extends View> T view(View root, Class<T> type, String text) {
        // Searches depth-first and returns the first match in child order. Text matches as a
        // prefix, and null matches any view of the type; a non-null text requires the type to be a
        // TextView.
        if (type.isInstance(root) && (text == null
                || ((TextView) root).getText().toString().startsWith(text))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = view(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
