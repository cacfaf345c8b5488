/*
 * A Fragment form for creating one to-do task, holding its text, optional date and time, an
 * optional repeat interval and units, a color and a melody. Input comes either from typing or from
 * a speech result that processSpokenText parses with Command and writes into the same fields. The
 * floating button starts speech recognition when the text is empty; otherwise it builds a Task in
 * addTask, stores it through Exe and ContentFacade, and schedules a wake-up. Text watchers on the
 * date and time fields keep the repeat switch and a relative "in N units" label in step, which
 * buildDateDiff computes with the step-counting diff helpers. The one-shot fields spokenText,
 * colorFilter and selectedCustomMelody are read when a task is built and cleared by resetForm.
 */
package com.blogspot.dordenix.oknoty.ui;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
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
import com.blogspot.dordenix.oknoty.utils.Pref;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;
import com.blogspot.dordenix.oknoty.utils.UICommons;
import com.blogspot.dordenix.oknoty.utils.UserTime;
import com.blogspot.dordenix.oknoty.view.DatePickerFragment;
import com.blogspot.dordenix.oknoty.view.FTLinearLayout;
import com.blogspot.dordenix.oknoty.view.ListSelectDialogFragment;
import com.blogspot.dordenix.oknoty.view.NumberSelectDialogFragment;
import com.blogspot.dordenix.oknoty.view.TimePickerFragment;
import com.blogspot.dordenix.oknoty.view.fab.AnimatedFab;
import com.blogspot.dordenix.oknoty.yandex.YaSpeech;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ToDoFragment extends Fragment {
    /**
     * Request code used both for the Yandex recognizer and for the platform RecognizerIntent, so
     * onActivityResult can match either result with one check.
     */
    public static final int SPEECH_REQUEST_CODE = 3128;

    /**
     * All view fields are assigned in initControls, which runs from onCreateView, so no method
     * that touches them may be called before the view exists.
     */
    FTLinearLayout root = null;
    Switch switchNeedRepeat = null;
    EditText editInterval = null;
    EditText editRepeatUnits = null;
    EditText editTodoDate = null;
    EditText editTodoTime = null;
    EditText editTodo = null;
    /**
     * The last recognized phrase, or null when the form is filled by hand; addTask stores "[added
     * manually]" in its place when null, and resetForm clears it.
     */
    String spokenText = null;
    RadioGroup colors = null;
    /**
     * Volatile because addTask's success callback reads it; onCreateView clears it, so
     * setExitOnTaskAdded must be called after the view is created to take effect.
     */
    volatile boolean exitOnTaskAdded = false;
    /**
     * A melody chosen for the next task only; null leaves the task without a custom melody, and
     * resetForm clears it after each add.
     */
    volatile String selectedCustomMelody = null;
    AnimatedFab fab;
    /**
     * One-shot color preselection, consumed and nulled by initControls or by processSpokenText,
     * whichever runs first.
     */
    volatile Integer colorFilter = null;
    Button add1HBtn = null;
    Button add1DBtn = null;
    ImageButton voiceOnOffBtn = null;

    /**
     * Only has an effect when called before initControls or processSpokenText reads the field.
     */
    public void setColorFilter(Integer colorFilter) {
        this.colorFilter = colorFilter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        exitOnTaskAdded = false;

        root = (FTLinearLayout) inflater.inflate(R.layout.fragment_todo, container, false);

        ((TextView) root.findViewById(R.id.header)).setText(R.string.noty_header);

        // Needs root, since every control is looked up inside the inflated layout.
        initControls();

        return root;
    }

    void initControls() {
        // Assigned first because the date and time watchers and the updateDateTimeDiffs call at
        // the end of this method write to it.
        dateDiff = (TextView) root.findViewById(R.id.date_diff_txt);

        colors = (RadioGroup) root.findViewById(R.id.colors);
        // Priority is the one-shot colorFilter, then the stored ADD_COLOR_FILTER preference, then
        // transparent; the group's change listener is attached only at the end, so these initial
        // checks neither animate nor write the preference back.
        if(colorFilter == null) {
            Integer color = Pref.ADD_COLOR_FILTER.getAsInt(getActivity());
            if (color == null) {
                colors.check(R.id.color_transparent);
            } else {
                selectOnFormColor(color);
            }
        } else {
            selectOnFormColor(colorFilter);
            colorFilter = null;
        }

        switchNeedRepeat = (Switch) root.findViewById(R.id.need_repeat);
        final LinearLayout repeatDetails = (LinearLayout) root.findViewById(R.id.repeat_details);

        editInterval = (EditText) root.findViewById(R.id.repeat_interval);
        editRepeatUnits = (EditText) root.findViewById(R.id.repeat_units);

        // With no stored preference the defaults are 15 and the minutes string; resetForm and
        // processSpokenText restore the same defaults.
        editInterval.setText(Pref.TODO_REPEAT_INT.hasValue(getActivity()) ? Pref.TODO_REPEAT_INT.getAsString(getActivity()) : "15");
        editRepeatUnits.setText(Pref.TODO_REPEAT_UNITS.hasValue(getActivity()) ? Pref.TODO_REPEAT_UNITS.getAsString(getActivity()) : getString(R.string.minutes));

        // Only fires on later changes, so until the switch is first toggled the repeat fields keep
        // whatever enabled state and alpha the layout gives them.
        switchNeedRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                repeatDetails.setAlpha(isChecked ? 1.0f : 0.2f);
                editInterval.setEnabled(isChecked);
                editRepeatUnits.setEnabled(isChecked);
            }
        });

        editTodoDate = (EditText) root.findViewById(R.id.when_to_do_date);
        // Every change to the date text, whether from the picker, the +1 buttons, speech, or
        // resetForm, re-runs the switch check and the relative-time label.
        editTodoDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSwitchCheckedState();
                updateDateTimeDiffs();
            }
        });
        editTodoDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UICommons.hideKeyboard(editTodo, getActivity());

                DatePickerFragment datePickerFragment = new DatePickerFragment();

                // The picker opens on the date currently in the field, parsed back from its
                // display form.
                datePickerFragment.setInitTime(TimeUtils.fromUserFriendlyDdMmYyyy(editTodoDate.getText().toString()));

                datePickerFragment.setDateSelectedListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        editTodoDate.setText(TimeUtils.toUserFriendlyDdMmYyyy(year, monthOfYear, dayOfMonth));
                    }
                });
                // Cancelling the picker clears the date instead of keeping the old one; through
                // the watcher an empty date, together with an empty time, also unchecks and
                // disables the repeat switch.
                datePickerFragment.setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        editTodoDate.setText("");
                    }
                });

                datePickerFragment.show(getFragmentManager(), "datePicker");
            }
        });

        editTodoTime = (EditText) root.findViewById(R.id.when_to_do_time);
        editTodoTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSwitchCheckedState();
                updateDateTimeDiffs();
            }
        });
        editTodoTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UICommons.hideKeyboard(editTodo, getActivity());

                TimePickerFragment timePickerFragment = new TimePickerFragment();

                // Same round trip as the date picker: the current text is parsed to seed the
                // dialog, and the chosen hour and minute are written back in display form.
                timePickerFragment.setInitTime(TimeUtils.fromUserFriendlyHhMm(editTodoTime.getText().toString()));

                timePickerFragment.setTimeSelectedListener(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        editTodoTime.setText(TimeUtils.toUserFriendlyHhMm(hourOfDay, minute));
                    }
                });

                timePickerFragment.setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        editTodoTime.setText("");
                    }
                });

                timePickerFragment.show(getFragmentManager(), "timePicker");
            }
        });

        // Non-numeric interval text throws NumberFormatException, which is swallowed, so the
        // dialog opens with its own default value.
        editInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NumberSelectDialogFragment numberSelectDialogFragment = new NumberSelectDialogFragment();
                try {
                    numberSelectDialogFragment.setInitialSelectedValue(Integer.valueOf(editInterval.getText().toString()));
                } catch(NumberFormatException e) {
                    //ignore it
                }
                numberSelectDialogFragment.setNumberSelectedListener(new NumberSelectDialogFragment.NumberSelectedListener() {
                    @Override
                    public void onNumberSelected(int number) {
                        editInterval.setText(String.valueOf(number));
                        Pref.TODO_REPEAT_INT.putString(editInterval.getText().toString(), getActivity());
                    }
                });

                numberSelectDialogFragment.show(getFragmentManager(), "numSelect");
            }
        });

        editRepeatUnits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListSelectDialogFragment listSelectDialogFragment = new ListSelectDialogFragment();
                listSelectDialogFragment.setItemSelectedListener(new ListSelectDialogFragment.ItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index, String data) {
                        editRepeatUnits.setText(data);
                        // Units are kept as their display string, both in the field and in the
                        // preference; addTask turns the string back into a unit code with
                        // TimeUtils.fromStringUnits.
                        Pref.TODO_REPEAT_UNITS.putString(editRepeatUnits.getText().toString(), getActivity());
                    }
                });

                listSelectDialogFragment.show(getFragmentManager(), "unitsSelect");
            }
        });

        // The button icon switches between the add and ok selectors according to whether the task
        // text is empty, matching what a click will do below.
        fab = new AnimatedFab();
        fab.init(root.findViewById(R.id.fab_parent_todo), R.id.ok_btn, R.anim.utilslib_zoom_in_out);
        editTodo = (EditText) root.findViewById(R.id.what_to_do);
        editTodo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length() > 0) {
                    fab.setBackgroundResource(R.drawable.selector_add_button);
                } else {
                    fab.setBackgroundResource(R.drawable.selector_ok_button);
                }
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When Task.isMayRouteBuild is false, the activity is finished five seconds after
                // the click, whichever branch below then runs.
                if(!Task.isMayRouteBuild(getActivity())) {
                    root.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().finish();
                        }
                    }, 5000L);
                }

                // An empty text means the click asks for speech, launched 50 ms later through
                // root.postDelayed; otherwise the task is added at once and the button's next
                // animation is skipped.
                boolean showSpeechRecognizer = editTodo.getText().length() == 0;

                if(showSpeechRecognizer) {
                    root.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            displaySpeechRecognizer();
                        }
                    }, 50L);
                } else {
                    fab.skipNextAnimation();
                    addTask();
                }
            }
        });

        // Shows the last recognized phrase, or a hint when nothing has been recognized yet.
        ImageButton bugBtn = (ImageButton) root.findViewById(R.id.bug_btn);
        bugBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(spokenText == null) {
                    UICommons.showInfoToast(getActivity(), getString(R.string.spoket_txt_hint), Gravity.CENTER, 0, 0);
                } else {
                    UICommons.showInfoToast(getActivity(), spokenText, Gravity.CENTER, 0, 0);
                }
            }
        });

        // This button, found by id del_btn, opens the alarm melody chooser.
        ImageButton melodyBtn = (ImageButton) root.findViewById(R.id.del_btn);
        melodyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectCustomAlarmMelody();
            }
        });

        // The voice toggle keeps its state only in its alpha: above 0.5 means on (0.7), otherwise
        // off (0.3); addTask reads the alpha, and resetForm sets it back to 0.7.
        voiceOnOffBtn = (ImageButton) root.findViewById(R.id.voice_on_off);
        voiceOnOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(voiceOnOffBtn.getAlpha() > 0.5f) {
                    voiceOnOffBtn.setAlpha(0.3f);
                } else {
                    voiceOnOffBtn.setAlpha(0.7f);
                }
            }
        });

        // With SAY_TASK_BY_VOICE on, the voice toggle takes the place of the phrase button;
        // otherwise the toggle is hidden.
        if(Pref.SAY_TASK_BY_VOICE.getAsBoolOrFalse(getActivity())) {
            voiceOnOffBtn.setAlpha(0.7f);
            voiceOnOffBtn.setVisibility(View.VISIBLE);
            bugBtn.setVisibility(View.GONE);
        } else {
            voiceOnOffBtn.setVisibility(View.GONE);
            bugBtn.setVisibility(View.VISIBLE);
        }

        // Run once by hand, because the watchers only react to later text changes.
        updateSwitchCheckedState();
        updateDateTimeDiffs();

        // Date and time are merged into one Calendar before adding the hour, so a day rollover
        // reaches the date field: 23:30 becomes 00:30 on the next day and both fields blink, while
        // 10:00 becomes 11:00 and only the time blinks.
        add1HBtn = (Button) root.findViewById(R.id.add1h);
        add1HBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UICommons.hideKeyboard(editTodo, getActivity());

                Calendar dateCal = TimeUtils.fromUserFriendlyDdMmYyyy(editTodoDate.getText().toString());
                Calendar timeCal = TimeUtils.fromUserFriendlyHhMm(editTodoTime.getText().toString());

                dateCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
                dateCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));

                dateCal.add(Calendar.HOUR_OF_DAY, 1);

                String newDate = TimeUtils.toUserFriendlyDdMmYyyy(dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH),
                        dateCal.get(Calendar.DAY_OF_MONTH));

                // Compared before setText, which would overwrite the old date text.
                boolean changed = !editTodoDate.getText().toString().equals(newDate);

                editTodoDate.setText(newDate);

                String newTime = TimeUtils.toUserFriendlyHhMm(dateCal.get(Calendar.HOUR_OF_DAY), dateCal.get(Calendar.MINUTE));

                editTodoTime.setText(newTime);

                if(changed) {
                    blinkOnce(editTodoDate);
                }
                blinkOnce(editTodoTime);
            }
        });

        // Adds one day to the date only and leaves the time alone; Calendar.add handles month and
        // year ends, so the last day of a month becomes the 1st of the next.
        add1DBtn = (Button) root.findViewById(R.id.add1d);
        add1DBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UICommons.hideKeyboard(editTodo, getActivity());

                Calendar dateCal = TimeUtils.fromUserFriendlyDdMmYyyy(editTodoDate.getText().toString());

                dateCal.add(Calendar.DAY_OF_MONTH, 1);

                String newDate = TimeUtils.toUserFriendlyDdMmYyyy(dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH),
                        dateCal.get(Calendar.DAY_OF_MONTH));

                editTodoDate.setText(newDate);

                blinkOnce(editTodoDate);
            }
        });

        // A user's color choice animates the chosen button and is remembered as ADD_COLOR_FILTER,
        // so the next form starts with that color.
        colors.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                Integer color = findSelectedColor(true);

                Pref.ADD_COLOR_FILTER.putInt(color, getActivity());
            }
        });
    }

    /**
     * The toast is shown first because the overload calls resetForm, which empties the fields the
     * toast reads; interval and units are passed only while the repeat switch is checked, and null
     * there means no repeat.
     */
    void addTask() {
        showDateTimeDiffIfNeed();

        addTask(editTodoDate.getText().toString(),
                editTodoTime.getText().toString(),
                editTodo.getText().toString(),
                switchNeedRepeat.isChecked() ? editInterval.getText().toString() : null,
                switchNeedRepeat.isChecked() ? editRepeatUnits.getText().toString() : null,
                spokenText == null ? "[added manually]" : spokenText,
                findSelectedColor(false),
                selectedCustomMelody);
    }

    /**
     * A repeat is only offered once a date or a time is present; with both empty the switch is
     * forced off and disabled, and re-enabling it does not re-check it.
     */
    void updateSwitchCheckedState() {
        if(editTodoDate.getText().length() == 0 && editTodoTime.getText().length() == 0) {
            switchNeedRepeat.setChecked(false);
            switchNeedRepeat.setEnabled(false);
            switchNeedRepeat.setAlpha(0.2f);
        } else {
            switchNeedRepeat.setEnabled(true);
            switchNeedRepeat.setAlpha(1f);
        }
    }

    /**
     * Builds the Task from the form strings; a non-numeric interval makes Integer.valueOf throw
     * before the form is reset or anything is stored. After the form is reset, storing and wake-up
     * scheduling run inside an Exe task.
     */
    void addTask(String date, String time, String todo, String repeatIntervalS, String repeatUnitsS, String originalPhrase,
                 Integer color, String customMelody) {
        final Task task = new Task();

        task.setId(TasksContentProvider.generateUniqueId());
        task.setCompleted(false);
        task.setCreatedTime(Calendar.getInstance());
        // The date and time strings are combined into the notification time by TimeUtils.fromForm.
        task.setNotifyTime(TimeUtils.fromForm(date, time));
        task.setTodo(todo);

        task.setRepeatInterval(repeatIntervalS == null ? null : Integer.valueOf(repeatIntervalS));
        task.setRepeatUnits(repeatUnitsS == null ? null : TimeUtils.fromStringUnits(repeatUnitsS, getActivity()));

        task.setOriginalPhrase(originalPhrase);

        task.setColorArgb(color);
        task.setCustomMelody(customMelody);

        // Voice stays enabled whenever the SAY_TASK_BY_VOICE preference is off; only when it is on
        // does the toggle's alpha decide.
        task.setVoiceEnabled(!Pref.SAY_TASK_BY_VOICE.getAsBoolOrFalse(getActivity()) || voiceOnOffBtn.getAlpha() > 0.5f);

        // Runs before storing, so the form clears whatever the storage outcome; passing false
        // keeps the selected color for the next task.
        resetForm(false);

        new Exe(new com.blogspot.dordenix.oknoty.executor.Task() {
            @Override
            public void runTask() throws Throwable {
                // The insert comes before scheduling, so the new task is already stored when the
                // next wake-up is planned.
                new ContentFacade(getActivity()).add(task);
                NotiUtils.scheduleWakeUpAsync(getActivity());
            }
        }).setOk(new Ok() {
            @Override
            public void onOk() {
                // The fragment may be detached by the time the callback runs, so a null activity
                // ends the callback without doing anything.
                final Activity act = getActivity();
                if(act == null) return;

                // Hops to the UI thread before finishing, so this part does not depend on which
                // thread Exe calls onOk on.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(exitOnTaskAdded) {
                            // Cleared before finishing so the exit fires once per
                            // setExitOnTaskAdded.
                            exitOnTaskAdded = false;
                            act.finish();
                        }
                    }
                });
            }
        }).execute();
    }

    /**
     * Emptying the date and time text fires their watchers, which uncheck and disable the repeat
     * switch and clear the label; the color resets only when forceClearColor is true, which
     * onBackPressed passes.
     */
    void resetForm(boolean forceClearColor) {
        spokenText = null;
        colorFilter = null;

        editTodo.setText("");
        dateDiff.setText("");

        editTodoDate.setText("");
        editTodoTime.setText("");

        switchNeedRepeat.setChecked(false);
        editInterval.setText(Pref.TODO_REPEAT_INT.hasValue(getActivity()) ? Pref.TODO_REPEAT_INT.getAsString(getActivity()) : "15");
        editRepeatUnits.setText(Pref.TODO_REPEAT_UNITS.hasValue(getActivity()) ? Pref.TODO_REPEAT_UNITS.getAsString(getActivity()) : getString(R.string.minutes));

        if(forceClearColor) {
            colors.check(R.id.color_transparent);
        }

        selectedCustomMelody = null;
        voiceOnOffBtn.setAlpha(0.7f);
    }

    /**
     * Prefers the Yandex recognizer when its plugin is installed; otherwise it asks the platform
     * for one free-form Russian result. The host is cast to MainActivity, so another host activity
     * would fail the cast.
     */
    public void displaySpeechRecognizer() {
        final MainActivity activity = (MainActivity) getActivity();

        if(YaSpeech.isYaPluginInstalled(activity)) {
            YaSpeech.startYaRecognizer(this, SPEECH_REQUEST_CODE);
        } else {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU");
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_input_prompt));

            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            try {
                startActivityForResult(intent, SPEECH_REQUEST_CODE);
            } catch(ActivityNotFoundException e) {
                // warn user on failure
                if(activity != null && activity.isShowing()) {
                    activity.testDependencies();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The branch is picked with the same plugin check used to launch; the Yandex path decodes
        // its own result, with null meaning nothing usable was recognized, while the platform path
        // only reads results on RESULT_OK.
        if(requestCode == SPEECH_REQUEST_CODE) {
            if(YaSpeech.isYaPluginInstalled(getActivity())) {
                spokenText = YaSpeech.processActivityResult(requestCode, resultCode, data, getActivity());
                if(spokenText != null) {
                    processSpokenText();
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // Only one result was requested, so index 0 is the recognized phrase.
                spokenText = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0);

                processSpokenText();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * processSpokenText reads this field, so set it before calling that method.
     */
    public void setSpokenText(String spokenText) {
        this.spokenText = spokenText;
    }

    /**
     * A check that changes the color here fires the group's listener, so the color is also stored
     * as the new default. The phrase is then parsed against the user's time settings, with emoji
     * recognition controlled by EMOJI_RECOGNITION.
     */
    public void processSpokenText() {
        selectOnFormColor(colorFilter);
        colorFilter = null;

        Command cmd = new Command(spokenText);

        cmd.recognize(new UserTime(getActivity()), Pref.EMOJI_RECOGNITION.getAsBoolOrFalse(getActivity()));

        Calendar time = cmd.getTime();

        DTDiff repeatInterval = cmd.getRepeatInterval();

        String context = cmd.getContext();
        // A phrase without recognized content leaves the text empty, which also flips the button
        // back to the ok icon.
        editTodo.setText(context == null ? "" : context);

        if(time == null) {
            editTodoDate.setText("");
            editTodoTime.setText("");
        } else {
            String formDate = TimeUtils.toUserFriendlyDdMmYyyy(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
            editTodoDate.setText(formDate);

            String formTime = TimeUtils.toUserFriendlyHhMm(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
            editTodoTime.setText(formTime);
        }

        // A repeat whose first non-zero field is 0 counts as no repeat, and the stored defaults
        // are restored.
        if(repeatInterval != null && repeatInterval.getFirstNotZeroField() != 0) {
            switchNeedRepeat.setChecked(true);

            int interval = repeatInterval.getFirstNotZeroField();

            editInterval.setText(String.valueOf(interval));

            int repeatUnits = repeatInterval.getRepeatUnits();

            String unitName = TimeUtils.toStringUnit(repeatUnits, getActivity());

            editRepeatUnits.setText(unitName);

            // With a repeat but no explicit time, the first run is put one interval from now; if
            // repeatUnits is Calendar.HOUR_OF_DAY with interval 2, a phrase spoken at 10:15 fills
            // today with 12:15.
            if(time == null) {
                Calendar next = Calendar.getInstance();

                // units 7 and 8 (business and weekend days) are converted to plain days; other
                // units are Calendar fields such as Calendar.HOUR_OF_DAY.
                if (repeatUnits == 7) {
                    next.add(Calendar.DAY_OF_MONTH, NotiUtils.budDayIntervalToDays(next, interval));
                } else if (repeatUnits == 8) {
                    next.add(Calendar.DAY_OF_MONTH, NotiUtils.vyhDayIntervalToDays(next, interval));
                } else {
                    next.add(repeatUnits, interval);
                }

                String formDate = TimeUtils.toUserFriendlyDdMmYyyy(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
                editTodoDate.setText(formDate);

                String formTime = TimeUtils.toUserFriendlyHhMm(next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE));
                editTodoTime.setText(formTime);
            }
        } else {
            switchNeedRepeat.setChecked(false);
            editInterval.setText(Pref.TODO_REPEAT_INT.hasValue(getActivity()) ? Pref.TODO_REPEAT_INT.getAsString(getActivity()) : "15");
            editRepeatUnits.setText(Pref.TODO_REPEAT_UNITS.hasValue(getActivity()) ? Pref.TODO_REPEAT_UNITS.getAsString(getActivity()) : getString(R.string.minutes));
        }

        // With TASK_ADD_NO_CONFIRM on, the parsed task is added at once, without waiting for a
        // second button press.
        boolean fastAdd = Pref.TASK_ADD_NO_CONFIRM.getAsBoolOrFalse(getActivity());

        if(fastAdd)
        {
            addTask();
        }
    }

    /**
     * Returns true, meaning the back press was consumed, when the task text was non-empty and the
     * form, color included, was cleared; an empty text returns false so the caller can exit, even
     * if date or time are filled.
     */
    public boolean onBackPressed() {
        boolean needToExit = editTodo.getText().length() == 0;

        if(!needToExit) {
            resetForm(true);
        }

        return !needToExit;
    }

    /**
     * Maps the checked button's child index, not its id, to a color resource, so the order of
     * buttons in the layout must match these cases and the ids in selectOnFormColor. With nothing
     * checked the id is -1, the lookup finds no view, indexOfChild gives -1, and the default case
     * throws.
     */
    int findSelectedColor(boolean animateBtn) {
        int selectedId = colors.getCheckedRadioButtonId();

        View sel = colors.findViewById(selectedId);

        if(animateBtn) {
            UICommons.animate(sel, R.anim.utilslib_rotate_0_to_135);
        }

        int i = colors.indexOfChild(sel);

        switch (i) {
            case 0:
                return getResources().getColor(R.color.transparent_gray_60);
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
            default:
                throw new IllegalStateException("Unsupported color index: " + i);
        }
    }

    /**
     * Inverse of findSelectedColor: the Integer is unboxed and compared with each color's ARGB
     * value; a null or unknown color leaves the current selection as it is.
     */
    void selectOnFormColor(Integer argb) {
        if(argb == null) return;

        if(argb == getResources().getColor(R.color.transparent_gray_60)) {
            colors.check(R.id.color_transparent);
        } else if(argb == getResources().getColor(R.color.pink2)) {
            colors.check(R.id.color_red);
        } else if(argb == getResources().getColor(R.color.light_green)) {
            colors.check(R.id.color_green);
        } else if(argb == getResources().getColor(R.color.deep_orange)) {
            colors.check(R.id.color_orange);
        } else if(argb == getResources().getColor(R.color.indigo)) {
            colors.check(R.id.color_blue);
        } else if(argb == getResources().getColor(R.color.amber)) {
            colors.check(R.id.color_yellow);
        } else if(argb == getResources().getColor(R.color.blue_gray)) {
            colors.check(R.id.color_magneta);
        }
    }

    public boolean isExitOnTaskAdded() {
        return exitOnTaskAdded;
    }

    /**
     * Read by addTask's success callback, which finishes the activity and clears the flag.
     */
    public void setExitOnTaskAdded(boolean exitOnTaskAdded) {
        this.exitOnTaskAdded = exitOnTaskAdded;
    }

    /**
     * The picker starts on this form's choice, else on the NOTIFICATION_URL preference; a null URL
     * starts on the default alarm ringtone, and "n/a" passes a null Uri. The pick is only kept in
     * selectedCustomMelody for the next added task.
     */
    void selectCustomAlarmMelody() {
        String url = selectedCustomMelody == null ? Pref.NOTIFICATION_URL.getAsString(getActivity()) : selectedCustomMelody;

        Uri alarmUri = url == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : "n/a".equals(url) ? null : Uri.parse(url);

        MainActivity act = (MainActivity) getActivity();

        act.selectAlarmMelody(new MainActivity.MelodySelectListener() {
            @Override
            public void onMelodySelected(String melodyUrl) {
                selectedCustomMelody = melodyUrl;
            }
        }, alarmUri);
    }

    /**
     * Keyed by view id; an entry means that view is blinking, and the time stored is only a
     * marker.
     */
    final Map<Integer, Long> blinkAnimStartedMap = new HashMap<>();

    /**
     * The guard stops a second blink from starting mid-blink, which would capture the red text as
     * its base color and leave it red. The color runs to red and back once, 250 ms each way, about
     * 500 ms in all, and the entry is removed on end or cancel.
     */
    void blinkOnce(final EditText textView) {
        if(blinkAnimStartedMap.get(textView.getId()) != null) return;

        blinkAnimStartedMap.put(textView.getId(), System.currentTimeMillis());

        final int currentColor = textView.getCurrentTextColor();
        final int color = getResources().getColor(R.color.red);

        ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), currentColor, color);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.setDuration(250L);
        anim.setRepeatCount(1);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int newColor = (int) animation.getAnimatedValue();

                textView.setTextColor(newColor);
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                blinkAnimStartedMap.remove(textView.getId());
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                blinkAnimStartedMap.remove(textView.getId());
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.start();
    }

    /**
     * Label under the date and time showing how far ahead the chosen moment is.
     */
    TextView dateDiff = null;

    /**
     * Texts of three characters or less are treated as empty. A time alone uses the Calendar
     * parsed from the time, while a date alone takes the current hour and minute. The added minute
     * offsets the counters, which count only whole steps strictly before the target: with now at
     * 10:00:30 and a target of 10:05:00, minutesDiff gives 4 without it and 5 with it.
     */
    void updateDateTimeDiffs() {
        Calendar selectedDate = null;

        if(editTodoDate.getText().length() > 3) {
            selectedDate = TimeUtils.fromUserFriendlyDdMmYyyy(editTodoDate.getText().toString());
        }

        if(editTodoTime.getText().length() > 3) {
            Calendar selectedTime = TimeUtils.fromUserFriendlyHhMm(editTodoTime.getText().toString());
            if(selectedDate == null) {
                selectedDate = selectedTime;
            } else {
                selectedDate.set(Calendar.HOUR_OF_DAY, selectedTime.get(Calendar.HOUR_OF_DAY));
                selectedDate.set(Calendar.MINUTE, selectedTime.get(Calendar.MINUTE));
            }
        } else if(selectedDate != null) {
            selectedDate.set(Calendar.HOUR_OF_DAY, TimeUtils.cal().get(Calendar.HOUR_OF_DAY));
            selectedDate.set(Calendar.MINUTE, TimeUtils.cal().get(Calendar.MINUTE));
        }

        if(selectedDate == null) {
            dateDiff.setText("");
        } else {
            selectedDate.add(Calendar.MINUTE, 1);

            dateDiff.setText(buildDateDiff(selectedDate));
        }
    }

    /**
     * Same merge and one-minute shift as updateDateTimeDiffs, but the result is a long toast, or a
     * short "task added" toast when neither date nor time is set.
     */
    void showDateTimeDiffIfNeed() {
        Calendar selectedDate = null;

        if(editTodoDate.getText().length() > 3) {
            selectedDate = TimeUtils.fromUserFriendlyDdMmYyyy(editTodoDate.getText().toString());
        }

        if(editTodoTime.getText().length() > 3) {
            Calendar selectedTime = TimeUtils.fromUserFriendlyHhMm(editTodoTime.getText().toString());
            if(selectedDate == null) {
                selectedDate = selectedTime;
            } else {
                selectedDate.set(Calendar.HOUR_OF_DAY, selectedTime.get(Calendar.HOUR_OF_DAY));
                selectedDate.set(Calendar.MINUTE, selectedTime.get(Calendar.MINUTE));
            }
        } else if(selectedDate != null) {
            selectedDate.set(Calendar.HOUR_OF_DAY, TimeUtils.cal().get(Calendar.HOUR_OF_DAY));
            selectedDate.set(Calendar.MINUTE, TimeUtils.cal().get(Calendar.MINUTE));
        }

        if(selectedDate != null) {
            selectedDate.add(Calendar.MINUTE, 1);

            String msg = buildDateDiff(selectedDate);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        } else {
            UICommons.showInfoToastLowDuration(getActivity(), getString(R.string.task_added), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * A moment already past gives the afterOutdate text. Otherwise each unit is counted after
     * removing the larger ones already counted, from years down to minutes, and each count is
     * followed by its resource suffix.
     */
    String buildDateDiff(Calendar selectedDate) {
        Calendar now = Calendar.getInstance();

        if(selectedDate.before(now)) {
            return resString(R.string.afterOutdate);
        }

        StringBuilder sb = new StringBuilder(resString(R.string.after));

        // at most two adjacent units are shown, starting from the largest non-zero one
        int displayedFields = 0;

        int displayedYears = yearsDiff(now, selectedDate);

        if(displayedYears > 0) {
            sb.append(" ").append(displayedYears).append(resString(R.string.afterY));
            displayedFields ++;
        }

        int displayedMonths = monthsDiff(now, selectedDate, displayedYears);

        if(displayedMonths > 0) {
            sb.append(" ").append(displayedMonths).append(resString(R.string.afterM));
            displayedFields ++;
        } else if(displayedFields > 0) {
            displayedFields ++;
        }

        // For 10 days and 5 hours ahead this gives 1 week, then 3 days, and the hours are dropped
        // because two units are already shown.
        if(displayedFields < 2) {
            int displayedWeeks = weeksDiff(now, selectedDate, displayedYears, displayedMonths);

            if(displayedWeeks > 0) {
                sb.append(" ").append(displayedWeeks).append(resString(R.string.afterW));
                displayedFields ++;
            } else if(displayedFields > 0) {
                displayedFields ++;
            }

            if(displayedFields < 2) {
                int displayedDays = daysDiff(now, selectedDate, displayedYears, displayedMonths, displayedWeeks);

                if(displayedDays > 0) {
                    sb.append(" ").append(displayedDays).append(resString(R.string.afterD));
                    displayedFields ++;
                } else if(displayedFields > 0) {
                    displayedFields ++;
                }

                if(displayedFields < 2) {
                    int displayedHours = hoursDiff(now, selectedDate, displayedYears, displayedMonths, displayedWeeks, displayedDays);

                    if(displayedHours > 0) {
                        sb.append(" ").append(displayedHours).append(resString(R.string.afterHH));
                        displayedFields ++;
                    }  else if(displayedFields > 0) {
                        displayedFields ++;
                    }

                    if(displayedFields < 2) {
                        int displayedMinutes = minutesDiff(now, selectedDate, displayedYears, displayedMonths, displayedWeeks, displayedDays, displayedHours);

                        if(displayedMinutes > 0) {
                            sb.append(" ").append(displayedMinutes).append(resString(R.string.afterMM));
                        }
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * Each diff helper clones both calendars so the caller's values stay unchanged, moves orig
     * forward by the larger units already counted, then counts single steps that stay strictly
     * before notice; starting one step ahead makes the count equal the whole units between them.
     * After whole hours are removed this loop runs fewer than about 60 times.
     */
    int minutesDiff(Calendar orig, Calendar notice, int years, int months, int weeks, int days, int hours) {
        orig = (Calendar)orig.clone();
        notice = (Calendar)notice.clone();

        orig.add(Calendar.YEAR, years);
        orig.add(Calendar.MONTH, months);
        orig.add(Calendar.WEEK_OF_YEAR, weeks);
        orig.add(Calendar.DAY_OF_YEAR, days);
        orig.add(Calendar.HOUR_OF_DAY, hours);
        orig.add(Calendar.MINUTE, 1);

        int dcount = 0;

        while(orig.before(notice)) {
            dcount++;

            orig.add(Calendar.MINUTE, 1);
        }

        return dcount;
    }

    /**
     * For 5 hours 30 minutes left after the larger units, steps land at +1h through +5h before
     * notice and +6h does not, giving 5.
     */
    int hoursDiff(Calendar orig, Calendar notice, int years, int months, int weeks, int days) {
        orig = (Calendar)orig.clone();
        notice = (Calendar)notice.clone();

        orig.add(Calendar.YEAR, years);
        orig.add(Calendar.MONTH, months);
        orig.add(Calendar.WEEK_OF_YEAR, weeks);
        orig.add(Calendar.DAY_OF_YEAR, days);
        orig.add(Calendar.HOUR_OF_DAY, 1);

        int dcount = 0;

        while(orig.before(notice)) {
            dcount++;

            orig.add(Calendar.HOUR_OF_DAY, 1);
        }

        return dcount;
    }

    /**
     * Adds days through DAY_OF_YEAR, which Calendar carries across month and year ends; after
     * whole weeks are removed the result is usually below 7.
     */
    int daysDiff(Calendar orig, Calendar notice, int years, int months, int weeks) {
        orig = (Calendar)orig.clone();
        notice = (Calendar)notice.clone();

        orig.add(Calendar.YEAR, years);
        orig.add(Calendar.MONTH, months);
        orig.add(Calendar.WEEK_OF_YEAR, weeks);
        orig.add(Calendar.DAY_OF_YEAR, 1);

        int dcount = 0;

        while(orig.before(notice)) {
            dcount++;

            orig.add(Calendar.DAY_OF_YEAR, 1);
        }

        return dcount;
    }

    /**
     * The step is a whole week, so a remainder of 10 days counts 1, leaving 3 days for daysDiff.
     */
    int weeksDiff(Calendar orig, Calendar notice, int years, int months) {
        orig = (Calendar)orig.clone();
        notice = (Calendar)notice.clone();

        orig.add(Calendar.YEAR, years);
        orig.add(Calendar.MONTH, months);
        orig.add(Calendar.WEEK_OF_YEAR, 1);

        int dcount = 0;

        while(orig.before(notice)) {
            dcount++;

            orig.add(Calendar.WEEK_OF_YEAR, 1);
        }

        return dcount;
    }

    /**
     * Month steps use Calendar.add, which clamps the day to the target month's length, so a start
     * on the 31st steps onto the last day of a shorter month.
     */
    int monthsDiff(Calendar orig, Calendar notice, int years) {
        orig = (Calendar)orig.clone();
        notice = (Calendar)notice.clone();

        orig.add(Calendar.YEAR, years);

        orig.add(Calendar.MONTH, 1);

        int dcount = 0;

        while(orig.before(notice)) {
            dcount++;

            orig.add(Calendar.MONTH, 1);
        }

        return dcount;
    }

    /**
     * Counts whole years first; for a target 2 years and 3 months ahead, steps at +1 and +2 years
     * fall before it and +3 does not, giving 2.
     */
    int yearsDiff(Calendar orig, Calendar notice) {
        orig = (Calendar)orig.clone();
        notice = (Calendar)notice.clone();

        orig.add(Calendar.YEAR, 1);

        int dcount = 0;

        while(orig.before(notice)) {
            dcount++;

            orig.add(Calendar.YEAR, 1);
        }

        return dcount;
    }

    /**
     * Resolves a string resource through the fragment's resources, so the fragment must be
     * attached when it is called.
     */
    String resString(int id) {
        return getResources().getString(id);
    }
}
