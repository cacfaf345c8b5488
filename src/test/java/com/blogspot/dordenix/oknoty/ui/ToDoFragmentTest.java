/*
 * Robolectric tests that drive the to-do form of MainActivity through its views, dialogs and
 * activity results, then check what ContentFacade has stored. One test fills every field by hand
 * and saves; three feed a phrase to the speech recognizer or a start intent, then check the parsed
 * form or the stored task; the last checks the dialog shown when no recognizer can be started.
 * Every test launches its own activity with the Ui helpers, and stored() reads the tasks afresh on
 * each call, so the waitFor conditions see new rows as they land.
 */
package com.blogspot.dordenix.oknoty.ui;

import com.blogspot.dordenix.oknoty.Ui;
import static com.blogspot.dordenix.oknoty.Ui.click;
import static com.blogspot.dordenix.oknoty.Ui.dialog;
import static com.blogspot.dordenix.oknoty.Ui.start;
import static com.blogspot.dordenix.oknoty.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.blogspot.dordenix.oknoty.R;
import com.blogspot.dordenix.oknoty.storage.ContentFacade;
import com.blogspot.dordenix.oknoty.storage.dto.Task;
import com.blogspot.dordenix.oknoty.utils.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToDoFragmentTest {

    /**
     * Reads the text a TextView currently shows; the date, time and repeat fields are checked this
     * way, so the tests compare against formatted strings such as "10:30".
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds a new ContentFacade on each call and returns every stored task, so a polling lambda
     * sees fresh data each time it runs.
     */
    static List<Task> stored(Context context) {
        return new ContentFacade(context).getAll();
    }

    @Test
    public void formBecomesStoredTaskAndIsCleared() {
        MainActivity activity = start(0);
        ((EditText) activity.findViewById(R.id.what_to_do)).setText("Полить цветы");

        // Three days ahead of now; add1d later moves the chosen date one more day, so one extra
        // day is added to this calendar before the final check.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 3);
        click(activity, R.id.when_to_do_date);
        DatePickerDialog date = dialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(activity, R.id.when_to_do_time);
        TimePickerDialog time = dialog();
        // 09:30 plus add1h gives 10:30, and add1d turns 3 days ahead into 4; the stored notify
        // time must match both.
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(activity, R.id.add1h);
        click(activity, R.id.add1d);
        assertEquals("10:30", text(activity, R.id.when_to_do_time));

        // Repeat is switched on before its interval and unit fields are used.
        click(activity, R.id.need_repeat);
        click(activity, R.id.repeat_interval);
        AlertDialog number = dialog();
        ((NumberPicker) number.findViewById(R.id.num_select)).setValue(3);
        number.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(activity, R.id.repeat_units);
        AlertDialog units = dialog();
        // Picks the second unit; the form shows it as "часов" and the task stores it as
        // Calendar.HOUR_OF_DAY.
        shadowOf(units).clickOnItem(1);
        assertEquals("3", text(activity, R.id.repeat_interval));
        assertEquals("часов", text(activity, R.id.repeat_units));

        click(activity, R.id.color_green);
        // del_btn launches the ringtone picker for a result; the next lines answer it with an
        // alarm URI, which ends up as the task's custom melody.
        click(activity, R.id.del_btn);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Intent picked = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/alarm/7"));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);

        // Waits until exactly one task exists before its fields are read.
        click(activity, R.id.ok_btn);
        waitFor(() -> stored(activity).size() == 1);

        Task task = stored(activity).get(0);
        assertEquals("Полить цветы", task.getTodo());
        Calendar when = task.getNotifyTime();
        day.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(day.get(Calendar.DAY_OF_YEAR), when.get(Calendar.DAY_OF_YEAR));
        assertEquals(10, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, when.get(Calendar.MINUTE));
        assertEquals(Integer.valueOf(3), task.getRepeatInterval());
        assertEquals(Integer.valueOf(Calendar.HOUR_OF_DAY), task.getRepeatUnits());
        // The green radio button maps to the light_green colour resource.
        assertEquals(Integer.valueOf(activity.getResources().getColor(R.color.light_green)), task.getColorArgb());
        assertEquals("content://media/alarm/7", task.getCustomMelody());
        // After a save the form fields are empty again and an alarm has been scheduled.
        assertEquals("", text(activity, R.id.what_to_do));
        assertEquals("", text(activity, R.id.when_to_do_date));
        waitFor(() -> shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm() != null);
    }

    /**
     * Answers the recognizer the activity has just started with a single phrase. Idling first lets
     * the pending start run; the intent must ask for speech recognition in ru-RU; idling after the
     * result lets the activity handle it before the caller asserts.
     */
    static void answerRecognizer(Activity activity, String phrase) {
        Ui.idle();
        ShadowActivity.IntentForResult speech = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the recognizer was not started", speech);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        assertEquals("ru-RU", speech.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        ArrayList<String> results = new ArrayList<String>();
        results.add(phrase);
        shadowOf(activity).receiveResult(speech.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        Ui.idle();
    }

    @Test
    public void spokenPhraseFillsTheForm() {
        MainActivity activity = start(0);
        // With an empty form, ok_btn starts speech input rather than saving.
        click(activity, R.id.ok_btn);
        answerRecognizer(activity, "завтра в 10 утра купить молоко");

        // The phrase yields a capitalized task text, a 10:00 time and tomorrow's date; the date
        // field begins with the two-digit day and a dot, e.g. "05." on the 5th.
        assertEquals("Купить молоко", text(activity, R.id.what_to_do));
        assertEquals("10:00", text(activity, R.id.when_to_do_time));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertTrue(text(activity, R.id.when_to_do_date).startsWith(String.format("%02d.", tomorrow.get(Calendar.DAY_OF_MONTH))));
    }

    @Test
    public void spokenRepeatWithNoConfirmIsStoredAtOnce() throws Exception {
        MainActivity activity = start(0);
        // With this preference on, a spoken task is stored with no confirming step.
        Pref.TASK_ADD_NO_CONFIRM.putBool(true, activity);
        activity.findViewById(R.id.ok_btn).performClick();
        answerRecognizer(activity, "каждые 2 часа пить воду");

        waitFor(() -> stored(activity).size() == 1);
        Task task = stored(activity).get(0);
        assertEquals("Пить воду", task.getTodo());
        assertEquals(Integer.valueOf(2), task.getRepeatInterval());
        assertEquals(Integer.valueOf(Calendar.HOUR_OF_DAY), task.getRepeatUnits());
        assertNotNull(task.getNotifyTime());

        // two weekend days lie within a week, on a Saturday or a Sunday
        Thread.sleep(600);
        activity.findViewById(R.id.ok_btn).performClick();
        answerRecognizer(activity, "каждые 2 выходных дня ездить на дачу");
        waitFor(() -> stored(activity).size() == 2);
        // The task is found by its text, so the test does not depend on the order getAll returns.
        Calendar when = stored(activity).stream().filter(t -> t.getTodo().contains("дачу")).findFirst().get().getNotifyTime();
        int day = when.get(Calendar.DAY_OF_WEEK);
        assertTrue(day == Calendar.SATURDAY || day == Calendar.SUNDAY);
        // 7 * 24 * 3600 * 1000 = 604,800,000 ms, so the notify time lies at most a week from now.
        assertTrue(when.getTimeInMillis() - System.currentTimeMillis() <= 7 * 24 * 3600 * 1000L);
    }

    @Test
    public void startedWithRawStringOpensFilledInTheGivenColour() {
        // Starts MainActivity as an outside caller would: page 0, a raw phrase to parse and a
        // colour to preselect; amber is expected to check the yellow radio button.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("START_PAGE_IDX", 0);
        intent.putExtra("rawString", "завтра в 10 утра купить молоко");
        intent.putExtra("COLOR_FILTER", org.robolectric.RuntimeEnvironment.getApplication().getResources().getColor(R.color.amber));
        MainActivity activity = start(intent);

        assertEquals("Купить молоко", text(activity, R.id.what_to_do));
        assertEquals("10:00", text(activity, R.id.when_to_do_time));
        android.widget.RadioGroup colors = (android.widget.RadioGroup) activity.findViewById(R.id.colors);
        assertEquals(R.id.color_yellow, colors.getCheckedRadioButtonId());
    }

    @Test
    public void withoutRecognizerTheSolutionDialogShows() {
        MainActivity activity = start(0);
        // Makes Robolectric throw when startActivity finds no handler, so the recognizer cannot
        // start and the app shows a dialog whose problem text starts with the gvs_problem string.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(activity, R.id.ok_btn);

        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        AlertDialog solution = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(solution.isShowing());
        assertTrue(((TextView) solution.findViewById(R.id.problem_txt)).getText().toString()
                .startsWith(activity.getString(R.string.gvs_problem)));
    }
}
