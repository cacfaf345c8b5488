/*
 * Drives the task list page, page index 1 of MainActivity. Tasks are stored through ContentFacade,
 * the activity is started, and the test waits until the adapter holds the expected rows, because
 * the list is filled from background work. Rows are read from the adapter, where a header is a
 * Task with a null id. Row views are reached by laying the list out so its children exist. The
 * tests cover grouping, the colour filter and its title, quick and voice adding, the editor,
 * long-press and swipe actions, the check box, list sharing, the pull-down calendar and the help
 * dialog for missed tasks.
 */
package com.blogspot.dordenix.oknoty.ui;

import static com.blogspot.dordenix.oknoty.Ui.click;
import static com.blogspot.dordenix.oknoty.Ui.start;
import static com.blogspot.dordenix.oknoty.Ui.task;
import static com.blogspot.dordenix.oknoty.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.blogspot.dordenix.oknoty.R;
import com.blogspot.dordenix.oknoty.Ui;
import com.blogspot.dordenix.oknoty.storage.ContentFacade;
import com.blogspot.dordenix.oknoty.storage.dto.Task;
import com.blogspot.dordenix.oknoty.utils.Pref;
import com.cjj.PerseiLayout;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;

import de.timroes.android.listview.EnhancedListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AllTasksFragmentTest {

    /**
     * One day in minutes, matching the minute offsets that Ui.task takes.
     */
    static final int DAY = 24 * 60;

    /**
     * Robolectric gives each test a fresh application, so the empty-list test can expect no stored
     * tasks.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentFacade db = new ContentFacade(app);

    static EnhancedListView list(Activity activity) {
        return (EnhancedListView) activity.findViewById(R.id.tasksList);
    }

    /** The rows as shown: headers in brackets, tasks by their text. */
    static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list(activity).getAdapter();
        // The null check covers the moment before the fragment sets an adapter. rows is then
        // empty, which waitFor simply treats as not reached yet.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Task t = (Task) adapter.getItem(i);
            rows.add(t.getId() == null ? "[" + t.getTodo() + "]" : t.getTodo());
        }
        return rows;
    }

    static MainActivity listShowing(int rows) {
        MainActivity activity = start(1);
        // Waiting on the exact count, headers included, keeps assertions off a half-filled list.
        waitFor(() -> AllTasksFragmentTest.rows(activity).size() == rows);
        return activity;
    }

    static View row(Activity activity, String todo) {
        EnhancedListView list = list(activity);
        List<String> rows = rows(activity);
        // Under Robolectric the list has no size until it is laid out. A 4000-pixel-tall frame
        // turns every row used in these tests into a child view.
        list.layout(0, 0, 1080, 4000);
        // Child views are indexed from the first visible position, so the adapter index is shifted
        // by it.
        return list.getChildAt(rows.indexOf(todo) - list.getFirstVisiblePosition());
    }

    @Test
    public void emptyListShowsNoTasksText() {
        MainActivity activity = start(1);
        // With no tasks stored, the page shows its empty text once loading finishes.
        Ui.waitFor(() -> activity.findViewById(R.id.no_tasks).getVisibility() == View.VISIBLE);
    }

    @Test
    public void tasksAreGroupedUnderHeadersInOrder() {
        db.add(task("1", "Без времени", null));
        db.add(task("2", "Завтрашняя", DAY));
        db.add(task("3", "Просроченная", -3 * DAY));
        Task done = task("4", "Сделанная", 5 * DAY);
        done.setCompleted(true);
        db.add(done);

        // Four tasks, each in a different group, give eight rows: one header before each task.
        MainActivity activity = listShowing(8);
        List<String> expected = new ArrayList<String>();
        // Expected order is overdue, then tomorrow, then no time, then completed, each under its
        // own header. The completed task is five days ahead yet still sorts last.
        expected.add("[" + app.getString(R.string.task_sort_head_1) + "]");
        expected.add("Просроченная");
        expected.add("[" + app.getString(R.string.task_sort_head_3) + "]");
        expected.add("Завтрашняя");
        expected.add("[" + app.getString(R.string.task_sort_head_8) + "]");
        expected.add("Без времени");
        expected.add("[" + app.getString(R.string.task_sort_head_9) + "]");
        expected.add("Сделанная");
        assertEquals(expected, rows(activity));
        // The empty text is hidden once any row exists.
        assertEquals(View.GONE, activity.findViewById(R.id.no_tasks).getVisibility());
    }

    @Test
    public void colourFilterShowsItsTasksAndRenamesItsTitle() {
        Task pink = task("1", "Розовая", DAY);
        // The pink task is given the colour that the red filter button selects.
        pink.setColorArgb(app.getResources().getColor(R.color.pink2));
        db.add(pink);
        db.add(task("2", "Обычная", DAY));
        MainActivity activity = listShowing(3);

        // Filtering leaves one header and the pink task, and the title above the list switches to
        // the first colour's caption.
        click(activity, R.id.color_red);
        waitFor(() -> rows(activity).size() == 2);
        assertEquals("Розовая", rows(activity).get(1));
        TextView header = (TextView) activity.findViewById(R.id.header);
        assertEquals(app.getString(R.string.commands_header_color_1), header.getText().toString());

        // Tapping the title opens a rename dialog. Its text is stored as LIST_HEADER_2 and the
        // filter colour as COLOR_FILTER.
        header.performClick();
        AlertDialog rename = Ui.dialog();
        ((EditText) rename.findViewById(R.id.txt_select)).setText("Работа");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals("Работа", Pref.LIST_HEADER_2.getAsString(activity));
        assertEquals(Integer.valueOf(pink.getColorArgb()), Pref.COLOR_FILTER.getAsInt(activity));

        // A new activity starts with the stored filter, so only two rows show and the renamed
        // caption is kept.
        MainActivity next = listShowing(2);
        assertEquals("Работа", ((TextView) next.findViewById(R.id.header)).getText().toString());
    }

    @Test
    public void quickAddStoresTaskInFilterColourAndEmptyAddsNothing() {
        MainActivity activity = start(1);
        // Choosing the green filter first makes the new task take the light green colour.
        click(activity, R.id.color_green);
        // Pressing add while the text is empty stores nothing, which the later wait for exactly
        // one task confirms.
        click(activity, R.id.add_now_btn);
        EditText quick = (EditText) activity.findViewById(R.id.quick_text);
        quick.setText("Купить хлеб");
        click(activity, R.id.add_now_btn);
        waitFor(() -> db.getAll().size() == 1);
        Task added = db.getAll().get(0);
        // Quick adding keeps the text as typed and sets no notify time.
        assertEquals("Купить хлеб", added.getTodo());
        assertNull(added.getNotifyTime());
        assertEquals(Integer.valueOf(app.getResources().getColor(R.color.light_green)), added.getColorArgb());
        // NotiUtils announces the change, and MainActivity refreshes the list
        waitFor(() -> rows(activity).contains("Купить хлеб"));

        quick.setText("Вынести мусор");
        // The keyboard Done action stores a task the same way the button does.
        quick.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> db.getAll().size() == 2);

        quick.setText("В редакторе");
        // The dialog button opens the editor filled with the typed text instead of storing it, so
        // the count stays at two.
        click(activity, R.id.add_dlg_btn);
        Dialog editor = Ui.dialog();
        assertEquals("В редакторе", ((TextView) editor.findViewById(R.id.what_to_do)).getText().toString());
        assertEquals(2, db.getAll().size());
    }

    @Test
    public void voiceAddWithoutConfirmAndEditorOtherwise() throws Exception {
        MainActivity activity = start(1);
        // With confirmation turned off, a recognized phrase is stored at once.
        Pref.TASK_ADD_NO_CONFIRM.putBool(true, activity);
        click(activity, R.id.ok_btn);
        ToDoFragmentTest.answerRecognizer(activity, "завтра в 10 утра купить молоко");
        waitFor(() -> db.getAll().size() == 1);
        assertEquals(10, db.getAll().get(0).getNotifyTime().get(Calendar.HOUR_OF_DAY));

        Pref.TASK_ADD_NO_CONFIRM.putBool(false, activity);
        Thread.sleep(600); // the round button ignores taps within 500 ms
        click(activity, R.id.ok_btn);
        ToDoFragmentTest.answerRecognizer(activity, "каждые 2 часа пить воду");
        // With confirmation on, recognition opens the editor holding the text left after the time
        // words, and nothing new is stored.
        Dialog editor = Ui.dialog();
        assertEquals("Пить воду", ((TextView) editor.findViewById(R.id.what_to_do)).getText().toString());
        assertEquals(1, db.getAll().size());

        editor.dismiss();
        // A long press opens the editor with empty text.
        activity.findViewById(R.id.ok_btn).performLongClick();
        Dialog empty = Ui.dialog();
        assertEquals("", ((TextView) empty.findViewById(R.id.what_to_do)).getText().toString());
    }

    @Test
    public void tapOpensEditorThatStoresChangesAndRefusesEmptyText() {
        db.add(task("1", "Старый текст", DAY));
        MainActivity activity = listShowing(2);
        EnhancedListView list = list(activity);
        // Adapter position 1 is the task and position 0 is its header.
        list.performItemClick(row(activity, "Старый текст"), 1, 0);
        Dialog editor = Ui.dialog();
        EditText todo = (EditText) editor.findViewById(R.id.what_to_do);
        todo.setText("");
        // The editor's OK button stays disabled while the text is empty.
        assertFalse(editor.findViewById(R.id.ok_btn).isEnabled());
        todo.setText("Новый текст");
        editor.findViewById(R.id.completed).performClick();
        editor.findViewById(R.id.ok_btn).performClick();
        // The change is stored from background work, so the test waits on the stored text before
        // checking the completed flag.
        waitFor(() -> "Новый текст".equals(db.getOne("1").getTodo()));
        assertTrue(db.getOne("1").isCompleted());
    }

    @Test
    public void longPressMenuCopiesSharesAndDeletes() {
        db.add(task("1", "Позвонить врачу", DAY));
        MainActivity activity = listShowing(2);
        EnhancedListView list = list(activity);

        // The long-click listener is called directly for position 1. The menu items used below are
        // 1 to copy, 2 to share and 3 to delete.
        list.getOnItemLongClickListener().onItemLongClick(list, row(activity, "Позвонить врачу"), 1, 0);
        Ui.idle();
        // Item 1 puts the task text on the clipboard.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Позвонить врачу", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        list.getOnItemLongClickListener().onItemLongClick(list, row(activity, "Позвонить врачу"), 1, 0);
        Ui.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text starts with the task and an opening bracket; the rest is not checked.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Позвонить врачу ["));

        list.getOnItemLongClickListener().onItemLongClick(list, row(activity, "Позвонить врачу"), 1, 0);
        Ui.idle();
        // Item 3 deletes the task from storage.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitFor(() -> db.getAll().isEmpty());
    }

    @Test
    public void swipeDeleteCanBeUndone() {
        db.add(task("1", "Удаляемая", DAY));
        db.add(task("2", "Остаётся", DAY));
        MainActivity activity = listShowing(3);
        EnhancedListView list = list(activity);

        // Row 1 is the first task. Two idle passes follow because each one runs only 100 ms of
        // looper time.
        list.delete(1);
        Ui.idle();
        Ui.idle();
        // Three rows less the deleted one leaves two.
        assertEquals(2, rows(activity).size());
        android.widget.PopupWindow undo = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The undo button in the list library's popup brings the row back.
        undo.getContentView().findViewById(de.timroes.android.listview.R.id.undo).performClick();
        Ui.idle();
        assertEquals(3, rows(activity).size());

        String deleted = rows(activity).get(1);
        list.delete(1);
        Ui.idle();
        Ui.idle();
        // discardUndo commits the pending deletion, which then reaches storage.
        list.discardUndo();
        waitFor(() -> db.getAll().size() == 1);
        // Both tasks have equal times, so the deleted row is identified by its text rather than by
        // its id.
        assertFalse(db.getAll().get(0).getTodo().equals(deleted));
    }

    @Test
    public void checkBoxMarksDoneAndNotDone() {
        db.add(task("1", "Отметить", DAY));
        MainActivity activity = listShowing(2);
        // Each tap on the row's check box flips the completed flag in storage.
        View checkBox = row(activity, "Отметить").findViewById(R.id.check_box);
        checkBox.performClick();
        waitFor(() -> db.getOne("1").isCompleted());
        checkBox.performClick();
        waitFor(() -> !db.getOne("1").isCompleted());
    }

    @Test
    public void shareListNumbersTasksUnderHeaders() {
        db.add(task("1", "Первая", DAY));
        db.add(task("2", "Вторая", null));
        MainActivity activity = listShowing(4);
        // The shared text carries the header captions, and task numbers run on across headers: 1
        // and 2 sit under different headers.
        click(activity, R.id.share_list);
        Intent share = shadowOf(activity).getNextStartedActivity();
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(app.getString(R.string.task_sort_head_3)));
        assertTrue(text, text.contains("1. Первая"));
        assertTrue(text, text.contains("2. Вторая"));
    }

    @Test
    public void calendarOpensByPullShowsDotsAndScrollsToTheDay() throws Exception {
        // Thirty tasks, one per day from tomorrow, plus their headers give more than thirty rows,
        // enough to need scrolling.
        for (int i = 0; i < 30; i++) {
            db.add(task(String.valueOf(100 + i), "Задача " + i, (i + 1) * DAY));
        }
        MainActivity activity = start(1);
        waitFor(() -> rows(activity).size() > 30);
        PerseiLayout head = (PerseiLayout) activity.findViewById(R.id.head_menu);
        long t = SystemClock.uptimeMillis();
        // A downward drag from the top of the header opens it and shows the calendar.
        head.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        Ui.idle();
        assertTrue(head.isHeaderOpened());

        CompactCalendarView calendar = (CompactCalendarView) activity.findViewById(R.id.compactcalendar_view);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 20);
        // The calendar marks exactly one event on the day twenty days ahead.
        assertEquals(1, calendar.getEvents(day.getTimeInMillis()).size());

        // The day listener is held by a private controller inside the calendar library. Reflection
        // reaches it so the test can simulate a tap on that day.
        Field controllerField = CompactCalendarView.class.getDeclaredField("compactCalendarController");
        controllerField.setAccessible(true);
        Object controller = controllerField.get(calendar);
        Field listenerField = controller.getClass().getDeclaredField("listener");
        listenerField.setAccessible(true);
        ((CompactCalendarView.CompactCalendarViewListener) listenerField.get(controller)).onDayClick(day.getTime());
        Ui.idle();
        // Picking a day closes the header.
        assertFalse(head.isHeaderOpened());
        // Task i is due (i + 1) days ahead, so task 19 is the one twenty days out.
        int idx = rows(activity).indexOf("Задача 19");
        int top = list(activity).getFirstVisiblePosition();
        // Either that task or the row just above it at the top counts as scrolled to the day.
        assertTrue("top row " + top + " for " + idx, top == idx || top == idx - 1);
    }

    @Test
    public void killerHelpShowsForMissedTasksUntilAcceptedThreeTimes() {
        // A task overdue by one day brings up the help dialog on each start.
        Task missed = task("1", "Пропущенная", -DAY);
        db.add(missed);
        for (int accepted = 0; accepted < 3; accepted++) {
            MainActivity activity = listShowing(2);
            AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(help.isShowing());
            assertEquals(app.getString(R.string.killer_problem),
                    ((TextView) help.findViewById(R.id.problem_txt)).getText().toString());
            help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Ui.idle();
            // Resetting the dialog shadows makes the next pass see only the dialog from its own
            // start.
            ShadowDialog.reset();
        }
        // Three accepted dialogs are counted in TASK_KILLER_HELP_SHOW_COUNT, and after that the
        // dialog no longer appears.
        assertEquals(Integer.valueOf(3), Pref.TASK_KILLER_HELP_SHOW_COUNT.getAsInt(app));
        listShowing(2);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
