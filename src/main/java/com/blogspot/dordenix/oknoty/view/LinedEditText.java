/*
 * An EditText that draws horizontal ruled lines under its text, like notepaper. The lines are
 * painted before super.onDraw, so the text is drawn on top of them.
 */
package com.blogspot.dordenix.oknoty.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.EditText;

import com.blogspot.dordenix.oknoty.R;

public class LinedEditText extends EditText {
    final Rect mRect;
    final Paint mPaint;

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(context.getResources().getColor(R.color.transparent_gray_70));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws enough lines to fill the visible height, or one per text line if the text is
        // longer. For example, a height of 600 with a line height of 50 gives 12 lines, while 15
        // text lines give 15.
        int count = getHeight() / getLineHeight();

        if (getLineCount() > count)
            count = getLineCount();

        Rect r = mRect;
        Paint paint = mPaint;
        // getLineBounds fills r with the first line's horizontal extent and returns its baseline;
        // every ruled line uses r.left and r.right.
        int baseline = getLineBounds(0, r);

        float clipLeft = getScrollX() + getPaddingLeft();
        float clipRight = getScrollX() + getWidth() - getPaddingRight();
        float clipTop = getScrollY() + getPaddingTop();
        float clipBottom = getScrollY() + getHeight() - getPaddingBottom();
        // The clip follows the scroll offset and the padding, so the lines stay inside the content
        // area as the text scrolls.
        canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom, Region.Op.REPLACE);
        // Moves the first line down by an eighth of the baseline, so a baseline of 40 becomes 45.
        // Integer division drops any remainder.
        baseline = baseline + baseline / 8;

        for (int i = 0; i < count; i++) {
            canvas.drawLine(r.left, baseline, r.right, baseline, paint);
            baseline += getLineHeight();
        }

        super.onDraw(canvas);
    }
}
