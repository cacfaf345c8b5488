/*
 * Holds four times of day as "H:M" strings without leading zeros, with defaults that the Context
 * constructor overrides from stored preferences. Plain getters and setters pass the stored form
 * through unchanged. The long getters pad hour and minutes to two digits, and the short setters
 * strip one leading zero from each. Both conversions split at the first colon.
 */
package com.blogspot.dordenix.oknoty.utils;

import android.content.Context;

public class UserTime {
    /**
     * Defaults are already in short form, for example "13:0" for one in the afternoon.
     */
    private String morningTime = "7:30";
    private String afternoonTime = "13:0";
    private String eveningTime = "19:0";
    private String nightTime = "0:30";

    public UserTime() {
    }

    /**
     * Each preference replaces its default only when it returns non-null.
     */
    public UserTime(Context context) {
        String time = Pref.MORNING_TIME.getAsString(context);
        if (time != null)
            morningTime = time;
        time = Pref.AFTERNOON_TIME.getAsString(context);
        if (time != null)
            afternoonTime = time;
        time = Pref.EVENING_TIME.getAsString(context);
        if (time != null)
            eveningTime = time;
        time = Pref.NIGHT_TIME.getAsString(context);
        if (time != null)
            nightTime = time;
    }

    public String getMorningTime() {
        return morningTime;
    }

    public void setMorningTime(String morningTime) {
        this.morningTime = morningTime;
    }

    public String getAfternoonTime() {
        return afternoonTime;
    }

    public void setAfternoonTime(String afternoonTime) {
        this.afternoonTime = afternoonTime;
    }

    public String getEveningTime() {
        return eveningTime;
    }

    public void setEveningTime(String eveningTime) {
        this.eveningTime = eveningTime;
    }

    public String getNightTime() {
        return nightTime;
    }

    public void setNightTime(String nightTime) {
        this.nightTime = nightTime;
    }

    public String getLongMorningTime() {
        return getLongForm(morningTime);
    }

    /**
     * Accepts the padded form and stores it short, so "07:30" is stored as "7:30"; the other short
     * setters work the same way.
     */
    public void setShortMorningTime(String morningTime) {
        this.morningTime = getShortForm(morningTime);
    }

    public String getLongAfternoonTime() {
        return getLongForm(afternoonTime);
    }

    public void setShortAfternoonTime(String afternoonTime) {
        this.afternoonTime = getShortForm(afternoonTime);
    }

    public String getLongEveningTime() {
        return getLongForm(eveningTime);
    }

    public void setShortEveningTime(String eveningTime) {
        this.eveningTime = getShortForm(eveningTime);
    }

    public String getLongNightTime() {
        return getLongForm(nightTime);
    }

    public void setShortNightTime(String nightTime) {
        this.nightTime = getShortForm(nightTime);
    }

    /**
     * Example: "07:05" gives "7:5", "00:30" gives "0:30", and "10:30" stays as is, because only a
     * two-character part starting with 0 is trimmed. Input without a colon makes indexOf return
     * -1, and substring then throws.
     */
    String getShortForm(String longTime) {
        if (longTime == null)
            return null;
        final int separator = longTime.indexOf(":");
        String hour = longTime.substring(0, separator);
        String minutes = longTime.substring(separator + 1);
        if (hour.length() == 2 && hour.startsWith("0"))
            hour = hour.substring(1);
        if (minutes.length() == 2 && minutes.startsWith("0"))
            minutes = minutes.substring(1);
        return hour + ":" + minutes;
    }

    /**
     * Example: "7:5" gives "07:05" and "13:0" gives "13:00"; parts already two characters long
     * stay unchanged. Like getShortForm, it needs a colon.
     */
    String getLongForm(String shortTime) {
        if (shortTime == null)
            return null;
        final int separator = shortTime.indexOf(":");
        String hour = shortTime.substring(0, separator);
        String minutes = shortTime.substring(separator + 1);
        if (hour.length() == 1)
            hour = "0" + hour;
        if (minutes.length() == 1)
            minutes = "0" + minutes;
        return hour + ":" + minutes;
    }
}
