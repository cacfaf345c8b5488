/*
 * Checks the settings page, page index 2, and the spoken easter egg on the info page. Each switch
 * must write the preference that other code reads, and the morning time must feed Command
 * recognition. A backup must round-trip through a file in external storage, and a bad backup must
 * leave stored tasks as they were. Results of background work are seen through toasts read by
 * lastToast, and speech through the Robolectric TextToSpeech shadow.
 */
package com.blogspot.dordenix.oknoty.ui;

import static com.blogspot.dordenix.oknoty.Ui.click;
import static com.blogspot.dordenix.oknoty.Ui.start;
import static com.blogspot.dordenix.oknoty.Ui.task;
import static com.blogspot.dordenix.oknoty.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.widget.Switch;
import android.widget.TextView;

import com.blogspot.dordenix.oknoty.R;
import com.blogspot.dordenix.oknoty.Ui;
import com.blogspot.dordenix.oknoty.command.Command;
import com.blogspot.dordenix.oknoty.storage.ContentFacade;
import com.blogspot.dordenix.oknoty.storage.TasksStorage;
import com.blogspot.dordenix.oknoty.storage.dto.Task;
import com.blogspot.dordenix.oknoty.utils.Pref;
import com.blogspot.dordenix.oknoty.utils.UICommons;
import com.blogspot.dordenix.oknoty.utils.UserTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Reads the text from the custom view of the latest toast, where the backup results are shown.
     */
    static String lastToast(Activity activity) {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.info_toast_text)).getText().toString();
    }

    @Test
    public void switchesStoreWhatTheCodeReads() {
        MainActivity activity = start(2);
        Switch popup = (Switch) activity.findViewById(R.id.show_popup);
        // The popup switch starts checked, which agrees with getAsBoolOrTrue when nothing is
        // stored yet.
        assertTrue(popup.isChecked());
        assertEquals(activity.getString(R.string.set_task_show_popup), popup.getText().toString());
        click(activity, R.id.show_popup);
        assertFalse(Pref.SHOW_NOTY_POPUP.getAsBoolOrTrue(activity));

        click(activity, R.id.no_confirm_switcher);
        assertTrue(Pref.TASK_ADD_NO_CONFIRM.getAsBoolOrFalse(activity));

        click(activity, R.id.dark_theme_switcher);
        // resolveTheme picks the dark style once the switch has stored the flag.
        assertEquals(R.style.DarkTheme, UICommons.resolveTheme(activity));
        // A second activity reads the stored flag and shows the switch checked.
        MainActivity next = start(2);
        assertTrue(((Switch) next.findViewById(R.id.dark_theme_switcher)).isChecked());

        // an accent from the list sets the theme too, and the recreated page keeps it
        ActivityController<MainActivity> page = Robolectric.buildActivity(MainActivity.class, next.getIntent()).setup();
        // Accent item 4 leaves the dark theme switch off and item 11 turns it on, so the list
        // index also decides the theme. Each recreate checks that the choice survives.
        click(page.get(), R.id.colorAccentLabel);
        shadowOf((AlertDialog) Ui.dialog()).clickOnItem(4);
        page.recreate();
        Ui.idle();
        assertEquals(Integer.valueOf(4), Pref.COLOR_ACCENT_IDX.getAsInt(page.get()));
        assertFalse(((Switch) page.get().findViewById(R.id.dark_theme_switcher)).isChecked());
        click(page.get(), R.id.colorAccentLabel);
        shadowOf((AlertDialog) Ui.dialog()).clickOnItem(11);
        page.recreate();
        Ui.idle();
        assertTrue(Pref.DARK_THEME.getAsBoolOrFalse(page.get()));
        assertTrue(((Switch) page.get().findViewById(R.id.dark_theme_switcher)).isChecked());
    }

    @Test
    public void morningAtSixMakesTomorrowMorningSix() {
        MainActivity activity = start(2);
        click(activity, R.id.morning_time);
        TimePickerDialog picker = Ui.dialog();
        // The stored value is hour and minute without zero padding, so 6:00 is stored as 6:0.
        picker.updateTime(6, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("6:0", Pref.MORNING_TIME.getAsString(activity));

        // The morning word resolves to the stored morning time, 6:00.
        Command command = new Command("завтра утром позвонить");
        assertTrue(command.recognize(new UserTime(activity), false));
        assertEquals(6, command.getTime().get(Calendar.HOUR_OF_DAY));
        assertEquals(0, command.getTime().get(Calendar.MINUTE));
    }

    @Test
    public void exportThenImportIntoEmptyStorage() throws Exception {
        MainActivity activity = start(2);
        ContentFacade db = new ContentFacade(activity);
        db.add(task("11", "Оплатить счёт", null));
        db.add(task("12", "Забрать посылку", null));

        click(activity, R.id.exportAll);
        // Export runs in the background. The result toast marks that it finished, after which the
        // backup file must exist.
        waitFor(() -> lastToast(activity).equals(activity.getString(R.string.backup_save_result_ok)));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "okNoty.backup").exists());

        db.remove("11");
        db.remove("12");
        // Both data files are deleted, so import has nothing to read but the backup.
        activity.deleteFile("tasks.dat");
        activity.deleteFile("tasks2.dat");
        click(activity, R.id.importAll);
        waitFor(() -> lastToast(activity).equals(activity.getString(R.string.backup_load_result_ok)));
        // Import restores both exported tasks.
        assertEquals(2, db.getAll().size());
    }

    @Test
    public void brokenBackupLeavesTasksAsTheyWere() throws Exception {
        MainActivity activity = start(2);
        ContentFacade db = new ContentFacade(activity);
        db.add(task("21", "Купить хлеб", null));
        FileOutputStream os = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "okNoty.backup"));
        // Bytes that are not a serialized object make import fail with the error toast and no
        // change to the task count.
        os.write("broken".getBytes("UTF-8"));
        os.close();

        click(activity, R.id.importAll);
        waitFor(() -> lastToast(activity).equals(activity.getString(R.string.backup_load_result_fail)));
        assertEquals(1, db.getAll().size());

        // a backup holding other objects than tasks is not read either
        ConcurrentHashMap<String, File> foreign = new ConcurrentHashMap<String, File>();
        // A map from id to File has the old storage shape but the wrong value type.
        foreign.put("22", new File("tasks.dat"));
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "okNoty.backup")));
        oos.writeObject(foreign);
        oos.close();
        // Counting toasts before the click lets the wait require two new ones, so an earlier
        // failure toast cannot satisfy it.
        int shown = ShadowToast.shownToastCount();
        click(activity, R.id.importAll);
        waitFor(() -> ShadowToast.shownToastCount() > shown + 1); // "loading", then the result
        assertEquals(activity.getString(R.string.backup_load_result_fail), lastToast(activity));
        assertEquals(1, db.getAll().size());
        // A fresh ContentFacade and a freshly loaded TasksStorage both still see the original
        // task, so the rejected import did not touch the stored data.
        assertEquals(1, new ContentFacade(activity).getAll().size());
        TasksStorage storage = new TasksStorage();
        storage.load(activity);
        assertEquals("Купить хлеб", storage.getAll().get(0).getTodo());
    }

    /**
     * Completes TextToSpeech setup by hand with SUCCESS so that pending speech runs, then returns
     * the last spoken text.
     */
    static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Ui.idle();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void voiceSwitchAndLogoEggSpeak() {
        // The Russian locale has to be reported available for the voice to speak.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));
        MainActivity activity = start(2);
        click(activity, R.id.say_by_voice);
        assertEquals(activity.getString(R.string.voice_test_msg), spoken());

        MainActivity info = start(3);
        // Fifteen logo taps, each spaced past the 500 ms guard, set off the easter egg.
        for (int i = 0; i < 15; i++) {
            info.findViewById(R.id.about_icon).performClick();
            // the logo ignores taps within 500 ms (real time) of the last one
            try {
                Thread.sleep(510);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        String egg = spoken();
        // The spoken text must be one of the easter egg texts.
        assertTrue(java.util.Arrays.asList(info.getResources().getStringArray(R.array.ester_egg_texts)).contains(egg));
    }
}
