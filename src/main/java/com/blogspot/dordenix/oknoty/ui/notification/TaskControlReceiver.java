/*
 * Handles broadcasts from task notifications and from quick-add text, turning them into task
 * changes and alarm rescheduling. An intent with a "rawString" extra either becomes a saved task
 * right away or is forwarded to MainActivity for confirmation. An intent with only a task "id" and
 * an "action" code dismisses that task's notification and postpones, completes, shifts or
 * re-alerts the task through ContentFacade and NotiUtils. Any other intent, including an unknown
 * action or a missing task, only reschedules the wake-up alarm. The diff helpers build the "after
 * N units" toast shown when a task is added.
 */
package com.blogspot.dordenix.oknoty.ui.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.blogspot.dordenix.oknoty.R;
import com.blogspot.dordenix.oknoty.command.Command;
import com.blogspot.dordenix.oknoty.storage.ContentFacade;
import com.blogspot.dordenix.oknoty.storage.TasksContentProvider;
import com.blogspot.dordenix.oknoty.storage.dto.Task;
import com.blogspot.dordenix.oknoty.textproc.datetime.DTDiff;
import com.blogspot.dordenix.oknoty.ui.MainActivity;
import com.blogspot.dordenix.oknoty.utils.Pref;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;
import com.blogspot.dordenix.oknoty.utils.UserTime;

import java.util.Calendar;
import java.util.List;

