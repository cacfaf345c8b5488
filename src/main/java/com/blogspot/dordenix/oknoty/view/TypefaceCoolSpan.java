/*
 * A text span that measures and draws its text in a font loaded from the app's assets under
 * fonts/. Loaded typefaces are kept in a static cache of up to 12 entries shared by all instances,
 * so spans with the same name reuse one Typeface.
 */
package com.blogspot.dordenix.oknoty.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

public class TypefaceCoolSpan extends MetricAffectingSpan {
    static LruCache<String, Typeface> sTypefaceCache =
            new LruCache<String, Typeface>(12);

    private Typeface mTypeface;

    public TypefaceCoolSpan(Context context, String typefaceName) {
        // The cache is keyed by the bare font file name; on a miss, "x.ttf" is loaded from the
        // asset fonts/x.ttf.
        mTypeface = sTypefaceCache.get(typefaceName);

        if (mTypeface == null) {
            // A missing asset makes createFromAsset throw, and in that case nothing is cached.
            mTypeface = Typeface.createFromAsset(context.getApplicationContext()
                    .getAssets(), String.format("fonts/%s", typefaceName));

            // Cache the loaded Typeface
            sTypefaceCache.put(typefaceName, mTypeface);
        }
    }

    public Typeface get() {
        return mTypeface;
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(mTypeface);
        p.setTextSize(p.getTextSize());
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);
        tp.setTextSize(tp.getTextSize());
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
