/*
 * Robolectric tests for the reminder path: NotiUtils picks the next alarm time and moves repeating
 * tasks, AlarmReceiver turns a fired alarm into a notification, popup or spoken reminder, and
 * TaskControlReceiver applies actions sent from the popup, the postpone screen, notifications and
 * other apps. Each test seeds tasks through the shared ContentFacade and calls the receivers'
 * onReceive directly with the intents they expect. It then reads back the database, the shadowed
 * alarm and notification managers, and the services or activities the code asked to start. The
 * last test covers TasksContentProvider, through which plugins insert, query, update and delete
 * serialized tasks.
 */
package com.blogspot.dordenix.oknoty.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.blogspot.dordenix.oknoty.R;
import com.blogspot.dordenix.oknoty.Ui;
import static com.blogspot.dordenix.oknoty.Ui.task;
import com.blogspot.dordenix.oknoty.service.StartNotyService;
import com.blogspot.dordenix.oknoty.service.VoiceSpeakService;
import com.blogspot.dordenix.oknoty.storage.ContentFacade;
import com.blogspot.dordenix.oknoty.storage.TasksContentProvider;
import com.blogspot.dordenix.oknoty.storage.dto.Task;
import com.blogspot.dordenix.oknoty.ui.MainActivity;
import com.blogspot.dordenix.oknoty.utils.ClassSerializer;
import com.blogspot.dordenix.oknoty.utils.PluginsHelper;
import com.blogspot.dordenix.oknoty.utils.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * The Robolectric application for the current test; the database facade and every
     * system-service lookup below go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentFacade db = new ContentFacade(app);

    /**
     * Earliest alarm on the shadowed AlarmManager, read after NotiUtils.scheduleWakeUp to check
     * its trigger time.
     */
    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The alarm fires: AlarmReceiver gets the task id, as the PendingIntent carries it. */
    private void alarmFor(String id) {
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("id", id));
    }

    /**
     * Delivers an action code for a task id straight to TaskControlReceiver, with the same extras
     * the popup and postpone screens broadcast.
     */
    private void control(String id, int action) {
        new TaskControlReceiver().onReceive(app, new Intent(app, TaskControlReceiver.class)
                .putExtra("id", id).putExtra("action", action));
    }

    @Test
    public void alarmIsSetAtTheNearestTaskOrRetriedShortly() {
        // With no tasks stored a wake-up is still set, between 2 and 3 minutes ahead.
        NotiUtils.scheduleWakeUp(app);
        long retry = nextAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(retry > 2 * 60000 && retry <= 3 * 60000);

        // Task 2 has the smaller offset, so the alarm is set to its exact notify time rather than
        // task 1's.
        db.add(task("1", "Позвонить", 30));
        db.add(task("2", "Встреча", 10));
        NotiUtils.scheduleWakeUp(app);
        assertEquals(db.getOne("2").getNotifyTime().getTimeInMillis(), nextAlarm().triggerAtTime);

        // A task due right away does not put the alarm at now: it lands about 55 seconds ahead,
        // checked within 54 to 56 seconds.
        db.add(task("3", "Сейчас", 0));
        NotiUtils.scheduleWakeUp(app);
        long soon = nextAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(soon >= 54000 && soon <= 56000);
    }

    @Test
    public void firedRepeatingTaskMovesByWholeIntervals() {
        // With the offset read as minutes the task is 5 hours overdue, and it last fired one
        // minute after its notify time.
        Task every2h = task("5", "Пить воду", -5 * 60);
        every2h.setRepeatInterval(2);
        every2h.setRepeatUnits(Calendar.HOUR_OF_DAY);
        Calendar fired = every2h.getNotifyTime();
        fired.add(Calendar.MINUTE, 1);
        every2h.setLastNotifyTime(fired);
        db.add(every2h);

        NotiUtils.scheduleWakeUp(app);
        // fired is the old notify time plus one minute, so adding 60000 back leaves new minus old
        // notify time. From 5 hours overdue, steps of 2 and 4 hours still lie in the past and 6 is
        // the first ahead, so the shift is 6 hours.
        long shift = db.getOne("5").getNotifyTime().getTimeInMillis() - fired.getTimeInMillis() + 60000;
        assertEquals(6 * 3600000L, shift);

        // 11 December 2026 is a Friday. One step of budDayIntervalToDays from it is 3 days,
        // reaching Monday; three steps of vyhDayIntervalToDays count Saturday, Sunday and the next
        // Saturday, 8 days on.
        Calendar friday = Calendar.getInstance();
        friday.set(2026, Calendar.DECEMBER, 11);
        assertEquals(3, NotiUtils.budDayIntervalToDays(friday, 1));
        assertEquals(8, NotiUtils.vyhDayIntervalToDays(friday, 3));
    }

    @Test
    public void dueTaskShowsPopupAndNotification() {
        db.add(task("7", "Выключить плиту", -1));
        // A due task with default preferences makes the receiver start StartNotyService; running
        // it posts one notification and starts the popup activity, which shows the task text.
        alarmFor("7");

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(StartNotyService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records started services, so the service is built from the captured
        // intent and given one start command.
        Robolectric.buildService(StartNotyService.class, service).create().startCommand(0, 1);
        assertEquals(1, shadowOf(notifications()).size());
        Intent popupIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupNotificationActivity.class.getName(), popupIntent.getComponent().getClassName());

        PopupNotificationActivity popup = Robolectric.buildActivity(PopupNotificationActivity.class, popupIntent).setup().get();
        assertEquals("Выключить плиту", ((TextView) popup.findViewById(R.id.big_noty_text)).getText().toString());
    }

    @Test
    public void withPopupOffOnlyTheNotificationAndSkippedTasksReschedule() {
        // With the popup off the receiver starts no service and posts the notification itself,
        // keyed by the hashCode of the task id.
        Pref.SHOW_NOTY_POPUP.putBool(false, app);
        db.add(task("8", "Купить хлеб", -1));
        alarmFor("8");
        assertNull(shadowOf(app).getNextStartedService());
        Notification shown = shadowOf(notifications()).getNotification("8".hashCode());
        assertEquals("Купить хлеб", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A task still an hour away and an id with no stored task both leave the single
        // notification alone; the alarm then points at task 9's notify time.
        db.add(task("9", "Потом", 60));
        alarmFor("9");
        alarmFor("404");
        assertEquals(1, shadowOf(notifications()).size());
        assertEquals(db.getOne("9").getNotifyTime().getTimeInMillis(), nextAlarm().triggerAtTime);
    }

    @Test
    public void reminderIsSpokenWithThePrePhrase() {
        // The shadow speech engine accepts ru-RU only once it is registered as available.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));
        Pref.SAY_TASK_BY_VOICE.putBool(true, app);
        Pref.SHOW_NOTY_POPUP.putBool(false, app);
        db.add(task("10", "Принять таблетку", -1));
        alarmFor("10");

        Intent speak = shadowOf(app).getNextStartedService();
        assertEquals(VoiceSpeakService.class.getName(), speak.getComponent().getClassName());
        ServiceController<VoiceSpeakService> service = Robolectric.buildService(VoiceSpeakService.class, speak).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Ui.idle();
        // The test calls onInit with SUCCESS through the shadow's listener; the service then
        // speaks the reminder_voice phrase, a space and the task text.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(app.getString(R.string.reminder_voice) + " Принять таблетку", shadowOf(tts).getLastSpokenText());

        // stopped while speaking: the audio focus goes back all the same
        service.destroy();
        Ui.idle();
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void popupButtonsAndNotificationActions() {
        db.add(task("11", "Одноразовая", -1));
        Intent intent = new Intent(app, PopupNotificationActivity.class).putExtra("taskId", "11");
        PopupNotificationActivity popup = Robolectric.buildActivity(PopupNotificationActivity.class, intent).setup().get();
        // OK on the popup broadcasts action 1; the test hands the latest broadcast to
        // TaskControlReceiver itself, after which the one-time task is completed and the popup is
        // finishing.
        popup.findViewById(R.id.big_noti_ok).performClick();
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(1, sent.getIntExtra("action", -1));
        new TaskControlReceiver().onReceive(app, sent);
        assertTrue(db.getOne("11").isCompleted());
        assertTrue(popup.isFinishing());

        db.add(task("12", "Позже", -1));
        intent = new Intent(app, PopupNotificationActivity.class).putExtra("taskId", "12");
        popup = Robolectric.buildActivity(PopupNotificationActivity.class, intent).setup().get();
        // The 15-minute button opens PostponeActivity.
        popup.findViewById(R.id.big_noti_15).performClick();
        assertEquals(PostponeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Action 2 leaves the task open and keeps its notification, which must then be ongoing or
        // have no sound.
        control("12", 2);
        assertFalse(db.getOne("12").isCompleted());
        Notification quiet = shadowOf(notifications()).getNotification("12".hashCode());
        assertNotNull(quiet);
        assertTrue((quiet.flags & Notification.FLAG_ONGOING_EVENT) != 0 || quiet.sound == null);

        Task repeating = task("13", "Повторяющаяся", -1);
        repeating.setRepeatInterval(1);
        repeating.setRepeatUnits(Calendar.DAY_OF_YEAR);
        db.add(repeating);
        // Action 1 on a daily task does not complete it; the notify time moves past now instead.
        control("13", 1);
        Task next = db.getOne("13");
        assertFalse(next.isCompleted());
        assertTrue(next.getNotifyTime().after(Calendar.getInstance()));

        // Action 0 removes the notification of task 12.
        control("12", 0);
        assertNull(shadowOf(notifications()).getNotification("12".hashCode()));
    }

    @Test
    public void postponeMovesOneTimeTaskAndCopiesRepeatingOne() {
        db.add(task("14", "Разовая", -1));
        Intent intent = new Intent(app, PostponeActivity.class).putExtra("taskId", "14");
        PostponeActivity postpone = Robolectric.buildActivity(PostponeActivity.class, intent).setup().get();
        // The one-hour button broadcasts action 15; applying it moves a one-time task to about an
        // hour from now, checked in a 59 to 60 minute window as time passes between click and
        // check.
        postpone.findViewById(R.id.pp1h).performClick();
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(15, sent.getIntExtra("action", -1));
        new TaskControlReceiver().onReceive(app, sent);
        long moved = db.getOne("14").getNotifyTime().getTimeInMillis() - System.currentTimeMillis();
        assertTrue(moved > 59 * 60000 && moved <= 60 * 60000);
        assertTrue(postpone.isFinishing());

        Task daily = task("15", "Зарядка", -1);
        daily.setRepeatInterval(1);
        daily.setRepeatUnits(Calendar.DAY_OF_YEAR);
        db.add(daily);
        intent = new Intent(app, PostponeActivity.class).putExtra("taskId", "15");
        postpone = Robolectric.buildActivity(PostponeActivity.class, intent).setup().get();
        // For a repeating task the same action adds a separate task titled with the
        // repeat_task_prefix string, a colon and the text, with no repeat interval.
        postpone.findViewById(R.id.pp1h).performClick();
        new TaskControlReceiver().onReceive(app, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1));

        Task copy = null;
        for (Task t : db.getAll()) {
            if (t.getTodo().equals(app.getString(R.string.repeat_task_prefix) + ": Зарядка")) copy = t;
        }
        assertNotNull(copy);
        assertNull(copy.getRepeatInterval());
        // the original goes on to its next daily time
        Calendar nextDay = daily.getNotifyTime();
        nextDay.add(Calendar.DAY_OF_YEAR, 1);
        // Both times are divided down to whole minutes, so seconds that pass during the test do
        // not count.
        assertEquals(nextDay.getTimeInMillis() / 60000, db.getOne("15").getNotifyTime().getTimeInMillis() / 60000);
    }

    @Test
    public void rawStringFromAnotherApp() {
        Pref.TASK_ADD_NO_CONFIRM.putBool(true, app);
        // An intent with only a rawString extra: with no-confirm on, the phrase is parsed and
        // stored at once and a toast is shown.
        new TaskControlReceiver().onReceive(app, new Intent().putExtra("rawString", "завтра в 10 утра купить молоко"));
        Task stored = db.getAll().get(0);
        assertEquals("Купить молоко", stored.getTodo());
        assertEquals(10, stored.getNotifyTime().get(Calendar.HOUR_OF_DAY));
        assertNotNull(ShadowToast.getLatestToast());

        Pref.TASK_ADD_NO_CONFIRM.putBool(false, app);
        // With confirmation needed, the receiver opens MainActivity on page 0 instead, passing the
        // phrase and the COLOR_FILTER value through unchanged.
        new TaskControlReceiver().onReceive(app, new Intent().putExtra("rawString", "каждые 2 часа пить воду").putExtra("COLOR_FILTER", 5));
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("каждые 2 часа пить воду", start.getStringExtra("rawString"));
        assertEquals(0, start.getIntExtra("START_PAGE_IDX", -1));
        assertEquals(5, start.getIntExtra("COLOR_FILTER", -1));
    }

    @Test
    public void pluginsReadAndChangeTasksThroughTheProvider() {
        final int[] heard = new int[1];
        // Counts every NOTIFY_DATA_CHANGED broadcast the app sends during the test.
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard[0]++;
            }
        }, new IntentFilter(PluginsHelper.NOTIFY_DATA_CHANGED));

        ContentValues values = new ContentValues();
        // The provider takes a whole Task serialized with ClassSerializer under KEY_CONTENT_TASK,
        // and the returned URI ends with the task id.
        values.put(TasksContentProvider.KEY_CONTENT_TASK, new ClassSerializer<Task>().toBytes(task("30", "Из плагина", 20)));
        Uri uri = app.getContentResolver().insert(TasksContentProvider.TASK_CONTENT_URI, values);
        assertEquals("content://com.blogspot.dordenix.oknoty/tasks/30", uri.toString());

        Cursor cursor = app.getContentResolver().query(TasksContentProvider.TASK_CONTENT_URI, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Из плагина", cursor.getString(cursor.getColumnIndex("todo")));
        cursor.close();

        Task changed = task("30", "Изменено плагином", 20);
        values.put(TasksContentProvider.KEY_CONTENT_TASK, new ClassSerializer<Task>().toBytes(changed));
        // An update through the task's URI reports one changed row, and the new text is visible
        // through ContentFacade.
        assertEquals(1, app.getContentResolver().update(uri, values, null, null));
        assertEquals("Изменено плагином", db.getOne("30").getTodo());
        // After the update and a wake-up scheduling, idling lets queued broadcasts arrive; at
        // least one data-changed notice must have been heard.
        NotiUtils.scheduleWakeUp(app);
        Ui.idle();
        assertTrue(heard[0] > 0);

        // Deleting by URI removes one row, after which getOne returns null for the id.
        assertEquals(1, app.getContentResolver().delete(uri, null, null));
        assertNull(db.getOne("30"));
    }
}
