/*
 * Carries the same task data as Task, but keeps every time as a Long millisecond count instead of
 * a Calendar. Setters reduce each incoming Calendar to its instant, and getters build a fresh
 * Calendar from the stored number. The Task-taking constructor converts in one direction and
 * Task's Task2 constructor converts back, so a round trip keeps each instant but not the
 * Calendar's time zone.
 */
package com.blogspot.dordenix.oknoty.storage.dto;

import java.io.Serializable;
import java.util.Calendar;

public final class Task2 implements Serializable {

	/**
	 * Fixed so that serialized Task2 objects stay readable; changing it breaks deserialization of
	 * copies stored earlier.
	 */
	private static final long serialVersionUID = -555660418909140555L;

	private String id = null;

	/** Times are stored as milliseconds since epoch. */
	private Long createdTime = null;
	private Long notifyTime = null;
	private Integer repeatUnits = null;
	private Integer repeatInterval = null;
	private boolean completed = false;

	private String todo = null;
	private String originalPhrase = null;

	private Integer colorArgb = null;
	private Long lastNotifyTime = null;

	private String customMelody = null;
	private boolean voiceEnabled = true;

	public Task2() {
	}

	/**
	 * Copies field by field; unlike Task, setCompleted here has no side effect, so the flag and
	 * createdTime are copied as they are.
	 */
	public Task2(Task task) {
		setId(task.getId());
		setCreatedTime(task.getCreatedTime());
		setNotifyTime(task.getNotifyTime());
		setRepeatUnits(task.getRepeatUnits());
		setRepeatInterval(task.getRepeatInterval());
		setCompleted(task.isCompleted());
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

	public Calendar getCreatedTime() {
		if (createdTime == null) {
			return null;
		}
		// A new Calendar in the default zone and locale is built on each call, so only the instant
		// survives. For example, a stored 86400000 gives a calendar one day after the epoch.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(createdTime);
		return cal;
	}

	public void setCreatedTime(Calendar createdTime) {
		if (createdTime == null) {
			this.createdTime = null;
		} else {
			// Only the instant is stored, so later changes to the passed Calendar do not affect
			// this object.
			this.createdTime = createdTime.getTimeInMillis();
		}
	}

	public Calendar getNotifyTime() {
		if (notifyTime == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(notifyTime);
		return cal;
	}

	public void setNotifyTime(Calendar notifyTime) {
		if (notifyTime == null) {
			this.notifyTime = null;
		} else {
			this.notifyTime = notifyTime.getTimeInMillis();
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

	public void setCompleted(boolean completed) {
		this.completed = completed;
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
		if (lastNotifyTime == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(lastNotifyTime);
		return cal;
	}

	public void setLastNotifyTime(Calendar lastNotifyTime) {
		if (lastNotifyTime == null) {
			this.lastNotifyTime = null;
		} else {
			this.lastNotifyTime = lastNotifyTime.getTimeInMillis();
		}
	}

	public String getCustomMelody() {
		return customMelody;
	}

	public void setCustomMelody(String customMelody) {
		this.customMelody = customMelody;
	}

	public boolean isVoiceEnabled() {
		return voiceEnabled;
	}

	public void setVoiceEnabled(boolean voiceEnabled) {
		this.voiceEnabled = voiceEnabled;
	}


	/**
	 * Only id is compared, so two Task2 objects with null ids are equal, and hashCode follows the
	 * same rule.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Task2 that = (Task2) o;
		if (id != null ? !id.equals(that.id) : that.id != null) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	@SuppressWarnings("nls")
	@Override
	public String toString() {
		// Times print as raw millisecond numbers, and the label reads "Task" just like the
		// Calendar-based class.
		return "Task{" + "id='" + id + '\'' + ", createdTime=" + createdTime + ", notifyTime=" + notifyTime + ", repeatUnits=" + repeatUnits
				+ ", repeatInterval=" + repeatInterval + ", completed=" + completed + ", todo='" + todo + '\'' + ", originalPhrase='"
				+ originalPhrase + '\'' + ", colorArgb=" + colorArgb + ", lastNotifyTime=" + lastNotifyTime + '}';
	}
}
