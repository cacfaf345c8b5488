/*
 * Builds the settings page in onCreateView and wires every control to a Pref. Switches write
 * booleans, time buttons write times through UserTime, the phrase field writes or clears its text,
 * and the accent list writes the accent and the dark-theme flag together. Changes that alter the
 * theme recreate the hosting activity so its onCreate applies the new theme. The melody button
 * goes through MainActivity.selectAlarmMelody, so the page only works inside MainActivity, and the
 * backup buttons run TasksStorage on a background thread through Exe.
 */
package com.blogspot.dordenix.oknoty.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.blogspot.dordenix.oknoty.R;
import com.blogspot.dordenix.oknoty.executor.Exe;
import com.blogspot.dordenix.oknoty.executor.Ok;
import com.blogspot.dordenix.oknoty.storage.ContentFacade;
import com.blogspot.dordenix.oknoty.storage.TasksStorage;
import com.blogspot.dordenix.oknoty.tts.Tts;
import com.blogspot.dordenix.oknoty.ui.notification.NotiUtils;
import com.blogspot.dordenix.oknoty.utils.Pref;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;
import com.blogspot.dordenix.oknoty.utils.UICommons;
import com.blogspot.dordenix.oknoty.utils.UserTime;
import com.blogspot.dordenix.oknoty.view.FTLinearLayout;
import com.blogspot.dordenix.oknoty.view.ListSelectDialogFragment;
import com.blogspot.dordenix.oknoty.view.TimePickerFragment;

/** Page 2: one control for each preference that has a title and that the code reads. */
public class SettingsFragment extends Fragment {

    /**
     * Holds the inflated layout for the init methods, which all look up their controls in it, so
     * onCreateView must set it before calling them.
     */
    FTLinearLayout root = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (FTLinearLayout) inflater.inflate(R.layout.fragment_settings, container, false);

        // The third argument is the value shown when the preference was never saved: popup,
        // vibration and alarm mode start on, and the rest start off.
        initSwitch(R.id.dark_theme_switcher, Pref.DARK_THEME, false);
        initSwitch(R.id.no_confirm_switcher, Pref.TASK_ADD_NO_CONFIRM, false);
        initSwitch(R.id.autodelete_obsolete, Pref.AUTODELETE_OBSOLETE, false);
        initSwitch(R.id.say_by_voice, Pref.SAY_TASK_BY_VOICE, false);
        initSwitch(R.id.show_popup, Pref.SHOW_NOTY_POPUP, true);
        initSwitch(R.id.vibro_switcher, Pref.VIBRO_DURING_NOTIFICATION, true);
        initSwitch(R.id.noisy_switcher, Pref.NOISY_NOTIFICATION, false);
        initSwitch(R.id.emoji, Pref.EMOJI_RECOGNITION, false);
        initSwitch(R.id.alarm_mode, Pref.WORK_AS_ALARM, true);

        initColorAccent();

        initUserTime(R.id.morning_time, Pref.MORNING_TIME);
        initUserTime(R.id.afternoon_time, Pref.AFTERNOON_TIME);
        initUserTime(R.id.evening_time, Pref.EVENING_TIME);
        initUserTime(R.id.night_time, Pref.NIGHT_TIME);

