/*
 * onCreate builds the app list and then runs the VPN consent. onActivityResult is the single place
 * that starts services. It is reached from the consent screen, or directly when consent already
 * exists. After the VPN step it asks for overlay permission if that is missing, and the result of
 * that request starts FWService.
 */
package com.tencent.qnet.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.tencent.qnet.R;
import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.ui.float_window.FWService;

/**
 * The launcher: lists the installed apps to pick the one under test, then starts the VPN service
 * once the user has allowed it, and the floating windows (FWService) once drawing over other apps
 * is allowed.
 */
public class MainActivity extends Activity {

    private static final int REQUEST_VPN = 1;
    private static final int REQUEST_OVERLAY = 2;

    private static MainActivity s_instance = null;

    public static MainActivity getMainActivity() {
        return s_instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_instance = this;
        // Rows read AppProxyManager.Instance when they are bound, so the manager is built before
        // the adapter is set. Building it here also forgets any earlier proxy app.
        new AppProxyManager(this);
        setContentView(R.layout.activity_main);

        RecyclerView appList = findViewById(R.id.rv_apps);
        appList.setLayoutManager(new LinearLayoutManager(this));
        appList.setAdapter(new AppManagerAdapter());
        ((FastScroller) findViewById(R.id.fast_scroller)).setRecyclerView(appList);

        // prepare gives null once the user has allowed this app's VPN.
        Intent vpnConsent = VpnService.prepare(this);
        if (vpnConsent != null)
            startActivityForResult(vpnConsent, REQUEST_VPN);
        else
            onActivityResult(REQUEST_VPN, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VPN) {
            if (resultCode == RESULT_OK)
                startService(new Intent(this, LocalVpnService.class));
            // This check runs whether or not the VPN was allowed: a refusal skips only
            // LocalVpnService.
            if (Settings.canDrawOverlays(this))
                startService(new Intent(this, FWService.class));
            else
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), REQUEST_OVERLAY);
        } else if (requestCode == REQUEST_OVERLAY && Settings.canDrawOverlays(this)) {
            startService(new Intent(this, FWService.class));
        }
    }
}
