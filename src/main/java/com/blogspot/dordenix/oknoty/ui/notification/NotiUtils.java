package com.blogspot.dordenix.oknoty.ui.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.blogspot.dordenix.oknoty.storage.ContentFacade;
import com.blogspot.dordenix.oknoty.storage.TasksContentProvider;
import com.blogspot.dordenix.oknoty.storage.dto.Task;
import com.blogspot.dordenix.oknoty.utils.Logger;
import com.blogspot.dordenix.oknoty.utils.PluginsHelper;
import com.blogspot.dordenix.oknoty.utils.Pref;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Notifications utilities.
 */
public final class NotiUtils {
	
	/**
	 * Every alarm built here uses this request code with the same receiver, so scheduling one
	 * replaces or cancels whichever alarm was pending before.
	 */
	public static final int TASK_ALARM_CODE = 344000;
	/**
	 * The lost-task retry gives up once the counter goes past this, which allows 11 short retries
	 * (counter 0 through 10).
	 */
	public static final int MAX_SCHEDULE_FAIL_COUNT = 10;

	private NotiUtils() {}
	
	
	
	/** Reschedule wake up time for nearest task which needs to notify user. If there is no such task,
	 * schedule a short retry, and after too many retries a longer deferred check.
	 */
	public synchronized static void scheduleWakeUp(final Context context) {
		
		// Only the application context goes to the storage and alarm calls, so no activity or
		// receiver context is held by them.
		final Context app = context.getApplicationContext();
		final ContentFacade facade = new ContentFacade(app);
		final List<Task> all = facade.getAll();
		
		// Repeating tasks must be moved forward before sorting, or an overdue repeat would sort
		// first with its stale time.
		updatePeriodicalTasksNotiTime(all, facade);
		
		// sort by notification time
		Collections.sort(all, TasksContentProvider.TASK_COMPARATOR);
		
		final Task task = getNearestTaskToNotify(all);
		
		if (task == null) {
			Logger.error("NotiUtils::scheduleWakeUp, Warning: null task!", app);
			
			// While a short retry is armed no longer check is scheduled; only after the retry
			// budget is spent does the 15-minute non-waking fallback apply.
			if (!rescheduledForLostTask(app)) {
				
				Logger.error("NotiUtils::scheduleWakeUp, Error: lost task!", app);
				
				rescheduleForNoTask(app, false, 15);
			}
			
		} else {
			scheduleForTask(app, task);
		}
		
		// Listeners hear of the change whichever branch ran.
		PluginsHelper.notifyDataChanged(app);
	}

	
	


	static void scheduleForTask(final Context app, final Task task) {
		
		final Intent alarmIntent = new Intent(app, AlarmReceiver.class);
		alarmIntent.putExtra("id", task.getId());
		alarmIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		
		final PendingIntent pendingIntent = 
				PendingIntent.getBroadcast(app, TASK_ALARM_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
		final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		
		// The pending alarm with the same code is dropped first, so only the nearest task stays
		// scheduled.
		alarmManager.cancel(pendingIntent);

		final Calendar alarmTimeCal = task.getNotifyTime();
		final Calendar nowCal = Calendar.getInstance();
		
		// A task with no notify time maps to 0, which the 55-second floor below turns into now +
		// 55 s.
		long alarmTime = (alarmTimeCal == null) ? 0 : alarmTimeCal.getTimeInMillis();
		final long now = nowCal.getTimeInMillis();
		
		final long diff = alarmTime-now;
		// Example: a task due in 10 s, or 3 minutes overdue, fires at now + 55 s; one due in 2
		// minutes keeps its own time.
		if (diff < TimeUnit.SECONDS.toMillis(55)) {
			// negative or too small interval: set this alarm to +55 sec.
			alarmTime = now + TimeUnit.SECONDS.toMillis(55);
		}
		
		// API 23+ uses an exact alarm that may also fire in Doze idle; 19-22 uses setExact because
		// plain set may be deferred; older versions use set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
			
			Logger.trace("scheduleForTask, alarmTime=" +
					TimeUtils.toStrYyMmDdHh24Mm(alarmTimeCal) + 
					" +/-1min, task="+task.getTodo(), app);
			
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// For KitKat >= 4.4 call setExact().
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
			
			Logger.trace("scheduleForTask, alarmTime=" +
			TimeUtils.toStrYyMmDdHh24Mm(alarmTimeCal) + 
			" +/-1min, task="+task.getTodo(), app);
			
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
			
			Logger.trace("scheduleForTask, alarmTime=" +
			TimeUtils.toStrYyMmDdHh24Mm(alarmTimeCal) + 
			" +/-1min, task="+task.getTodo(), app);
		}
		
		// A real task was found, so the lost-task retry budget starts over.
		Pref.NO_TASK_RESCHEDULE_COUNTER.putInt(0, app);
	}
	
