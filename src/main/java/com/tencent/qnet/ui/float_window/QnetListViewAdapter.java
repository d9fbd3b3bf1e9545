/*
 * Backs the profile-name ListView in the expanded float window, showing one text row per string.
 * One selected position is highlighted with fixed text and background colors, while other rows use
 * a color selector and a selector background. Rows are recycled through a ViewHolder kept in each
 * row's tag, and FWService moves the highlight with setSelectPosition.
 */
package com.tencent.qnet.ui.float_window;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tencent.qnet.R;

import java.util.List;

public class QnetListViewAdapter extends BaseAdapter {

    /**
     * Resolved once in the constructor and applied only to the highlighted row.
     */
    private int text_selected_color;
    private int bg_selected_color;
    private Context m_context = null;
    private List<String> m_data;
    /**
     * −1 means no row is highlighted until a valid setSelectPosition call.
     */
    private int selectPosition = -1;
    /**
     * A state list, so unselected rows change text color with their pressed or selected state.
     */
    private ColorStateList colors;

    public QnetListViewAdapter(Context context, List<String> datas) {
        m_context = context;
        m_data = datas;

        // 获取selector选择器中的颜色
        Resources resources = m_context.getResources();
        text_selected_color = resources.getColor(R.color.fw_text_pressed);
        bg_selected_color = resources.getColor(R.color.fw_bg_selected);

        colors = m_context.getResources().getColorStateList(R.color.listview_text_color_selector);
    }

    @Override
    public Object getItem(int position) {
        // A null list reads as empty; getCount then returns 0.
        return m_data == null ? null : m_data.get(position);
    }

    @Override
    public int getCount() {
        return m_data == null ? 0 : m_data.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View _convertView = convertView;

        // A row is inflated only when there is no recycled view; the holder in its tag avoids
        // findViewById on reuse.
        if (_convertView == null) {
            holder = new ViewHolder();

            _convertView = LayoutInflater.from(m_context)
                    .inflate(R.layout.layout_fw_listview_item, parent, false);
            holder.txt_item = _convertView.findViewById(R.id.txt_item);

            _convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)_convertView.getTag();
        }

        holder.txt_item.setText(getItem(position).toString());

        // Both branches set text color and background, because a recycled row may still carry the
        // previous highlight.
        if (position == selectPosition) {
            holder.txt_item.setTextColor(text_selected_color);
            _convertView.setBackgroundColor(bg_selected_color);
        }
        else {
            holder.txt_item.setTextColor(colors);
            _convertView.setBackgroundResource(R.drawable.fw_listview_color_selector);
        }
        return _convertView;
    }

    public void setSelectPosition(int position) {
        // Positions outside the list are ignored. A valid position triggers a redraw so the
        // highlight moves.
        if (position >= 0 && position < getCount()) {
            selectPosition = position;
            notifyDataSetChanged();
        }
    }

    class ViewHolder {
        TextView txt_item;
    }
}