public class TaskControlReceiver extends BroadcastReceiver {
    /**
     * The "rawString" extra is checked first, so an intent that carries both text and an id is
     * treated as quick-add text.
     */
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        String rawString = intent.getStringExtra("rawString");
        if (rawString != null) {
            // The -1 default marks "no colour". As an int, opaque white 0xFFFFFFFF is also -1, so
            // that ARGB value is read as absent too.
            Integer color = intent.getIntExtra("COLOR_FILTER", -1);
            if (color.intValue() == -1) {
                color = null;
            }
            // With the preference on, the text is parsed and stored here. Otherwise the text and
            // colour go to MainActivity page 0 for the user to confirm.
            if (Pref.TASK_ADD_NO_CONFIRM.getAsBoolOrFalse(context)) {
                this.processRawStringToNewTask(rawString, context, color);
            } else {
                Intent i = new Intent();
                i.setClassName(context.getPackageName(), MainActivity.class.getName());
                // NEW_TASK is required because a receiver's context has no activity task to start
                // into.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra(MainActivity.START_PAGE_IDX, 0);
                i.putExtra("rawString", rawString);
                i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                if (color != null) {
                    i.putExtra("COLOR_FILTER", color);
                }
                context.startActivity(i);
            }
        } else {
            String taskId = intent.getStringExtra("id");
            // An intent with neither text nor an id only refreshes the wake-up schedule.
            if (taskId == null) {
                NotiUtils.scheduleWakeUp(context);
            } else {
                // Action codes read from the "action" extra. Code 15 is the time-shift action
                // handled below. Any other value, including the -1 default, falls through to
                // scheduleWakeUp at the end.
                final int NOTI_POSTPONE = 0;
                final int NOTI_COMPLETE = 1;
                final int NOTI_REMOVE_POSTPONE = 2;
                final int NOTI_RESCHEDULE_ALARM = 3;
                int action = intent.getIntExtra("action", -1);
                if (action == NOTI_POSTPONE || action == NOTI_COMPLETE
                        || action == NOTI_REMOVE_POSTPONE ||
                        action == NOTI_RESCHEDULE_ALARM
                        || action == 15
                ) {
                    ContentFacade tasksDao = new ContentFacade(context);
                    // A task deleted since its notification was posted returns null, and then only
                    // the schedule is refreshed.
                    Task task = tasksDao.getOne(taskId);
                    if (task != null) {
                        // A task counts as repeating only when both repeat fields are set, and
                        // each action branch picks different markTaskAsNotified flags from this.
                        boolean intervalSet = task.getRepeatInterval() != null
                                && task.getRepeatUnits() != null;
                        if (action == NOTI_POSTPONE) {
                            // The notification is dismissed before the task is marked. Repeating
                            // tasks pass flags (true, false) and one-shot tasks pass (false,
                            // true).
                            cancelNotification(context, taskId);
                            if (intervalSet) {
                                NotiUtils.markTaskAsNotified(task, true, context, false);
                            } else {
                                NotiUtils.markTaskAsNotified(task, false, context, true);
                            }
                        } else if (action == 15) {
                            // move the notification forward by the configured time shift
                            cancelNotification(context, taskId);
                            int dMinutes = getDiffTimeInMinutes(context);
                            // A clone is made only for a repeating task whose shift is shorter
                            // than one repeat period. Example: default 15-minute shift, daily
                            // repeat of 1440 minutes, 15 < 1440, so a clone is made. A one-shot
                            // task compares against 0 and takes the else branch.
                            boolean cloneToNewTask = dMinutes < (intervalSet ? getTaskRepeatIntervalMinutes(task) : 0);
                            if (intervalSet && cloneToNewTask) {

                                String cloneTaskPrefix = context.getString(R.string.repeat_task_prefix);
                                Task newTask = findRepeatTask(tasksDao, task.getTodo(), cloneTaskPrefix);
                                if (newTask == null) {
                                    newTask = new Task();
                                    newTask.setId(TasksContentProvider.generateUniqueId());
                                    newTask.setCreatedTime(TimeUtils.cal());
                                    newTask.setNotifyTime(TimeUtils.diffTime(0, dMinutes));
                                    // The clone is a one-shot, not completed task. It copies
                                    // colour, melody and voice setting from the repeating task,
                                    // which keeps its own schedule.
                                    newTask.setRepeatUnits(null);
                                    newTask.setRepeatInterval(null);

                                    newTask.setPureCompleted(false);
                                    newTask.setTodo(cloneTaskPrefix + ": " + task.getTodo());
                                    newTask.setOriginalPhrase(null);
                                    newTask.setColorArgb(task.getColorArgb());
                                    newTask.setLastNotifyTime(null);
                                    newTask.setCustomMelody(task.getCustomMelody());
                                    newTask.setVoiceEnabled(task.isVoiceEnabled());
                                    // A clone whose time equals the source task's notify time is
                                    // not stored, so no second alert fires at the same moment.
                                    if (!TimeUtils.sameDateTime(newTask.getNotifyTime(), task.getNotifyTime())) {
                                        tasksDao.add(newTask);
                                    }
                                } else {
                                    newTask.setCreatedTime(TimeUtils.cal());
                                    newTask.setNotifyTime(TimeUtils.diffTime(0, dMinutes));
                                    newTask.setRepeatUnits(null);
                                    newTask.setRepeatInterval(null);

                                    newTask.setPureCompleted(false);
                                    newTask.setColorArgb(task.getColorArgb());
                                    newTask.setLastNotifyTime(null);
                                    newTask.setCustomMelody(task.getCustomMelody());
                                    newTask.setVoiceEnabled(task.isVoiceEnabled());
                                    // For the same reason, an existing clone that would land on
                                    // the source's notify time is deleted rather than updated.
                                    if (TimeUtils.sameDateTime(newTask.getNotifyTime(), task.getNotifyTime())) {
                                        tasksDao.remove(newTask.getId());
                                    } else {
                                        tasksDao.replace(newTask);
                                    }
                                }

                                // The repeating source is marked without any change to its notify
                                // time. The shifted reminder lives only in the clone.
                                NotiUtils.markTaskAsNotified(task, false, context, false);
                            } else {
                                // In this branch the task itself takes the shifted time, set
                                // before markTaskAsNotified receives the object.
                                task.setNotifyTime(TimeUtils.diffTime(0, dMinutes));
                                NotiUtils.markTaskAsNotified(task, false, context, false);
                            }
                        } else if (action == NOTI_REMOVE_POSTPONE) {
                            cancelNotification(context, taskId);
                            if (intervalSet) {
                                NotiUtils.markTaskAsNotified(task, false, context, false);
                            } else {
                                NotiUtils.markTaskAsNotified(task, false, context, true);
                            }
                            // After marking, the same task object is handed straight to
                            // AlarmReceiver.notify.
                            AlarmReceiver.notify(task, context, false);
                        } else if (action == NOTI_RESCHEDULE_ALARM) {
                            // This action neither dismisses the notification nor marks the task.
                            // It only schedules the wake-up asynchronously.
                            NotiUtils.scheduleWakeUpAsync(context);
                        } else {
                            // The only code left here is NOTI_COMPLETE (1). Repeating tasks pass
                            // flags (false, false) and one-shot tasks pass (true, true).
                            cancelNotification(context, taskId);

                            if (intervalSet) {

                                NotiUtils.markTaskAsNotified(task, false, context, false);

                            } else {
                                NotiUtils.markTaskAsNotified(task, true, context, true);
                            }

                        }
                    } else {
                        NotiUtils.scheduleWakeUp(context);
                    }
                } else {
                    NotiUtils.scheduleWakeUp(context);
                }
            }
        }

    }

    /**
     * Returns the length of one repeat period, in minutes, starting at the notify time. It returns
     * 0 without a notify time. Units other than 7 and 8 are used directly as Calendar field
     * constants. Example: units Calendar.DAY_OF_MONTH and interval 2 give 2880, or 2820 or 2940
     * across a daylight-saving change, because Calendar.add keeps wall-clock time.
     */
    int getTaskRepeatIntervalMinutes(Task task) {
        Calendar notifyTime = task.getNotifyTime();
        if (notifyTime == null) {
            return 0;
        }
        final Calendar notifyClone = (Calendar) notifyTime.clone();
        // Unboxing needs both repeat fields non-null. The only caller in this class checks
        // intervalSet first.
        int repeatUnits = task.getRepeatUnits();
        int repeatInterval = task.getRepeatInterval();
        int field = Calendar.DAY_OF_MONTH;
        // units 7 and 8 are special day-based repeats converted to plain days
        if (repeatUnits == 7) {
            repeatInterval = NotiUtils.budDayIntervalToDays(notifyTime, repeatInterval);
        } else if (repeatUnits == 8) {
            repeatInterval = NotiUtils.vyhDayIntervalToDays(notifyTime, repeatInterval);
        } else {
            field = repeatUnits;
        }
        notifyTime.add(field, repeatInterval);

        // The start is read from the untouched clone and the end from the advanced calendar.
        long begin = notifyClone.getTimeInMillis();
        long end = notifyTime.getTimeInMillis();
        long minutes = (end - begin) / (60 * 1000);
        return (int) minutes;
    }

    Task findRepeatTask(ContentFacade tasksDao, String originalTodo, String cloneTaskPrefix) {
        List<Task> tasks = tasksDao.getAll();
        if (tasks == null) {
            return null;
        }
        final String expectTodo = cloneTaskPrefix + ": " + originalTodo;
        for (Task task : tasks) {
            if (expectTodo.equals(task.getTodo())) {
                return task;
            }
        }
        return null;
    }

    void processRawStringToNewTask(String rawString, Context context, Integer color) {
        Command command = new Command(rawString);
        UserTime userTime = new UserTime(context);
        command.recognize(userTime, Pref.EMOJI_RECOGNITION.getAsBoolOrFalse(context));
        DTDiff repeatInterval = command.getRepeatInterval();
        // A repeat interval whose first non-zero field is 0 counts as no repeat, and then interval
        // and units are both left null together.
        boolean noInterval = repeatInterval == null
                || repeatInterval.getFirstNotZeroField() == 0;
        Integer interval = noInterval ? null : Integer.valueOf(repeatInterval
                .getFirstNotZeroField());
        Integer units = noInterval ? null : Integer.valueOf(repeatInterval
                .getRepeatUnits());
        // Without a colour filter the task gets the transparent_gray_60 resource colour.
        addTask(command.getTime(), command.getContext(), interval,
                units, rawString,
                color == null ?
                    context.getResources().getColor(R.color.transparent_gray_60) : color, context, null);
    }

    void addTask(Calendar time, String context, Integer interval,
                 Integer units, String originalPhrase, Integer argb, Context appContext, String mp3Melody) {
        Task task = new Task();
        task.setId(TasksContentProvider.generateUniqueId());
        task.setCompleted(false);
        task.setCreatedTime(Calendar.getInstance());
        task.setNotifyTime(time);
        task.setTodo(context);
        task.setRepeatInterval(interval);
        task.setRepeatUnits(units);
        task.setOriginalPhrase(originalPhrase);
        task.setColorArgb(argb);
        task.setCustomMelody(mp3Melody);
        task.setVoiceEnabled(true);

        // The toast is built and shown before the task is saved. The async wake-up scheduling that
        // follows lets the new task's alarm be set.
        showDateTimeDiffIfNeed(task, appContext);

        new ContentFacade(appContext).add(task);
        NotiUtils.scheduleWakeUpAsync(appContext);
    }

    /**
     * Adds up the configured shift as days*1440 + hours*60 + minutes, with defaults 0, 0 and 15.
     * Example: 1 day, 2 hours, 30 minutes gives 1440+120+30 = 1590. With no preferences set it
     * gives 15.
     */
    int getDiffTimeInMinutes(Context context) {
        int m = Pref.MOVE_TASK_D.getAsInt(context, 0) * 24 * 60;
        m += Pref.MOVE_TASK_H.getAsInt(context, 0) * 60;
        m += Pref.MOVE_TASK_M.getAsInt(context, 15);
        return m;
    }

    void showDateTimeDiffIfNeed(Task task, Context appContext) {
        // Completed tasks get no toast. Tasks without a notify time get only the plain "task
        // added" message.
        if (task.isCompleted()) {
            return;
        }
        Calendar taskTime = task.getNotifyTime();
        if (taskTime != null) {
            // The diff helpers count only whole units that end strictly before the target.
            // Example: a task exactly 10 minutes ahead would show 9 minutes, and with this extra
            // minute it shows 10.
            taskTime.add(Calendar.MINUTE, 1);
            String text = buildDateDiff(taskTime, appContext);
            Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();
        } else {
            String title = str(R.string.task_added, appContext);
            Toast.makeText(appContext, title, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Past times return the "outdated" string. Otherwise the gap is split into years, months,
     * weeks, days, hours and minutes, each counted after stepping past the larger units already
     * found. cnt limits the text to two adjacent units. Once one unit is shown, the next unit uses
     * the second slot even when it is zero. Example: 1 year and 0 months gives years=1 and cnt=1,
     * then months=0 raises cnt to 2, so the text is only "after 1<y>". Under one minute, only the
     * "after" prefix remains.
     */
    String buildDateDiff(Calendar taskTime, Context appContext) {
        Calendar currTime = Calendar.getInstance();
        if (taskTime.before(currTime)) {
            return str(R.string.afterOutdate, appContext);
        }
        StringBuilder diffBuilder = new StringBuilder(str(R.string.after,
                appContext));
        int cnt = 0;
        int years = yearsDiff(currTime, taskTime);
        if (years > 0) {
            diffBuilder.append(" ").append(years).append(str(R.string.afterY, appContext));
            cnt++;
        }
        int months = monthsDiff(currTime, taskTime, years);
        if (months > 0) {
            diffBuilder.append(" ").append(months).append(str(R.string.afterM, appContext));
            cnt++;
        } else if (cnt > 0) {
            cnt++;
        }
        if (cnt < 2) {
            int weeks = weeksDiff(currTime, taskTime, years, months);
            if (weeks > 0) {
                diffBuilder.append(" ").append(weeks).append(str(R.string.afterW, appContext));
                cnt++;
            } else if (cnt > 0) {
                cnt++;
            }
            if (cnt < 2) {
                int days = daysDiff(currTime, taskTime, years, months, weeks);
                if (days > 0) {
                    diffBuilder.append(" ").append(days).append(str(R.string.afterD, appContext));
                    cnt++;
                } else if (cnt > 0) {
                    cnt++;
                }
                if (cnt < 2) {
                    int hours = hoursDiff(currTime, taskTime, years, months, weeks, days);
                    if (hours > 0) {
                        diffBuilder.append(" ").append(hours).append(str(R.string.afterHH, appContext));
                        cnt++;
                    } else if (cnt > 0) {
                        cnt++;
                    }
                    if (cnt < 2) {
                        int minutes = minutesDiff(currTime, taskTime, years, months, weeks, days, hours);
                        if (minutes > 0) {
                            diffBuilder.append(" ").append(minutes).append(str(R.string.afterMM, appContext));
                        }
                    }
                }
            }
        }

        return diffBuilder.toString();
    }

    /**
     * Works on clones, so the callers' calendars are not changed. It steps past the counted larger
     * units plus one minute, then counts further whole minutes that stay before the target. With
     * hours already removed, the loop runs fewer than 60 times.
     */
    int minutesDiff(Calendar currTime, Calendar taskTime, int years, int months, int weeks, int days, int hours) {
        currTime = (Calendar) currTime.clone();
        taskTime = (Calendar) taskTime.clone();
        int minutes = 0;
        currTime.add(Calendar.YEAR, years);
        currTime.add(Calendar.MONTH, months);
        currTime.add(Calendar.WEEK_OF_YEAR, weeks);
        currTime.add(Calendar.DAY_OF_YEAR, days);
        currTime.add(Calendar.HOUR_OF_DAY, hours);
        currTime.add(Calendar.MINUTE, 1);

        while (currTime.before(taskTime)) {
            ++minutes;
            currTime.add(Calendar.MINUTE, 1);
        }
        return minutes;
    }

    /**
     * Same stepping scheme as minutesDiff, one level up. It counts whole hours left after years,
     * months, weeks and days.
     */
    int hoursDiff(Calendar currTime, Calendar taskTime, int years, int months, int weeks, int days) {
        currTime = (Calendar) currTime.clone();
        taskTime = (Calendar) taskTime.clone();
        int hours = 0;
        currTime.add(Calendar.YEAR, years);
        currTime.add(Calendar.MONTH, months);
        currTime.add(Calendar.WEEK_OF_YEAR, weeks);
        currTime.add(Calendar.DAY_OF_YEAR, days);
        currTime.add(Calendar.HOUR_OF_DAY, 1);

        while (currTime.before(taskTime)) {
            ++hours;
            currTime.add(Calendar.HOUR_OF_DAY, 1);
        }
        return hours;
    }

    /**
     * Counts whole days left after years, months and weeks. After the week step this is at most
     * six.
     */
    int daysDiff(Calendar currTime, Calendar taskTime, int years, int months, int weeks) {
        currTime = (Calendar) currTime.clone();
        taskTime = (Calendar) taskTime.clone();
        int days = 0;
        currTime.add(Calendar.YEAR, years);
        currTime.add(Calendar.MONTH, months);
        currTime.add(Calendar.WEEK_OF_YEAR, weeks);
        currTime.add(Calendar.DAY_OF_YEAR, 1);

        while (currTime.before(taskTime)) {
            ++days;
            currTime.add(Calendar.DAY_OF_YEAR, 1);
        }
        return days;
    }

    /**
     * Counts whole weeks left after years and months, using WEEK_OF_YEAR steps of seven days.
     */
    int weeksDiff(Calendar currTime, Calendar taskTime, int years, int months) {
        currTime = (Calendar) currTime.clone();
        taskTime = (Calendar) taskTime.clone();
        int weeks = 0;
        currTime.add(Calendar.YEAR, years);
        currTime.add(Calendar.MONTH, months);
        currTime.add(Calendar.WEEK_OF_YEAR, 1);
        while (currTime.before(taskTime)) {
            ++weeks;
            currTime.add(Calendar.WEEK_OF_YEAR, 1);
        }
        return weeks;
    }

    /**
     * Calendar.add clamps month ends, so Jan 31 plus one month becomes the last day of February,
     * which can shift the months counted.
     */
    int monthsDiff(Calendar currTime, Calendar taskTime, int years) {
        currTime = (Calendar) currTime.clone();
        taskTime = (Calendar) taskTime.clone();
        int months = 0;
        currTime.add(Calendar.YEAR, years);
        currTime.add(Calendar.MONTH, 1);
        while (currTime.before(taskTime)) {
            ++months;
            currTime.add(Calendar.MONTH, 1);
        }
        return months;
    }

    /**
     * Counts whole years k ≥ 1 with now+k years strictly before the target. A target exactly one
     * year ahead gives 0, and one second later gives 1.
     */
    int yearsDiff(Calendar currTime, Calendar taskTime) {
        currTime = (Calendar) currTime.clone();
        taskTime = (Calendar) taskTime.clone();
        int years = 0;
        currTime.add(Calendar.YEAR, 1);
        while (currTime.before(taskTime)) {
            ++years;
            currTime.add(Calendar.YEAR, 1);
        }
        return years;
    }

    String str(int resId, Context appContext) {
        return appContext.getResources().getString(resId);
    }


    /**
     * Only a notification posted under the id taskId.hashCode() is cancelled. The per-task
     * "taskNotyShow" preference is cleared along with it.
     */
    void cancelNotification(Context context, String taskId) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(taskId.hashCode());
        Pref.removeCustom(context, "taskNotyShow" + taskId);
    }
}
