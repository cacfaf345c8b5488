/*
 * Shows a full-screen task reminder that can appear over the lock screen, for the task named by
 * the "taskId" extra; if no task is found it reschedules alarms through NotiUtils.scheduleWakeUp
 * and closes. The buttons and the back key cancel the system notification and its "taskNotyShow"
 * preference flag. Then they either send an action code to TaskControlReceiver (1 for ok, 2 for
 * later) or open PostponeActivity. Unless "dontHide" is set, a 2-second polling loop closes the
 * screen once the flag is removed elsewhere, or after a timeout.
 */
package com.blogspot.dordenix.oknoty.ui.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.blogspot.dordenix.oknoty.R;
import com.blogspot.dordenix.oknoty.storage.ContentFacade;
import com.blogspot.dordenix.oknoty.storage.dto.Task;
import com.blogspot.dordenix.oknoty.utils.Pref;
import com.blogspot.dordenix.oknoty.utils.UICommons;

/**
 * Alternative big notification activity.
 */
public class PopupNotificationActivity extends Activity {

	View root = null;
	volatile boolean running = false;
	volatile String taskId = null;// Id of task which activity was run for.
	volatile Task task = null;
	volatile int showingCounter = 0;
	volatile boolean dontHide = false;//this could be set to show in any case
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The delayed polling Runnable checks this flag, so clearing it in onDestroy stops the
		// loop.
		running = true;
		showingCounter = 0;
		taskId = getIntent().getStringExtra("taskId");
		dontHide = getIntent().getBooleanExtra("dontHide", false);
		if (taskId != null) {
			ContentFacade facade = new ContentFacade(this);
			task = facade.getOne(taskId);
		}
		
		// Covers both a missing extra and an id that storage no longer holds.
		if (task == null) {
			// no existing task for this intent: reschedule alarms.
			NotiUtils.scheduleWakeUp(this);
			finish();
			return;
		}
		
		// configureWindowParams sets the content view, so it must run before initUiControls, whose
		// findViewById calls need the inflated layout.
		configureWindowParams();
		initUiControls();
		if (!dontHide) {
			initNotifiedListener();
		}
	}
	
	void initNotifiedListener() {
		
		if (root == null) {
			root = findViewById(R.id.root);
		}
		// Each run re-posts this method, forming a loop with one check every 2 seconds. The loop
		// ends when the activity is stopped, finishing or has lost its task.
		root.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (running && task != null && !isFinishing()) {
					// check if notification flag for task was removed
					boolean dismissed = Pref.getCustomString(
							PopupNotificationActivity.this,
							"taskNotyShow" + task.getId())
							== null;
					// Run n sees a counter of n-1, so the timeout fires on the 32nd poll, about 64
					// seconds after start.
					boolean tooLong = showingCounter > 30;
					
					if (dismissed || tooLong) {
						
						// A timeout is handled like the "later" button, with action 2, while an
						// outside dismissal only closes the screen.
						if (tooLong) {
							// remove user friendly notifications
							cancelTaskNotification(taskId);
							cancelTaskNotification(task.getId());
							sendNotyControlBroadcast(2, task);
						}
						finish();
						return;
					}
					
					initNotifiedListener();
					
					showingCounter++;
				}
			}
		}, 2000);
	}

	void initUiControls() {
		TextView tv = (TextView) findViewById(R.id.big_noty_text);
		Button later = (Button) findViewById(R.id.big_noti_later);
		Button postpone = (Button) findViewById(R.id.big_noti_15);
		Button ok = (Button) findViewById(R.id.big_noti_ok);

		tv.setText(task.getTodo());

		later.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				cancelTaskNotification(taskId);
				cancelTaskNotification(task.getId());
				sendNotyControlBroadcast(2, task);
				finish();
			}
		});

		postpone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				cancelTaskNotification(taskId);
				cancelTaskNotification(task.getId());
				startPostponeActivity(task, PopupNotificationActivity.this);
				finish();
			}
		});

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				cancelTaskNotification(taskId);
				cancelTaskNotification(task.getId());
				sendNotyControlBroadcast(1, task);
				finish();
			}
		});

	}

	void configureWindowParams() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The theme is set before setContentView so that it applies to the inflated layout.
		int themeId = UICommons.resolveTheme(this, task.getColorArgb());
		setTheme(themeId);
		setContentView(R.layout.activity_notification);
	}
	
	void cancelTaskNotification(String taskId) {
		final NotificationManager notyManager = 
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is addressed by the hash code of the task id string, and the matching
		// preference flag is removed so the polling loop sees it as dismissed.
		notyManager.cancel(taskId.hashCode());
		Pref.removeCustom(this, "taskNotyShow" + taskId);
	}
	
	void sendNotyControlBroadcast(int action, Task task) {
		final Intent intent = new Intent(this, TaskControlReceiver.class);
		intent.putExtra("id", task.getId());
		intent.putExtra("action", action);
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		sendBroadcast(intent);
	}
	
	@Override
	public void onBackPressed() {
		cancelTaskNotification(taskId);
		cancelTaskNotification(task.getId());
		sendNotyControlBroadcast(2, task);
		finish();
	}

	@Override
	protected void onDestroy() {
		// A Runnable that is still pending may run after this point, but it finds running false
		// and does nothing.
		running = false;
		root = null;
		task = null;
		taskId = null;
		dontHide = false;
		showingCounter = 0;
		super.onDestroy();
	}
	
	void startPostponeActivity(Task task, Context c) {
		
		Intent intent = new Intent(c, PostponeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("taskId", task.getId());
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		c.startActivity(intent);
	}
}
