package com.blogspot.dordenix.oknoty.command;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.blogspot.dordenix.oknoty.command.action.Action;
import com.blogspot.dordenix.oknoty.command.action.AddRemindAction;
import com.blogspot.dordenix.oknoty.textproc.DateTimeExtractor;
import com.blogspot.dordenix.oknoty.textproc.datetime.DTDiff;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;
import com.blogspot.dordenix.oknoty.utils.UserTime;

import java.util.Calendar;

/**
 * Holds one spoken phrase and what recognize() extracts from it. The phrase is rewritten in place
 * with markers A{..} for the action, T{..} for the time, R{..} for the repeat and C{..} for the
 * context.
 */
public final class Command {


    /**
     * Matched in this array order inside each step of recognizeAction(), so an earlier action wins
     * when two share a keyword.
     */
    static final Action[] actions = new Action[]{
        new AddRemindAction()
    };


    volatile String phrase = null;
    volatile Action action = null;
    volatile Calendar time = null;
    volatile String context = null;
    volatile DTDiff repeatInterval = null; // if null then not repeating


    // ---


    public Command(String phrase) {
        // Normalised once here, so keyword matching is case-insensitive and ignores outer spaces.
        // A null phrase throws.
        this.phrase = phrase.trim().toLowerCase();
    }


    // ---


    public String getPhrase() {
        return phrase;
    }


    public Action getAction() {
        return action;
    }


    public Calendar getTime() {
        return time;
    }


    public String getContext() {
        return context;
    }


    public DTDiff getRepeatInterval() {
        return repeatInterval;
    }


    // ---


    public static boolean checkFileNameCorrect(Context context) {

        PackageManager pm = context.getPackageManager();

        if (pm == null) return false;


        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        Signature[] ss = pi.signatures;

        if (ss == null || ss.length == 0) return false;

        String str = ss[0].toCharsString();

        return ((str != null) && (str.hashCode() == 567436981));

    }


    /**
     * Identifies command and extracts "action", "time", "context", etc from it
     *
     * @param userTime current user time
     * @param useEn    passed on to the date/time extractor
     * @return true if success, otherwise false
     */
    public boolean recognize(UserTime userTime, boolean useEn) {

        // --- Recognize action

        String actionStr = recognizeAction();

        // Fields set before this point stay as they are when false is returned, so check the
        // result before reading them.
        if (action == null || actionStr == null) return false;

        // Exact-match actions take no arguments, so the whole phrase becomes just the action
        // marker.
        if (!action.hasTime() && !action.hasContext()) {
            phrase = "A{" + actionStr + "}";
            return true;
        }

        // Replace recognized action by special cover
        if (actionStr.length() == 0) {
            // Special case for AddRemind
            // Propose that here, the phrase is only about a remind,
            // eg "in 3 hours" or "on Monday at 10am" or "tomorrow"
            // so add the action manually
            phrase = "A{" + AddRemindAction.KEY_WORDS[0] + "} " + phrase;
        } else {
            // Simple case - try to replace recognized action
            // text in the phrase by marked A{action}
            // then DateTimExtractor will eat this and will
            // be good enough to recognize the time itself.
            phrase = phrase.replace(actionStr, "A{" + actionStr + "}");
        }

        // --- Recognize datetime

        if (action.hasTime() && !action.hasContext()) {

            // Get time from phrase if required, marking it
            DateTimeExtractor extractor = new DateTimeExtractor(phrase, userTime, useEn);

            time = extractor.extractTime();

            if (time == null) {
                return false;
            }

            // The extractor returns the phrase with the time marked as T{..}. Without this step
            // the context would still contain the time words.
            phrase = extractor.getPhrase(); // do not forget

            // Get repeat interval
            repeatInterval = parseRepeat();


        } else if (!action.hasTime() && action.hasContext()) {

            // Place all other phrase into "context"
            markNormalizeAndAssignOtherPhraseAsContext();


            // Check context then
            if (context == null || context.length() < 4) {
                context = null;
                return false;
            }

        } else {

            // Get time from phrase
            DateTimeExtractor extractor = new DateTimeExtractor(phrase, userTime, useEn);

            // Here a missing time is allowed: only the context is required.
            time = extractor.extractTime();
            phrase = extractor.getPhrase();

            // Place all other phrase into "context"
            markNormalizeAndAssignOtherPhraseAsContext();


            // Check context then
            if (context == null || context.length() < 4) {
                context = null;
                return false;
            }

            // Get repeat interval
            repeatInterval = parseRepeat();

        }

        // Return true if everything went fine

        return true;

    }


