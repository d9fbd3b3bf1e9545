/*
 * Checks, under Robolectric, that the ping LocalVpnService measures reaches the txt_ping field of
 * FWService's info panel. After MainActivity is built and a profile selected, the VPN service is
 * created and then FWService, and the "ping_server" setting steers the measurement: first a port
 * with no listener, then a live ServerSocket, then that socket closed. The services update on
 * their own, so the test idles the main looper until the panel or the static
 * LocalVpnService.Instance shows the expected state.
 */
package com.tencent.qnet.ui.float_window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.tencent.qnet.R;
import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * The ping that LocalVpnService measures, shown on the info panel.
 */
@RunWith(RobolectricTestRunner.class)
public class PingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * commit writes synchronously, so the next measurement the service makes already reads the new
     * server.
     */
    private void pingServer(String server) {
        ((QnetApplication) app).getmSetting().edit().putString("ping_server", server).commit();
    }

    /** Runs the main looper, as Android does, until the condition holds or 6 s have passed. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 60 passes of 100 ms make the 6 s, and idling the looper delivers the panel updates the
        // services post; a condition that never holds just ends the loop, and the caller's next
        // assertion then fails.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void infoPanelShowsThePingMeasuredAgainstTheServer() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        ProposalManager.GetInstance().OnSelectedProfileChanged(2, false);
        // Binding port 0 takes a free port, and closing it leaves that port with no listener, so
        // every measurement against it fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        pingServer("localhost:" + closed.getLocalPort());
        ServiceController<LocalVpnService> vpn = Robolectric.buildService(LocalVpnService.class).create();
        ServiceController<FWService> fw = Robolectric.buildService(FWService.class).create();
        TextView ping = fw.get().m_float_window_info.findViewById(R.id.txt_ping);
        // The VPN service started first: the panel shows the profile active.
        TextView active = fw.get().m_float_window_info.findViewById(R.id.txt_active);
        assertEquals(app.getString(R.string.fw_info_profile_active), active.getText().toString());

        // No measurement has succeeded: nothing is shown.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, LocalVpnService.Instance.getRealPing());
        assertEquals("", ping.getText().toString());

        // The server listens only inside this block; once it closes, measurements fail again,
        // which the wait after the block relies on.
        try (ServerSocket server = new ServerSocket(0)) {
            pingServer("localhost:" + server.getLocalPort());
            waitFor(() -> ping.length() > 0);
            int realPing = LocalVpnService.Instance.getRealPing();
            assertTrue(realPing >= 1);
            // getPing is half of getRealPing rounded up: 5 gives 3, and 4 gives 2.
            assertEquals((realPing + 1) / 2, LocalVpnService.Instance.getPing());
            // 3G: 150 ms each way.
            int shown = Integer.parseInt(ping.getText().toString().replace("ms", ""));
            assertTrue(shown >= 300);
            assertEquals(app.getColor(android.R.color.holo_red_dark), ping.getCurrentTextColor());
        }
        // A failed measurement puts the ping back to 0.
        waitFor(() -> LocalVpnService.Instance.getRealPing() == 0);
        assertEquals(0, LocalVpnService.Instance.getPing());

        // The check after both destroys shows that the static Instance does not outlive the
        // service.
        fw.destroy();
        vpn.destroy();
        assertEquals(null, LocalVpnService.Instance);
    }
}