	/**
	 * When no task needs to be notified, AlarmManager shall be scheduled anyway
	 * for deferred check.
	 * @param app Context
	 * @param wakeUp If true, alarm wakes up the device (RTC_WAKEUP), otherwise RTC is used.
	 * @param min See {@link TimeUtils#diffTime(int, int)}
	 */
	public static void rescheduleForNoTask(final Context app, boolean wakeUp, int min) {
		
		final Intent alarmIntent = new Intent(app, AlarmReceiver.class);
		alarmIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		
		final PendingIntent pendingIntent = 
				PendingIntent.getBroadcast(app, TASK_ALARM_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
		final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		
		alarmManager.cancel(pendingIntent);

		final int alarmType = wakeUp ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;
		// The alarm is placed min minutes from now; with wakeUp false it only fires once the
		// device is awake.
		final Calendar cal = TimeUtils.diffTime(0, min);
		alarmManager.set(alarmType, cal.getTimeInMillis(), pendingIntent);
		
		Logger.trace("rescheduleForNoTask, alarmTime=" +
				TimeUtils.toStrYyMmDdHh24Mm(cal), app);
	}
	
	/**
	 * Arms a wake-up 3 minutes ahead and returns true while the counter is at most
	 * MAX_SCHEDULE_FAIL_COUNT; returns false without touching the alarm after that. Only
	 * scheduleForTask resets the counter.
	 */
	static boolean rescheduledForLostTask(Context context) {
		int c = Pref.NO_TASK_RESCHEDULE_COUNTER.getAsInt(context, 0);
		
		if (c > MAX_SCHEDULE_FAIL_COUNT) {
			return false;
		}
		
		// The counter is raised before the alarm is set, so every attempt counts against the
		// budget even if later calls throw.
		Pref.NO_TASK_RESCHEDULE_COUNTER.putInt(c+1, context);
		
		final Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		alarmIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		
		final PendingIntent pendingIntent = 
				PendingIntent.getBroadcast(context, TASK_ALARM_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		alarmManager.cancel(pendingIntent);
		
		final Calendar cal = TimeUtils.diffTime(0, 3);
		final long atMillis = cal.getTimeInMillis();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent);
			
			Logger.trace("rescheduledForLostTask, alarmTime=" +
					TimeUtils.toStrYyMmDdHh24Mm(cal), context);
			
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// For KitKat >= 4.4 call setExact().
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent);
			
			Logger.trace("rescheduledForLostTask, alarmTime=" +
					TimeUtils.toStrYyMmDdHh24Mm(cal), context);
			
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent);
			
