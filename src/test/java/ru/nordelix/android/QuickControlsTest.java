/*
 * Tests the controls outside the main screen: the Quick Settings tile, the home-screen widget, and
 * QuickPermissionActivity, which asks for VPN consent. Each control toggles through QuickControls.
 * Host.runServices then delivers the started command to LunnaVpnService, and the test waits for
 * the rendered result: tile state and description, or widget description and drawable resource.
 */
package ru.nordelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class QuickControlsTest {
    @Before
    public void setUp() throws Exception {
        Host.fresh();
    }

    @Test
    public void tileShowsTheStateAndTogglesOnClick() throws Exception {
        Host.stored();
        LunnaTileService service = Robolectric.buildService(LunnaTileService.class).create().get();
        Tile tile = service.getQsTile();
        // Starts listening, then waits for the loaded state. The subtitle shows the stored mode
        // title.
        service.onStartListening();
        Host.await(() -> tile.getState() == Tile.STATE_INACTIVE);
        assertEquals("Основной", tile.getSubtitle());

        service.onClick();
        Host.runServices();
        Host.await(() -> tile.getState() == Tile.STATE_ACTIVE);
        assertEquals("Lunna VPN. Подключено · Основной", tile.getContentDescription());
        service.onClick();
        Host.runServices();
        Host.await(() -> tile.getState() == Tile.STATE_INACTIVE);

        // A state built from null makes the tile unavailable.
        service.update(QuickControls.State.from(null));
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getState());
        // On errors the tile opens these; Robolectric has no host for startActivityAndCollapse.
        assertEquals(CompactActivity.class.getName(), shadowOf(QuickControls.open(service, false))
                .getSavedIntent().getComponent().getClassName());
        assertEquals(QuickPermissionActivity.class.getName(), shadowOf(QuickControls.open(service, true))
                .getSavedIntent().getComponent().getClassName());
    }

    private static View widget(int id) {
        // Finds the power button inside the view rendered for this widget id.
        return shadowOf(AppWidgetManager.getInstance(Host.app())).getViewFor(id).findViewById(R.id.widget_power);
    }

    private static void assertWidget(int id, String description, int background) {
        Host.await(() -> widget(id).getContentDescription().toString().equals(description));
        // Checks the background by the drawable resource it was created from.
        assertEquals(background, shadowOf(widget(id).getBackground()).getCreatedFromResId());
    }

    @Test
    public void widgetRendersByStateTogglesAndResetsAfterBoot() throws Exception {
        Host.stored();
        ComponentName provider = new ComponentName(Host.app(), LunnaWidgetProvider.class);
        // Binds widget id 7 to the provider. The update broadcast then renders it.
        int id = 7;
        shadowOf(AppWidgetManager.getInstance(Host.app())).bindAppWidgetId(id, provider);
        Host.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        assertWidget(id, "Lunna VPN. Отключено. Включить VPN", R.drawable.widget_power_off);

        widget(id).performClick();
        // The click starts the service asynchronously. The test waits until the intent is queued,
        // because runServices would otherwise find nothing.
        Host.await(() -> shadowOf(Host.app()).peekNextStartedService() != null);
        Host.runServices();
        assertWidget(id, "Lunna VPN. Подключено · Основной. Выключить VPN", R.drawable.widget_power_on);
        widget(id).performClick();
        Host.await(() -> shadowOf(Host.app()).peekNextStartedService() != null);
        Host.runServices();
        assertWidget(id, "Lunna VPN. Отключено. Включить VPN", R.drawable.widget_power_off);

        // A snapshot left from before a reboot is reset.
        QuickControls.accept(Host.app(), new QuickControls.State("running", "Основной", "", 1L));
        assertWidget(id, "Lunna VPN. Подключено · Основной. Выключить VPN", R.drawable.widget_power_on);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(provider));
        assertWidget(id, "Lunna VPN. Отключено. Включить VPN", R.drawable.widget_power_off);
    }

    @Test
    public void widgetOpensTheAppAfterAFailedToggleUntilOneSucceeds() throws Exception {
        Host.stored();
        // A minimum version of 26 makes the toggle fail, and the widget sets open_activity. After
        // the minimum is cleared, a successful toggle must remove that flag.
        Host.app().getSharedPreferences("nordelix", 0).edit().putInt("min_supported_version_code", 26).commit();
        Host.app().sendBroadcast(new Intent("ru.nordelix.android.QUICK_TOGGLE")
                .setComponent(new ComponentName(Host.app(), LunnaWidgetProvider.class)));
        Host.await(() -> Host.app().getSharedPreferences("quick-controls", 0).getBoolean("open_activity", false));
        Host.app().getSharedPreferences("nordelix", 0).edit().clear().commit();
        Host.toggle("running");
        assertTrue(!Host.app().getSharedPreferences("quick-controls", 0).contains("open_activity"));
        Host.toggle("stopped");
    }

    @Test
    public void trampolineAsksForConsentThenToggles() throws Exception {
        Host.stored();
        // prepare now returns a consent intent, which the activity starts for a result. The
        // prepare result is cleared before answering RESULT_OK, so the toggle can then proceed.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        Activity activity = Robolectric.buildActivity(QuickPermissionActivity.class).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.net.vpn.CONSENT", consent.intent.getAction());
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Host.runServices();
        Host.await(() -> LunnaVpnService.current().running());
        assertTrue(activity.isFinishing());
        Host.toggle("stopped");
    }

    @Test
    public void trampolineOpensTheAppOnAnError() {
        // Nothing is stored, so the toggle fails. The trampoline then opens CompactActivity and
        // finishes.
        Activity activity = Robolectric.buildActivity(QuickPermissionActivity.class).setup().get();
        assertEquals(CompactActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
