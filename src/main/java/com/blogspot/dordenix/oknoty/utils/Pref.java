/*
 * Names each app setting as an enum constant that pairs its storage key with a string resource for
 * its title. Each constant reads and writes its value in the app's default SharedPreferences.
 * Nullable typed getters return null when the key is absent, so callers can tell an unset value
 * from a stored zero or false. Writes use apply and return before the disk write finishes, while
 * removals use commit and block until it is done. Static helpers work with arbitrary keys in the
 * same preferences file.
 */
package com.blogspot.dordenix.oknoty.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.blogspot.dordenix.oknoty.R;

import java.util.HashSet;
import java.util.Set;

public enum Pref {

    /* common settings */
    DARK_THEME("DARK_THEME", R.string.set_ui_theme),
    COLOR_ACCENT_IDX("COLOR_ACCENT_IDX", R.string.set_ui_color_accent),
    TASK_ADD_NO_CONFIRM("TASK_ADD_NO_CONFIRM", R.string.set_task_no_confirm),
    AUTODELETE_OBSOLETE("AUTODELETE_OBSOLETE", R.string.set_task_obsolete),
    MORNING_TIME("MORNING_TIME", R.string.set_morning_time),
    AFTERNOON_TIME("AFTERNOON_TIME", R.string.set_afternoon_time),
    EVENING_TIME("EVENING_TIME", R.string.set_evening_time),
    NIGHT_TIME("NIGHT_TIME", R.string.set_night_time),
    NOTIFICATION_URL("NOTIFICATION_URL", R.string.select_melody_ttl),
    SAY_TASK_BY_VOICE("SAY_TASK_BY_VOICE", R.string.set_task_say_by_voice),
    SHOW_NOTY_POPUP("SHOW_NOTY_POPUP", R.string.set_task_show_popup),
    VIBRO_DURING_NOTIFICATION("VIBRO_DURING_NOTIFICATION", R.string.set_task_vibro),
    /**
     * Entries given 0 instead of a string resource have no title and are used only for stored
     * values.
     */
    NO_TASK_RESCHEDULE_COUNTER("NO_TASK_RESCHEDULE_COUNTER", 0),
    NOTY_VOICE_PRE_PHRASE("NOTY_VOICE_PRE_PHRASE", R.string.set_noty_voice_pre_phrase),
    MOVE_TASK_D("MOVE_TASK_D" ,R.string.days),
    MOVE_TASK_H("MOVE_TASK_H", R.string.hours),
    MOVE_TASK_M("MOVE_TASK_M", R.string.mins),
    LAST_BOOT_TS("LAST_BOOT_TS", 0),
    TASK_KILLER_HELP_SHOW_COUNT("TASK_KILLER_HELP_SHOW_COUNT", 0),
    COLOR_FILTER("COLOR_FILTER", 0),
    ADD_COLOR_FILTER("ADD_COLOR_FILTER", 0),
    EMOJI_RECOGNITION("EMOJI_RECOGNITION", R.string.set_emoji_recognition),
    NOISY_NOTIFICATION("NOISY_NOTIFICATION", R.string.set_task_noisy),
    TODO_REPEAT_INT("TODO_REPEAT_INT", 0),
    TODO_REPEAT_UNITS("TODO_REPEAT_UNITS", 0),
    WIFE_DISMISS_COUNTER("WIFE_DISMISS_COUNTER", 0),
    WORK_AS_ALARM("WORK_AS_ALARM", R.string.set_alarm_mode),
    LIST_HEADER_1("LIST_HEADER_1", R.string.commands_header),
    LIST_HEADER_2("LIST_HEADER_2", R.string.commands_header_color_1),
    LIST_HEADER_3("LIST_HEADER_3", R.string.commands_header_color_2),
    LIST_HEADER_4("LIST_HEADER_4", R.string.commands_header_color_3),
    LIST_HEADER_5("LIST_HEADER_5", R.string.commands_header_color_4),
    LIST_HEADER_6("LIST_HEADER_6", R.string.commands_header_color_5),
    LIST_HEADER_7("LIST_HEADER_7", R.string.commands_header_color_6),
    CHINESE_PHONE_WARN_SHOWED("CHINESE_PHONE_WARN_SHOWED", 0),
    LAST_ACTIVE_TAB("LAST_ACTIVE_TAB", 0);

