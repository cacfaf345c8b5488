/*
 * Checks that MainActivity started with no page extra opens the first page. It then checks that
 * tapping the list button switches to AllTasksFragment and stores index 1 in LAST_ACTIVE_TAB, and
 * that the next launch opens that stored page.
 */
package com.blogspot.dordenix.oknoty.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.blogspot.dordenix.oknoty.R;
import com.blogspot.dordenix.oknoty.utils.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensOnPageZeroThenRemembersTheTappedPage() {
        // Unlike Ui.start, no page extra is given here, so the page comes from preferences alone.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_fragment) instanceof ToDoFragment);
        // The active page button is drawn at full alpha.
        assertTrue(activity.findViewById(R.id.btn_noty).getAlpha() == 1f);

        activity.findViewById(R.id.btn_list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_fragment) instanceof AllTasksFragment);
        assertEquals(Integer.valueOf(1), Pref.LAST_ACTIVE_TAB.getAsInt(activity));
        // The first activity is destroyed before the second is built, so the stored preference is
        // the only link between them.
        controller.pause().stop().destroy();

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(next.getFragmentManager().findFragmentById(R.id.content_fragment) instanceof AllTasksFragment);
    }
}
