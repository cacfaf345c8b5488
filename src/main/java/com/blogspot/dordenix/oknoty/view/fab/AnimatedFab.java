/*
 * Wraps an ImageButton so clicks are debounced and followed by an optional click animation. One of
 * the init overloads must supply the button before any other call. setOnClickListener installs a
 * wrapper that ignores clicks within 500 ms of the last accepted one, runs the caller's listener,
 * and then plays fabClickAnimation unless skipNextAnimation was called. Because the animation
 * starts after the listener, the listener can change it with setFabClickAnimation for that same
 * click.
 */
package com.blogspot.dordenix.oknoty.view.fab;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

public class AnimatedFab {
    private static final long SKIP_IN_ROW_CLICKS_TIMEOUT_MS = 500;
    Animation fabClickAnimation;
    ImageButton floatingActionButton;
    /**
     * Time of the last accepted click in milliseconds; ignored clicks leave it unchanged.
     */
    long lastClickTs = 0;
    /**
     * One-shot flag, set by skipNextAnimation and cleared by the next accepted click.
     */
    boolean skipAnim = false;

    /**
     * Only this overload resets skipAnim and loads the animation from a resource id.
     */
    public void init(View parentView, int fabResId, int fabClickAnimationResId) {
        skipAnim = false;
        fabClickAnimation = AnimationUtils.loadAnimation(parentView.getContext(), fabClickAnimationResId);
        floatingActionButton = (ImageButton) parentView.findViewById(fabResId);
    }

    /**
     * Leaves the click animation as it is, so it stays null until one is set.
     */
    public void init(ImageButton fab) {
        floatingActionButton = fab;
    }

    public ImageButton getFloatingActionButton() {
        return floatingActionButton;
    }

    public void init(View parentView, int fabResId, Animation fabClickAnimation) {
        this.fabClickAnimation = fabClickAnimation;
        floatingActionButton = (ImageButton) parentView.findViewById(fabResId);
    }

    public void init(ImageButton fab, Animation fabClickAnimation) {
        this.fabClickAnimation = fabClickAnimation;
        floatingActionButton = fab;
    }

    public void setOnClickListener(final View.OnClickListener listener) {
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long ts = System.currentTimeMillis();
                // Example: after a click accepted at 1000 ms, a click at 1400 is dropped and one
                // at 1500 is accepted.
                if (lastClickTs + SKIP_IN_ROW_CLICKS_TIMEOUT_MS > ts)
                    return;

                listener.onClick(v);
                if (skipAnim) {
                    skipAnim = false;
                } else {
                    animateFabClick();
                }

                // Stamped after the listener runs, but with the time read before it.
                lastClickTs = ts;
            }
        });
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        floatingActionButton.setOnLongClickListener(listener);
    }

    public void setBackgroundResource(int resId) {
        floatingActionButton.setBackgroundResource(resId);
    }

    public void skipNextAnimation() {
        skipAnim = true;
    }

    public void setFabClickAnimation(Animation fabClickAnimation) {
        this.fabClickAnimation = fabClickAnimation;
    }

    public void setVisible(boolean visible) {
        // INVISIBLE keeps the button's layout space, so hiding it does not move neighbouring
        // views.
        floatingActionButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void startAnimation(Animation anim) {
        floatingActionButton.startAnimation(anim);
    }

    void animateFabClick() {
        if (null != fabClickAnimation) {
            floatingActionButton.startAnimation(fabClickAnimation);
        }
    }
}
