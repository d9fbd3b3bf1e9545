package com.tencent.qnet.global;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;

import com.android.java;

/**
 * The native methods below supply the context and preferences that GlobalSettings depends on.
 */
public class QnetApplication extends Application {

    private WindowManager.LayoutParams mWMParas;
    private SharedPreferences mSetting;

    private static Context mContext;
    private static boolean bReleaseMode = true;

    public native SharedPreferences getmSetting();

    static {
        // Runs once when the class loads, before any native method is called.
        java.classes3Init0(0);
    }

    public native static Context getContext();

    public native static boolean ReleaseMode();

    @Override
    public native void onCreate();
}
