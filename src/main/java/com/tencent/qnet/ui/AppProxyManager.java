/*
 * Each construction rescans the package manager and replaces the static Instance. A new manager
 * starts with no proxy app, so any earlier pick is dropped. MainActivity builds one in every
 * onCreate, and the list rows reach it through Instance.
 */
package com.tencent.qnet.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The installed apps that have a launcher activity, sorted by label, and the one picked for the
 * test: the proxy app.
 */
public class AppProxyManager {

    public static AppProxyManager Instance = null;

    public List<AppInfo> mlistAppInfo = new ArrayList<AppInfo>();
    private AppInfo m_proxy_app = null;

    public AppProxyManager(Context context) {
        Instance = this;

        PackageManager pm = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // An app with several launcher activities is listed once.
        Set<String> listed = new HashSet<String>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            ApplicationInfo app = info.activityInfo.applicationInfo;
            // add returns false for a package already seen, so only its first launcher activity
            // becomes a row.
            if (listed.add(app.packageName))
                mlistAppInfo.add(new AppInfo(app.loadLabel(pm).toString(), app.packageName, app.loadIcon(pm)));
        }
        // With case ignored, "alpha" sorts before "Browser". A case-sensitive compare would put
        // every capitalised label first.
        Collections.sort(mlistAppInfo, (a, b) -> a.getAppLabel().compareToIgnoreCase(b.getAppLabel()));
    }

    /**
     * The app under test, or null while none is picked.
     */
    public AppInfo getProxyApp() {
        return m_proxy_app;
    }

    public void setProxyApp(AppInfo app) {
        m_proxy_app = app;
    }
}
