/*
 * An immutable value that AppProxyManager builds for each listed package. AppViewHolder compares
 * these objects by identity to find the proxy app, so two objects for the same package are not
 * interchangeable.
 */
package com.tencent.qnet.ui;

import android.graphics.drawable.Drawable;

/**
 * An installed app that has a launcher activity, as a row of the app list shows it.
 */
public class AppInfo {

    private final String m_app_label;
    private final String m_pkg_name;
    private final Drawable m_app_icon;

    public AppInfo(String appLabel, String pkgName, Drawable appIcon) {
        m_app_label = appLabel;
        m_pkg_name = pkgName;
        m_app_icon = appIcon;
    }

    public String getAppLabel() {
        return m_app_label;
    }

    public String getPkgName() {
        return m_pkg_name;
    }

    public Drawable getAppIcon() {
        return m_app_icon;
    }
}
