/*
 * Stand-in for com.cjj.PerseiLayout, a pull-down header layout that no registry serves. A small
 * working replacement with the members the app calls: a vertical layout that holds a header view
 * above its content; while active, pulling the content down opens the header.
 */
package com.cjj;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class PerseiLayout extends LinearLayout {

    View header = null;
    boolean active = true;
    float downY = 0;
    final int touchSlop;

    public PerseiLayout(Context context) {
        this(context, null);
    }

    public PerseiLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeaderView(View view) {
        if (header != null) removeView(header);
        header = view;
        header.setVisibility(GONE);
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public boolean isHeaderOpened() {
        return header != null && header.getVisibility() == VISIBLE;
    }

    void openMenu() {
        if (header != null && active) header.setVisibility(VISIBLE);
    }

    /**
     * The header goes after the next layout, so that a list selection made with the close is laid
     * out first; the list then keeps that row when it grows.
     */
    public void closeMenu() {
        if (header == null) return;
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                header.setVisibility(GONE);
            }
        });
        requestLayout();
    }

    public void setActive(boolean active) {
        this.active = active;
        if (!active) closeMenu();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && active && !isHeaderOpened()
                && event.getY() - downY > touchSlop && !contentCanScrollUp()) {
            openMenu();
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    boolean contentCanScrollUp() {
        View content = getChildAt(getChildCount() - 1);
        return content != null && content != header && content.canScrollVertically(-1);
    }
}
