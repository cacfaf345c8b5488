/*
 * Handles an alarm broadcast for one task. It loads the task by its "id" extra and drops the alarm
 * when the task is missing, completed or not yet due, rescheduling wake-ups before it returns.
 * Otherwise it wakes the CPU and shows the reminder either through StartNotyService or directly.
 * It then either reschedules wake-ups or marks the task notified. notify builds and posts the
 * notification; its notification id and PendingIntent request codes are all derived from the task
 * id's hashCode, so TasksAdapter can cancel it with the same number. sayTaskByVoice and
 * startPopupNotyService hand work to services.
 */
package com.blogspot.dordenix.oknoty.ui.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import com.blogspot.dordenix.oknoty.R;
import com.blogspot.dordenix.oknoty.service.StartNotyService;
import com.blogspot.dordenix.oknoty.service.VoiceSpeakService;
import com.blogspot.dordenix.oknoty.storage.ContentFacade;
import com.blogspot.dordenix.oknoty.storage.dto.Task;
import com.blogspot.dordenix.oknoty.ui.MainActivity;
import com.blogspot.dordenix.oknoty.utils.Logger;
import com.blogspot.dordenix.oknoty.utils.PackageUtils;
import com.blogspot.dordenix.oknoty.utils.Pref;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;
import com.blogspot.dordenix.oknoty.yandex.YaSpeech;

