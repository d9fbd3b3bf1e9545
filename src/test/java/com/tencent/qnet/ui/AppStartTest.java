/*
 * Each test starts MainActivity through Robolectric and watches its effects from outside. The
 * shadow application records started services in order, and the shadow activity records activities
 * started for a result. Settings are checked both through GlobalSettings and in the stored
 * SharedPreferences file.
 */
package com.tencent.qnet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tencent.qnet.R;
import com.tencent.qnet.TestApps;
import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.ui.float_window.FWService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The app start, the settings, picking the app under test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the next recorded service off the queue, so calls in a row see services in start
     * order; null means none is left.
     */
    private String nextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void launcherStartsBothServicesWhenAllowed() {
        // A null prepare result means consent was already given. onCreate then calls
        // onActivityResult itself, and both services start without any dialog.
        ShadowVpnService.setPrepareResult(null);
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertSame(app, QnetApplication.getContext());
        assertSame(activity, MainActivity.getMainActivity());
        // LocalVpnService comes first because onActivityResult starts it before it checks
        // overlays.
        assertEquals(LocalVpnService.class.getName(), nextStartedService());
        assertEquals(FWService.class.getName(), nextStartedService());
    }

    @Test
    public void launcherAsksForTheVpnAndTheOverlay() {
        // Without a preset prepare result, the consent screen is the first activity started for a
        // result.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // The VPN consent is refused: no VPN service, and the overlay is asked for next.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(nextStartedService());
        Intent overlay = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());

        // Returning from the overlay screen without the permission starts nothing. The same
        // cancelled result after the permission is granted starts FWService, because only the
        // permission is checked.
        shadow.receiveResult(overlay, Activity.RESULT_CANCELED, null);
        assertNull(nextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        shadow.receiveResult(overlay, Activity.RESULT_CANCELED, null);
        assertEquals(FWService.class.getName(), nextStartedService());
    }

    @Test
    public void settingsHaveDefaultsAndKeepWhatIsSaved() {
        GlobalSettings settings = GlobalSettings.getInstance();
        // These defaults are read before anything is saved: both windows shown, packet dump off,
        // no last login date and the expected default user name.
        assertTrue(settings.showFWCtrl());
        assertTrue(settings.showFWInfo());
        assertFalse(settings.dumpPcap());
        assertEquals("", settings.getLastLoginDate());
        assertEquals("test_user", settings.getUserName());

        settings.setShowFWCtrl(false);
        settings.setShowFWInfo(false);
        settings.setDumpPcap(true);
        settings.setLastLoginDate("2026-12-16");
        ((QnetApplication) app).getmSetting().edit().putString("nick", "tester").commit();

        assertFalse(settings.showFWCtrl());
        assertFalse(settings.showFWInfo());
        assertTrue(settings.dumpPcap());
        assertEquals("2026-12-16", settings.getLastLoginDate());
        assertEquals("tester", settings.getUserName());
        // The values land in the SETTINGS_PRES file under keys taken from string resources.
        // Reading them with the opposite defaults proves they were really stored.
        SharedPreferences stored = app.getSharedPreferences("SETTINGS_PRES", Context.MODE_PRIVATE);
        assertFalse(stored.getBoolean(app.getString(R.string.setting_key_fw_ctrl), true));
        assertTrue(stored.getBoolean(app.getString(R.string.setting_key_dump_pcap), false));
    }

    @Test
    public void appListShowsLaunchableAppsAndATapPicksTheProxyApp() throws Exception {
        TestApps.install("com.example.zebra", "zebra", true);
        TestApps.install("com.example.alpha", "Alpha", true);
        // This app has no launcher activity, so it must not be listed. The third row is this app's
        // own launcher entry.
        TestApps.install("com.example.service", "A Service", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView list = activity.findViewById(R.id.rv_apps);
        assertEquals(3, list.getAdapter().getItemCount());
        // Sorted by label with case ignored: Alpha, then this app's own entry, then zebra at index
        // 2.
        assertEquals("zebra", ((AppManagerAdapter) list.getAdapter()).getSectionTitle(2));
        View first = list.getChildAt(0);
        assertEquals("Alpha", ((TextView) first.findViewById(R.id.txt_app_label)).getText().toString());
        assertEquals("QNET", ((TextView) list.getChildAt(1).findViewById(R.id.txt_app_label)).getText().toString());
        assertEquals("com.example.alpha", ((TextView) first.findViewById(R.id.txt_app_pkg)).getText().toString());

        first.performClick();
        assertEquals("com.example.alpha", AppProxyManager.Instance.getProxyApp().getPkgName());
        // The click only requests a rebind. Measuring and laying out the list runs that rebind, so
        // the rows show the new check state.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertTrue(((RadioButton) list.getChildAt(0).findViewById(R.id.rb_proxy_app)).isChecked());
        assertFalse(((RadioButton) list.getChildAt(1).findViewById(R.id.rb_proxy_app)).isChecked());
    }
}