    /**
     * This string is the exact SharedPreferences key, so changing it leaves values already stored
     * under the old key unreachable.
     */
    private String key = null;
    private Integer nameResId = null;

    Pref(String key, Integer nameResId) {
        this.key = key;
        this.nameResId = nameResId;
    }

    public String getKey() {
        return key;
    }

    /**
     * For entries whose nameResId is 0, getString finds no resource and throws
     * Resources.NotFoundException.
     */
    public String getTitle(Context context) {
        return context.getString(nameResId);
    }

    /**
     * True whatever type is stored, so a typed getter called after it still throws
     * ClassCastException if the key holds a different type.
     */
    public boolean hasValue(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.contains(getKey());
    }

    public String getAsString(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(getKey(), null);
    }

    public Set<String> getAsStringSet(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Copies the set because SharedPreferences does not allow the returned instance to be
        // modified. An absent key yields an empty set, never null.
        return new HashSet<>(pref.getStringSet(getKey(), new HashSet<String>()));
    }

    public Integer getAsInt(Context context) {
        if (hasValue(context)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // The default 0 is never returned here, since the key's presence was checked first.
            return pref.getInt(getKey(), 0);
        } else {
            return null;
        }
    }

    /**
     * For example, an unset key with defValue 5 returns 5, while a stored 0 returns 0.
     */
    public int getAsInt(Context context, int defValue) {
        Integer result = getAsInt(context);
        if (result == null) {
            return defValue;
        } else {
            return result;
        }
    }

    public Long getAsLong(Context context) {
        if (hasValue(context)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            return pref.getLong(getKey(), 0);
        } else {
            return null;
        }
    }

    public Float getAsFloat(Context context) {
        if (hasValue(context)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            return pref.getFloat(getKey(), 0f);
        } else {
            return null;
        }
    }

    public Boolean getAsBool(Context context) {
        if (hasValue(context)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            return pref.getBoolean(getKey(), false);
        } else {
            return null;
        }
    }

    /**
     * Unlike getAsBool, an absent key gives false instead of null.
     */
    public boolean getAsBoolOrFalse(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(getKey(), false);
    }

    /**
     * An absent key counts as true, for settings that are on until the user turns them off.
     */
    public boolean getAsBoolOrTrue(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(getKey(), true);
    }

    /**
     * Each call starts a new editor, so its changes are stored only once apply or commit is called
     * on it.
     */
    static SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.edit();
    }

    public void remove(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(getKey());
        // commit writes synchronously, so the key is gone from disk when this returns.
        editor.commit();
    }

    /**
     * Custom keys share the file with enum keys, so a custom key equal to an enum key string
     * overwrites that setting.
     */
    public static void putCustomString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(key, value);
        editor.apply();
    }

    public static String getCustomString(Context context, String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(key, null);
    }

    public static void removeCustom(Context context, String key) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(key);
        editor.commit();
    }

    public void putString(String value, Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(getKey(), value);
        editor.apply();
    }

    public void putStringSet(Set<String> value, Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        // Stores a copy, so later changes to the caller's set do not alter the pending or stored
        // value.
        editor.putStringSet(getKey(), new HashSet<>(value));
        editor.apply();
    }

    public void putInt(int value, Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(getKey(), value);
        editor.apply();
    }

    public void putLong(long value, Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(getKey(), value);
        editor.apply();
    }

    public void putFloat(float value, Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putFloat(getKey(), value);
        editor.apply();
    }

    public void putBool(boolean value, Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(getKey(), value);
        editor.apply();
    }

    /**
     * Clears every key in the default preferences, including custom keys written through
     * putCustomString.
     */
    public static void removeAll(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.clear();
        editor.commit();
    }
}
