/*
 * Lists the user's reminder tasks under date-group headings, filtered by a color chosen in a radio
 * group, with a month calendar in a pull-down header, and creates tasks from speech, typed text or
 * an edit dialog. Spoken and typed input becomes a Task that is either stored through
 * ContentFacade and followed by NotiUtils.scheduleWakeUpAsync, or handed to EditTaskDialogFragment
 * for confirmation. updateTasksList reads all tasks in the background, drops other colors and
 * inserts heading rows (tasks with a null id), then refills the adapter and the calendar's event
 * dots on the UI thread. The deletingTaskIds set and the ignoreNextDataUpdate flag make reloads
 * skip while a swipe deletion awaits undo or right after a completion toggle. onStart raises
 * justStarted and onResume consumes it, so the header and list are reloaded once after each start.
 */
package com.blogspot.dordenix.oknoty.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.blogspot.dordenix.oknoty.R;
import com.blogspot.dordenix.oknoty.command.Command;
import com.blogspot.dordenix.oknoty.executor.Exe;
import com.blogspot.dordenix.oknoty.executor.Ok;
import com.blogspot.dordenix.oknoty.storage.ContentFacade;
import com.blogspot.dordenix.oknoty.storage.TasksContentProvider;
import com.blogspot.dordenix.oknoty.storage.dto.Task;
import com.blogspot.dordenix.oknoty.textproc.datetime.DTDiff;
import com.blogspot.dordenix.oknoty.ui.notification.NotiUtils;
import com.blogspot.dordenix.oknoty.utils.Objects;
import com.blogspot.dordenix.oknoty.utils.PackageUtils;
import com.blogspot.dordenix.oknoty.utils.Pref;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;
import com.blogspot.dordenix.oknoty.utils.UICommons;
import com.blogspot.dordenix.oknoty.utils.UserTime;
import com.blogspot.dordenix.oknoty.view.FTLinearLayout;
import com.blogspot.dordenix.oknoty.view.ListSelectDialogFragment;
import com.blogspot.dordenix.oknoty.view.TextInputDialogFragment;
import com.blogspot.dordenix.oknoty.view.fab.AnimatedFab;
import com.blogspot.dordenix.oknoty.yandex.YaSpeech;
import com.cjj.PerseiLayout;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;

import de.timroes.android.listview.EnhancedListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The host is cast to MainActivity in isShowing, onResume and displaySpeechRecognizer, so this
 * fragment has to live in that activity. Adapter rows whose Task has a null id are group headings;
 * click, long click, swipe, calendar marking and calendar scrolling all skip them by that test.
 */
@SuppressWarnings("ConstantConditions")
public class AllTasksFragment extends Fragment {

    /**
     * Besides holding the children, this view's postDelayed schedules the voice-button steps and
     * the deferred header update, so it must be set before any of those run.
     */
    FTLinearLayout root = null;

    AnimatedFab fab;
    /**
     * Its adapter is cast to TasksAdapter wherever it is read; the adapter stays null until the
     * first updateTasksList finishes its UI step.
     */
    EnhancedListView tasksList = null;
    TextView header;
    RadioGroup colors = null;
    /**
     * ARGB of the selected color, or null when the transparent button is chosen, meaning no
     * filtering. It filters the list, tints the header and the empty-list text, and is stamped on
     * every task created here, so new tasks land in the list being viewed.
     */
    Integer colorFilter = null;

    /**
     * Set by the adapter's completion callback; the next updateTasksList call returns early and
     * clears it, so exactly one reload is dropped. onCreateView resets it so a new view does not
     * lose its first load.
     */
    volatile boolean ignoreNextDataUpdate = false;

    /**
     * Ids of swiped rows whose undo is still open. While the set is non-empty, updateTasksList
     * refuses to reload, which keeps the stored copy of a swiped task from reappearing before
     * discard deletes it. Every access synchronizes on the set itself.
     */
    final Set<String> deletingTaskIds = new HashSet<String>();

    /**
     * Becomes true once the task-killer help dialog has been offered, so later reloads stop
     * calling hasFailedTasks; it lasts for the current view and is reset in onCreateView.
     */
    volatile boolean killerHelpShowed = false;

    /**
     * True between onStart and the first onResume after it; onResume clears it before reloading
     * and onStop clears it too, so a resume that does not follow a start does not reload the list.
     */
    boolean justStarted = false;

    /**
     * Pull-down container whose header is the calendar view; updateTasksList deactivates it when
     * the filtered list is empty, and onBackPressed closes it.
     */
    PerseiLayout headerMenu = null;

    /**
     * The calendar view
     */
    CompactCalendarView calendar = null;
    /**
     * The simple date format in which we'll display month/year.
     */
    final SimpleDateFormat monthFormatter = new SimpleDateFormat("LLLL", Locale.getDefault()); // name of the month
    /**
     * date (day) selected in the calendar
     */
    Date calSelectedDate = new Date();
    /**
     * Tasks (with group headers) displayed in the listView
     */
    volatile List<Task> showingTasks = new ArrayList<Task>();

    /**
     * Has to be called before onCreateView to affect the first screen, since selectOnFormColor and
     * the empty-text color read it there. A value equal to none of the resource colors used by
     * findSelectedColor leaves the transparent button checked while the field keeps that value.
     */
    public void setColorFilter(Integer colorFilter) {
        this.colorFilter = colorFilter;
    }

