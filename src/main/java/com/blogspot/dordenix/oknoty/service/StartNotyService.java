/*
 * Turns an alarm's taskId into a shown reminder: onStartCommand looks the task up through
 * ContentFacade, and show records it in Pref, posts the notification through AlarmReceiver and
 * opens PopupNotificationActivity.
 */
package com.blogspot.dordenix.oknoty.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.blogspot.dordenix.oknoty.storage.ContentFacade;
import com.blogspot.dordenix.oknoty.storage.dto.Task;
import com.blogspot.dordenix.oknoty.ui.notification.AlarmReceiver;
import com.blogspot.dordenix.oknoty.ui.notification.PopupNotificationActivity;
import com.blogspot.dordenix.oknoty.utils.Pref;

/**
 * Started by AlarmReceiver with a taskId: marks the task shown, posts the noisy notification and
 * opens the popup, then stops.
 */
public class StartNotyService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or extra, or a task no longer stored, skips show, but the service still
        // stops.
        String taskId = intent == null ? null : intent.getStringExtra("taskId");
        Task task = taskId == null ? null : new ContentFacade(this).getOne(taskId);
        if (task != null) {
            show(task);
        }
        // stopSelf(startId) stops only if no later start has arrived, so a second alarm delivered
        // meanwhile is not cut off.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    void show(Task task) {
        Pref.putCustomString(this, "taskNotyShow" + task.getId(), task.getId());  // mark as shown
        AlarmReceiver.notify(task, this, true);

        Intent popup = new Intent(this, PopupNotificationActivity.class);
        popup.putExtra("taskId", task.getId());
        // A service is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(popup);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
