/*
 * Hosts ButtonsFragment and swaps the content page whenever the bar reports a change through
 * onPageChanged, which builds the page for the index, picks the animation and keeps it in page.
 * Other code consults page: back presses go to it first, the data-changed broadcast refreshes it
 * when it is the task list, and a "rawString" phrase from another app is handed to it in onStart
 * when it is the to-do form. The activity also runs device checks and lends the ringtone picker to
 * pages through selectAlarmMelody and onActivityResult.
 */
package com.blogspot.dordenix.oknoty.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.blogspot.dordenix.oknoty.R;
import com.blogspot.dordenix.oknoty.diag.Test;
import com.blogspot.dordenix.oknoty.diag.TestDependencies;
import com.blogspot.dordenix.oknoty.storage.ContentFacade;
import com.blogspot.dordenix.oknoty.utils.PluginsHelper;
import com.blogspot.dordenix.oknoty.utils.Pref;
import com.blogspot.dordenix.oknoty.utils.UICommons;

/**
 * Hosts the bottom bar (ButtonsFragment) and one page at a time: 0 ToDoFragment, 1
 * AllTasksFragment, 2 SettingsFragment, 3 InfoFragment.
 */
public class MainActivity extends Activity implements ButtonsFragment.OnPageChangedListener {

    public static final String START_PAGE_IDX = "START_PAGE_IDX";
    static final int MELODY_REQUEST_CODE = 4129;

    /**
     * Volatile so isShowing can be read from other threads; true only between onResume and
     * onPause.
     */
    volatile boolean showing = false;
    ButtonsFragment buttonsBar = null;
    Fragment page = null;
    /**
     * Set by selectAlarmMelody and kept only in memory, so if the activity is recreated while the
     * picker is open the picked melody is dropped.
     */
    MelodySelectListener melodySelectListener = null;
    String rawString = null;

    public interface MelodySelectListener {
        void onMelodySelected(String url);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; only the task list page reloads, and
     * other pages ignore the broadcast.
     */
    final BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (page instanceof AllTasksFragment) {
                ((AllTasksFragment) page).updateTasksList(new ContentFacade(MainActivity.this));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(UICommons.resolveTheme(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        buttonsBar = (ButtonsFragment) getFragmentManager().findFragmentById(R.id.buttons_bar_fragment);
        buttonsBar.setPageChangedListener(this);

        int lastPage = Pref.LAST_ACTIVE_TAB.getAsInt(this, ButtonsFragment.DEFAULT_PAGE_IDX);
        // A START_PAGE_IDX extra wins over the last remembered tab, and without either the bar's
        // DEFAULT_PAGE_IDX is used.
        buttonsBar.selectPage(getIntent().getIntExtra(START_PAGE_IDX, lastPage));

        rawString = getIntent().getStringExtra("rawString");
        // page is set only in onPageChanged, so the filter is applied only if the bar has already
        // reported the to-do page by now.
        if (rawString != null && page instanceof ToDoFragment && getIntent().hasExtra("COLOR_FILTER")) {
            ((ToDoFragment) page).setColorFilter(getIntent().getIntExtra("COLOR_FILTER", 0));
        }

        registerReceiver(dataChangedReceiver, new IntentFilter(PluginsHelper.NOTIFY_DATA_CHANGED));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The page's views exist from here on: fill the form from the phrase another app sent.
        if (rawString != null && page instanceof ToDoFragment) {
            ToDoFragment todo = (ToDoFragment) page;
            todo.setExitOnTaskAdded(true);
            todo.setSpokenText(rawString);
            todo.processSpokenText();
        }
        // Cleared after the first onStart so that coming back to the activity later does not
        // submit the same phrase again.
        rawString = null;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(dataChangedReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showing = true;
    }

    @Override
    protected void onPause() {
        showing = false;
        super.onPause();
    }

    public boolean isShowing() {
        return showing;
    }

    @Override
    public void onPageChanged(int oldIdx, int newIdx) {
        final Fragment newPage;
        // Any index other than 1, 2 or 3, including 0, gives the to-do page.
        switch (newIdx) {
            case 1:
                AllTasksFragment list = new AllTasksFragment();
                list.setColorFilter(Pref.COLOR_FILTER.getAsInt(this));
                newPage = list;
                break;
            case 2:
                newPage = new SettingsFragment();
                break;
            case 3:
                newPage = new InfoFragment();
                break;
            default:
                newPage = new ToDoFragment();
                break;
        }

        int enter = R.animator.fade_in;
        int exit = R.animator.fade_out;
        // Moving to a higher index slides left, moving to a lower one slides right, and staying on
        // the same index fades. For example, going from 1 to 3 slides left and going from 2 to 0
        // slides right.
        if (newIdx > oldIdx) {
            enter = R.animator.slide_left_in;
            exit = R.animator.slide_left_out;
        } else if (newIdx < oldIdx) {
            enter = R.animator.slide_right_in;
            exit = R.animator.slide_right_out;
        }

        page = newPage;
        getFragmentManager().beginTransaction()
                .setCustomAnimations(enter, exit)
                .replace(R.id.content_fragment, newPage)
                .commit();
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        if (page instanceof ToDoFragment) {
            handled = ((ToDoFragment) page).onBackPressed();
        } else if (page instanceof AllTasksFragment) {
            handled = ((AllTasksFragment) page).onBackPressed();
        }
        // The activity's default back handling runs only when the page does not consume the press.
        if (!handled) {
            super.onBackPressed();
        }
    }

    /** Runs the device checks; a failed one shows its solution dialog. */
    public void testDependencies() {
        new TestDependencies().test(this, new TestDependencies.ResultListener() {
            @Override
            public void onOk() {
                // nothing to solve
            }

            @Override
            public void onError(String msg, Class<?> testClass) {
                // No test class means there is no dialog to offer, and a finishing activity gets
                // none either.
                if (testClass == null || isFinishing()) return;
                try {
                    // The failed check's class is built through its no-argument constructor only
                    // to get its solution dialog; reflection failures become an
                    // IllegalStateException.
                    Test test = (Test) testClass.newInstance();
                    test.getSolutionDialog(MainActivity.this, msg).show();
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** Opens the system ringtone picker; the listener gets the picked Uri, or "n/a" for silence. */
    public void selectAlarmMelody(MelodySelectListener listener, Uri current) {
        melodySelectListener = listener;
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Alarm and notification sounds are both listed, and the silent entry lets the user choose
        // no sound.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM | RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_melody_ttl));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, current);
        startActivityForResult(intent, MELODY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MELODY_REQUEST_CODE && resultCode == RESULT_OK && data != null && melodySelectListener != null) {
            Uri picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A cancelled picker or a missing listener gives no call at all.
            melodySelectListener.onMelodySelected(picked == null ? "n/a" : picked.toString());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
