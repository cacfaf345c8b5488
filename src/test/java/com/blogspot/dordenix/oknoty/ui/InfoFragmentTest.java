/*
 * Checks the info page, page index 3: the version label, the support mail inside a chooser, the
 * store link, and the toast shown when the other-apps link resolves to no activity. It also checks
 * the promo dialog, whose dismiss button counts the dismissal and hides the promo entry.
 */
package com.blogspot.dordenix.oknoty.ui;

import static com.blogspot.dordenix.oknoty.Ui.click;
import static com.blogspot.dordenix.oknoty.Ui.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.blogspot.dordenix.oknoty.R;
import com.blogspot.dordenix.oknoty.Ui;
import com.blogspot.dordenix.oknoty.utils.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {

    @Test
    public void versionMailMarketAndPromo() {
        MainActivity activity = start(3);
        // The label is compared with a fixed text that includes the star mark.
        assertEquals("Версия 1.0 ★", ((TextView) activity.findViewById(R.id.version)).getText().toString());

        click(activity, R.id.support);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Support mail goes through a chooser. The mail intent sits inside it as EXTRA_INTENT, and
        // its body carries an Android line.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android: "));

        click(activity, R.id.rate);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.blogspot.dordenix.oknoty", market.getData().toString());

        // With activity checking on, an intent no activity resolves is not started, which sends
        // the other-apps tap down the not-found toast path.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(activity, R.id.others);
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.err_toast_text);
        assertEquals(activity.getString(R.string.market_not_found_msg), toast.getText().toString());

        click(activity, R.id.okmoney);
        Dialog promo = Ui.dialog();
        // Dismissing the promo sets WIFE_DISMISS_COUNTER to 1 and hides the promo entry on the
        // page.
        promo.findViewById(R.id.kill_cat).performClick();
        Ui.idle();
        assertEquals(Integer.valueOf(1), Pref.WIFE_DISMISS_COUNTER.getAsInt(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.okmoney).getVisibility());
    }
}
