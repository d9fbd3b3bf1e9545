/*
 * Each test creates FWService instances through Robolectric, keeps their controllers in services
 * and inspects the service's window fields, views and layout params directly. Before each test,
 * MainActivity is built so AppProxyManager.Instance exists, and the first profile is reselected so
 * every test starts from Wi-Fi. After each test, every controller still listed is destroyed. A
 * test that destroys a service itself first removes it from the list, so no service is destroyed
 * twice.
 */
package com.tencent.qnet.ui.float_window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qnet.R;
import com.tencent.qnet.TestApps;
import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The floating control bar, the profile list, the info panel, the end.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<FWService>> services = new ArrayList<>();

    @Before
    public void launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
        ProposalManager.GetInstance().OnSelectedProfileChanged(0, false);
    }

    @After
    public void destroy() {
        for (ServiceController<FWService> service : services)
            service.destroy();
    }

    private FWService create() {
        // Only create runs, not startCommand, so every window a test inspects was set up in
        // onCreate.
        services.add(Robolectric.buildService(FWService.class).create());
        return services.get(services.size() - 1).get();
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // Both events carry time 0 and no ACTION_UP follows, so the view sees only a press and one
        // move.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int drawableOf(ImageView view) {
        // Returns the resource ID the drawable was created from, so icons are compared by resource
        // rather than by image.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dragMovesBothWindowsAndTheBarKeepsItsPlace() {
        FWService service = create();
        // A drag of 60 right and 30 down moves the bar from 0,0 to 60,30.
        drag(service.m_img_icon, 100, 100, 160, 130);
        assertEquals(60, service.m_fw_params.x);
        assertEquals(30, service.m_fw_params.y);
        // The info panel moves by the same distances with x reversed: a drag of 40 right gives x
        // -40, while y follows to 20.
        drag(service.m_info_root, 100, 100, 140, 120);
        assertEquals(-40, service.m_fw_params_info.x);
        assertEquals(20, service.m_fw_params_info.y);

        services.remove(0).destroy();
        // The new service opens the bar where the destroyed one left it, at 60,30.
        FWService again = create();
        assertEquals(60, again.m_fw_params.x);
        assertEquals(30, again.m_fw_params.y);
    }

    @Test
    public void startButtonTogglesTheActiveState() {
        // The VPN service is not running: the bar opens inactive.
        LocalVpnService.IsActive = false;
        FWService service = create();
        assertFalse(LocalVpnService.IsActive);
        assertEquals(R.drawable.ic_play_arrow, drawableOf(service.m_img_start));
        TextView active = service.m_float_window_info.findViewById(R.id.txt_active);
        assertEquals(app.getString(R.string.fw_info_profile_inactive), active.getText().toString());
        assertEquals(app.getColor(android.R.color.holo_red_dark), active.getCurrentTextColor());

        // Each tap flips LocalVpnService.IsActive and updates the icon, the toast and the panel's
        // active text together.
        service.m_img_start.performClick();
        assertTrue(LocalVpnService.IsActive);
        assertEquals(R.drawable.ic_pause, drawableOf(service.m_img_start));
        assertEquals(app.getString(R.string.fw_config_active), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.fw_info_profile_active), active.getText().toString());

        service.m_img_start.performClick();
        assertFalse(LocalVpnService.IsActive);
        assertEquals(app.getString(R.string.fw_config_inactive), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doubleTapSwitchesBetweenThisAppAndTheProxyApp() throws Exception {
        TestApps.install("com.example.browser", "Browser", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView apps = activity.findViewById(R.id.rv_apps);
        // Row 0 is "Browser", which sorts before this app's own entry, so the tap makes it the
        // proxy app.
        apps.getChildAt(0).performClick();
        FWService service = create();
        // The clock moves 10 s on before the first tap. Clearing the started activities leaves
        // only launches caused by the taps below.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        shadowOf(app).clearNextStartedActivities();

        // A single tap starts nothing. The second tap of the first pair switches to this app, and
        // the toast names it.
        service.m_img_icon.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        service.m_img_icon.performClick();
        assertEquals(app.getPackageName(), shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(app.getString(R.string.fw_process_switch) + " QNET", ShadowToast.getTextOfLatestToast());

        // One second later the next pair switches the other way, to the proxy app.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        service.m_img_icon.performClick();
        service.m_img_icon.performClick();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.browser", launch.getComponent().getPackageName());
        assertEquals(app.getString(R.string.fw_process_switch) + " Browser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expandedListSelectsAProfile() {
        FWService service = create();
        // Expanding adds the profile list and swaps the arrow to expand_less.
        service.m_img_expand.performClick();
        assertEquals(R.drawable.ic_expand_less, drawableOf(service.m_img_expand));
        ListView list = service.m_expand.findViewById(R.id.lv_profileName);
        assertEquals(ProposalManager.GetInstance().getProfileList().size(), list.getAdapter().getCount());
        int selectedColor = app.getColor(R.color.fw_text_pressed);
        // Rows are built through the adapter rather than read from the laid-out list, so the check
        // does not depend on layout.
        TextView first = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("Wi-Fi", first.getText().toString());
        assertEquals(selectedColor, first.getCurrentTextColor());

        // Picking row 2 selects "3G" through ProposalManager, and the info panel follows. The
        // highlight colour moves to row 2 and leaves row 0.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals(2, ProposalManager.GetInstance().GetSelectedProfileID());
        assertEquals("3G", text(service.m_float_window_info, R.id.txt_profile));
        assertEquals(selectedColor, ((TextView) list.getAdapter().getView(2, null, list)).getCurrentTextColor());
        assertTrue(selectedColor != ((TextView) list.getAdapter().getView(0, null, list)).getCurrentTextColor());

        // Collapsing drops the list view, leaving only the bar in m_root, and restores the
        // expand_more arrow.
        service.m_img_expand.performClick();
        assertNull(service.m_expand);
        assertEquals(1, service.m_root.getChildCount());
        assertEquals(R.drawable.ic_expand_more, drawableOf(service.m_img_expand));
    }

    @Test
    public void infoPanelShowsOneLinePerSetParameter() {
        FWService service = create();
        ProposalManager proposals = ProposalManager.GetInstance();
        // Wi-Fi sets only delay and delay bias, so the panel has two lines, each pairing two
        // values with one unit.
        assertEquals("Delay: 20 / 20 ms\nDelay bias: 5 / 5 ms", text(service.m_float_window_info, R.id.txt_info));

        // With notify true, ProposalManager calls onProfileChanged on the running service, so the
        // panel updates without a direct call.
        proposals.OnSelectedProfileChanged(3, true);
        assertEquals("Weak signal", text(service.m_float_window_info, R.id.txt_profile));
        // "Weak signal" sets every parameter, giving seven lines in a fixed order with Protocol
        // last.
        assertEquals("Delay: 100 / 120 ms\nDelay bias: 20 / 20 ms\nLoss rate: 5 / 5 %\n"
                + "Bandwidth: 500 / 800 kbps\nOut pass/loss: 2000 / 500 ms\nIn pass/loss: 2000 / 300 ms\n"
                + "Protocol: UDP", text(service.m_float_window_info, R.id.txt_info));

        proposals.OnSelectedProfileChanged(4, true);
        assertTrue(text(service.m_float_window_info, R.id.txt_info).endsWith("\nProtocol: TCP"));

        // The user profile sets no parameter, so with packet dump on the panel shows only that
        // line, and with it off it shows the no-config text. onProfileChanged is called directly
        // so the panel picks up the changed setting.
        GlobalSettings.getInstance().setDumpPcap(true);
        proposals.OnSelectedProfileChanged(proposals.GetProposal().size() - 1, true);
        assertEquals("Packet dump on", text(service.m_float_window_info, R.id.txt_info));
        GlobalSettings.getInstance().setDumpPcap(false);
        service.onProfileChanged();
        assertEquals(app.getString(R.string.fw_info_no_config), text(service.m_float_window_info, R.id.txt_info));
    }

    @Test
    public void windowsTurnedOffOrRefusedAreNotShown() {
        GlobalSettings.getInstance().setShowFWInfo(false);
        FWService service = create();
        // With the info panel turned off, only the bar is created and attached.
        assertNull(service.m_float_window_info);
        assertTrue(service.m_float_window.isAttachedToWindow());

        GlobalSettings.getInstance().setShowFWCtrl(false);
        // Turning the bar off as well yields a service with no bar.
        assertNull(create().m_float_window);

        // Drawing over other apps is not allowed: the window manager refuses both windows.
        GlobalSettings.getInstance().setShowFWInfo(true);
        GlobalSettings.getInstance().setShowFWCtrl(true);
        WindowManager real = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // A dynamic proxy wraps the real window manager: addView throws BadTokenException, and
        // every other call is passed through.
        Object refusing = Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addView"))
                        throw new WindowManager.BadTokenException("permission denied");
                    return method.invoke(real, args);
                });
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        // Registering it on the base context makes later lookups of the window service return the
        // proxy.
        context.setSystemService(Context.WINDOW_SERVICE, refusing);
        service = create();
        // Both refused windows end up null instead of the exception escaping create.
        assertNull(service.m_float_window);
        assertNull(service.m_float_window_info);
        services.remove(services.size() - 1).destroy();
    }

    @Test
    public void destroyRemovesTheWindowsAndStopsThePingLoop() throws Exception {
        FWService shown = create();
        GlobalSettings.getInstance().setShowFWInfo(false);
        FWService hidden = create();
        // Without an info panel the ping loop only spins, waiting for one.
        Thread.sleep(500);
        // After destroy, both of shown's windows are detached from the window manager.
        services.remove(1).destroy();
        services.remove(0).destroy();

        assertFalse(shown.m_float_window.isAttachedToWindow());
        assertFalse(shown.m_float_window_info.isAttachedToWindow());
        // The ping thread field is private, so it is read by reflection.
        Field field = FWService.class.getDeclaredField("m_update_ping_thread");
        field.setAccessible(true);
        for (FWService service : new FWService[] {shown, hidden}) {
            Thread pingLoop = (Thread) field.get(service);
            // Waiting up to 2 s must see each thread finish: destroy stops the loop whether or not
            // an info panel exists.
            pingLoop.join(2000);
            assertFalse(pingLoop.isAlive());
        }
    }
}
