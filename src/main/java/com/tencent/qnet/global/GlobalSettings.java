/*
 * Keeps user options in a private SharedPreferences file: three boolean switches whose keys come
 * from string resources, plus a last-login string. Every call reopens that file through the
 * context stored by the Application subclass, so that class's onCreate must have run before any
 * method here is used. A single shared instance is handed out by getInstance. Only the nickname is
 * read from a different file, the application's own "setting" preferences.
 */
package com.tencent.qnet.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tencent.qnet.R;

public class GlobalSettings {

    public static String LOG_TAG = "QNET_TAG";
    public String appVersion = "";

    /* persistent keys */
    private static String PREF_TAG = "SETTINGS_PRES";


    /**
     * Returns true when the key has never been written, as showFWInfo does, while dumpPcap returns
     * false in that case.
     */
    public boolean showFWCtrl() {
        SharedPreferences pres = QnetApplication.getContext().getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
        return pres.getBoolean(QnetApplication.getContext().getString(R.string.setting_key_fw_ctrl), true);
    }

    public boolean showFWInfo() {
        SharedPreferences pres = QnetApplication.getContext().getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
        return pres.getBoolean(QnetApplication.getContext().getString(R.string.setting_key_fw_info), true);
    }

    public boolean dumpPcap() {
        SharedPreferences pres = QnetApplication.getContext().getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
        return pres.getBoolean(QnetApplication.getContext().getString(R.string.setting_key_dump_pcap), false);
    }

    /**
     * commit writes synchronously before returning, and its success flag is ignored, as in the
     * other setters.
     */
    public void setShowFWCtrl(boolean show) {
        SharedPreferences pres = QnetApplication.getContext().getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putBoolean(QnetApplication.getContext().getString(R.string.setting_key_fw_ctrl), show);
        editor.commit();
    }

    public void setShowFWInfo(boolean show) {
        SharedPreferences pres = QnetApplication.getContext().getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putBoolean(QnetApplication.getContext().getString(R.string.setting_key_fw_info), show);
        editor.commit();
    }


    public void setDumpPcap(boolean dump) {
        SharedPreferences pres = QnetApplication.getContext().getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putBoolean(QnetApplication.getContext().getString(R.string.setting_key_dump_pcap), dump);
        editor.commit();
    }


    private static GlobalSettings mInstance;

    private GlobalSettings() {

    }

    /**
     * Checks for null once without the lock and again inside it, so two first callers cannot both
     * construct an instance.
     */
    public static GlobalSettings getInstance() {
        if (mInstance == null) {
            synchronized (GlobalSettings.class) {
                if (mInstance == null) {
                    mInstance = new GlobalSettings();
                }
            }
        }
        return mInstance;
    }

    /**
     * 获取昵称
     */
    public String getUserName() {
        // The cast holds because the stored context is the Application object itself, set in its
        // onCreate.
        QnetApplication myApp = (QnetApplication) QnetApplication.getContext();
        SharedPreferences setting_shared = myApp.getmSetting();
        String user_name = setting_shared.getString("nick", "");
        // A nick that is unset or saved as empty yields "test_user", so callers never get an empty
        // name.
        if (user_name.isEmpty()) {
            user_name = "test_user";
        }

        Log.v(LOG_TAG, "nick name : " + user_name);

        return user_name;
    }

    public String getLastLoginDate() {
        SharedPreferences pres = QnetApplication.getContext().getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
        // Returns an empty string until setLastLoginDate has stored a value, and the string is
        // kept exactly as given.
        return pres.getString("last_login_date", "");
    }

    public void setLastLoginDate(String date) {
        SharedPreferences pres = QnetApplication.getContext().getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pres.edit();
        editor.putString("last_login_date", date);
        editor.commit();
    }
}