    /**
     * Builds the view and wires every listener; the list itself is not filled here but by onResume
     * through updateTasksList.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both flags are reset because the fragment instance can outlive its view; a leftover true
        // would swallow the first reload or suppress the help dialog on the new view.
        ignoreNextDataUpdate = false;
        killerHelpShowed = false;

        root = (FTLinearLayout) inflater.inflate(R.layout.fragment_all_tasks, container, false);

        colors = (RadioGroup) root.findViewById(R.id.colors);
        fab = new AnimatedFab();
        fab.init(root.findViewById(R.id.parent_fab), R.id.ok_btn, R.anim.utilslib_zoom_in_out);
        headerMenu = (PerseiLayout) root.findViewById(R.id.head_menu);

        // Inflated without a parent because headerMenu.setHeaderView attaches it; calendar must be
        // assigned before initCalendar, which configures that field.
        View calView = inflater.inflate(R.layout.layout_calendar, null, false);

        calendar = (CompactCalendarView) calView.findViewById(R.id.compactcalendar_view);
        initCalendar(calView);
        headerMenu.setHeaderView(calView);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When Task.isMayRouteBuild returns false the activity is finished 5000 ms later;
                // the speech request below is still posted and starts after 50 ms.
                if (!Task.isMayRouteBuild(getActivity())) {
                    // route can't be built - finish the activity a bit later
                    root.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().finish();
                        }
                    }, 5000);
                }

                // Below Android M with no network connection, recognition is skipped and
                // processSpokenText gets an empty string, which makes addTask open the new-task
                // dialog because the text length is at most 1. On M and later the recognizer
                // starts without that check.
                root.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !PackageUtils.isDeviceOnline(getActivity())) {
                            // no connection - skip speech recognition
                            processSpokenText("");
                        } else {
                            displaySpeechRecognizer();
                        }
                    }
                }, 50);
            }
        });

        // Long press skips recognition; the empty text goes through the same parse and ends in the
        // new-task dialog, as in the offline case.
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                processSpokenText("");
                return true;
            }
        });

        // Runs before the colors listener is attached further down, so checking a button here does
        // not fire onCheckedChanged, which would save the preference and reload the list before
        // tasksList exists.
        selectOnFormColor();

        // Shared by the color listener for each reload it triggers.
        final ContentFacade db = new ContentFacade(getActivity());

        final TextView noTasks = (TextView) root.findViewById(R.id.no_tasks);
        // The empty-list text is tinted with the filter color, or grey when no filter is set.
        noTasks.setTextColor(colorFilter == null ? getResources().getColor(R.color.transparent_gray_60) : colorFilter);

        header = (TextView) root.findViewById(R.id.header);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // user can choose any header
                TextInputDialogFragment dlg = new TextInputDialogFragment();
                dlg.setInitialSelectedValue(header.getText().toString());
                dlg.setTextSelectedListener(new TextInputDialogFragment.TextSelectedListener() {
                    @Override
                    public void onTextSelected(String text) {
                        // Each color button keeps its own title: radio index 0 to 6 selects
                        // LIST_HEADER_1 to LIST_HEADER_7. With no button checked getHeaderIdx
                        // returns -1, the switch matches nothing, and only the displayed text
                        // changes.
                        header.setText(text);

                        // save new header
                        switch (getHeaderIdx()) {
                            case 0:
                                Pref.LIST_HEADER_1.putString(text, getActivity());
                                break;
                            case 1:
                                Pref.LIST_HEADER_2.putString(text, getActivity());
                                break;
                            case 2:
                                Pref.LIST_HEADER_3.putString(text, getActivity());
                                break;
                            case 3:
                                Pref.LIST_HEADER_4.putString(text, getActivity());
                                break;
                            case 4:
                                Pref.LIST_HEADER_5.putString(text, getActivity());
                                break;
                            case 5:
                                Pref.LIST_HEADER_6.putString(text, getActivity());
                                break;
                            case 6:
                                Pref.LIST_HEADER_7.putString(text, getActivity());
                                break;
                        }
                    }
                });
                dlg.show(getFragmentManager(), "txtSelect");
            }
        });
        // The header change is posted 100 ms ahead and reads the checked button at that moment.
        updateHeaderText(false);

        tasksList = (EnhancedListView) root.findViewById(R.id.tasksList);

        configureListView();

        // The list shows this view whenever its adapter has no rows, including before the first
        // load.
        tasksList.setEmptyView(noTasks);
        tasksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                TasksAdapter adapter = (TasksAdapter) tasksList.getAdapter();

                final Task task = adapter.getItem(position);
                if (task == null || task.getId() == null) {
                    // head task like "sorted by day" or "later"
                    return;
                }
                // Existing rows open the edit dialog with isNew false, so its title is the
                // edit_task string rather than new_task.
                editTask(task, false);
            }
        });

        initListLongClickListener();

        colors.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // findSelectedColor(true) also plays the zoom animation on the tapped button; a
                // null result (transparent) removes the saved filter instead of storing it.
                colorFilter = findSelectedColor(true);
                if (colorFilter == null) {
                    Pref.COLOR_FILTER.remove(getActivity());
                } else {
                    Pref.COLOR_FILTER.putInt(colorFilter, getActivity());
                }
                noTasks.setTextColor(colorFilter == null ? getResources().getColor(R.color.transparent_gray_60) : colorFilter);

                // Header text and color are refreshed with the fade animation, then the list is
                // reloaded so the new filter applies; that reload is skipped while a swipe undo is
                // pending.
                updateHeaderText(true);
                updateTasksList(db);
            }
        });

        final ImageView addDialogBtn = (ImageView) root.findViewById(R.id.add_dlg_btn);
        final ImageView addNowBtn = (ImageView) root.findViewById(R.id.add_now_btn);
        final ImageView shareList = (ImageView) root.findViewById(R.id.share_list);
        final EditText quickText = (EditText) root.findViewById(R.id.quick_text);
        // The dialog button and the share button swap places: share shows while the field is blank
        // or only whitespace, the dialog button while it holds text.
        addDialogBtn.setVisibility(View.GONE);
        quickText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s == null || s.toString().trim().length() == 0) {
                    shareList.setVisibility(View.VISIBLE);
                    addDialogBtn.setVisibility(View.GONE);
                } else {
                    shareList.setVisibility(View.GONE);
                    addDialogBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        quickText.clearFocus();
        quickText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Of the editor actions only Done adds the task; any other returns false so the
                // editor handles it normally.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addTaskNow(quickText.getText().toString());
                    quickText.setText("");
                    return true;
                }
                return false;
            }
        });

        addNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addTaskNow ignores blank text, so a tap with an empty field only clears it. The
                // text is stored as entered, with no time parsed from it.
                addTaskNow(quickText.getText().toString());
                quickText.setText("");
            }
        });

        addDialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open dialog to edit task
                editTaskInDialog(quickText.getText().toString());
                // The field is cleared even if the dialog is later cancelled.
                quickText.setText("");
                quickText.clearFocus();
            }
        });

        shareList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // share all the list
                List<Task> tasks = new ArrayList<Task>(showingTasks);

                // tasks is a copy of showingTasks, the list built by the last reload including
                // heading rows, so the shared text follows the grouping on screen.
                if (tasks.isEmpty()) {
                    // nothing to share
                    return;
                }

                // Headings become "*** name ***" lines with a blank line before every heading but
                // the first, and tasks are numbered across groups. Example: [Today heading, A
                // without time, Later heading, B with time] gives "*** Today ***\n1. A\n\n***
                // Later ***\n2. B [date at time]\n". The subject is the email_subj_multiply
                // string, then ": " and the current header text.
                StringBuilder shareTxt = new StringBuilder("");
                int n = 1;
                for (Task task : tasks) {
                    if (task.getId() == null) {
                        // special task
                        if (shareTxt.length() > 0) {
                            shareTxt.append("\n");
                        }
                        shareTxt.append("*** ");
                        shareTxt.append(task.getTodo());
                        shareTxt.append(" ***\n");
                    } else {
                        shareTxt.append(n++);
                        shareTxt.append(". ");

                        shareTxt.append(task.getTodo());
                        if (task.getNotifyTime() != null) {
                            shareTxt.append(" [");
                            shareTxt.append(formatNotyTime(task));
                            shareTxt.append("]");
                        }
                        shareTxt.append("\n");
                    }
                }

                // let the user choose an app to share the list with
                shareTask(shareTxt.toString(), getString(R.string.email_subj_multiply) + ": " + header.getText().toString());
                quickText.clearFocus();
            }
        });

        return root;
    }

    /**
     * Joins TimeUtils' friendly date and hh:mm with the localized "at" string, each separated by a
     * space; a task without time gives "", though both callers test for that first.
     */
    String formatNotyTime(Task task) {

        Calendar notifyTime = task.getNotifyTime();

        if (notifyTime == null) {
            return "";
        }

        String date = TimeUtils.toUserFriendlyDdMmmOrYyyy(
                notifyTime.get(Calendar.YEAR),
                notifyTime.get(Calendar.MONTH),
                notifyTime.get(Calendar.DATE)
        );

        String hhmm = TimeUtils.toUserFriendlyHhMm(notifyTime.get(Calendar.HOUR_OF_DAY), notifyTime.get(Calendar.MINUTE));

        return date + " " + getString(R.string.at) + " " + hhmm;
    }