			Logger.trace("rescheduledForLostTask, alarmTime=" +
					TimeUtils.toStrYyMmDdHh24Mm(cal), context);
		}
		
		return true;
	}
	
	/**
	 * Start wake up scheduling; runs synchronously in the calling thread.
	 */
	public synchronized static void scheduleWakeUpAsync(final Context context) {
		NotiUtils.scheduleWakeUp(context);
	}
	
	/**
	 * 
	 * @param context
	 * @param notifyTime If there is time for user to see notification on time, pass true.
	 * if user has postponed task, pass false so postpone interval is determined from current time.
	 */
	public synchronized static void markTaskAsNotified(Task task, boolean completed, Context context, boolean notifyTime) {
		final Context app = context.getApplicationContext();
		Calendar calendar = Calendar.getInstance();
		final Calendar taskNotifyTime = task.getNotifyTime();
		// A task shown on time counts from its own notify time; a missed or postponed one counts
		// from now.
		if (notifyTime && taskNotifyTime != null && !calendar.after(taskNotifyTime)) {
			// if not missed task was notified
			calendar = taskNotifyTime;
		}
		// The 15-second margin puts last-notify strictly after notify time, which
		// getNearestTaskToNotify reads as "already notified".
		calendar.add(Calendar.SECOND, 15);
		
		final Calendar lastNotifyTime = task.getLastNotifyTime();
		// Last-notify time only moves forward; an earlier value never overwrites a later one.
		if (lastNotifyTime != null && lastNotifyTime.before(calendar)) {
			task.setLastNotifyTime(calendar);
			
		} else if(lastNotifyTime == null) {
			task.setLastNotifyTime(calendar);
		}
		
		task.setCompleted(completed);
		
		final ContentFacade facade = new ContentFacade(app);
		// The created time is refreshed on every save.
		task.setCreatedTime(Calendar.getInstance());
		facade.replace(task);
		
		NotiUtils.scheduleWakeUpAsync(app);
	}

	
	
	
	/** Find nearest task to notify. Assumes asc already sorted tasks to notification time. 
	 * @param tasks Tasks sorted by notification time
	 * @return First uncompleted task not yet notified, or null
	 */
	static Task getNearestTaskToNotify(List<Task> tasks) {
		Task task = null;
		for(Task t: tasks) {
			
			// A task counts as notified only if last-notify is strictly after notify time; equal
			// times still count as due.
			if (t.isCompleted() || t.getNotifyTime() == null) {
				continue;

			} else if (t.getLastNotifyTime() != null &&
					t.getLastNotifyTime().after(t.getNotifyTime())) {
				continue;
			}
			
			task = t;
			break;
		}
		
		return task;
	}
	
	/** Update uncompleted tasks with repeat interval and overdue notification time.
	 * @param tasks Input param
	 */
	static void updatePeriodicalTasksNotiTime(List<Task> tasks, ContentFacade facade) {
		Calendar now = Calendar.getInstance();
		for(Task t: tasks) {
			
			if (t.isCompleted() || t.getRepeatInterval() == null ||
					t.getRepeatUnits() == null || t.getNotifyTime() == null) {
				continue;
			}
			
			// Only repeating tasks that are overdue and already notified move forward; an overdue
			// task not yet shown keeps its time so it still fires.
			boolean overdue = t.getNotifyTime().before(now);
			boolean recentAlarm = t.getLastNotifyTime() != null && t.getLastNotifyTime().after(t.getNotifyTime());
			if (overdue && recentAlarm) {
				// The loop works on the calendar the task returned, then saves it back.
				Calendar cal = t.getNotifyTime();// count time for repeated alarms
				// Steps whole intervals until the time is no longer before now. Example: every 2
				// hours, due 09:00, now 14:30 gives 15:00. A zero or negative interval would keep
				// this loop running.
				while (cal.before(now)) {
					int units = t.getRepeatUnits();
					int val = t.getRepeatInterval();
					// units 7 and 8 are business days and weekend days, counted in days
					if (units == 7) {
						// The interval is turned into calendar days counted from the current date,
						// so each step follows that week's weekends.
						val = budDayIntervalToDays(cal, t.getRepeatInterval());
						units = Calendar.DAY_OF_MONTH;
						
					} else if (units == 8) {
						val = vyhDayIntervalToDays(cal, t.getRepeatInterval());
						units = Calendar.DAY_OF_MONTH;
					}
					cal.add(units, val);
				}
				t.setNotifyTime(cal);
				t.setCreatedTime(Calendar.getInstance());
				facade.replace(t);
			}
		}
	}
	
	public static void rescheduleOverduePeriodicalTasks(List<Task> tasks, ContentFacade facade) {
		Calendar nowCal = Calendar.getInstance();
		for(Task t: tasks) {
			
			boolean needRepeat = !t.isCompleted() && t.getNotifyTime() != null &&
			t.getRepeatInterval() != null && t.getRepeatUnits() != null;
			
			// Unlike updatePeriodicalTasksNotiTime, any overdue repeating task moves forward here,
			// shown or not.
			if (needRepeat && t.getNotifyTime().before(nowCal)) {
				Calendar cal = t.getNotifyTime();// count time for repeated alarms
				while (cal.before(nowCal)) {
					int units = t.getRepeatUnits();
					int val = t.getRepeatInterval();
					// units 7 and 8 are business days and weekend days, counted in days
					if (units == 7) {
						val = NotiUtils.budDayIntervalToDays(cal, t.getRepeatInterval());
						units = Calendar.DAY_OF_MONTH;// interval will be calculated by val days
						
					} else if (units == 8) {
						val = NotiUtils.vyhDayIntervalToDays(cal, t.getRepeatInterval());
						units = Calendar.DAY_OF_MONTH;
					}
					cal.add(units, val);
				}
				t.setNotifyTime(cal);
				t.setCreatedTime(Calendar.getInstance());
				facade.replace(t);
			}
		}
	}
	
	/** Number of days for interval K business days beginning from calendar date.
	 * @param calendar Start date
	 * @param intervalDays K
	 * @return N days
	 */
	public static int budDayIntervalToDays(Calendar calendar, int intervalDays) {
		
		// The caller's calendar is cloned and left unchanged.
		Calendar c = (Calendar)calendar.clone();
		int dayCounter = 0, businessDayCounter = 0;
		
		// Counting starts the day after the start date. Example: from a Friday, 1 business day is
		// Monday, which returns 3. With an interval of 0 or less the loop never ends.
		while(businessDayCounter != intervalDays) {
			c.add(Calendar.DAY_OF_MONTH, 1);
			dayCounter++;
			
			int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
			if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
				continue;
			}
			
			businessDayCounter++;
		}
		
		return dayCounter;
	}
	
	/** Number of days for interval K weekend days beginning from calendar date.
	 * @param calendar Start date
	 * @param intervalDays K
	 * @return N days
	 */
	public static int vyhDayIntervalToDays(Calendar calendar, int intervalDays) {
		
		Calendar c = (Calendar)calendar.clone();
		int dayCounter = 0, weekendDayCounter = 0;
		
		// Example: from a Friday, 1 weekend day is Saturday (1); 3 weekend days reach the next
		// Saturday (8). An interval of 0 or less never ends the loop.
		while(weekendDayCounter != intervalDays) {
			c.add(Calendar.DAY_OF_MONTH, 1);
			dayCounter++;
			
			int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
			if (dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY) {
				continue;
			}
			
			weekendDayCounter++;
		}
		
		return dayCounter;
	}
}
