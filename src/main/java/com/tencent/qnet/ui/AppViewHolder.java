/*
 * One holder is reused for many apps. bind stores the current AppInfo, so a tap acts on the app
 * the row shows now. bind reads the check state from AppProxyManager.Instance every time, so the
 * manager must exist before any row is bound.
 */
package com.tencent.qnet.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tencent.qnet.R;

/**
 * A row of the app list: the app's icon, label and package name, checked when it is the proxy
 * app. A tap on the row makes it the proxy app.
 */
class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final ImageView m_icon;
    private final TextView m_label;
    private final TextView m_pkg_name;
    private final RadioButton m_proxy;
    private AppInfo m_app;

    AppViewHolder(View itemView) {
        super(itemView);
        m_icon = itemView.findViewById(R.id.img_app_icon);
        m_label = itemView.findViewById(R.id.txt_app_label);
        m_pkg_name = itemView.findViewById(R.id.txt_app_pkg);
        m_proxy = itemView.findViewById(R.id.rb_proxy_app);
        itemView.setOnClickListener(this);
    }

    void bind(AppInfo app) {
        m_app = app;
        m_icon.setImageDrawable(app.getAppIcon());
        m_label.setText(app.getAppLabel());
        m_pkg_name.setText(app.getPkgName());
        // The comparison is by identity, not by package name: only the exact AppInfo object handed
        // to setProxyApp is checked. An object from a replaced manager therefore never matches.
        m_proxy.setChecked(app == AppProxyManager.Instance.getProxyApp());
    }

    @Override
    public void onClick(View v) {
        AppProxyManager.Instance.setProxyApp(m_app);
        // Rebinds every row, so that only the new proxy app stays checked.
        ((RecyclerView) itemView.getParent()).getAdapter().notifyDataSetChanged();
    }
}
