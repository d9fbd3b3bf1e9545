/*
 * Android application class that, on creation, publishes itself as a static context and opens the
 * "setting" preferences file that GlobalSettings reads for the nickname.
 */
package com.tencent.qnet.global;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;

/**
 * Supplies the process-wide context and the preferences that GlobalSettings depends on.
 */
public class QnetApplication extends Application {

    private WindowManager.LayoutParams mWMParas;
    private SharedPreferences mSetting;

    private static Context mContext;
    private static boolean bReleaseMode = true;

    public SharedPreferences getmSetting() {
        return mSetting;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Always true in this code, since nothing here assigns bReleaseMode.
     */
    public static boolean ReleaseMode() {
        return bReleaseMode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, because getContext returns null until this runs.
        mContext = this;
        mSetting = getSharedPreferences("setting", MODE_PRIVATE);
    }
}
