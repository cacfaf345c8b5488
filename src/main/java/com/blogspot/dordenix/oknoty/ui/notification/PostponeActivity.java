/*
 * Lets the user postpone one task. onCreate loads it by "taskId", shows its text and wires seven
 * fixed shift buttons plus a custom shift built from three number fields. Every path ends in move,
 * which stores the shift, broadcasts action 15 with the task id to TaskControlReceiver and closes.
 * The fields start from the last stored shift, so a custom shift is remembered for next time.
 */
package com.blogspot.dordenix.oknoty.ui.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.blogspot.dordenix.oknoty.R;
import com.blogspot.dordenix.oknoty.storage.ContentFacade;
import com.blogspot.dordenix.oknoty.storage.dto.Task;
import com.blogspot.dordenix.oknoty.utils.Pref;
import com.blogspot.dordenix.oknoty.utils.UICommons;

/**
 * Moves a task (the "taskId" extra) by a ready shift or by an own shift of days, hours and
 * minutes: the shift is kept in MOVE_TASK_D/H/M, which TaskControlReceiver reads for action 15.
 */
public class PostponeActivity extends Activity {

    String taskId = null;
    EditText days = null;
    EditText hours = null;
    EditText minutes = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(UICommons.resolveTheme(this));
        super.onCreate(savedInstanceState);

        taskId = getIntent().getStringExtra("taskId");
        Task task = taskId == null ? null : new ContentFacade(this).getOne(taskId);
        // A missing extra or a task no longer stored closes the screen before any layout is set.
        if (task == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_postpone);
        ((TextView) findViewById(R.id.task_move_txt)).setText(task.getTodo());

        initShift(R.id.pp15m, 0, 0, 15);
        initShift(R.id.pp30m, 0, 0, 30);
        initShift(R.id.pp1h, 0, 1, 0);
        initShift(R.id.pp3h, 0, 3, 0);
        initShift(R.id.pp6h, 0, 6, 0);
        initShift(R.id.pp12h, 0, 12, 0);
        initShift(R.id.pp1d, 1, 0, 0);

        days = (EditText) findViewById(R.id.diffDays);
        hours = (EditText) findViewById(R.id.diffHours);
        minutes = (EditText) findViewById(R.id.diffMins);
        days.setText(String.valueOf(Pref.MOVE_TASK_D.getAsInt(this, 0)));
        hours.setText(String.valueOf(Pref.MOVE_TASK_H.getAsInt(this, 0)));
        // With nothing stored yet, the custom shift reads 0 days, 0 hours and 15 minutes.
        minutes.setText(String.valueOf(Pref.MOVE_TASK_M.getAsInt(this, 15)));

        findViewById(R.id.move_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                move(number(days), number(hours), number(minutes));
            }
        });
    }

    void initShift(int buttonId, final int d, final int h, final int m) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                move(d, h, m);
            }
        });
    }

    static int number(EditText edit) {
        try {
            // Surrounding spaces are ignored, and empty or non-numeric text counts as 0, so "  5 "
            // gives 5 and "abc" gives 0.
            return Integer.parseInt(edit.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void move(int d, int h, int m) {
        // The shift is written before the broadcast so the receiver already finds it when it runs.
        Pref.MOVE_TASK_D.putInt(d, this);
        Pref.MOVE_TASK_H.putInt(h, this);
        Pref.MOVE_TASK_M.putInt(m, this);

        Intent intent = new Intent(this, TaskControlReceiver.class);
        intent.putExtra("id", taskId);
        intent.putExtra("action", 15);
        // Lets the broadcast reach the receiver even while the app is in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);
        finish();
    }
}
