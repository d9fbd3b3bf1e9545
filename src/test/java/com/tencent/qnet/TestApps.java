/*
 * Each install registers a PackageInfo with the shadow package manager. A launchable install also
 * gets an activity that answers the MAIN/LAUNCHER query AppProxyManager makes, so only launchable
 * installs appear in the app list.
 */
package com.tencent.qnet;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Installs apps on Robolectric's device, as the host's part of the start and the tests.
 */
public class TestApps {

    /**
     * An app with the given label and, when launchable, one launcher activity.
     */
    public static void install(String packageName, String label, boolean launchable) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // loadLabel returns nonLocalizedLabel, so the list shows this label exactly as given.
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        if (launchable) {
            // The activity name is the package plus ".Main": "com.example.game" gives
            // "com.example.game.Main".
            ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
            pm.addActivityIfNotPresent(launcher);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(launcher, filter);
        }
    }
}
