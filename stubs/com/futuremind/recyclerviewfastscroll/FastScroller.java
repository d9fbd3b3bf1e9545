/*
 * Stand-in for the fast scroller view of the recyclerviewfastscroll library, which no registry
 * reached here serves. A handle along the edge of a RecyclerView: dragging it scrolls the list to
 * the row at the same height, and a bubble beside it shows that row's section title from the
 * adapter (a SectionTitleProvider) until the finger lifts. Scrolling the list moves the handle.
 */
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FastScroller extends LinearLayout {

    private final TextView bubble;
    private final View handle;
    private RecyclerView recyclerView;

    public FastScroller(Context context, AttributeSet attrs) {
        // Unlike the library's FastScroller, which reads its bubble and handle colors and bubble
        // text appearance from styled attributes, this stub passes attrs only to LinearLayout and
        // always uses fixed colors.
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        bubble = new TextView(context);
        bubble.setTextColor(Color.WHITE);
        bubble.setBackgroundColor(0xFF1565C0);
        bubble.setPadding((int) (12 * dp), (int) (8 * dp), (int) (12 * dp), (int) (8 * dp));
        bubble.setVisibility(INVISIBLE);
        handle = new View(context);
        handle.setBackgroundColor(0xFF546E7A);
        addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(handle, new LayoutParams((int) (8 * dp), (int) (48 * dp)));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                int range = view.computeVerticalScrollRange() - view.computeVerticalScrollExtent();
                if (range > 0 && bubble.getVisibility() != VISIBLE)
                    moveHandle((float) view.computeVerticalScrollOffset() / range);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that starts beside the handle is left to the list below.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getX() < handle.getLeft())
            return false;
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            bubble.setVisibility(INVISIBLE);
            return true;
        }
        int count = recyclerView.getAdapter().getItemCount();
        if (count > 0) {
            float proportion = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
            int position = Math.min(count - 1, (int) (proportion * count));
            recyclerView.scrollToPosition(position);
            bubble.setText(((SectionTitleProvider) recyclerView.getAdapter()).getSectionTitle(position));
            bubble.setVisibility(VISIBLE);
            moveHandle(proportion);
        }
        return true;
    }

    private void moveHandle(float proportion) {
        float y = proportion * (getHeight() - handle.getHeight());
        handle.setY(y);
        bubble.setY(Math.max(0f, y + handle.getHeight() - bubble.getHeight()));
    }
}