        root.findViewById(R.id.select_alarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = Pref.NOTIFICATION_URL.getAsString(getActivity());
                // With no stored melody the default alarm sound is preselected, "n/a" preselects
                // the silent entry, and anything else is parsed as a Uri.
                Uri current = url == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                        : "n/a".equals(url) ? null : Uri.parse(url);
                ((MainActivity) getActivity()).selectAlarmMelody(new MainActivity.MelodySelectListener() {
                    @Override
                    public void onMelodySelected(String url) {
                        // The stored string is what MainActivity hands back: a Uri text, or "n/a"
                        // for silence.
                        Pref.NOTIFICATION_URL.putString(url, getActivity());
                    }
                }, current);
            }
        });

        initPrePhrase();

        root.findViewById(R.id.exportAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backup(true);
            }
        });
        root.findViewById(R.id.importAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backup(false);
            }
        });

        return root;
    }

    void initSwitch(int id, final Pref pref, boolean defValue) {
        Switch sw = (Switch) root.findViewById(id);
        sw.setText(pref.getTitle(getActivity()));
        // defValue only picks the reader, getAsBoolOrTrue or getAsBoolOrFalse, and that reader
        // decides what an unset preference shows.
        sw.setChecked(defValue ? pref.getAsBoolOrTrue(getActivity()) : pref.getAsBoolOrFalse(getActivity()));
        // shows the stored value: an old state restored on recreate would fire the listener
        sw.setSaveEnabled(false);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The value is stored before reacting, so the recreated activity already reads the
                // new theme.
                pref.putBool(isChecked, getActivity());
                if (pref == Pref.DARK_THEME) {
                    getActivity().recreate();
                } else if (pref == Pref.SAY_TASK_BY_VOICE && isChecked) {
                    // Turning voice on speaks a test message at once; turning it off says nothing.
                    sayByVoice(getActivity(), getString(R.string.voice_test_msg));
                }
            }
        });
    }

    void initColorAccent() {
        TextView title = (TextView) root.findViewById(R.id.colorAccentLabel);
        // The label shows the accent name that UICommons.resolveThemeName gives for the current
        // settings.
        title.setText(Pref.COLOR_ACCENT_IDX.getTitle(getActivity()) + ": " + UICommons.resolveThemeName(getActivity()));
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListSelectDialogFragment dlg = new ListSelectDialogFragment();
                dlg.setItemsResId(R.array.themeNames);
                dlg.setTitleResId(R.string.set_ui_color_accent);
                dlg.setItemSelectedListener(new ListSelectDialogFragment.ItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index, String selection) {
                        // themeNames holds 7 light accents, then the same 7 dark ones
                        Pref.COLOR_ACCENT_IDX.putInt(index % 7, getActivity());
                        // For example, picking index 9 stores accent 2 with dark theme on, and
                        // picking 3 stores accent 3 with dark theme off.
                        Pref.DARK_THEME.putBool(index >= 7, getActivity());
                        // Recreating applies both new values at once through the theme chosen in
                        // MainActivity.onCreate.
                        getActivity().recreate();
                    }
                });
                dlg.show(getFragmentManager(), "accentSelect");
            }
        });
    }

    void initUserTime(int id, final Pref pref) {
        final Button button = (Button) root.findViewById(id);
        showUserTime(button, pref);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerFragment picker = new TimePickerFragment();
                // The picker starts at the time now shown on the button, parsed back from its long
                // text form.
                picker.setInitTime(TimeUtils.fromUserFriendlyHhMm(longUserTime(pref)));
                picker.setTimeSelectedListener(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The picked hour and minute are turned into text through TimeUtils and
                        // UserTime and stored under this button's pref, and then the label is
                        // redrawn.
                        UserTime userTime = new UserTime();
                        userTime.setShortMorningTime(TimeUtils.toUserFriendlyHhMm(hourOfDay, minute));
                        pref.putString(userTime.getMorningTime(), getActivity());
                        showUserTime(button, pref);
                    }
                });
                picker.setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling clears the stored time, so the label then shows whatever
                        // UserTime gives for an unset value.
                        pref.remove(getActivity());
                        showUserTime(button, pref);
                    }
                });
                picker.show(getFragmentManager(), "userTime");
            }
        });
    }

    String longUserTime(Pref pref) {
        UserTime userTime = new UserTime(getActivity());
        // NIGHT_TIME and any pref not listed fall through to the night time.
        switch (pref) {
            case MORNING_TIME:
                return userTime.getLongMorningTime();
            case AFTERNOON_TIME:
                return userTime.getLongAfternoonTime();
            case EVENING_TIME:
                return userTime.getLongEveningTime();
            default:
                return userTime.getLongNightTime();
        }
    }

    void showUserTime(Button button, Pref pref) {
        // Called again after each change so the label follows the stored pref.
        button.setText(pref.getTitle(getActivity()) + ": " + longUserTime(pref));
    }

    void initPrePhrase() {
        ((TextView) root.findViewById(R.id.voice_test)).setText(Pref.NOTY_VOICE_PRE_PHRASE.getTitle(getActivity()));
        EditText phrase = (EditText) root.findViewById(R.id.notyTxt);
        phrase.setHint(R.string.reminder_voice);
        phrase.setText(Pref.NOTY_VOICE_PRE_PHRASE.getAsString(getActivity()));
        phrase.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty or whitespace-only text removes the pref rather than storing blanks. Other
                // text is stored untrimmed, so " Hi " stays " Hi ".
                if (s.toString().trim().length() == 0) {
                    Pref.NOTY_VOICE_PRE_PHRASE.remove(getActivity());
                } else {
                    Pref.NOTY_VOICE_PRE_PHRASE.putString(s.toString(), getActivity());
                }
            }
        });
    }

    /** Export (or import) all tasks in the background, then tell the result. */
    void backup(final boolean export) {
        // Taken once here, so the background task and the callback keep a context even if the
        // fragment detaches meanwhile.
        final Activity activity = getActivity();
        // A one-element array lets the anonymous task hand its boolean to the Ok callback, since
        // captured locals must be final.
        final boolean[] result = new boolean[1];
        UICommons.showInfoToastLowDuration(activity,
                getString(export ? R.string.backup_save_msg : R.string.backup_load_msg), Gravity.CENTER, 0, 0);
        new Exe(new com.blogspot.dordenix.oknoty.executor.Task() {
            @Override
            public void runTask() throws Throwable {
                if (export) {
                    result[0] = new TasksStorage().exportAll(activity);
                } else {
                    // Only a successful import reloads the database and reschedules wake-ups; a
                    // failed import skips both.
                    result[0] = new TasksStorage().importAll(activity, false);
                    if (result[0]) {
                        new ContentFacade(activity).reloadDatabase();
                        NotiUtils.scheduleWakeUpAsync(activity);
                    }
                }
            }
        }).setOk(new Ok() {
            @Override
            public void onOk() {
                // Ok runs on Exe's background thread, so the toast is posted to the UI thread. No
                // Err is set, so a task that throws shows no result at all.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Export and import each have their own success and failure text, chosen
                        // by the two flags.
                        int msg = export
                                ? (result[0] ? R.string.backup_save_result_ok : R.string.backup_save_result_fail)
                                : (result[0] ? R.string.backup_load_result_ok : R.string.backup_load_result_fail);
                        UICommons.showInfoToast(activity, activity.getString(msg), Gravity.CENTER, 0, 0);
                    }
                });
            }
        }).execute();
    }

    /** Speaks the text through Tts once its engine is ready. */
    public static void sayByVoice(Context context, final String text) {
        // An array holder lets the listener, which is created before the Tts exists, reach it when
        // its callbacks run.
        final Tts[] tts = new Tts[1];
        tts[0] = new Tts(new Tts.EventsListener() {
            @Override
            public void onInit() {
                if (tts[0].getState() == Tts.ENGINE_STATE_READY) {
                    tts[0].say(text);
                }
            }

            @Override
            public void onSpeakStart(String eventId) {
            }

            @Override
            public void onSpeakEnd(String eventId) {
                // The engine is released after speaking or on error, so each call owns one
                // short-lived Tts.
                tts[0].destroy();
            }

            @Override
            public void onSpeakError(String eventId) {
                tts[0].destroy();
            }
        });
        // The application context is used so the engine does not hold on to the calling activity,
        // which may go away while speech is still playing.
        tts[0].init(context.getApplicationContext());
    }
}
