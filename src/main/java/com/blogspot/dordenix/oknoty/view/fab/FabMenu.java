/*
 * A floating-action-button menu laid out as a RelativeLayout whose children must all be
 * ImageButtons. The last child is the main button and the others are menu items. The first public
 * call runs prepareIfNeed, which wraps every child in an AnimatedFab, wires the main button to
 * toggle the items and hides the items; later calls reuse that setup. A main-button click starts
 * the items' expand or collapse animation, flips isExpanded and picks the main button's click
 * animation for the new state. Item clicks are forwarded by view id to the listener, while show
 * and hide animate the whole menu and set its visibility when the animation ends.
 */
package com.blogspot.dordenix.oknoty.view.fab;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.blogspot.dordenix.oknoty.R;
import com.blogspot.dordenix.oknoty.utils.UICommons;

import java.util.ArrayList;
import java.util.List;

public class FabMenu extends RelativeLayout {
    FrameLayout coordinatorLayout;
    AnimatedFab menuFab;
    /**
     * Item buttons in child order, not including the main button.
     */
    final List<AnimatedFab> menuItemFabs = new ArrayList<>();
    /**
     * One listener shared by all items; clicks are dropped while no menu listener is set.
     */
    final OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != clickedListener)
                clickedListener.menuItemClicked(v.getId());
        }
    };

    Animation menuItemOpenAnimation = null;
    Animation menuItemCloseAnimation = null;
    Animation menuFabOpenAnimation = null;
    Animation menuFabCloseAnimation = null;
    Animation menuItemClickAnimation = null;
    Animation menuShowAnimation = null;
    Animation menuHideAnimation = null;
    /**
     * Starts false, so the items are hidden until the first main-button click.
     */
    boolean isExpanded = false;

    OnMenuItemClickedListener clickedListener = null;

    public FabMenu(Context context) {
        super(context);
    }

    public FabMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FabMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FabMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * This setter and the collapse, show and hide setters only store the animation. It is read at
     * the next toggle or show/hide call, so they may be called in any order.
     */
    public void setExpandAnimation(int animationResId) {
        prepareIfNeed();
        menuItemOpenAnimation = AnimationUtils.loadAnimation(getContext(), animationResId);
    }

    public void setCollapseAnimation(int animationResId) {
        prepareIfNeed();
        menuItemCloseAnimation = AnimationUtils.loadAnimation(getContext(), animationResId);
    }

    public void setShowAnimation(int animationResId) {
        prepareIfNeed();
        menuShowAnimation = AnimationUtils.loadAnimation(getContext(), animationResId);
    }

    public void setHideAnimation(int animationResId) {
        prepareIfNeed();
        menuHideAnimation = AnimationUtils.loadAnimation(getContext(), animationResId);
    }

    /**
     * The main button's animation is refreshed right away, because its click animation is chosen
     * only when the state flips.
     */
    public void setMainFabOpenAnimation(int animationResId) {
        prepareIfNeed();
        menuFabOpenAnimation = AnimationUtils.loadAnimation(getContext(), animationResId);
        updateMenuFabAnimation();
    }

    public void setMainFabCloseAnimation(int animationResId) {
        prepareIfNeed();
        menuFabCloseAnimation = AnimationUtils.loadAnimation(getContext(), animationResId);
        updateMenuFabAnimation();
    }

    /**
     * Items created by prepareIfNeed took the animation value held at that moment, which is null
     * on the first call, so they are updated here.
     */
    public void setItemClickAnimation(int animationResId) {
        prepareIfNeed();
        menuItemClickAnimation = AnimationUtils.loadAnimation(getContext(), animationResId);
        updateMenuItemFabsAnimation();
    }

    /**
     * The show animation must be set first, for example by initDefaults, or it is null here. The
     * menu becomes VISIBLE only when the animation ends.
     */
    public void show() {
        prepareIfNeed();
        // Setting a listener replaces any earlier one on the same Animation object, so repeated
        // calls do not stack listeners.
        menuShowAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        startAnimation(menuShowAnimation);
    }

    public void hide() {
        // Needs the hide animation to be set. The menu becomes INVISIBLE only after the animation
        // finishes, so it keeps its space while animating.
        prepareIfNeed();
        menuHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        startAnimation(menuHideAnimation);
    }

    public void setMenuItemClickListener(OnMenuItemClickedListener l) {
        clickedListener = l;
    }

    // Preparation stuff
    ////////////////////////////////////////////////

    public void initDefaults() {
        // Sets every animation to the bundled defaults, which makes it a convenient first call
        // after inflation.
        prepareIfNeed();
        setupDefaultAnimations();
    }

    /**
     * Runs once per view: coordinatorLayout serves as the done flag and is non-null after the
     * first run. It throws IllegalStateException if the search from the root view finds no
     * FrameLayout, or if findFabs rejects the children.
     */
    void prepareIfNeed() {
        if (null != coordinatorLayout)
            return;

        coordinatorLayout = UICommons.findViewByType(getRootView(), FrameLayout.class);
        if (null == coordinatorLayout)
            throw new IllegalStateException("FAB should have FrameLayout as parent at " +
                    "any upper level.");

        menuFab = new AnimatedFab();
        List<ImageButton> fabs = findFabs();

        // With children A, B and C the count is 3, so index 2 (C) becomes the main button and A
        // and B become items.
        int totalFabsCount = fabs.size();
        int menuFabIndex = totalFabsCount - 1;
        menuFab.init(fabs.get(menuFabIndex));

        // This goes through AnimatedFab, so main-button clicks within 500 ms of the last accepted
        // one are ignored and do not toggle the menu.
        menuFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isExpanded)
                    hideItems();
                else
                    showItems();

                // The state flips after the items start animating, and then the main button's
                // animation for this click is chosen for the new state.
                isExpanded = !isExpanded;
                updateMenuFabAnimation();
            }
        });

        // Stops at the main button's index so that button is not added as an item.
        int index = 0;
        for (ImageButton button : fabs) {
            if (index == menuFabIndex)
                break;

            addMenuItemFab(button, itemClickListener);
            ++index;
        }
    }

    /**
     * Every setter below runs prepareIfNeed first. The setMainFab calls also refresh menuFab,
     * which exists only after that preparation.
     */
    void setupDefaultAnimations() {
        setMainFabOpenAnimation(R.anim.utilslib_rotate_0_to_135);
        setMainFabCloseAnimation(R.anim.utilslib_rotate_135_to_0);
        setItemClickAnimation(R.anim.utilslib_zoom_in_out);

        setExpandAnimation(R.anim.utilslib_zoom_in_appear);
        setCollapseAnimation(R.anim.utilslib_zoom_out_disappear);

        setShowAnimation(R.anim.utilslib_appear);
        setHideAnimation(R.anim.utilslib_disappear);
    }

    /**
     * New items start visible or hidden to match isExpanded. During prepareIfNeed this is false,
     * so all items start INVISIBLE.
     */
    void addMenuItemFab(ImageButton fab, View.OnClickListener clickListener) {
        AnimatedFab menuItemFab = new AnimatedFab();
        menuItemFab.init(fab, menuItemClickAnimation);
        menuItemFab.setOnClickListener(clickListener);
        menuItemFab.setVisible(isExpanded);
        menuItemFabs.add(menuItemFab);
    }

    /**
     * Throws IllegalStateException for fewer than two children or for any child that is not an
     * ImageButton. The returned list keeps child order.
     */
    List<ImageButton> findFabs() {
        int childrenCount = getChildCount();

        if (childrenCount < 2)
            throw new IllegalStateException("Fab menu XML should contains at least 2 child" +
                    " FABs inside. Last FAB will always used as menu button FAB, other " +
                    "FABs will play a role of menu items.");

        List<ImageButton> fabs = new ArrayList<>(childrenCount);
        for (int i = 0; i < childrenCount; ++i) {
            View child = getChildAt(i);
            if (child instanceof ImageButton)
                fabs.add((ImageButton) child);
            else
                throw new IllegalStateException("Children of FabMenu should only have the" +
                        " type of ImageButton.");
        }

        return fabs;
    }

    void updateMenuFabAnimation() {
        // AnimatedFab plays the click animation after the listener has flipped the state, so an
        // expanded menu plays the open animation and a collapsed one the close animation.
        menuFab.setFabClickAnimation(isExpanded ? menuFabOpenAnimation : menuFabCloseAnimation);
    }

    void updateMenuItemFabsAnimation() {
        for (AnimatedFab fab : menuItemFabs)
            fab.setFabClickAnimation(menuItemClickAnimation);
    }

    /**
     * menuItemOpenAnimation must already be set. One Animation instance is started on every item,
     * and its end listener sets each item visible.
     */
    void showItems() {
        menuItemOpenAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                for (AnimatedFab menuItemFab : menuItemFabs)
                    menuItemFab.setVisible(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        for (AnimatedFab fab : menuItemFabs)
            fab.startAnimation(menuItemOpenAnimation);
    }

    /**
     * Mirrors showItems: the items stay visible while the close animation plays and become
     * INVISIBLE when it ends.
     */
    void hideItems() {
        menuItemCloseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                for (AnimatedFab menuItemFab : menuItemFabs)
                    menuItemFab.setVisible(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        for (AnimatedFab menuItemFab : menuItemFabs)
            menuItemFab.startAnimation(menuItemCloseAnimation);
    }

    // Interfaces
    ////////////////////////////////////////////////

    public interface OnMenuItemClickedListener {
        /**
         * Receives the view id of the tapped item button.
         */
        void menuItemClicked(int fabResId);
    }
}
