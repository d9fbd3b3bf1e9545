/*
 * Shows the app list held by the shared AppProxyManager instance in a RecyclerView, reading that
 * list directly on every call rather than keeping a copy, and supplies each row's app label as the
 * fast-scroll section title.
 */
package com.tencent.qnet.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;
import com.tencent.qnet.R;

class AppManagerAdapter extends RecyclerView.Adapter<AppViewHolder> implements SectionTitleProvider {
    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_apps_item, parent, false));
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        holder.bind(AppProxyManager.Instance.mlistAppInfo.get(position));
    }

    @Override
    public int getItemCount() {
        return AppProxyManager.Instance.mlistAppInfo.size();
    }

    @Override
    public String getSectionTitle(int position) {
        return AppProxyManager.Instance.mlistAppInfo.get(position).getAppLabel();
    }
}
