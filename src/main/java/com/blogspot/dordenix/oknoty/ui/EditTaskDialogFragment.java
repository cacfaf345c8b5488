/*
 * Presents a dialog form that edits a single Task held in editTask, which must be supplied through
 * setEditTask or restored from saved state before the dialog is built. onCreateDialog inflates the
 * layout, initControls wires every control, and taskToForm copies the task into the fields. From
 * then on, text watchers and picker callbacks keep the repeat switch, the buttons and the
 * relative-time label in step with each edit. Pressing OK writes the form back into the same Task
 * object, shows a relative-time toast, and saves and reschedules through Exe; the dialog is
 * dismissed and the TaskEditedListener notified only from that work's success callback. The
 * quick-add buttons shift the date and time text and flash the fields that changed, and
 * buildDateDiff with its counting helpers renders the gap from now as at most two units.
 */
package com.blogspot.dordenix.oknoty.ui;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.blogspot.dordenix.oknoty.R;
import com.blogspot.dordenix.oknoty.executor.Exe;
import com.blogspot.dordenix.oknoty.executor.Ok;
import com.blogspot.dordenix.oknoty.storage.ContentFacade;
import com.blogspot.dordenix.oknoty.storage.dto.Task;
import com.blogspot.dordenix.oknoty.ui.notification.NotiUtils;
import com.blogspot.dordenix.oknoty.utils.Pref;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;
import com.blogspot.dordenix.oknoty.utils.UICommons;
import com.blogspot.dordenix.oknoty.view.DatePickerFragment;
import com.blogspot.dordenix.oknoty.view.ListSelectDialogFragment;
import com.blogspot.dordenix.oknoty.view.NumberSelectDialogFragment;
import com.blogspot.dordenix.oknoty.view.TimePickerFragment;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static com.blogspot.dordenix.oknoty.utils.TimeUtils.cal;
import static com.blogspot.dordenix.oknoty.utils.TimeUtils.fromForm;
import static com.blogspot.dordenix.oknoty.utils.TimeUtils.fromStringUnits;
import static com.blogspot.dordenix.oknoty.utils.TimeUtils.fromUserFriendlyDdMmYyyy;
import static com.blogspot.dordenix.oknoty.utils.TimeUtils.fromUserFriendlyHhMm;
import static com.blogspot.dordenix.oknoty.utils.TimeUtils.toUserFriendlyDdMmYyyy;
import static com.blogspot.dordenix.oknoty.utils.TimeUtils.toUserFriendlyHhMm;

/**
 * The host activity must be MainActivity, because selectCustomAlarmMelody casts getActivity to it.
 */
public class EditTaskDialogFragment extends DialogFragment {

  /**
   * Root of the inflated form layout; initControls looks every control up through it, so it must
   * be set first.
   */
  LinearLayout root = null;
  Switch switchNeedRepeat = null;
  EditText editInterval = null;
  EditText editRepeatUnits = null;
  EditText editTodoDate = null;
  EditText editTodoTime = null;
  EditText editTodo = null;
  /**
   * The task being edited. initControls reads it at once and editTask mutates this same object
   * rather than a copy, so it must be set before the dialog is built.
   */
  Task editTask = null;
  TaskEditedListener listener = null;
  RadioGroup colors = null;
  /**
   * Melody chosen for this task, seeded from the task and replaced by the MainActivity selection
   * callback; null means no custom melody is stored for the task.
   */
  volatile String selectedCustomMelody = null;
  Button add1HBtn = null;
  Button add1DBtn = null;
  Button addCustomBtn = null;
  CheckBox completedChk = null;
  Button melodyBtn = null;
  Switch voiceEnabled = null;
  /**
   * Mirrors the voice switch and is written into the task on save, so the task's value is kept
   * even when the switch is hidden by the preference.
   */
  boolean voiceOn = true;

  /**
   * String resource for the header; initControls applies it once, so setTitle only has an effect
   * when called before the dialog is built.
   */
  int dlgTitleResId = R.string.edit_task;

  /**
   * Ids of date or time fields whose blink animation is running, mapped to the start time; an
   * entry blocks a second blink of that field until the animation ends or is cancelled.
   */
  final Map<Integer, Long> blinkAnimStartedMap = new HashMap<>();
  TextView dateDiff = null;
  TextView header = null;

  public void setTitle (int dlgTitleResId)
  {
    this.dlgTitleResId = dlgTitleResId;
  }

