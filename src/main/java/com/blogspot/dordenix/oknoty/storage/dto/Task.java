/*
 * Models one reminder task: its text, notify time, repeat settings, completion flag and display
 * options. Calendar times are cloned on the way in and out, so callers cannot change stored times
 * through a shared object. A task can be built from a Task2, the millisecond-based form, and
 * isOverdue and isObsolete read the current clock. equals and hashCode use the id alone, while
 * hasSameContent compares only the notify time and the text. A static helper compares the app's
 * package signature with an embedded certificate string.
 */
package com.blogspot.dordenix.oknoty.storage.dto;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.blogspot.dordenix.oknoty.utils.TimeUtils;

import java.io.Serializable;
import java.util.Calendar;

public final class Task implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable; changing it makes Task objects serialized
	 * earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -2838660418909140115L;

	/**
	 * Thirteen names: a leading "_id" followed by the twelve instance fields in declaration order.
	 */
	public static final String COLUMN_NAMES[] = new String[] { "_id", "id", "createdTime", "notifyTime",
			"repeatUnits", "repeatInterval", "completed", "todo", "originalPhrase", "colorArgb",
			"lastNotifyTime", "customMelody", "voiceEnabled" };

	private String id = null;

	private Calendar createdTime = null;
	private Calendar notifyTime = null;
	private Integer repeatUnits = null;
	private Integer repeatInterval = null;
	private boolean completed = false;

	private String todo = null;
	private String originalPhrase = null;

	private Integer colorArgb = null;
	private Calendar lastNotifyTime = null;

	private String customMelody = null;
	private boolean voiceEnabled = true;

	public Task() {

	}

	/**
	 * Copies field by field in this order. completed goes through setPureCompleted because
	 * setCompleted(true) would overwrite the createdTime just copied with the current time.
	 */
	public Task(Task2 task) {
		setId(task.getId());
		setCreatedTime(task.getCreatedTime());
		setNotifyTime(task.getNotifyTime());
		setRepeatUnits(task.getRepeatUnits());
		setRepeatInterval(task.getRepeatInterval());
		setPureCompleted(task.isCompleted());
		setTodo(task.getTodo());
		setOriginalPhrase(task.getOriginalPhrase());
		setColorArgb(task.getColorArgb());
		setLastNotifyTime(task.getLastNotifyTime());
		setCustomMelody(task.getCustomMelody());
		setVoiceEnabled(task.isVoiceEnabled());
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * A completed task is never overdue, and neither is a task with no notifyTime; otherwise any
	 * notify time earlier than now counts.
	 */
	public boolean isOverdue() {
		return !completed && notifyTime != null && notifyTime.before(Calendar.getInstance());
	}

	/**
	 * Only completed tasks can be obsolete, and null times never count as old. Example: a
	 * completed task created before the diffDays(-2) cutoff but after the diffDays(-7) cutoff is
	 * obsolete only if notifyTime or lastNotifyTime lies before the diffDays(-7) cutoff. Once it
	 * was created before the diffDays(-7) cutoff, it is obsolete whatever its notify times.
	 */
	public boolean isObsolete() {
		final Calendar twoDaysBefore = TimeUtils.diffDays(-2);
		final Calendar aWeekBefore = TimeUtils.diffDays(-7);

		final boolean isCreatedLongTimeAgo = createdTime != null && createdTime.before(twoDaysBefore);
		final boolean isCreatedVeryLongTimeAgo = createdTime != null && createdTime.before(aWeekBefore);
		final boolean isNotifyLongTimeAgo = notifyTime != null && notifyTime.before(aWeekBefore);
		final boolean isLastNotifyLongTimeAgo = lastNotifyTime != null && lastNotifyTime.before(aWeekBefore);

		return completed && (isCreatedVeryLongTimeAgo || (isCreatedLongTimeAgo && (isNotifyLongTimeAgo || isLastNotifyLongTimeAgo)));
	}

	public Calendar getCreatedTime() {
		// Returns a clone, so mutating the result leaves the stored time unchanged; the setter
		// clones for the same reason.
		return createdTime == null ? null : (Calendar) this.createdTime.clone();
	}

	public void setCreatedTime(Calendar createdTime) {
		if (createdTime == null) {
			this.createdTime = null;
		} else {
			this.createdTime = (Calendar) createdTime.clone();
		}
	}

	public Calendar getNotifyTime() {
		return notifyTime == null ? null : (Calendar) notifyTime.clone();
	}

	public void setNotifyTime(Calendar notifyTime) {
		if (notifyTime == null) {
			this.notifyTime = null;
		} else {
			this.notifyTime = (Calendar) notifyTime.clone();
		}
	}

	public Integer getRepeatUnits() {
		return repeatUnits;
	}

	public void setRepeatUnits(Integer repeatUnits) {
		this.repeatUnits = repeatUnits;
	}

	public Integer getRepeatInterval() {
		return repeatInterval;
	}

	public void setRepeatInterval(Integer repeatInterval) {
		this.repeatInterval = repeatInterval;
	}

	public boolean isCompleted() {
		return completed;
	}

	/**
	 * Setting true stamps createdTime with the current time, so the original creation time is
	 * lost. Setting false leaves createdTime as it is.
	 */
	public void setCompleted(boolean completed) {
		this.completed = completed;
		if (completed) {
			// completion time is stored as the creation time
			createdTime = Calendar.getInstance();
		}
	}

	/**
	 * Sets only the flag and never touches createdTime, which is what copying stored state needs.
	 */
	public void setPureCompleted(boolean value) {
		completed = value;
	}

	public String getTodo() {
		return todo;
	}

	public void setTodo(String todo) {
		this.todo = todo;
	}

	public String getOriginalPhrase() {
		return originalPhrase;
	}

	public boolean isVoiceEnabled() {
		return voiceEnabled;
	}

	public void setVoiceEnabled(boolean voiceEnabled) {
		this.voiceEnabled = voiceEnabled;
	}

	public boolean hasSameContent(Task anotherTask) {
		if (this == anotherTask) {
			return true;
		}
		if (anotherTask == null) {
			return false;
		}

		// Two null notify times count as equal, but exactly one null counts as different.
		if ((notifyTime == null && anotherTask.notifyTime != null) || (notifyTime != null && anotherTask.notifyTime == null)) {
			return false;
		}
		// Both times are non-null here; the instants are compared by TimeUtils.sameDateTime rather
		// than Calendar.equals.
		if (notifyTime != null && !TimeUtils.sameDateTime(notifyTime, anotherTask.notifyTime)) {
			return false;
		}

		if (todo != null ? !todo.equals(anotherTask.todo) : anotherTask.todo != null) {
			return false;
		}

		return true;
	}

	/** True only when the app is signed with the expected certificate. */
	public static boolean isMayRouteBuild(Context context) {
		final PackageManager pm = context.getPackageManager();
		if (pm == null) {
			return false;
		}

		final PackageInfo pi;
		try {
			// GET_SIGNATURES is needed for PackageInfo.signatures to be filled in; an unknown
			// package name gives false.
			pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		final Signature[] sigs = pi.signatures;
		if (sigs == null) {
			return false;
		}
		if (sigs.length == 0) {
			return false;
		}

		// Only the first signature is compared, in its hex character form; any further signatures
		// are ignored.
		final String sigStr = sigs[0].toCharsString();

		final boolean mayRouteBuild = sigStr != null && sigStr.equals(
				"30820281308201eaa00302010202044caaea92300d06092a864886f70d0101050500308184310b3009060355040613025255311b301906035504081312526f73746f76736b617961206f626c6173743110300e060355040713074261746169736b31183016060355040a130f446d6974726979204c6f7a656e6b6f31123010060355040b1309446576656c6f706572311830160603550403130f446d6974726979204c6f7a656e6b6f301e170d3130313030353039303632365a170d3335303932393039303632365a308184310b3009060355040613025255311b301906035504081312526f73746f76736b617961206f626c6173743110300e060355040713074261746169736b31183016060355040a130f446d6974726979204c6f7a656e6b6f31123010060355040b1309446576656c6f706572311830160603550403130f446d6974726979204c6f7a656e6b6f30819f300d06092a864886f70d010101050003818d0030818902818100b6f286730f6c35ca5e74486b5352cc2c534baef3f177a75c50d9caaf1aed7a7e63b281f60c783fa615502dcd3e6b51052b16ed4841048f939a6e6c482659f53579672856bad8bf77ea4c3563df7e28cd2e5ab146008590ce87738ec996a52a6594d22596eafdb8f8a4d690a877351e56568c83211027352622154343a2291b570203010001300d06092a864886f70d0101050500038181003ada6e568881e7b6b06a1740ebe397486c5c2adaa1b7c261b15643f6a29294cf5a31e035b0aec88929c8e2b443ac64a4414f23f7bcaff8ceb1a04dc612c5f0db483ed1db5509b5dbcb2e62e2bb7babe31956886ebbc0b788671c4e9795545d7227d9c5483d3e6d746cd0e056be2bd5c7834e6b3c6f050020b85b530856807e23"
		);

		return mayRouteBuild;
	}

	public void setOriginalPhrase(String originalPhrase) {
		this.originalPhrase = originalPhrase;
	}

	public Integer getColorArgb() {
		return colorArgb;
	}

	public void setColorArgb(Integer colorArgb) {
		this.colorArgb = colorArgb;
	}

	public Calendar getLastNotifyTime() {
		return lastNotifyTime == null ? null : (Calendar) lastNotifyTime.clone();
	}

	public void setLastNotifyTime(Calendar lastNotifyTime) {
		if (lastNotifyTime == null) {
			this.lastNotifyTime = null;
		} else {
			this.lastNotifyTime = (Calendar) lastNotifyTime.clone();
		}
	}

	public String getCustomMelody() {
		return customMelody;
	}

	public void setCustomMelody(String customMelody) {
		this.customMelody = customMelody;
	}

	/**
	 * Only id is compared, so tasks with different content but the same id are equal, and two
	 * tasks with null ids are also equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Task that = (Task) o;
		if (id != null ? !id.equals(that.id) : that.id != null) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Matches equals: the hash depends on id alone, and a null id hashes to 0.
		return id != null ? id.hashCode() : 0;
	}

	@SuppressWarnings("nls")
	@Override
	public String toString() {
		// Calendar fields print through Calendar's own toString, and customMelody and voiceEnabled
		// do not appear.
		return "Task{" + "id='" + id + '\'' + ", createdTime=" + createdTime + ", notifyTime=" + notifyTime + ", repeatUnits=" + repeatUnits
				+ ", repeatInterval=" + repeatInterval + ", completed=" + completed + ", todo='" + todo + '\'' + ", originalPhrase='"
				+ originalPhrase + '\'' + ", colorArgb=" + colorArgb + ", lastNotifyTime=" + lastNotifyTime + '}';
	}

}