    /**
     * Quick add stores the task at once with no notify time, so showDateTimeDiffIfNeed later shows
     * the plain task_added toast instead of a time difference.
     */
    void addTaskNow(String todo) {

        if (todo == null || todo.trim().length() == 0) {
            return;
        }

        final Task task = new Task();
        // A fresh id is generated here; its hashCode is also the notification id that
        // cancelNotification cancels.
        task.setId(TasksContentProvider.generateUniqueId());
        task.setCompleted(false);
        task.setCreatedTime(Calendar.getInstance());
        task.setTodo(todo);
        task.setColorArgb(colorFilter);
        task.setCustomMelody(null);
        task.setVoiceEnabled(true);

        // add and process the task event in the background

        new Exe(
                new com.blogspot.dordenix.oknoty.executor.Task() {
                    @Override
                    public void runTask() throws Throwable {
                        final ContentFacade db = new ContentFacade(getActivity());
                        db.add(task);
                        // Called after the insert, so it runs with the new task already stored.
                        NotiUtils.scheduleWakeUpAsync(getActivity());
                    }
                }
        ).setOk(
                new Ok() {
                    @Override
                    public void onOk() {
                        // The toast is posted with runOnUiThread, so it appears on the UI thread
                        // whatever thread delivers the success callback.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDateTimeDiffIfNeed(task);
                            }
                        });
                    }
                }
        ).execute();
    }

    /**
     * Builds the same unsaved task as addTaskNow and only opens the dialog with isNew true;
     * nothing is written to storage in this method.
     */
    void editTaskInDialog(String todo) {
        final Task task = new Task();
        task.setId(TasksContentProvider.generateUniqueId());
        task.setCompleted(false);
        task.setCreatedTime(Calendar.getInstance());
        task.setTodo(todo);
        task.setColorArgb(colorFilter);
        task.setCustomMelody(null);
        task.setVoiceEnabled(true);

        // open dialog to edit task

        editTask(task, true);
    }

    /**
     * Uses the YaSpeech plugin when it is installed, otherwise the platform recognizer; both
     * answer with YaSpeech.REQUEST_CODE to onActivityResult.
     */
    void displaySpeechRecognizer() {

        final MainActivity activity = (MainActivity) getActivity();

        if (YaSpeech.isYaPluginInstalled(activity)) {
            // The plugin's request code is shared with the system recognizer path, and
            // onActivityResult tells the two apart by checking again whether the plugin is
            // installed.
            YaSpeech.startYaRecognizer(this, YaSpeech.REQUEST_CODE);
            return;
        }

        // Platform path: free-form language model, with the voice_input_prompt string shown to the
        // user.
        Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        // voice input is always recognized in Russian
        speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU");

        speech.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_input_prompt));

        // we are only interested in one result
        speech.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        // Lets the intent reach packages that are in the stopped state.
        speech.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        try {
            // With no recognizer installed startActivityForResult throws
            // ActivityNotFoundException; MainActivity.testDependencies is then called only while
            // the activity is showing.
            startActivityForResult(speech, YaSpeech.REQUEST_CODE);
        } catch (ActivityNotFoundException a) {
            // no speech recognizer - let the activity check the dependencies
            if (activity != null && activity.isShowing()) {
                activity.testDependencies();
            }
        }
    }

    /**
     * Only YaSpeech.REQUEST_CODE is handled; every other code goes straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == YaSpeech.REQUEST_CODE) {

            // Plugin path: YaSpeech.processActivityResult interprets the result, and a null return
            // adds nothing.
            if (YaSpeech.isYaPluginInstalled(getActivity())) {
                final String result = YaSpeech.processActivityResult(requestCode, resultCode, data, getActivity());
                if (result != null) {
                    processSpokenText(result);
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // Platform path: only RESULT_OK is handled, and the first match is used since at
                // most one result was requested.
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                processSpokenText(matches.get(0));
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parses the phrase with Command into a reminder time, the task text and a repeat rule, then
     * passes them to addTask with the raw phrase. Example: a DTDiff whose first non-zero field is
     * 3 gives repeatInterval 3 with units from getRepeatUnits; a null DTDiff, or a first non-zero
     * field of zero or less, gives a one-time task with both values null.
     */
    public void processSpokenText(String text) {

        final Command cmd = new Command(text);
        // The parser gets a UserTime built from the activity and the EMOJI_RECOGNITION preference.
        cmd.recognize(new UserTime(getActivity()), Pref.EMOJI_RECOGNITION.getAsBoolOrFalse(getActivity()));

        final DTDiff diff = cmd.getRepeatInterval();

        final Integer repeatInterval;
        final Integer repeatUnits;

        final Calendar time = cmd.getTime();
        final String context = cmd.getContext();

        if (diff != null && diff.getFirstNotZeroField() > 0) {
            repeatInterval = diff.getFirstNotZeroField();
            repeatUnits = diff.getRepeatUnits();
        } else {
            repeatInterval = null;
            repeatUnits = null;
        }

        addTask(time, context, repeatInterval, repeatUnits, text);
    }

    /**
     * Add task to the database
     *
     * @param time        date/time to remind
     * @param context     the task text
     * @param repInterval repeat interval (in context of repeat units)
     * @param repUnits    repeat units like minutes, hours, days, months, etc
     * @param text        the original command string by the user
     */
    void addTask(Calendar time, String context, Integer repInterval, Integer repUnits, String text) {

        final Task task = new Task();
        task.setId(TasksContentProvider.generateUniqueId());
        task.setCompleted(false);
        task.setCreatedTime(Calendar.getInstance());
        task.setNotifyTime(time);
        task.setTodo(context);
        task.setRepeatInterval(repInterval);
        task.setRepeatUnits(repUnits);
        task.setOriginalPhrase(text);
        task.setColorArgb(colorFilter);
        task.setCustomMelody(null);
        task.setVoiceEnabled(true);

        // Saves directly only when TASK_ADD_NO_CONFIRM is on and the phrase has at least 2
        // characters; otherwise the edit dialog opens with isNew true. Example: preference on with
        // "" from a long press opens the dialog; preference on with a full spoken phrase saves and
        // shows the time-difference toast.
        if (!Pref.TASK_ADD_NO_CONFIRM.getAsBoolOrFalse(getActivity()) || text.length() <= 1) {

            // confirmation needed, edit task

            editTask(task, true);
            return;
        }


        // add and process the task event in the background

        new Exe(
                new com.blogspot.dordenix.oknoty.executor.Task() {
                    @Override
                    public void runTask() throws Throwable {
                        // Storage work matches addTaskNow: insert, then
                        // NotiUtils.scheduleWakeUpAsync.
                        final ContentFacade db = new ContentFacade(getActivity());

                        db.add(task);

                        // we have new task
                        NotiUtils.scheduleWakeUpAsync(getActivity());
                    }
                }
        ).setOk(
                new Ok() {
                    @Override
                    public void onOk() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDateTimeDiffIfNeed(task);
                            }
                        });
                    }
                }
        ).execute();
    }

    /**
     * Sets up swipe-to-dismiss with a 5000 ms undo window shown as a collapsed popup; the row
     * leaves the adapter at once, but the storage delete waits until the undo is discarded.
     */
    void configureListView() {

        tasksList.setUndoHideDelay(5000);
        // An empty or missing adapter and heading rows refuse the swipe; only rows with an id can
        // be dismissed.
        tasksList.setShouldSwipeCallback(new EnhancedListView.OnShouldSwipeCallback() {
            @Override
            public boolean onShouldSwipe(EnhancedListView listView, final int position) {

                final TasksAdapter adapter = (TasksAdapter) tasksList.getAdapter();
                if (adapter == null || adapter.isEmpty()) {
                    return false;
                }

                final Task task = adapter.getItem(position);

                return task != null && task.getId() != null;
            }
        });

        tasksList.setDismissCallback(new EnhancedListView.OnDismissCallback() {
            @Override
            public EnhancedListView.Undoable onDismiss(EnhancedListView listView, final int position) {
                final TasksAdapter adapter = (TasksAdapter) tasksList.getAdapter();
                if (adapter == null || adapter.isEmpty()) {
                    return null;
                }

                final Task task = adapter.getItem(position);

                if (task == null) {
                    return null;
                }

                // The id is recorded before the row leaves the adapter, so a reload starting now
                // is skipped rather than bringing the row back.
                synchronized (deletingTaskIds) {
                    deletingTaskIds.add(task.getId());
                }

                // setNotifyOnChange(false) is applied again after each explicit
                // notifyDataSetChanged; the same pair appears wherever the adapter changes, so
                // adapter edits refresh the list only when notified.
                adapter.remove(task);
                adapter.notifyDataSetChanged();
                adapter.setNotifyOnChange(false);

                return new EnhancedListView.Undoable() {
                    @Override
                    public void undo() {
                        synchronized (deletingTaskIds) {
                            deletingTaskIds.remove(task.getId());
                        }
                        // Undo drops the id from the pending set and puts the task back at the
                        // position it was swiped from; nothing was written to storage, so nothing
                        // there needs restoring.
                        adapter.insert(task, position);
                        adapter.notifyDataSetChanged();
                        adapter.setNotifyOnChange(false);
                    }

                    @Override
                    public String getTitle() {
                        return getString(R.string.undo_item_delete);
                    }

                    @Override
                    public void discard() {
                        // Runs when the undo window ends or onStop calls discardUndo: the id
                        // leaves the pending set, then the task is deleted, its notification
                        // cancelled and wakeups rescheduled. All three are skipped when the
                        // fragment has no activity.
                        synchronized (deletingTaskIds) {
                            deletingTaskIds.remove(task.getId());
                        }
                        // The activity is used only to reach the application context, which is
                        // what storage, notification and scheduling calls receive.
                        Context context = getActivity();
                        if (context != null) {
                            context = context.getApplicationContext();
                        }
                        if (context != null) {
                            new ContentFacade(context).remove(task.getId());
                            cancelNotification(task, context);
                            NotiUtils.scheduleWakeUpAsync(context);
                        }
                    }
                };
            }
        });

        tasksList.enableSwipeToDismiss();
        tasksList.setRequireTouchBeforeDismiss(false);
        tasksList.setUndoStyle(EnhancedListView.UndoStyle.COLLAPSED_POPUP);
    }

    /**
     * Update list of tasks in the background thread.
     * This method may be called when new task was add/deleted/updated.
     *
     * @param db access to database content
     */
    public synchronized void updateTasksList(final ContentFacade db) {

        // Synchronized on the fragment so the flag checks and the scheduling of one reload do not
        // interleave with another call. A skipped call is not retried here; the list stays as it
        // is until the next call.
        boolean deleting;
        synchronized (deletingTaskIds) {
            deleting = !deletingTaskIds.isEmpty();
        }

        // The flag is cleared even when the skip came from a pending deletion, so it never costs
        // more than one reload.
        if (ignoreNextDataUpdate || deleting) {
            // do not show tasks that have been changed by user interface
            // (for example, completed) - we'll update tasks list later
            ignoreNextDataUpdate = false;
            return;
        }

        // Shared between the background step and the UI step; the background step fills it and
        // then rewrites it in place with headings.
        final List<Task> tasks = new ArrayList<Task>();

        new Exe(
                new com.blogspot.dordenix.oknoty.executor.Task() {
                    @Override
                    public void runTask() throws Throwable {
                        // load tasks on the background thread
                        tasks.addAll(db.getAll());

                        // Headings and the color filter are applied only while the fragment is
                        // visible, because headings read string resources; otherwise the raw list
                        // is kept, and the UI step checks visibility again before using it.
                        if (isShowing()) {
                            addSortHeadersAndApplyFilter(tasks);
                        }
                        // The share button reads this copy; the volatile reference is swapped only
                        // after the list is complete.
                        showingTasks = new ArrayList<Task>(tasks);
                    }
                }
        ).setOk(
                new Ok() {
                    @Override
                    public void onOk() {

                        // Visibility is checked here and twice inside the UI runnable, since the
                        // activity can stop or finish between the background load and the UI
                        // update.
                        final Activity act = getActivity();

                        if (!isShowing()) {
                            return;
                        }

                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (!isShowing()) {
                                    return;
                                }

                                // mark days that have tasks in the calendar

                                calendar.removeAllEvents();

                                // An empty list here means no task passed the filter; the calendar
                                // header is then closed and deactivated. Each kept task brings its
                                // heading, so a non-empty list holds at least one task.
                                if (tasks.isEmpty()) {

                                    if (headerMenu.isHeaderOpened()) {
                                        headerMenu.closeMenu();
                                    }
                                    headerMenu.setActive(false);
                                } else {

                                    headerMenu.setActive(true);

                                    int greyColor = getResources().getColor(R.color.transparent_gray_60);

                                    for (Task t : tasks) {

                                        // Headings and tasks without a notify time get no calendar
                                        // dot; a task without a color is drawn in the grey used
                                        // for the empty text.
                                        if (t == null || t.getId() == null || t.getNotifyTime() == null) {
                                            continue;
                                        }

                                        final Event event = new Event(
                                                t.getColorArgb() == null ? greyColor : t.getColorArgb(),
                                                t.getNotifyTime().getTimeInMillis()
                                        );

                                        calendar.addEvent(event, false);
                                    }
                                }

                                if (!isShowing()) {
                                    return;
                                }

                                final TasksAdapter adapter = (TasksAdapter) tasksList.getAdapter();

                                // A new adapter is made on the first load and whenever the current
                                // one is empty; otherwise its rows are replaced in place and the
                                // same adapter stays on the list.
                                if (adapter == null || adapter.isEmpty()) {

                                    final TasksAdapter listViewAdapter = new TasksAdapter(
                                            act,
                                            R.layout.list_item_task,
                                            tasks,
                                            new TasksAdapter.TaskCompletedStateChangedListener() {
                                                @Override
                                                public void onTaskCompletedStateChanged(Task task, TasksAdapter adapter) {
                                                    // we have been changed the list
                                                    adapter.notifyDataSetChanged();
                                                    adapter.setNotifyOnChange(false);
                                                    // Makes the next reload skip, so the toggled task is
                                                    // not regrouped right away.
                                                    ignoreNextDataUpdate = true;
                                                }
                                            });
                                    listViewAdapter.setNotifyOnChange(false);
                                    tasksList.setAdapter(listViewAdapter);

                                } else {

                                    adapter.clear();
                                    adapter.addAll(tasks);
                                    adapter.notifyDataSetChanged();
                                    adapter.setNotifyOnChange(false);
                                }

                                // only one time show task failed warn dialog

                                if (!killerHelpShowed && hasFailedTasks(act, tasks)) {

                                    // Offered at most once per view; showFailedTaskHelpIfNeeded
                                    // also limits it across launches through a stored counter.
                                    showFailedTaskHelpIfNeeded(act);
                                }
                            }
                        });
                    }
                }
        ).execute();
    }

    /**
     * onStop's discardUndo has already committed any open swipe, so leftover ids are cleared here
     * and cannot block the reload that onResume starts.
     */
    @Override
    public void onStart() {
        super.onStart();

        synchronized (deletingTaskIds) {
            deletingTaskIds.clear();
        }

        justStarted = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // update list of tasks:

        if (justStarted) {
            // Cleared first so only this resume reloads; if MainActivity is not showing or is
            // finishing the reload is dropped until the next start.
            justStarted = false;

            MainActivity act = (MainActivity) getActivity();

            if (act == null || !act.isShowing() || act.isFinishing()) {
                return;
            }

            // Header text and list are refreshed together, the header without animation.
            updateHeaderText(false);

            final ContentFacade db = new ContentFacade(act);
            updateTasksList(db);
        }
    }

    /**
     * We know when the user hit back button
     *
     * @return true if the header is opened and we closed it when user pressed back
     */
    public boolean onBackPressed() {

        // Lets the host consume Back by closing the calendar header; returns false when it was
        // already closed, leaving Back to the caller.
        if (headerMenu.isHeaderOpened()) {
            headerMenu.closeMenu();
            return true;
        }

        return false;
    }

    /**
     * @return true only if the fragment is visible
     */
    boolean isShowing() {

        // The host must be MainActivity; true only while it is attached, showing and not
        // finishing, and this fragment is added.
        final MainActivity mainActivity = (MainActivity) getActivity();

        return (mainActivity != null && mainActivity.isShowing() && !mainActivity.isFinishing() && isAdded());
    }

    /**
     * Get id/index of the currently selected radio button
     *
     * @return position/index of the currently selected header radio button
     */
    int getHeaderIdx() {
        // Returns -1 when no button is checked, because looking up id -1 yields no view and
        // indexOfChild(null) is -1.
        int selectedId = colors.getCheckedRadioButtonId();
        View rb = colors.findViewById(selectedId);
        return colors.indexOfChild(rb);
    }

    void updateHeaderText(final boolean animate) {

        // The change is posted 100 ms later and reads colors and colorFilter at that moment, while
        // the fade animation below starts at call time.
        root.postDelayed(new Runnable() {
            @Override
            public void run() {

                // set color of header if color is selected

                int headerColor = colorFilter == null ? UICommons.getAttrColor(R.attr.text_color, getActivity()) : colorFilter;
                header.setTextColor(headerColor);

                int selRadio = colors.getCheckedRadioButtonId();
                View selRB = colors.findViewById(selRadio);
                int idx = colors.indexOfChild(selRB);

                // The radio index picks the stored title for that color or, when none is stored,
                // that color's default string; index 0 is the no-color button and falls back to
                // commands_header, as does any index outside 0 to 6.
                switch (idx) {
                    case 0: {
                        // null header, use resource
                        String savedHeader = Pref.LIST_HEADER_1.getAsString(getActivity());
                        if (savedHeader == null) {
                            header.setText(R.string.commands_header);
                        } else {
                            header.setText(savedHeader);
                        }
                        break;
                    }
                    case 1: {
                        // null header, use resource
                        String savedHeader = Pref.LIST_HEADER_2.getAsString(getActivity());
                        if (savedHeader == null) {
                            header.setText(R.string.commands_header_color_1);
                        } else {
                            header.setText(savedHeader);
                        }
                        break;
                    }
                    case 2: {
                        // null header, use resource
                        String savedHeader = Pref.LIST_HEADER_3.getAsString(getActivity());
                        if (savedHeader == null) {
                            header.setText(R.string.commands_header_color_2);
                        } else {
                            header.setText(savedHeader);
                        }
                        break;
                    }
                    case 3: {
                        // null header, use resource
                        String savedHeader = Pref.LIST_HEADER_4.getAsString(getActivity());
                        if (savedHeader == null) {
                            header.setText(R.string.commands_header_color_3);
                        } else {
                            header.setText(savedHeader);
                        }
                        break;
                    }
                    case 4: {
                        // null header, use resource
                        String savedHeader = Pref.LIST_HEADER_5.getAsString(getActivity());
                        if (savedHeader == null) {
                            header.setText(R.string.commands_header_color_4);
                        } else {
                            header.setText(savedHeader);
                        }
                        break;
                    }
                    case 5: {
                        // null header, use resource
                        String savedHeader = Pref.LIST_HEADER_6.getAsString(getActivity());
                        if (savedHeader == null) {
                            header.setText(R.string.commands_header_color_5);
                        } else {
                            header.setText(savedHeader);
                        }
                        break;
                    }
                    case 6: {
                        // null header, use resource
                        String savedHeader = Pref.LIST_HEADER_7.getAsString(getActivity());
                        if (savedHeader == null) {
                            header.setText(R.string.commands_header_color_6);
                        } else {
                            header.setText(savedHeader);
                        }
                        break;
                    }
                    default:
                        header.setText(R.string.commands_header);
                }
            }
        }, 100);
        if (animate) {
            UICommons.animate(header, R.anim.utilslib_fade_in_out);
        }
    }

    /**
     * discardUndo makes an open swipe final before the fragment stops, which runs the discard
     * callback and deletes that task from storage.
     */
    @Override
    public void onStop() {
        if (tasksList != null) {
            tasksList.discardUndo();
        }
        justStarted = false;
        super.onStop();
    }

    /**
     * Sort list and add headers "Sorted by date"
     *
     * @param tasks task list to sort
     */
    void addSortHeadersAndApplyFilter(List<Task> tasks) {

        // Groups without reordering: tasks keep the order db.getAll returned, and a heading row is
        // inserted each time a kept task falls in a different bucket from the previous kept one,
        // so the grouping follows the incoming order. Buckets, tested in order for unfinished
        // tasks: overdue, today, tomorrow, in 2 days, up to 7, 14, 30, 90 and 365 days, later, no
        // time; finished tasks form the last bucket.
        List<Task> sortedTasks = new ArrayList<Task>();
        Iterator<Task> iterator = tasks.iterator();
        Task t;
        // Holds the string resource id of the last heading added, 0 before any.
        int prevHeader = 0;
        Calendar now = Calendar.getInstance();

        while (iterator.hasNext()) {

            t = iterator.next();

            // With a filter set, tasks of another color or with no color are dropped before
            // grouping.
            if (colorFilter != null && !Objects.equals(t.getColorArgb(), colorFilter)) {
                // skip unwanted colors
                continue;
            }

            Calendar notifyTime = t.getNotifyTime();

            // Example with now at Monday 10:00: a task at Monday 09:00 is overdue, Monday 18:00 is
            // today, Tuesday is tomorrow, Wednesday gives daysBetween 2, and next Monday gives 7,
            // the up-to-7 bucket.
            if (!t.isCompleted() && notifyTime != null && notifyTime.before(now)) {
                if (prevHeader != R.string.task_sort_head_1) {
                    prevHeader = R.string.task_sort_head_1;
                    // add header for overdue tasks
                    final Task head = new Task();
                    head.setTodo(str(prevHeader));
                    sortedTasks.add(head);
                }
            } else if (!t.isCompleted() && notifyTime != null && sameDay(notifyTime, now)) {
                if (prevHeader != R.string.task_sort_head_2) {
                    prevHeader = R.string.task_sort_head_2;
                    // add group header
                    final Task head = new Task();
                    head.setTodo(str(prevHeader));
                    sortedTasks.add(head);
                }
            } else if (!t.isCompleted() && notifyTime != null && nextDay(now, notifyTime)) {
                if (prevHeader != R.string.task_sort_head_3) {
                    prevHeader = R.string.task_sort_head_3;
                    // add group header
                    final Task head = new Task();
                    head.setTodo(str(prevHeader));
                    sortedTasks.add(head);
                }
            } else {

                // notifyTime can be null here; Calendar.before returns false for a non-Calendar
                // argument, so daysBetween returns 0 and the null checks below decide the bucket.
                final int daysBetween = daysBetween(now, notifyTime);

                // daysBetween counts calendar days, and every threshold below is inclusive: 14
                // days ahead lands in the up-to-14 bucket, 15 in the up-to-30 bucket.
                if (!t.isCompleted() && notifyTime != null && daysBetween == 2) {
                    if (prevHeader != R.string.task_sort_head_31) {
                        prevHeader = R.string.task_sort_head_31;
                        // add group header
                        final Task head = new Task();
                        head.setTodo(str(prevHeader));
                        sortedTasks.add(head);
                    }
                } else if (!t.isCompleted() && notifyTime != null && daysBetween <= 7) {
                    if (prevHeader != R.string.task_sort_head_4) {
                        prevHeader = R.string.task_sort_head_4;
                        // add group header
                        final Task head = new Task();
                        head.setTodo(str(prevHeader));
                        sortedTasks.add(head);
                    }
                } else if (!t.isCompleted() && notifyTime != null && daysBetween <= 14) {
                    if (prevHeader != R.string.task_sort_head_41) {
                        prevHeader = R.string.task_sort_head_41;
                        // add group header
                        final Task head = new Task();
                        head.setTodo(str(prevHeader));
                        sortedTasks.add(head);
                    }
                } else if (!t.isCompleted() && notifyTime != null && daysBetween <= 30) {
                    if (prevHeader != R.string.task_sort_head_5) {
                        prevHeader = R.string.task_sort_head_5;
                        // add group header
                        final Task head = new Task();
                        head.setTodo(str(prevHeader));
                        sortedTasks.add(head);
                    }
                } else if (!t.isCompleted() && notifyTime != null && daysBetween <= 90) {
                    if (prevHeader != R.string.task_sort_head_51) {
                        prevHeader = R.string.task_sort_head_51;
                        // add group header
                        final Task head = new Task();
                        head.setTodo(str(prevHeader));
                        sortedTasks.add(head);
                    }
                } else if (!t.isCompleted() && notifyTime != null && daysBetween <= 365) {
                    if (prevHeader != R.string.task_sort_head_6) {
                        prevHeader = R.string.task_sort_head_6;
                        // add group header
                        final Task head = new Task();
                        head.setTodo(str(prevHeader));
                        sortedTasks.add(head);
                    }
                } else if (!t.isCompleted() && notifyTime != null) {
                    if (prevHeader != R.string.task_sort_head_7) {
                        prevHeader = R.string.task_sort_head_7;
                        // add group header
                        final Task head = new Task();
                        head.setTodo(str(prevHeader));
                        sortedTasks.add(head);
                    }
                } else if (!t.isCompleted() && notifyTime == null) {
                    if (prevHeader != R.string.task_sort_head_8) {
                        prevHeader = R.string.task_sort_head_8;
                        // add group header
                        final Task head = new Task();
                        head.setTodo(str(prevHeader));
                        sortedTasks.add(head);
                    }
                } else {
                    if (prevHeader != R.string.task_sort_head_9) {
                        prevHeader = R.string.task_sort_head_9;
                        // add group header
                        final Task head = new Task();
                        head.setTodo(str(prevHeader));
                        sortedTasks.add(head);
                    }
                }
            }

            // The task itself follows its heading, if one was needed.
            sortedTasks.add(t);
        }

        // replace unsorted with sorted tasks
        tasks.clear();
        // The caller's list is rewritten in place, so the list captured by updateTasksList sees
        // the result.
        tasks.addAll(sortedTasks);
    }

    /**
     * Like getString(id) but takes a plain int parameter.
     *
     * @param id resource to return as a String
     * @return string read from resources
     */
    String str(int id) {
        //noinspection ResourceType
        return getResources().getString(id);
    }

    /**
     * Check if two calendars show the same day
     *
     * @param c1 first calendar
     * @param c2 second calendar
     * @return true if calendar days are equal
     */
    boolean sameDay(Calendar c1, Calendar c2) {
        // Compares calendar fields in each Calendar's own time zone, ignoring the time of day.
        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR))
                && (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH))
                && (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Is fut calendar is the next day from now?
     *
     * @param now now calendar
     * @param fut in future calendar
     * @return true if fut is the next day after now
     */
    boolean nextDay(Calendar now, Calendar fut) {

        // Cloned so the caller's now is not moved; adding one DATE crosses month and year ends,
        // e.g. 31 December gives 1 January.
        Calendar nextDay = (Calendar) now.clone();
        nextDay.add(Calendar.DATE, 1);

        return sameDay(nextDay, fut);
    }

    /**
     * days between calendars
     *
     * @param now now
     * @param fut in future calendar
     * @return number of days from now to fut, or 0 if fut is not after now
     */
    int daysBetween(Calendar now, Calendar fut) {

        // Counts calendar-day steps from now until the same day as fut. Example: now Monday 22:00
        // and fut Wednesday 01:00 give 2, though fewer than 48 hours separate them; fut at or
        // before now gives 0, which also keeps the loop from running without end.
        if (!now.before(fut)) {
            return 0;
        }

        Calendar next = (Calendar) now.clone();

        int n = 0;

        while (!sameDay(next, fut)) {
            n++;
            next.add(Calendar.DATE, 1);
        }

        return n;
    }

    void initListLongClickListener() {
        // Menu positions follow R.array.task_menu_items: 0 edit, 1 copy, 2 share, and any other
        // position deletes.
        tasksList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Created per long press for the delete branch.
                final ContentFacade db = new ContentFacade(getActivity());
                final TasksAdapter tasksAdapter = (TasksAdapter) tasksList.getAdapter();
                final Task longClickedTask = tasksAdapter.getItem(position);

                // we can't long-click on list headers
                if (longClickedTask.getId() == null) {
                    return true;
                }

                final ListSelectDialogFragment dlg = new ListSelectDialogFragment();
                dlg.setItemSelectedListener(new ListSelectDialogFragment.ItemSelectedListener() {
                    @Override
                    public void onItemSelected(int which, String selected) {
                        if (which == 0) {
                            // edit
                            editTask(longClickedTask, false);
                        } else if (which == 1) {
                            // copy
                            copyTask(longClickedTask);
                        } else if (which == 2) {
                            // share
                            String shareTxt = longClickedTask.getTodo();
                            if (longClickedTask.getNotifyTime() != null) {
                                shareTxt += " [" + formatNotyTime(longClickedTask) + "]";
                            }
                            shareTask(shareTxt, getString(R.string.email_subj_single));
                        } else {
                            // delete
                            new Exe(
                                    new com.blogspot.dordenix.oknoty.executor.Task() {
                                        @Override
                                        public void runTask() throws Throwable {
                                            // Menu deletion is immediate, with no undo and no
                                            // entry in deletingTaskIds; afterwards the
                                            // notification is cancelled and wakeups rescheduled if
                                            // an activity is still attached.
                                            db.remove(longClickedTask.getId());
                                            Context context = getActivity();
                                            if (context != null) {
                                                context = context.getApplicationContext();
                                            }
                                            if (context != null) {
                                                cancelNotification(longClickedTask, context);
                                                NotiUtils.scheduleWakeUpAsync(context);
                                            }
                                        }
                                    }
                            ).execute();
                        }
                    }
                });
                dlg.setTitleResId(R.string.task_menu_ttl);
                dlg.setItemsResId(R.array.task_menu_items);
                dlg.show(getFragmentManager(), "menuSelectDlg");
                return true;
            }
        });
    }

    /**
     * Just open a dialog for editing task.
     *
     * @param task  task to edit.
     * @param isNew is that task is new (not exists in db)
     */
    void editTask(final Task task, boolean isNew) {
        // The title depends on isNew; after a successful edit the task's current notification is
        // cancelled and its shown mark cleared, using the application context.
        final EditTaskDialogFragment dlg = new EditTaskDialogFragment();
        dlg.setTitle(isNew ? R.string.new_task : R.string.edit_task);
        dlg.setEditTask(task);
        dlg.setListener(new EditTaskDialogFragment.TaskEditedListener() {
            @Override
            public void onTaskSuccessfullyEdited() {
                Context context = getActivity();
                if (context != null) {
                    context = context.getApplicationContext();
                }
                if (context != null) {
                    cancelNotification(task, context);
                }
            }
        });
        dlg.show(getFragmentManager(), "editTask");
    }

    /**
     * Put task to the user's clipboard
     *
     * @param task the task to copy
     */
    void copyTask(Task task) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is the app name and only the task text is copied, without its time.
        ClipData clip = ClipData.newPlainText(getString(R.string.app_name), task.getTodo());
        clipboard.setPrimaryClip(clip);
        UICommons.showWarnToast(getActivity(), getString(R.string.task_copied), Gravity.CENTER, 0, 0);
    }

    /**
     * Send the text with an app chosen by the user: email, sms, etc.
     *
     * @param shareTxt     text to share by user
     * @param emailSubject subject to be used in an email client
     */
    void shareTask(String shareTxt, String emailSubject) {
        // A plain-text ACTION_SEND intent with subject and text extras, started directly with
        // startActivity rather than wrapped in a chooser.
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        i.putExtra(Intent.EXTRA_TEXT, shareTxt);
        i.setType("text/plain");
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        startActivity(i);
    }

    /**
     * Get currently selected color - NULL means transparent/no color
     * @param animate should we do an animation of selection?
     * @return accent color or NULL
     */
    Integer findSelectedColor(boolean animate) {

        // The index-to-color mapping mirrors selectOnFormColor; index 0, the transparent button,
        // gives null.
        int selRadio = colors.getCheckedRadioButtonId();
        View selRB = colors.findViewById(selRadio);

        if (animate) {
            UICommons.animate(selRB, R.anim.utilslib_zoom_in_out);
        }

        int idx = colors.indexOfChild(selRB);
        switch (idx) {
            case 0:
                // transparent -> no filter
                return null;
            case 1:
                return getResources().getColor(R.color.pink2);
            case 2:
                return getResources().getColor(R.color.light_green);
            case 3:
                return getResources().getColor(R.color.deep_orange);
            case 4:
                return getResources().getColor(R.color.indigo);
            case 5:
                return getResources().getColor(R.color.amber);
            case 6:
                return getResources().getColor(R.color.blue_gray);
        }

        // Reached for index -1, when no button is checked, or any index beyond 6.
        throw new IllegalStateException("Unsupported color index: " + idx);
    }

    /**
     * Just cancel notification of theTask.
     * This method does not affect the database.
     * @param task     the task to cancel notification for
     * @param aContext context to get notification service and clear the shown mark
     */
    void cancelNotification(Task task, Context aContext) {
        // The notification id is the hashCode of the task id, so the task must have an id; the
        // "taskNotyShow" plus id preference key is removed with it.
        final NotificationManager nfMng = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nfMng.cancel(task.getId().hashCode());
        Pref.removeCustom(aContext, "taskNotyShow" + task.getId());
    }

    /**
     * Once a user sets some color, we should display that color selected in the colors radio group
     */
    void selectOnFormColor() {
        // Comparing the Integer colorFilter with an int unboxes it, so values are compared. null,
        // the grey of the empty text and any unknown color all check the transparent button.
        if (colorFilter == null || colorFilter == getResources().getColor(R.color.transparent_gray_60)) {
            colors.check(R.id.color_transparent);
        } else if (colorFilter == getResources().getColor(R.color.pink2)) {
            colors.check(R.id.color_red);
        } else if (colorFilter == getResources().getColor(R.color.light_green)) {
            colors.check(R.id.color_green);
        } else if (colorFilter == getResources().getColor(R.color.deep_orange)) {
            colors.check(R.id.color_orange);
        } else if (colorFilter == getResources().getColor(R.color.indigo)) {
            colors.check(R.id.color_blue);
        } else if (colorFilter == getResources().getColor(R.color.amber)) {
            colors.check(R.id.color_yellow);
        } else if (colorFilter == getResources().getColor(R.color.blue_gray)) {
            colors.check(R.id.color_magneta);
        } else {
            colors.check(R.id.color_transparent);
        }
    }

    /**
     * Detects overdue tasks whose notification has never fired, though the device was not
     * rebooted after the notify time - alarms may have been removed by a task killer.
     *
     * @param context app context
     * @param tasks   list of tasks to check
     * @return true if we detected the problem, false otherwise
     */
    boolean hasFailedTasks(Context context, List<Task> tasks) {

        // A null or empty list reports no problem.
        if (tasks == null || tasks.isEmpty()) {
            return false;
        }

        // A missing boot timestamp counts as 0, a boot long in the past.
        Long lastBoot = Pref.LAST_BOOT_TS.getAsLong(context);
        if (lastBoot == null) {
            lastBoot = 0L;
        }

        long now = System.currentTimeMillis();

        // 15 minutes is 900000 ms; both the task's time and the last boot have to lie further back
        // than this margin.
        long fifteenMins = 1000 * 60 * 15;

        long displayThreshold = now - fifteenMins;

        for (Task task : tasks) {

            long notyTs = task.getNotifyTime() == null ? 0 : task.getNotifyTime().getTimeInMillis();
            long lastNotyTs = task.getLastNotifyTime() == null ? 0 : task.getLastNotifyTime().getTimeInMillis();

            // Example at 12:00, threshold 11:45: an overdue task due 11:30, with the last boot at
            // 08:00 and no last notify time (0), returns true. With a boot at 11:50, or a last
            // notify at 11:31, that task does not count.
            if (task.isOverdue() &&
                    notyTs < displayThreshold &&
                    lastBoot < displayThreshold &&
                    lastNotyTs < notyTs) {
                return true;
            }
        }

        return false;
    }

    /**
     * Show dialog Help to avoid of task killer by phone vendor.
     *
     * @param context app context
     */
    void showFailedTaskHelpIfNeeded(final Context context) {

        // A missing counter reads as 0.
        final int killerWarnShowCount = Pref.TASK_KILLER_HELP_SHOW_COUNT.getAsInt(context, 0);

        // With a count above 2 nothing is shown, so the dialog can appear while the count is 0, 1
        // or 2.
        if (killerWarnShowCount > 2) {

            // the warning was already shown enough times
            return;
        }

        final String killerProblem = context.getString(R.string.killer_problem);
        final String killerSolution = context.getString(R.string.killer_solution);

        final View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the solution button raises the stored count; the cancel button has no
                // listener, so dismissing that way leaves the count unchanged.
                Pref.TASK_KILLER_HELP_SHOW_COUNT.putInt(killerWarnShowCount + 1, context);
            }
        };

        // Set before showing, so the dialog is not offered again for this view whichever button is
        // used.
        killerHelpShowed = true;

        UICommons.getSolutionDialog(
                        context,
                        killerProblem,
                        killerSolution,
                        getString(R.string.sol_btn),
                        okListener,
                        getString(R.string.sol_cancel_btn),
                        null
                ).show();
    }

    /**
     * When we create a new task, we should almost always show a toast notification with text like
     * "2 days later, 3 hours later".
     *
     * @param task new task, just created from a command string
     */
    void showDateTimeDiffIfNeed(final Task task) {

        // Completed tasks get no toast at all.
        if (task.isCompleted()) {
            // no time diff for completed tasks
            return;
        }

        final Calendar notifyTime = task.getNotifyTime();

        if (notifyTime != null) {

            // add one minute so the diff is not one minute short of the spoken interval
            notifyTime.add(Calendar.MINUTE, 1);

            // Example: at 10:00:00.5 a task set for 12:00:00 becomes 12:01:00 and gives "2 hours";
            // without the extra minute the counters give 1 hour and 59 minutes, since each diff
            // counts only units that end strictly before the target. This changes the task's own
            // Calendar object, not a copy.
            final String diffString = buildDateDiff(notifyTime);

            Toast toast = Toast.makeText(getActivity(), diffString, Toast.LENGTH_LONG);
            toast.show();

        } else {

            UICommons.showInfoToastLowDuration(getActivity(), getString(R.string.task_added), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Converts a calendar to report string like "5 years 11 minutes later".
     *
     * @param toTime future calendar
     * @return report like "5 years 11 minutes later"
     */
    String buildDateDiff(Calendar toTime) {

        // Taken at call time, so some milliseconds pass between task creation and this moment.
        final Calendar fromTime = Calendar.getInstance();

        // A time already passed gives the afterOutdate string.
        if (toTime.before(fromTime)) {

            return str(R.string.afterOutdate);
        }

        final StringBuilder result = new StringBuilder(str(R.string.after));

        // At most two units are shown, and only adjacent ones: once a unit is shown, the next
        // smaller unit uses up the second slot even when it is 0. Example: 1 year, 0 months, 3
        // weeks gives only the year; 2 months 1 week gives both; under one minute leaves only the
        // after string. Suffix strings are appended right after the number.
        int compCount = 0;

        final int years = yearsDiff(fromTime, toTime);
        if (years > 0) {
            result.append(" ").append(years).append(str(R.string.afterY));
            compCount++;
        }

        final int months = monthsDiff(fromTime, toTime, years);
        if (months > 0) {
            result.append(" ").append(months).append(str(R.string.afterM));
            compCount++;
        } else if (compCount > 0) {
            compCount++;
        }

        if (compCount < 2) {

            final int weeks = weeksDiff(fromTime, toTime, years, months);
            if (weeks > 0) {
                result.append(" ").append(weeks).append(str(R.string.afterW));
                compCount++;
            } else if (compCount > 0) {
                compCount++;
            }

            if (compCount < 2) {

                final int days = daysDiff(fromTime, toTime, years, months, weeks);
                if (days > 0) {
                    result.append(" ").append(days).append(str(R.string.afterD));
                    compCount++;
                } else if (compCount > 0) {
                    compCount++;
                }

                if (compCount < 2) {

                    final int hours = hoursDiff(fromTime, toTime, years, months, weeks, days);
                    if (hours > 0) {
                        result.append(" ").append(hours).append(str(R.string.afterHH));
                        compCount++;
                    } else if (compCount > 0) {
                        compCount++;
                    }

                    if (compCount < 2) {

                        final int minutes = minutesDiff(fromTime, toTime, years, months, weeks, days, hours);
                        if (minutes > 0) {
                            result.append(" ").append(minutes).append(str(R.string.afterMM));
                        }
                    }
                }
            }
        }

        return result.toString();
    }

    /**
     * Returns the minutes between of t1 and t2, after t1+year+month+week+day+hours
     *
     * @param t1 lesser date
     * @param t2 larger date
     * @param y  added years
     * @param m  added months
     * @param w  added weeks
     * @param d  added days
     * @param hh added hours
     * @return the minutes between of t1 and t2, after t1+year+month+week+day+hours
     */
    int minutesDiff(Calendar t1, Calendar t2, int y, int m, int w, int d, int hh) {
        // Each diff method clones both arguments, so the callers' calendars stay unchanged, then
        // adds the larger units already counted before counting its own.
        t1 = (Calendar) t1.clone();
        t2 = (Calendar) t2.clone();
        t1.add(Calendar.YEAR, y);
        t1.add(Calendar.MONTH, m);
        t1.add(Calendar.WEEK_OF_YEAR, w);
        t1.add(Calendar.DAY_OF_YEAR, d);
        t1.add(Calendar.HOUR_OF_DAY, hh);
        int n = 0;
        // n ends as the number of steps k from 1 upward for which t1 plus k minutes is strictly
        // before t2; a target exactly 5 minutes ahead gives 4.
        t1.add(Calendar.MINUTE, 1);
        while (t1.before(t2)) {
            n++;
            t1.add(Calendar.MINUTE, 1);
        }
        return n;
    }

    /**
     * Returns the hours between of t1 and t2, after t1+year+month+week+day
     *
     * @param t1 lesser date
     * @param t2 larger date
     * @param y  added years
     * @param m  added months
     * @param w  added weeks
     * @param d  added days
     * @return the hours between of t1 and t2, after t1+year+month+week+day
     */
    int hoursDiff(Calendar t1, Calendar t2, int y, int m, int w, int d) {
        t1 = (Calendar) t1.clone();
        t2 = (Calendar) t2.clone();
        t1.add(Calendar.YEAR, y);
        t1.add(Calendar.MONTH, m);
        t1.add(Calendar.WEEK_OF_YEAR, w);
        t1.add(Calendar.DAY_OF_YEAR, d);
        int n = 0;
        t1.add(Calendar.HOUR_OF_DAY, 1);
        while (t1.before(t2)) {
            n++;
            t1.add(Calendar.HOUR_OF_DAY, 1);
        }
        return n;
    }

    /**
     * Returns the days between of t1 and t2, after t1+year+month+week
     *
     * @param t1 lesser date
     * @param t2 larger date
     * @param y  added years
     * @param m  added months
     * @param w  added weeks
     * @return the days between of t1 and t2, after t1+year+month+week
     */
    int daysDiff(Calendar t1, Calendar t2, int y, int m, int w) {
        // Same counting as minutesDiff in day steps; DAY_OF_YEAR additions roll over into the next
        // year.
        t1 = (Calendar) t1.clone();
        t2 = (Calendar) t2.clone();
        t1.add(Calendar.YEAR, y);
        t1.add(Calendar.MONTH, m);
        t1.add(Calendar.WEEK_OF_YEAR, w);
        int n = 0;
        t1.add(Calendar.DAY_OF_YEAR, 1);
        while (t1.before(t2)) {
            n++;
            t1.add(Calendar.DAY_OF_YEAR, 1);
        }
        return n;
    }

    /**
     * Returns the weeks between of t1 and t2, after t1+year+month
     *
     * @param t1 lesser date
     * @param t2 larger date
     * @param y  added years
     * @param m  added months
     * @return the weeks between of t1 and t2, after t1+year+month
     */
    int weeksDiff(Calendar t1, Calendar t2, int y, int m) {
        // Same counting in steps of one week, seven days each.
        t1 = (Calendar) t1.clone();
        t2 = (Calendar) t2.clone();
        t1.add(Calendar.YEAR, y);
        t1.add(Calendar.MONTH, m);
        int n = 0;
        t1.add(Calendar.WEEK_OF_YEAR, 1);
        while (t1.before(t2)) {
            n++;
            t1.add(Calendar.WEEK_OF_YEAR, 1);
        }
        return n;
    }

    /**
     * Returns the months between of t1 and t2, after t1+year
     *
     * @param t1 lesser date
     * @param t2 larger date
     * @param y  added years
     * @return the months between of t1 and t2, after t1+year
     */
    int monthsDiff(Calendar t1, Calendar t2, int y) {
        // Month additions clamp the day and later steps continue from the clamped day: 31 January,
        // 28 February, 28 March in a non-leap year.
        t1 = (Calendar) t1.clone();
        t2 = (Calendar) t2.clone();
        t1.add(Calendar.YEAR, y);
        int n = 0;
        t1.add(Calendar.MONTH, 1);
        while (t1.before(t2)) {
            n++;
            t1.add(Calendar.MONTH, 1);
        }
        return n;
    }

    /**
     * Returns the years between of t1 and t2
     *
     * @param t1 lesser date
     * @param t2 larger date
     * @return the years between of t1 and t2
     */
    int yearsDiff(Calendar t1, Calendar t2) {
        // Same counting in whole years from t1; a target exactly one year ahead gives 0.
        t1 = (Calendar) t1.clone();
        t2 = (Calendar) t2.clone();
        int n = 0;
        t1.add(Calendar.YEAR, 1);
        while (t1.before(t2)) {
            n++;
            t1.add(Calendar.YEAR, 1);
        }
        return n;
    }

    /**
     * The calendar starts on the date from TimeUtils.todayTime(0, 0), with weeks from Monday; a
     * day tap scrolls the list and closes the header, while moving to another month only changes
     * the header text and the selected date.
     */
    void initCalendar(View calView) {
        final TextView calTxtHeader = (TextView) calView.findViewById(R.id.cal_header);

        Date today = TimeUtils.todayTime(0, 0).getTime();
        calSelectedDate = today;
        calendar.setUseThreeLetterAbbreviation(true);
        calendar.setCurrentDate(today);
        setCalendarHeaderDate(today, calTxtHeader);
        calendar.setShouldDrawDaysHeader(true);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                // Stored before scrolling, because scrollListViewToSelectedDay reads this field.
                calSelectedDate = dateClicked;
                scrollListViewToSelectedDay();
                headerMenu.closeMenu();
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                // A month scroll selects that month's first day but does not move the list; a
                // later day tap does.
                setCalendarHeaderDate(firstDayOfNewMonth, calTxtHeader);
                calSelectedDate = firstDayOfNewMonth;
            }
        });
    }

    /**
     * Update header of the calendar
     *
     * @param date       date to get month/year from
     * @param calTxtView view to change text
     */
    void setCalendarHeaderDate(Date date, TextView calTxtView) {
        // Month name in the default locale's standalone form ("LLLL"), upper-cased, then two
        // spaces and the year from TimeUtils.extractYear.
        calTxtView.setText(monthFormatter.format(date).toUpperCase() + "  " + TimeUtils.extractYear(date));
    }

    /**
     * Move the list of tasks (vertically) to the selected date (in calendar view)
     */
    void scrollListViewToSelectedDay() {
        // Scrolls to the task nearest on or after the selected day: the date is set to 0:00 by
        // TimeUtils.setTime and compared with each task's notify time. Headings and untimed tasks
        // are skipped, negative TimeUtils.daysBetween results are ignored, and ties keep the
        // earliest row. With no match position 0 stays, so the list goes to its top.
        if (tasksList == null || calSelectedDate == null) {
            return;
        }
        TasksAdapter tasksAdapter = (TasksAdapter) tasksList.getAdapter();

        if (tasksAdapter == null) {
            return;
        }

        final Calendar selected = Calendar.getInstance();
        selected.setTime(calSelectedDate);
        final Calendar check = TimeUtils.setTime(selected, 0, 0);
        int minDays = Integer.MAX_VALUE;
        int minDaysPosition = 0;
        int count = tasksAdapter.getCount();
        for (int i = 0; i < count; i++) {
            Task t = tasksAdapter.getItem(i);
            if (t == null || t.getId() == null) {
                // check tasks only
                continue;
            }
            Calendar notifyTime = t.getNotifyTime();
            if (notifyTime == null) {
                continue;
            }
            int daysDiff = TimeUtils.daysBetween(check, notifyTime);
            if (daysDiff >= 0 && daysDiff < minDays) {
                minDays = daysDiff;
                minDaysPosition = i;
            }
        }

        // Example: rows [Today heading 0, A 1, Tomorrow heading 2, B 3] with B the best match at
        // 3: row 2 is a heading, so 2 is selected and the Tomorrow title shows above B. A match at
        // row 0 is selected directly.
        if (minDaysPosition > 0) {
            // we should scroll list to head item above the selected task
            Task prevItem = tasksAdapter.getItem(minDaysPosition - 1);
            if (prevItem != null && prevItem.getId() == null) {
                // scroll list to the header (Overdue, Later, Today, etc, etc.) to show it on the top of screen
                tasksList.setSelection(minDaysPosition-1);
            } else {
                // scroll directly to this task
                tasksList.setSelection(minDaysPosition);
            }
        } else {
            // scroll directly to this task
            tasksList.setSelection(minDaysPosition);
        }
    }
}
