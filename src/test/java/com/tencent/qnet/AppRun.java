/*
 * Drives a full start by hand. It fakes the device state, launches MainActivity and answers the
 * consent dialog. It then creates every service the activity queued, in queue order, and lets the
 * main looper run for about four seconds so the ping loop finishes at least one measurement. The
 * output is read from the live views: the laid-out rows of the app list, and every window other
 * than the activity's own.
 */
package com.tencent.qnet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.ServerSocket;

/**
 * The app's start in its host, Robolectric; not a test (mvn -B -ntp test -Dtest=AppRun). It does
 * the host's part: a device with two more launchable apps, a ping server on this machine, the user
 * allowing drawing over other apps and accepting the VPN consent dialog, Android launching
 * MainActivity and creating the services that it started. After a few seconds it prints what the
 * main screen and the two floating windows show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestApps.install("com.example.browser", "Browser", true);
        TestApps.install("com.example.game", "Racing Game", true);

        // Port 0 lets the system pick a free port. That port is written into the ping_server
        // preference below, so LocalVpnService connects here.
        ServerSocket pingServer = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) pingServer.accept().close();
            } catch (Exception closedAtTheEnd) {
            }
        }).start();
        ((QnetApplication) app).getmSetting().edit()
                .putString("ping_server", "localhost:" + pingServer.getLocalPort()).commit();
        // With overlays allowed, the VPN result starts FWService directly and no overlay screen is
        // requested.
        ShadowSettings.setCanDrawOverlays(true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadowActivity = shadowOf(activity);
        // The only activity started for a result is the VPN consent screen. Answering RESULT_OK
        // makes onActivityResult queue LocalVpnService and then FWService.
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Intent started;
        // Robolectric only records startService calls. Each recorded intent is therefore turned
        // into a real service: create runs onCreate and startCommand runs onStartCommand.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, started).create().startCommand(0, 1);
        }
        // Forty steps of 100 ms give the two-second ping loop time for at least one result. Idling
        // the main looper on each step runs whatever the services posted to it.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("== Main screen: installed apps (* the proxy app) ==");
        RecyclerView list = activity.findViewById(R.id.rv_apps);
        // Only rows the RecyclerView has laid out are children, so a long list prints just its
        // visible part.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.printf("%s %s (%s)%n",
                    ((RadioButton) row.findViewById(R.id.rb_proxy_app)).isChecked() ? "*" : " ",
                    ((TextView) row.findViewById(R.id.txt_app_label)).getText(),
                    ((TextView) row.findViewById(R.id.txt_app_pkg)).getText());
        }
        WindowManager wm = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // The window manager also holds the activity's decor view; the remaining views come
            // from the services.
            if (window != activity.getWindow().getDecorView()) {
                System.out.println("== Floating window ==");
                print(window);
            }
        }
        pingServer.close();
    }

    /**
     * Walks the view tree depth first. A text view prints its text, an image view prints its
     * drawable's resource name in brackets, and a group is walked into. Other views print nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageView) {
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println("[" + view.getResources().getResourceEntryName(res) + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