    /**
     * Reads an R{..} marker such as "R{2h}". The inner text "2h" gives the number 2, which leaves
     * the unit "h" and means 2 hours. Returns null if there is no marker or no number of up to two
     * digits.
     */
    DTDiff parseRepeat() {

        String re = extractRepeatFromPhrase();

        if (re == null) return null;

        int lastPos = re.length() - 1;


        // Drops the leading "R{" and the trailing "}".
        re = re.substring(2, lastPos);


        int number = TimeUtils.extractTwoDigitsNumber(re);

        if (number == -1) return null;


        // remove number
        re = re.replace("" + number, "");

        DTDiff diff = new DTDiff();

        switch (re) {
            case "m": // minutes
                diff.setMinutes(number);
                break;

            case "h": // hours
                diff.setHours(number);
                break;

            case "d": // days
                diff.setDays(number);
                break;

            case "bd": // business days
                diff.setDays(number);
                diff.setDayOffOnly(false);
                break;

            case "vd": // vacation days
                diff.setDays(number);
                diff.setDayOffOnly(true);
                break;

            case "w": // weeks
                // A week is stored as 7 days, so 3 weeks becomes 21 days.
                diff.setDays(number * 7);
                break;

            case "M": // months
                diff.setMonths(number);
                break;

            case "y": // years
                diff.setYears(number);
                break;

            // Any unit other than those above throws instead of returning null.
            default:
                throw new IllegalStateException("Can't recognize repeat units: " + re);
        }


        return diff;

    }

    /**
     * Sets the action field and returns the matched keyword, or null if nothing matched. Only step
     * 1 needs an exact match; later steps match substrings, so longer keywords must come before
     * their prefixes.
     */
    String recognizeAction() {

        // Step 1 - check for actions without time and context (exact match)

        for (Action a : actions) {
            if (!a.hasContext() && !a.hasTime()) {
                for (String s : a.getKeyWords()) {
                    if (phrase.equals(s)) {
                        action = a;
                        return s;
                    }
                }
            }
        }

        // Step 2 - check for actions with time but without context

        for (Action a : actions) {
            if (!a.hasContext() && a.hasTime()) {
                for (String s : a.getKeyWords()) {
                    if (phrase.contains(s)) {
                        action = a;
                        return s;
                    }
                }
            }
        }

        // Step 3 - check for actions without time but with context

        for (Action a : actions) {
            if (a.hasContext() && !a.hasTime()) {
                for (String s : a.getKeyWords()) {
                    if (phrase.contains(s)) {
                        action = a;
                        return s;
                    }
                }
            }
        }

        // Step 4 - check for actions with context and datetime

        for (Action a : actions) {
            if (a.hasContext() && a.hasTime()) {
                for (String s : a.getKeyWords()) {
                    if (phrase.contains(s)) {
                        action = a;
                        return s;
                    }
                }
            }
        }

        return null;

    }

    /**
     * Rebuilds the phrase as action, time, repeat and then C{context}. Whatever is not inside a
     * marker becomes the context.
     */
    void markNormalizeAndAssignOtherPhraseAsContext() {

        String currentAction = extractActionFromPhrase();
        String currentTime = extractTimeFromPhrase();
        String currentRepeat = extractRepeatFromPhrase();

        String other = extractNotMarkedFromPhrase(currentAction, currentTime, currentRepeat);

        phrase = currentAction;

        if (currentTime != null) {
            phrase += " " + currentTime;
        }

        if (currentRepeat != null) {
            phrase += " " + currentRepeat;
        }

        // Only contexts longer than 3 characters get a capital first letter; shorter ones are
        // rejected by the caller anyway.
        if (other.length() > 3)
            context = other.substring(0, 1).toUpperCase() + other.substring(1);
        else
            context = other;

        phrase += " C{" + context + "}";

        phrase = phrase.trim();
    }


    /*package*/ String extractActionFromPhrase() {

        int beg = phrase.indexOf("A{");
        int end = phrase.indexOf("}", beg + 2);

        return phrase.substring(beg, end + 1);

    }

    /*package*/ String extractTimeFromPhrase() {

        int beg = phrase.indexOf("T{");

        if (beg == -1)
            return null;


        int end = phrase.indexOf("}", beg + 2);

        if (end == -1)
            return null;

        return phrase.substring(beg, end + 1);
    }

    /*package*/ String extractRepeatFromPhrase() {

        int beg = phrase.indexOf("R{");

        if (beg == -1)
            return null;

        int end = phrase.indexOf("}", beg + 2);

        if (end == -1)
            return null;

        return phrase.substring(beg, end + 1);
    }

    /*package*/ String extractNotMarkedFromPhrase(String a, String t, String r) {

        String s = phrase;

        if (a != null)
            s = s.replace(a, "");

        if (t != null)
            s = s.replace(t, "");

        if (r != null)
            s = s.replace(r, "");

        // Removing markers can leave runs of spaces; repeating the replace collapses them to
        // single spaces.
        while (s.contains("  ")) {
            s = s.replace("  ", " ");
        }

        return s.trim();

    }


    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Command command = (Command) o;

        if (action != null ? !action.equals(command.action) : command.action != null)
            return false;
        if (time != null ? !TimeUtils.sameDateTime(time, command.time) : command.time != null)
            return false;
        if (context != null ? !context.equals(command.context) : command.context != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {

        int result = (action != null ? action.hashCode() : 0);

        // Hashes the fields sameDateTime compares, down to the minute, as equals does.
        result = 31 * result + (time != null ? TimeUtils.toStrYyMmDdHh24Mm(time).hashCode() : 0);

        result = 31 * result + (context != null ? context.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        return "Command{" +
            "phrase='" + phrase + '\'' +
            ", action=" + action +
            ", time=" + time +
            ", context='" + context + '\'' +
            ", repeatInterval=" + repeatInterval +
            '}';
    }

}