  /**
   * No builder buttons are set, so OK and Cancel come from the inflated layout and their handlers
   * in initControls decide when the dialog closes.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(createView(inflater));
    return builder.create();
  }

  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    // onCreate runs before onCreateDialog, so after re-creation initControls finds the restored
    // task; a task injected through setEditTask takes precedence over the saved copy.
    if (savedInstanceState != null && editTask == null)
    {
      this.editTask = (Task) savedInstanceState.getSerializable( "editTask" );
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The Task is stored through putSerializable; when no task was set nothing is saved, and
    // onCreate then leaves editTask null.
    if (editTask != null)
      outState.putSerializable( "editTask", editTask );
    super.onSaveInstanceState( outState );
  }

  public View createView (LayoutInflater inflater)
  {
    //inflate dialog views
    root = (LinearLayout) inflater.inflate(R.layout.fragment_edit, null);

    // initControls looks controls up through root, so root must be assigned before this call.
    initControls();

    return root;
  }

  public void setEditTask(Task editTask) {
    this.editTask = editTask;
  }

  public void setListener(TaskEditedListener listener) {
    this.listener = listener;
  }
  //called after root node (R.layout.fragment_edit) inflated
  void initControls()
  {
    // Listeners wired below refer to fields that are assigned later in this method, such as
    // editTodoTime, completedChk and addCustomBtn. This works because the listeners only fire
    // after taskToForm fills the form near the end, when all fields are set.
    header = (TextView) root.findViewById( R.id.header );
    header.setText( dlgTitleResId );

    dateDiff = (TextView) root.findViewById(R.id.date_diff_txt);

    // Melody and voice state are copied into fields so edits stay local until OK writes them back
    // into the task.
    selectedCustomMelody = editTask.getCustomMelody();
    voiceOn = editTask.isVoiceEnabled();

    colors = (RadioGroup) root.findViewById(R.id.colors);

    switchNeedRepeat = (Switch) root.findViewById(R.id.need_repeat);
    final LinearLayout repeatDetails = (LinearLayout) root.findViewById(R.id.repeat_details);
    editInterval = (EditText) root.findViewById(R.id.repeat_interval);
    editRepeatUnits = (EditText) root.findViewById(R.id.repeat_units);
    // Dims the repeat block to 0.2 alpha and toggles its inputs. addCustomBtn is assigned later in
    // initControls, but the first checked change only comes from taskToForm, after that
    // assignment.
    switchNeedRepeat.setOnCheckedChangeListener( new Switch.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        UICommons.hideKeyboard( editTodo, getActivity()); //just hide keyboard
        repeatDetails.setAlpha(isChecked ? 1.0f : 0.2f);
        editInterval.setEnabled(isChecked);
        editRepeatUnits.setEnabled(isChecked);
        addCustomBtn.setEnabled( isChecked );
      }
    } );

    editTodoDate = (EditText) root.findViewById(R.id.when_to_do_date);
    //dynamically disable repeat checkbox
    editTodoDate.addTextChangedListener( new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Repeating needs a date or a time: when both fields are empty the switch is forced off
        // and disabled, otherwise it is re-enabled. The time watcher below applies the same rule.
        if (editTodoDate.getText().length() == 0 && editTodoTime.getText().length() == 0) {
          switchNeedRepeat.setChecked( false );
          switchNeedRepeat.setEnabled( false );
        } else {
          switchNeedRepeat.setEnabled( true );
        }
        // Refreshes the relative-time label after every change to the date text.
        updateDateTimeDiffs();
      }
    } );

    editTodoDate.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //hide software keyboard
        UICommons.hideKeyboard( editTodo, getActivity());

        // Show the DatePickerFragment
        DatePickerFragment newFragment = new DatePickerFragment();
        // The picker opens on the date currently in the field.
        newFragment.setInitTime( fromUserFriendlyDdMmYyyy(editTodoDate.getText().toString()) );
        newFragment.setDateSelectedListener( new DatePickerDialog.OnDateSetListener() {
          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePickerDialog months are zero-based like Calendar.MONTH, which is the form
            // taskToForm also passes to this formatter.
            editTodoDate.setText( toUserFriendlyDdMmYyyy(year, monthOfYear, dayOfMonth) );
          }
        } );
        newFragment.setCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling the picker clears the date, so the user can remove it; if the time is
            // also empty, the watcher turns repeating off.
            editTodoDate.setText("");
          }
        });
        newFragment.show(getFragmentManager(), "datePicker");
      }
    });

    editTodoTime = (EditText) root.findViewById(R.id.when_to_do_time);
    editTodoTime.addTextChangedListener( new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        if (editTodoDate.getText().length() == 0 && editTodoTime.getText().length() == 0) {
          switchNeedRepeat.setChecked( false );
          switchNeedRepeat.setEnabled( false );
        } else {
          switchNeedRepeat.setEnabled( true );
        }
        updateDateTimeDiffs();
      }
    } );

    editTodoTime.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //hide software keyboard
        UICommons.hideKeyboard( editTodo, getActivity());

        // Show the TimePickerFragment
        TimePickerFragment newFragment = new TimePickerFragment();
        // The picker opens on the time currently in the field.
        newFragment.setInitTime( fromUserFriendlyHhMm(editTodoTime.getText().toString()));
        newFragment.setTimeSelectedListener( new TimePickerDialog.OnTimeSetListener() {
          @Override
          public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            editTodoTime.setText( toUserFriendlyHhMm( hourOfDay, minute ));
          }
        } );
        newFragment.setCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling clears the time in the same way as the date picker's cancel.
            editTodoTime.setText("");
          }
        });
        newFragment.show(getFragmentManager(), "timePicker");
      }
    });

    editInterval.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //hide software keyboard
        UICommons.hideKeyboard( editTodo, getActivity());

        // Show the NumberSelectDialog
        NumberSelectDialogFragment newFragment = new NumberSelectDialogFragment();
        // A blank or non-numeric interval throws NumberFormatException, which is ignored so the
        // picker opens with its own initial value.
        try {
          newFragment.setInitialSelectedValue(Integer.valueOf(editInterval.getText().toString()));
        } catch( NumberFormatException ex) {
          //do nothing
        }
        newFragment.setNumberSelectedListener( new NumberSelectDialogFragment.NumberSelectedListener() {
          @Override
          public void onNumberSelected(int selectedNumber) {
            editInterval.setText( String.valueOf(selectedNumber) );
            // Keeps the quick-add label in the form "+ interval units", e.g. "+ 15 " followed by
            // the minutes label for the defaults set in taskToForm.
            addCustomBtn.setText("+ " + editInterval.getText()+ " " + editRepeatUnits.getText());

          }
        } );
        newFragment.show(getFragmentManager(), "numSelect");
      }
    });

    editRepeatUnits.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //hide software keyboard
        UICommons.hideKeyboard( editTodo, getActivity());

        // Show the ListSelectDialog
        ListSelectDialogFragment newFragment = new ListSelectDialogFragment();
        newFragment.setItemSelectedListener( new ListSelectDialogFragment.ItemSelectedListener() {
          @Override
          public void onItemSelected(int selectedIndex, String selectedText) {
            // The displayed text itself is stored; editTask and the quick-add button convert it
            // back with fromStringUnits.
            editRepeatUnits.setText( selectedText );
            addCustomBtn.setText("+ " + editInterval.getText()+ " " + editRepeatUnits.getText());
          }
        } );
        newFragment.show(getFragmentManager(), "unitsSelect");
      }
    });

    final Button okBtn = (Button) root.findViewById(R.id.ok_btn); //init now for using in listener
    //Also disable OK button while editTodo is blank
    editTodo = (EditText) root.findViewById(R.id.what_to_do); //init now for using in listener
    editTodo.addTextChangedListener( new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
          okBtn.setEnabled( true );
          okBtn.setAlpha( 1.f );
        } else {
          okBtn.setEnabled( false );
          okBtn.setAlpha( 0.3f );
        }
      }
    } );

    completedChk = (CheckBox) root.findViewById(R.id.completed); //init now for using in listener
    completedChk.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //hide software keyboard
        UICommons.hideKeyboard( editTodo, getActivity());

        // A completed task locks every editing control; enableControls leaves the completed box
        // and the OK and Cancel buttons untouched, so the task can still be reopened or saved.
        enableControls( !isChecked );
      }
    } );

    okBtn.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean canExit = editTodo.getText().length() == 0;
        if( canExit )
        {
          // editTodo cannot be blank
          okBtn.setEnabled( false );
          okBtn.setAlpha( 0.3f );
          return;
        }
        // When the repeat switch is off, both repeat values are passed as null, and editTask
        // stores them as null so the task does not repeat.
        editTask(
            editTodoDate.getText().toString(),
            editTodoTime.getText().toString(),
            editTodo.getText().toString(),
            switchNeedRepeat.isChecked()? editInterval.getText().toString() : null,
            switchNeedRepeat.isChecked()? editRepeatUnits.getText().toString() : null,
            getSelectedColor(),
            selectedCustomMelody,
            completedChk.isChecked()
        );
      }
    } );


    Button cancelBtn = (Button) root.findViewById(R.id.cancel_btn);
    cancelBtn.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Closes without calling editTask, so neither the task object nor storage is changed.
        exitForm();
      }
    } );

    melodyBtn = (Button) root.findViewById(R.id.custom_melody);
    melodyBtn.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectCustomAlarmMelody();
      }
    } );

    voiceEnabled = (Switch) root.findViewById(R.id.voice_enabled);
    // Set before the listener is attached, so this initial value does not go through the listener.
    voiceEnabled.setChecked( editTask.isVoiceEnabled() );
    voiceEnabled.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        voiceOn = isChecked;
      }
    } );
    // Hidden unless the voice preference is on; voiceOn still carries the task's stored value into
    // the save.
    voiceEnabled.setVisibility( Pref.SAY_TASK_BY_VOICE.getAsBoolOrFalse( getActivity() ) ? View.VISIBLE : View.GONE );

    add1HBtn = (Button) root.findViewById(R.id.add1h);
    add1HBtn.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UICommons.hideKeyboard( editTodo, getActivity());
        // Merges the date and time, adds one hour and writes both back. The date blinks only when
        // the hour crosses midnight: 23:30 on 31 December becomes 00:30 on 1 January and both
        // fields flash, while 10:00 becomes 11:00 with only the time flashing.
        Calendar date = fromUserFriendlyDdMmYyyy( editTodoDate.getText().toString() );
        Calendar time = fromUserFriendlyHhMm( editTodoTime.getText().toString() );
        date.set( Calendar.HOUR_OF_DAY, time.get( Calendar.HOUR_OF_DAY ));
        date.set( Calendar.MINUTE, time.get( Calendar.MINUTE  ));
        date.add( Calendar.HOUR_OF_DAY, 1);
        String newDate = toUserFriendlyDdMmYyyy(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
        boolean shouldBlinkDate = !editTodoDate.getText().toString().equals( newDate );
        editTodoDate.setText( newDate );
        String newTime = toUserFriendlyHhMm(date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));
        editTodoTime.setText( newTime );
        if( shouldBlinkDate )
          blinkOnce( editTodoDate );
        blinkOnce( editTodoTime );
      }
    } );

    add1DBtn = (Button) root.findViewById(R.id.add1d);
    add1DBtn.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UICommons.hideKeyboard( editTodo, getActivity());
        // Only the date moves; Calendar.add carries month and year ends, e.g. 31 January becomes 1
        // February, and the time text is left as it is.
        Calendar date = fromUserFriendlyDdMmYyyy( editTodoDate.getText().toString() );
        date.add( Calendar.DAY_OF_MONTH, 1);
        String newDate = toUserFriendlyDdMmYyyy(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
        editTodoDate.setText( newDate );
        blinkOnce( editTodoDate );
      }
    } );

    addCustomBtn = (Button) root.findViewById(R.id.addCustom);
    addCustomBtn.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UICommons.hideKeyboard( editTodo, getActivity());
        Calendar date = fromUserFriendlyDdMmYyyy( editTodoDate.getText().toString() );
        Calendar time = fromUserFriendlyHhMm( editTodoTime.getText().toString() );
        date.set( Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY) );
        date.set( Calendar.MINUTE, time.get(Calendar.MINUTE) );
        // The interval text is parsed directly; it only receives text from taskToForm and the
        // number picker.
        int interval = Integer.valueOf( editInterval.getText().toString() );
        int repeatUnits = fromStringUnits( editRepeatUnits.getText().toString(), getActivity());
        // custom units are converted by NotiUtils into a number of plain days
        if( repeatUnits == 7 ) {
          interval = NotiUtils.budDayIntervalToDays( date, interval );
          repeatUnits = Calendar.DAY_OF_MONTH;
        } else if( repeatUnits == 8 ) {
          interval = NotiUtils.vyhDayIntervalToDays( date, interval );
          repeatUnits = Calendar.DAY_OF_MONTH;
        }
        // Every units value other than the two custom ones is passed to Calendar.add unchanged as
        // a Calendar field.
        date.add(repeatUnits, interval);
        String newDate = toUserFriendlyDdMmYyyy(
            date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
        // Each field blinks only if its text changed, e.g. adding an interval in days leaves the
        // time text the same, so only the date flashes.
        boolean shouldBlinkDate = !editTodoDate.getText().toString().equals( newDate );
        editTodoDate.setText( newDate );
        String newTime = toUserFriendlyHhMm(date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));
        boolean shouldBlinkTime = !editTodoTime.getText().toString().equals( newTime );
        editTodoTime.setText( newTime );
        if( shouldBlinkDate ) blinkOnce( editTodoDate );
        if( shouldBlinkTime ) blinkOnce( editTodoTime );
      }
    } );

    // Filling the form fires the text watchers and the switch listener wired above, so this must
    // run only after every control has been looked up.
    taskToForm(); //transmit data to form controls
    // Attached after taskToForm so the initial check made by selectOnFormColor does not play the
    // rotation animation.
    colors.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        animateCheckedColorBtn();
      }
    } );

    // The watchers fired by taskToForm ran before completedChk received the task's state, so the
    // label is recomputed now; for a completed task this clears it.
    updateDateTimeDiffs();
  }

  /**
   * Builds the result in place on the existing Task, shows the relative-time toast, then saves and
   * reschedules through Exe. The dialog stays open until that work reports success.
   */
  void editTask(
      String notifyDate, String notifyTime, String todo, String repeatInterval,
      String repeatUnits, Integer colorArgb, String customMelody, boolean completed)
  {
    editTask.setNotifyTime( fromForm(notifyDate, notifyTime) );
    editTask.setTodo(todo);
    // Null repeat values mark a non-repeating task, which taskToForm reads back the same way.
    editTask.setRepeatInterval(repeatInterval == null ? null : Integer.valueOf(repeatInterval));
    editTask.setRepeatUnits(repeatUnits == null ? null : TimeUtils.fromStringUnits(repeatUnits, getActivity()));
    editTask.setColorArgb(colorArgb);
    // The created time is reset to the current moment on every save.
    editTask.setCreatedTime(Calendar.getInstance() );
    editTask.setCustomMelody(customMelody);
    editTask.setCompleted(completed);
    editTask.setVoiceEnabled( voiceOn );

    showDateTimeDiffIfNeed();

    // The application context is captured up front, so the task body does not call getActivity,
    // which returns null once the fragment is detached.
    final Context appCtx = getActivity().getApplicationContext();
    new Exe(new com.blogspot.dordenix.oknoty.executor.Task() {
      @Override
      public void runTask() throws Throwable {
        // The task is written through ContentFacade.replace, then wake-ups are rescheduled with
        // the same application context.
        new ContentFacade(appCtx).replace(editTask);
        NotiUtils.scheduleWakeUpAsync( appCtx );
      }
    } ).setOk(new Ok() {
      @Override
      public void onOk() {
        // Dismissal and the listener call happen only in this success callback, and run on the UI
        // thread through runOnUiThread; a destroyed activity skips both.
        final Activity activity = getActivity();
        if( activity == null )
          return; //may occur when activity has been destroyed already
        activity.runOnUiThread( new Runnable() {
          @Override
          public void run() {
            exitForm();
            if (listener != null) {
              listener.onTaskSuccessfullyEdited();
            }
          }
        } );
      }
    }).execute();
  }

