/*
 * A LinearLayout whose horizontal translation is set as a fraction of its own width, for example
 * by an animator driving a fractionX property. Before layout the width is zero, so the fraction is
 * stored and applied later from a one-shot pre-draw listener.
 */
package com.blogspot.dordenix.oknoty.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class FTLinearLayout extends LinearLayout {
    float fractionX = 0f;
    ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    public FTLinearLayout(Context context) {
        super(context);
    }

    public FTLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FTLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FTLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public float getFractionX() {
        return fractionX;
    }

    /**
     * Example: with a width of 400, a fraction of 0.5 shifts the view 200 pixels right, and -1
     * moves it a full width to the left.
     */
    public void setFractionX(float fractionX) {
        this.fractionX = fractionX;
        int width = getWidth();
        if (0 == width) {
            // Repeated calls while the width is still zero reuse the pending listener, which
            // applies whichever fraction was stored last.
            if (null == preDrawListener) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself first so it runs once, then reapplies the
                        // stored fraction now that the width is known. Returning true lets this
                        // frame draw.
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        setFractionX(FTLinearLayout.this.fractionX);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
        } else {
            setTranslationX(width * fractionX);
        }
    }
}