public class AlarmReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        Task task = null;

        // A missing extra leaves task null, which takes the early exit below.
        final String id = intent.getStringExtra("id");
        if (id != null) {
            final ContentFacade cf = new ContentFacade(context);
            task = cf.getOne(id);
        }

        Logger.trace("AlarmReceiver::onReceive, task=" + (task == null? "null" : task.getTodo()), context);

        // The alarm is also skipped when the notify time is still after TimeUtils.cal(), that is,
        // when it fired early; this case logs nothing. A task with a null notify time is never
        // skipped by this test.
        if (task == null || task.isCompleted() || (task.getNotifyTime() != null
                && task.getNotifyTime().after(TimeUtils.cal()) )) {
            if (id == null) {
                Logger.error("AlarmReceiver::onReceive, taskId is null", context);
            } else if (task == null) {
                Logger.error("AlarmReceiver::onReceive, taskToNotify is null", context);
            } else if (task.isCompleted()) {
                Logger.error("AlarmReceiver::onReceive, taskToNotify is completed! Task: "
                        + task.getTodo(), context);
            }

            // fix alarm chain
            NotiUtils.scheduleWakeUp(context);

            return;
        }

        // wake up device
        final PowerManager.WakeLock wl = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName() + "_CPU");
        // The partial wake lock is not released in this method; the 12500 ms timeout lets it lapse
        // by itself.
        wl.acquire(12500);

        // noisy notification
        if (Pref.SHOW_NOTY_POPUP.getAsBoolOrTrue(context)) {
            // run popup
            startPopupNotyService(context, task);
        } else {
            // show the notification directly
            Pref.putCustomString(context,
                    "taskNotyShow" + task.getId(), task.getId());  // mark as shown
            notify(task, context, true);
        }

        // NOISY_NOTIFICATION defaults to false. When it is set, the task is not marked notified
        // here and only the wake-ups are rescheduled asynchronously.
        final boolean repeat = Pref.NOISY_NOTIFICATION.getAsBoolOrFalse(context);
        if (repeat) {
            NotiUtils.scheduleWakeUpAsync(context);
        } else {
            NotiUtils.markTaskAsNotified(task, false, context, true);
        }
    }

    /**
     * With useSound true, posts an alerting, dismissable, top-priority notification with sound,
     * lights, vibration, optional voice and a Later button. With useSound false, the notification
     * is silent, ongoing and low priority. task.getId() must be non-null, because its hashCode is
     * used throughout.
     */
    public static void notify(Task task, Context context, boolean useSound) {
        // Voice needs both sound and the preference; the task's own voice flag is checked later as
        // well.
        final boolean isVoice = useSound && Pref.SAY_TASK_BY_VOICE.getAsBoolOrFalse(context);

        // Elements: icon, title, text.
        final Notification.Builder bld = new Notification.Builder(context);
        bld.setSmallIcon(R.drawable.noti_bar_noty);
        bld.setContentTitle(context.getString(R.string.notification_ttl));
        bld.setContentText(task.getTodo());

        final Intent activityIntent = new Intent(context, PopupNotificationActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.putExtra("taskId", task.getId());
        activityIntent.putExtra("dontHide", true);
        activityIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(activityIntent);

        // Request codes are the hash plus 1 for this content intent, plus 2 for OK, plus 3 for
        // cancel and plus 15 for postpone. Example: an id hash of 100 gives 101, 102, 103 and 115,
        // with notification id 100. Distinct offsets keep one task's PendingIntents apart, and
        // FLAG_CANCEL_CURRENT replaces an earlier one with the same code.
        PendingIntent activityPending = stackBuilder.getPendingIntent(
                task.getId().hashCode()+1, PendingIntent.FLAG_CANCEL_CURRENT);
        bld.setContentIntent(activityPending);

        bld.setAutoCancel(false);
        final boolean workAsAlarm = Pref.WORK_AS_ALARM.getAsBoolOrTrue(context);
        // The alarm category and alarm stream are used only when there is sound and WORK_AS_ALARM,
        // which defaults to true, is set. Otherwise the category is reminder on API 23 and up and
        // event on API 21 and 22.
        final boolean useAlarmChannel = useSound && workAsAlarm;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bld.setCategory(useAlarmChannel? Notification.CATEGORY_ALARM
                    : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Notification.CATEGORY_REMINDER : Notification.CATEGORY_EVENT));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 0xff999999, an opaque grey, stands in for a missing task color here, for the lights
            // and for the wear background.
            bld.setColor(task.getColorArgb() == null ? 0xff999999 : task.getColorArgb());
        }

        final Intent iOk = new Intent(context, TaskControlReceiver.class);
        iOk.putExtra("id", task.getId());
        // Action code 1 is what the OK button sends to TaskControlReceiver.
        iOk.putExtra("action", 1);
        iOk.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        final PendingIntent pendingActionOk = PendingIntent.getBroadcast(context,
                task.getId().hashCode()+2,
                iOk,
                PendingIntent.FLAG_CANCEL_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Every notification is posted as a group summary in the same "okNotty" group.
            bld.setGroupSummary(true);
            bld.setGroup("okNotty");
        }

        bld.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));

        if (useSound) {
            // The LED is on for 1000 ms and off for 3000 ms, and only for sounding notifications.
            bld.setLights(task.getColorArgb() == null ? 0xff999999 : task.getColorArgb(),
                    1000, 3000);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // allow bridging to other devices
            bld.setLocalOnly(false);
        }

        // silent notification stays ongoing
        bld.setOngoing(!useSound);

        // Reposting under the same id alerts again.
        bld.setOnlyAlertOnce(false);

        bld.setPriority(useSound ? Notification.PRIORITY_MAX : Notification.PRIORITY_LOW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            bld.setShowWhen(true);
        }

        if (useSound) {
            if (isVoice && task.isVoiceEnabled()) {
                sayTaskByVoice(context, task);
            }

            // A task melody overrides the preference. The literal "n/a" turns sound off, and a
            // null value from both sources falls back to the default alarm ringtone.
            final String melody = task.getCustomMelody() != null? task.getCustomMelody()
                    : Pref.NOTIFICATION_URL.getAsString(context);
            if (!"n/a".equals(melody)) {
                final Uri soundUri = melody == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                        : Uri.parse(melody);

                // On API 21 and up the stream choice travels in AudioAttributes with a matching
                // usage; older versions take the stream type directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final AudioAttributes aa = new AudioAttributes.Builder()
                            .setLegacyStreamType(workAsAlarm ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION)
                            .setUsage(workAsAlarm ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED)
                            .build();

                    bld.setSound(soundUri, aa);
                } else {
                    bld.setSound(soundUri,
                            workAsAlarm ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION);
                }
            }
        }

        bld.setTicker(context.getString(R.string.notification_ttl));
        bld.setWhen(System.currentTimeMillis());

        // setting vibro - if needed
        if (useSound && Pref.VIBRO_DURING_NOTIFICATION.getAsBoolOrTrue(context)) {
            // Patterns alternate delay and on times in ms. The voice pattern lasts
            // 0+2500+500+500+500+500 = 4500 ms; the other lasts 2500 plus six 500/1000 pairs,
            // 11500 ms.
            if (isVoice) {
                bld.setVibrate(new long[] {0, 2500, 500, 500, 500, 500});
            } else {
                bld.setVibrate(new long[]{0, 2500, 500, 1000, 500, 1000, 500, 1000, 500, 1000,
                        500, 1000, 500, 1000});
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bld.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        final Intent iCancel = new Intent(context, TaskControlReceiver.class);
        iCancel.putExtra("id", task.getId());
        // The cancel broadcast carries action 2 when sounding and 0 when silent. When sounding it
        // is also the delete intent, so swiping the notification away sends the same broadcast.
        iCancel.putExtra("action", useSound? 2 : 0);
        iCancel.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        final PendingIntent pendingActionCancel = PendingIntent.getBroadcast(context,
                task.getId().hashCode()+3,
                iCancel,
                PendingIntent.FLAG_CANCEL_CURRENT);

        if (useSound) {
            bld.setDeleteIntent(pendingActionCancel);
        }

        // postpone action
        final Intent iLater = new Intent(context, PostponeActivity.class);
        iLater.putExtra("taskId", task.getId());
        iLater.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        final PendingIntent pendingActionLater = PendingIntent.getActivity(context,
                task.getId().hashCode()+15,
                iLater,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Buttons in order: cancel (noti_btn0 without an icon when sounding, noti_btn1 with the
        // cancel icon when silent), then Later only when sounding, then OK.
        bld.addAction(useSound? 0 : R.drawable.ic_menu_cancel,
                context.getString(useSound? R.string.noti_btn0 : R.string.noti_btn1),
                pendingActionCancel);
        if (useSound) {
            bld.addAction(0, context.getString(R.string.noti_btn_later), pendingActionLater);
        }
        bld.addAction(R.drawable.ic_menu_ok,
                context.getString(R.string.noti_btn2), pendingActionOk);

        bld.setStyle(
                new Notification.BigTextStyle().bigText(task.getTodo()).setBigContentTitle(
                        context.getString(R.string.notification_ttl)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // background filled with the task color
            final Bitmap bg = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            bg.eraseColor(task.getColorArgb() == null ? 0xff999999 : task.getColorArgb());

            // wearable extender
            final Notification.WearableExtender wEx = new Notification.WearableExtender();
            wEx.setBackground(bg);
            wEx.addAction(new Notification.Action.Builder(R.drawable.ic_menu_wear_ok,
                    context.getString(R.string.noti_btn2), pendingActionOk).build());

            wEx.addAction(new Notification.Action.Builder(useSound ? R.drawable.ic_menu_wear_later
                    : R.drawable.ic_menu_wear_cancel, context.getString(
                    useSound? R.string.noti_btn0 : R.string.noti_btn1), pendingActionCancel).build());
            bld.extend(wEx);
        }

        final Notification not = bld.build();

        // Issue the notification.
        final NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again for the same task replaces its previous notification, since the id is the
        // same hash.
        nm.notify(task.getId().hashCode(), not);

    }

    static void sayTaskByVoice(final Context context, final Task task) {
        final String phrase2say = Pref.NOTY_VOICE_PRE_PHRASE.hasValue(context)?
                Pref.NOTY_VOICE_PRE_PHRASE.getAsString(context)
                : context.getString(R.string.reminder_voice);

        if (PackageUtils.isDeviceOnline(context) && YaSpeech.isYaPluginInstalled(context)) {
            YaSpeech.sayByYandexVoice(phrase2say + " " + task.getTodo(), context);
        } else {
            // speak inside VoiceSpeakService
            final Intent startServiceIntent = new Intent(context, VoiceSpeakService.class);
            startServiceIntent.putExtra("text", phrase2say + " " + task.getTodo());
            startServiceIntent.putExtra("taskId", task.getId());
            startServiceIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.startService(startServiceIntent);
        }
    }

    static void startPopupNotyService(final Context anyContext, final Task task) {
        // Only the task id is passed to the service, not the task itself.
        final Intent startServiceIntent = new Intent(anyContext, StartNotyService.class);
        startServiceIntent.putExtra("taskId", task.getId());
        startServiceIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        anyContext.startService(startServiceIntent);
    }

}
