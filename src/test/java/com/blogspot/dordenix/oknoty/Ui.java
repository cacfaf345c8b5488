package com.blogspot.dordenix.oknoty;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.blogspot.dordenix.oknoty.storage.dto.Task;
import com.blogspot.dordenix.oknoty.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.Callable;

/** Test helpers: start the app as the launcher does, run the main looper, wait for background work. */
public final class Ui {

    private Ui() {
    }

    /** A task created now, due in the given minutes (none for null). */
    public static Task task(String id, String todo, Integer minutesAhead) {
        Task task = new Task();
        task.setId(id);
        task.setTodo(todo);
        task.setCreatedTime(Calendar.getInstance());
        if (minutesAhead != null) {
            Calendar time = Calendar.getInstance();
            time.add(Calendar.MINUTE, minutesAhead);
            task.setNotifyTime(time);
        }
        return task;
    }

    /**
     * Opens MainActivity on the given page through the START_PAGE_IDX extra, with the looper
     * already idled.
     */
    public static MainActivity start(int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra(MainActivity.START_PAGE_IDX, page);
        return start(intent);
    }

    public static MainActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; the idle after it
        // runs work posted while those ran.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs what the main looper has due within 100 ms (the licence timers lie seconds ahead). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** Waits for work that Exe runs on background threads, running the main looper meanwhile. */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            // 250 checks with a 20 ms sleep between them give roughly five seconds before the test
            // fails.
            for (int i = 0; i < 250; i++) {
                // Idling before each check lets results that background threads post back to the
                // main thread reach the views.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // A throwing condition or an interrupted sleep fails the test instead of leaking a
            // checked exception.
            throw new AssertionError(e);
        }
        fail("condition not reached");
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Names the missing id by its resource entry name rather than failing later with a
        // NullPointerException.
        if (view == null) fail("no view " + activity.getResources().getResourceEntryName(id));
        view.performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Dialog> T dialog() {
        // Idles first so a dialog shown from posted work is already recorded; returns null if none
        // was shown, and a wrong T fails where the caller assigns it.
        idle();
        return (T) ShadowDialog.getLatestDialog();
    }
}