  void taskToForm() {
    // Repeating counts as on only when both the interval and the units are set. Otherwise the
    // repeat inputs get a default of 15 minutes, so turning the switch on starts from that value.
    boolean needRepeat = editTask.getRepeatInterval() != null && editTask.getRepeatUnits() != null;
    switchNeedRepeat.setChecked(needRepeat);
    if (needRepeat) {
      editInterval.setText( String.valueOf( editTask.getRepeatInterval() ) );
      String units = TimeUtils.toStringUnit(editTask.getRepeatUnits(), getActivity());
      editRepeatUnits.setText(units);
    } else {
      editInterval.setText( "15" );
      editRepeatUnits.setText( getString(R.string.minutes));
    }

    Calendar cal = editTask.getNotifyTime();
    // A task without a notify time shows both date and time fields empty.
    if( cal == null )
    {
      editTodoDate.setText("");
      editTodoTime.setText("");
    }
    else
    {
      String dt = toUserFriendlyDdMmYyyy(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
      editTodoDate.setText(dt);
      String tm = toUserFriendlyHhMm(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
      editTodoTime.setText(tm);
    }

    editTodo.setText(editTask.getTodo()==null ? "" : editTask.getTodo());
    selectOnFormColor();
    editTodo.setSelection( editTodo.length() ); //move cursor to end of text

    completedChk.setChecked( editTask.isCompleted() );
    // enableControls reads the repeat switch and the date and time text, so it runs after those
    // have been filled.
    enableControls( !editTask.isCompleted() );

    // Sets the initial quick-add label from the interval and units just filled in.
    addCustomBtn.setText("+ " + editInterval.getText()+ " " + editRepeatUnits.getText());
}

  void exitForm()
  {
    //close the dialog
    getDialog().dismiss();
  }

  /**
   * Rotates the newly checked color button using a rotation animation resource.
   */
  void animateCheckedColorBtn() {
    int colorId = colors.getCheckedRadioButtonId();
    final View btn = colors.findViewById( colorId );
    UICommons.animate( btn, R.anim.utilslib_rotate_0_to_135 );
  }

  /**
   * @return argb
   */
  int getSelectedColor()
  {
    // Maps the checked button's position in the RadioGroup, not its id, to a color. The order of
    // the seven buttons in the layout must therefore match these cases and selectOnFormColor. With
    // nothing checked, the id is -1, the lookup finds no view, the index is -1 and the default
    // branch throws; selectOnFormColor always checks a button.
    int colorId = colors.getCheckedRadioButtonId();
    View btn = colors.findViewById( colorId );
    int radioButtonID = colors.indexOfChild(btn);
    switch( radioButtonID )
    {
      case 0: return getResources().getColor(R.color.transparent_gray_60);
      case 1: return getResources().getColor(R.color.pink2);
      case 2: return getResources().getColor(R.color.light_green);
      case 3: return getResources().getColor(R.color.deep_orange);
      case 4: return getResources().getColor(R.color.indigo);
      case 5: return getResources().getColor(R.color.amber);
      case 6: return getResources().getColor(R.color.blue_gray);
      default: throw new IllegalStateException("Unsupported color index: " + radioButtonID);
    }
  }

  void selectOnFormColor() {
    // select color
    Integer argb = editTask.getColorArgb();
    // Reverses getSelectedColor by comparing resolved ARGB values; null, or any value outside the
    // seven palette colors, selects the color_transparent button.
    if( argb == null || argb.intValue() == getResources().getColor(R.color.transparent_gray_60) )
    {
      colors.check( R.id.color_transparent );
    }
    else if( argb.intValue() == getResources().getColor(R.color.pink2) )
    {
      colors.check( R.id.color_red );
    }
    else if( argb.intValue() == getResources().getColor(R.color.light_green) )
    {
      colors.check( R.id.color_green );
    }
    else if( argb.intValue() == getResources().getColor(R.color.deep_orange) )
    {
      colors.check( R.id.color_orange );
    }
    else if( argb.intValue() == getResources().getColor(R.color.indigo) )
    {
      colors.check( R.id.color_blue );
    }
    else if( argb.intValue() == getResources().getColor(R.color.amber) )
    {
      colors.check( R.id.color_yellow );
    }
    else if( argb.intValue() == getResources().getColor(R.color.blue_gray) )
    {
      colors.check( R.id.color_magneta );
    }
    else
    {
      colors.check( R.id.color_transparent );
    }

  }

  void selectCustomAlarmMelody() {

    // The current choice is the task's melody, falling back to the notification preference. A null
    // then means the default alarm sound, "n/a" means no current Uri, and any other value is
    // parsed as a Uri and passed as the current selection.
    String customMelody = selectedCustomMelody;
    if( customMelody == null )
    {
      customMelody = Pref.NOTIFICATION_URL.getAsString(getActivity());
    }
    Uri curr = (customMelody == null) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) :
      ("n/a".equals(customMelody) ? null : Uri.parse(customMelody));

    MainActivity main = (MainActivity) getActivity();
    main.selectAlarmMelody( new MainActivity.MelodySelectListener() {
      @Override
      public void onMelodySelected(String customAlarmMelody) {
        selectedCustomMelody = customAlarmMelody;
        // The system ringtone setting is stored as null, so the task keeps no custom melody for
        // it.
        if( selectedCustomMelody != null && "content://settings/system/ringtone".equals(selectedCustomMelody))
          selectedCustomMelody = null;
      }
    }, curr);

  }

  void enableControls(boolean isOn)
  {
    // Each repeat input also requires the repeat switch to be on, and the switch itself requires a
    // date or time. Enabling an uncompleted task therefore restores the same rules the watchers
    // apply, while disabling turns everything off regardless.
    boolean isRepeatChecked = switchNeedRepeat.isChecked();
    boolean dateOrTimeDefined = editTodoDate.getText().length() > 0 || editTodoTime.getText().length() > 0;
    this.switchNeedRepeat.setEnabled( isOn && dateOrTimeDefined );
    this.editInterval.setEnabled( isOn && isRepeatChecked );
    this.editRepeatUnits.setEnabled( isOn && isRepeatChecked );
    this.editTodoDate.setEnabled( isOn );
    this.editTodoTime.setEnabled( isOn );
    this.editTodo.setEnabled( isOn );
    this.editInterval.setAlpha( isOn && isRepeatChecked ? 1f : 0.6f );
    this.editRepeatUnits.setAlpha( isOn && isRepeatChecked ? 1f : 0.6f );
    this.editTodoDate.setAlpha( isOn ? 1f : 0.4f  );
    this.editTodoTime.setAlpha( isOn ? 1f : 0.4f  );
    this.editTodo.setAlpha( isOn ? 1f : 0.4f  );
    this.colors.setEnabled( isOn );
    // a disabled group leaves its buttons enabled, so each button is set too
    for (int i = 0; i < colors.getChildCount(); i++) colors.getChildAt( i ).setEnabled( isOn );
    this.add1HBtn.setEnabled(isOn);
    this.add1DBtn.setEnabled(isOn);
    this.addCustomBtn.setEnabled( isOn && isRepeatChecked);
    this.melodyBtn.setEnabled( isOn );
    this.voiceEnabled.setEnabled( isOn );
    this.voiceEnabled.setAlpha( isOn ? 1f : 0.4f  );
  }

  void blinkOnce(final EditText dateOrTime)
  {
    // A second call while the field is blinking is ignored. Without this guard, the new animation
    // would start from a mid-blink reddish color and end there instead of at the field's normal
    // color.
    if( blinkAnimStartedMap.get(dateOrTime.getId()) != null )
      return;

    blinkAnimStartedMap.put(dateOrTime.getId(), System.currentTimeMillis());
    int from = dateOrTime.getCurrentTextColor();
    int to = getResources().getColor(R.color.red);

    // Animates for 500 ms from the current color to red, then repeats once in reverse: the field
    // is red at 500 ms and back to its starting color after about 1000 ms.
    ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
    colorAnim.setRepeatMode( ValueAnimator.REVERSE );
    colorAnim.setDuration( 500 );
    colorAnim.setRepeatCount( 1 );
    colorAnim.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        dateOrTime.setTextColor( (Integer) animation.getAnimatedValue() );
      }
    } );

    colorAnim.addListener( new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {

      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // Removing the entry on end or cancel lets this field blink again.
        blinkAnimStartedMap.remove(dateOrTime.getId());
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        blinkAnimStartedMap.remove(dateOrTime.getId());
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }
    } );

    colorAnim.start();

  }

  void updateDateTimeDiffs()
  {
    // A completed task shows no relative time.
    if (completedChk.isChecked()) {
      dateDiff.setText(""); // no need to update
    } else {
      Calendar trg = null;
      // Text of three characters or fewer is treated as absent and not parsed.
      if (editTodoDate.getText().length() > 3) {
        trg = fromUserFriendlyDdMmYyyy(editTodoDate.getText().toString());
      }
      if (editTodoTime.getText().length() > 3) {
        Calendar time = fromUserFriendlyHhMm(editTodoTime.getText().toString());
        if (trg == null) {
          // With only a time, the Calendar parsed from the time text is used as the target as it
          // is.
          trg = time;
        } else {
          trg.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
          trg.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        }
      } else if (trg != null) {
        // A date without a time takes the current hour and minute.
        trg.set(Calendar.HOUR_OF_DAY, cal().get(Calendar.HOUR_OF_DAY));
        trg.set(Calendar.MINUTE, cal().get(Calendar.MINUTE));
      }

      if( trg == null )
        dateDiff.setText("");
      else
      {
        // One minute is added before counting. Now at 10:00:30 with a target of 12:00:00 would
        // otherwise read 1 hour 59 minutes; with the target at 12:01:00, hoursDiff returns 2 and
        // minutesDiff returns 0, so the label shows only the 2 hours.
        trg.add( Calendar.MINUTE, 1);
        String txt = buildDateDiff(trg);
        dateDiff.setText( txt );
      }
    }
  }

  void showDateTimeDiffIfNeed()
  {
    // Repeats the target computation of updateDateTimeDiffs but shows the result as a long toast
    // and leaves the label alone. Nothing is shown for a completed task or when neither field
    // holds more than three characters.
    if (completedChk.isChecked())
      return; // no need to show

    Calendar trg = null;
    if( editTodoDate.getText().length() > 3 )
    {
      trg = fromUserFriendlyDdMmYyyy( editTodoDate.getText().toString() );
    }
    if( editTodoTime.getText().length() > 3 )
    {
      Calendar time = fromUserFriendlyHhMm( editTodoTime.getText().toString() );
      if( trg == null )
      {
        trg = time;
      }
      else
      {
        trg.set( Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY) );
        trg.set( Calendar.MINUTE, time.get(Calendar.MINUTE) );
      }
    }
    else if( trg != null ) //date defined, but time is not
    {
      trg.set( Calendar.HOUR_OF_DAY, cal().get(Calendar.HOUR_OF_DAY) );
      trg.set( Calendar.MINUTE, cal().get(Calendar.MINUTE) );
    }
    if( trg != null )
    {
      trg.add( Calendar.MINUTE, 1);
      String txt = buildDateDiff(trg);
      Toast.makeText( getActivity(), txt, Toast.LENGTH_LONG ).show();
    }
  }

  String buildDateDiff(Calendar trg)
  {
    Calendar curr = Calendar.getInstance();
    // A target already before now yields the outdated text.
    if( trg.before( curr ))
      return str(R.string.afterOutdate);

    // Units are checked from years down to minutes and fill at most two slots. The first nonzero
    // unit takes one slot, and the next unit takes the second even when it is zero, without being
    // printed. E.g. 1 year, 0 months and 3 weeks prints only the years; a target under a minute
    // away prints just the prefix.
    int y = 0, M = 0, w = 0, d = 0, h = 0, m = 0, outputParts = 0;
    StringBuilder text = new StringBuilder( str(R.string.after) );

    // Years
    if( outputParts < 2 )
    {
      // Each helper receives the larger units already counted, so it measures only the remainder
      // after them.
      y = yearsDiff( curr, trg);
      if (y > 0) {
        ++outputParts;
        text.append(" ").append(y).append(str(R.string.afterY));
      }
      else if( outputParts > 0 ) //period already been started - include zero years
        ++outputParts;
    }

    // Months
    if( outputParts < 2 )
    {
      M = monthsDiff( curr, trg, y);
      if( M > 0 )
      {
        ++outputParts;
        text.append( " ").append( M).append( str(R.string.afterM));
      }
      else if( outputParts > 0 ) //period already been started - include zero months
        ++outputParts;
    }

    // Weeks
    if( outputParts < 2 )
    {
      w = weeksDiff( curr, trg, y, M );
      if( w > 0 )
      {
        ++outputParts;
        text.append( " ").append( w).append( str(R.string.afterW));
      }
      else if( outputParts > 0 ) //period already been started - include zero weeks
        ++outputParts;
    }

    // Days
    if( outputParts < 2 )
    {
      d = daysDiff( curr, trg, y, M, w );
      if( d > 0 )
      {
        ++outputParts;
        text.append( " ").append( d).append( str(R.string.afterD));
      }
      else if( outputParts > 0 ) //period already been started - include zero days
        ++outputParts;
    }

    // Hours
    if( outputParts < 2 )
    {
      h = hoursDiff( curr, trg, y, M, w, d);
      if( h > 0 )
      {
        ++outputParts;
        text.append( " ").append( h).append( str(R.string.afterHH));
      }
      else if( outputParts > 0 ) //period already been started - include zero hours
        ++outputParts;
    }

    // Minutes
    if( outputParts < 2 )
    {
      m = minutesDiff( curr, trg, y, M, w, d, h);
      if( m > 0 )
      {
        ++outputParts;
        text.append( " ").append( m).append( str(R.string.afterMM));
      }
    }

    return text.toString();
  }

  /**
   * Every counting helper follows one pattern: copy both Calendars, advance a by the units already
   * counted plus one step of its own unit, then count further steps while a stays strictly before
   * b. The result is the largest n for which a plus n steps is still before b.
   */
  int minutesDiff( Calendar a, Calendar b, int y, int M, int w, int d, int h )
  {
    a = (Calendar) a.clone();
    b = (Calendar) b.clone();
    a.add( Calendar.YEAR, y );
    a.add( Calendar.MONTH, M );
    a.add( Calendar.WEEK_OF_YEAR, w );
    a.add( Calendar.DAY_OF_YEAR, d );
    a.add( Calendar.HOUR_OF_DAY, h );
    a.add( Calendar.MINUTE, 1 );
    int m = 0;
    while( a.before( b ))
    {
      ++m;
      a.add( Calendar.MINUTE, 1 );
    }
    return m;
  }

  /**
   * Hour steps are added to the clone one at a time, and each step costs one loop pass.
   */
  int hoursDiff( Calendar a, Calendar b, int y, int M, int w, int d )
  {
    a = (Calendar) a.clone();
    b = (Calendar) b.clone();
    a.add( Calendar.YEAR, y );
    a.add( Calendar.MONTH, M );
    a.add( Calendar.WEEK_OF_YEAR, w );
    a.add( Calendar.DAY_OF_YEAR, d );
    a.add( Calendar.HOUR_OF_DAY, 1 );
    int h = 0;
    while( a.before( b ))
    {
      ++h;
      a.add( Calendar.HOUR_OF_DAY, 1 );
    }
    return h;
  }

  /**
   * DAY_OF_YEAR steps roll over into the next year under Calendar.add, so they count plain days
   * across year ends.
   */
  int daysDiff( Calendar a, Calendar b, int y, int M, int w )
  {
    a = (Calendar) a.clone();
    b = (Calendar) b.clone();
    a.add( Calendar.YEAR, y );
    a.add( Calendar.MONTH, M );
    a.add( Calendar.WEEK_OF_YEAR, w );
    a.add( Calendar.DAY_OF_YEAR, 1 );
    int d = 0;
    while( a.before( b ))
    {
      ++d;
      a.add( Calendar.DAY_OF_YEAR, 1 );
    }
    return d;
  }

  /**
   * Each WEEK_OF_YEAR step adds seven days.
   */
  int weeksDiff( Calendar a, Calendar b, int y, int M )
  {
    a = (Calendar) a.clone();
    b = (Calendar) b.clone();
    a.add( Calendar.YEAR, y );
    a.add( Calendar.MONTH, M );
    a.add( Calendar.WEEK_OF_YEAR, 1 );
    int w = 0;
    while( a.before( b ))
    {
      ++w;
      a.add( Calendar.WEEK_OF_YEAR, 1 );
    }
    return w;
  }

  /**
   * Month steps are applied one by one to the same Calendar, so day clamping carries forward: from
   * 31 January one step lands on the last day of February and the next on 28 or 29 March, not 31
   * March.
   */
  int monthsDiff( Calendar a, Calendar b, int y )
  {
    a = (Calendar) a.clone();
    b = (Calendar) b.clone();
    a.add( Calendar.YEAR, y );
    a.add( Calendar.MONTH, 1 );
    int M = 0;
    while( a.before( b ))
    {
      ++M;
      a.add( Calendar.MONTH, 1 );
    }
    return M;
  }

  /**
   * E.g. a at 10:00 on 1 January 2024 and b at 10:01 on 1 January 2026: the 2025 and 2026 steps
   * are before b and the 2027 step is not, so it returns 2.
   */
  int yearsDiff( Calendar a, Calendar b )
  {
    a = (Calendar) a.clone();
    b = (Calendar) b.clone();
    a.add( Calendar.YEAR, 1 );
    int y = 0;
    while( a.before( b ))
    {
      ++y;
      a.add( Calendar.YEAR, 1 );
    }
    return y;
  }

  String str(int resId) {
    // Resolves through getResources, which requires the fragment to be attached.
    return getResources().getString(resId);
  }

  /**
   * Host callback, invoked on the UI thread after a successful save and the dialog's dismissal.
   */
  public interface TaskEditedListener {
    void onTaskSuccessfullyEdited();
  }
}
