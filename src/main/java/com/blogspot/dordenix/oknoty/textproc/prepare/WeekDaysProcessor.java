/*
 * Rewrites Russian week-day words in a text into PREFIX tags carrying a day number, where Sunday
 * is 1 and Saturday is 7. WEEK_DAYS drives the inherited mapText, and UNMAP turns numbers back
 * into words. When getVar finds an A variable and the mapped text holds two or more tags, only the
 * part from "A{name}" on is remapped, and every tag after the first there is turned back into a
 * word, while the text before the marker is kept as given.
 */
package com.blogspot.dordenix.oknoty.textproc.prepare;

import com.blogspot.dordenix.oknoty.textproc.DefaultProcessor;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

public final class WeekDaysProcessor extends DefaultProcessor {

    public static final String PREFIX = "W_";

    /**
     * Keys cover singular case forms and the plural dative form; both the "воскресенье" and
     * "воскресение" spellings map to 1.
     */
    static final Map<String, Object> WEEK_DAYS = new HashMap<>();

    /**
     * Wednesday, Friday and Saturday are restored in their accusative forms ("среду", "пятницу",
     * "субботу"), while the other days use the nominative.
     */
    static final Map<Integer, String> UNMAP = new HashMap<>();

    static {
        // Values follow Calendar day-of-week constants (SUNDAY = 1)
        WEEK_DAYS.put("понедельник", 2);
        WEEK_DAYS.put("понедельника", 2);
        WEEK_DAYS.put("понедельнике", 2);
        WEEK_DAYS.put("понедельнику", 2);
        WEEK_DAYS.put("понедельникам", 2);

        WEEK_DAYS.put("вторник", 3);
        WEEK_DAYS.put("вторника", 3);
        WEEK_DAYS.put("вторнике", 3);
        WEEK_DAYS.put("вторнику", 3);
        WEEK_DAYS.put("вторникам", 3);

        WEEK_DAYS.put("среда", 4);
        WEEK_DAYS.put("среды", 4);
        WEEK_DAYS.put("среде", 4);
        WEEK_DAYS.put("среду", 4);
        WEEK_DAYS.put("средам", 4);

        WEEK_DAYS.put("четверг", 5);
        WEEK_DAYS.put("четверга", 5);
        WEEK_DAYS.put("четверге", 5);
        WEEK_DAYS.put("четвергу", 5);
        WEEK_DAYS.put("четвергам", 5);

        WEEK_DAYS.put("пятница", 6);
        WEEK_DAYS.put("пятницы", 6);
        WEEK_DAYS.put("пятнице", 6);
        WEEK_DAYS.put("пятницу", 6);
        WEEK_DAYS.put("пятницам", 6);

        WEEK_DAYS.put("суббота", 7);
        WEEK_DAYS.put("субботы", 7);
        WEEK_DAYS.put("субботе", 7);
        WEEK_DAYS.put("субботу", 7);
        WEEK_DAYS.put("субботам", 7);

        WEEK_DAYS.put("воскресенье", 1);
        WEEK_DAYS.put("воскресение", 1);
        WEEK_DAYS.put("воскресенья", 1);
        WEEK_DAYS.put("воскресения", 1);
        WEEK_DAYS.put("воскресенью", 1);
        WEEK_DAYS.put("воскресению", 1);
        WEEK_DAYS.put("воскресеньям", 1);
        WEEK_DAYS.put("воскресениям", 1);

        UNMAP.put(2, "понедельник");
        UNMAP.put(3, "вторник");
        UNMAP.put(4, "среду");
        UNMAP.put(5, "четверг");
        UNMAP.put(6, "пятницу");
        UNMAP.put(7, "субботу");
        UNMAP.put(1, "воскресенье");
    }

    @Override
    public String process(String text) {

        String varName = getVar(text, "A");

        if (varName == null) {
            return mapText(text, WEEK_DAYS, PREFIX);
        } else {
            String res = mapText(text, WEEK_DAYS, PREFIX);
            // ~ count mapped week days
            int k = 0, j = -1;
            // Counts PREFIX occurrences in the fully mapped text, restarting each search at j + 1.
            while ((j = res.indexOf(PREFIX, j + 1)) != -1) {
                ++k;
            }
            if (k < 2) {
                return res; // only one week day - ok
            }

            // The left side comes from the original text, so day words before the marker are never
            // mapped in this branch.
            int varAIndex = text.indexOf("A{" + varName + "}");
            String leftside = text.substring(0, varAIndex);
            res = mapText(text.substring(varAIndex), WEEK_DAYS, PREFIX);

            // ~ in the assignment part only the first week day stays mapped, the rest are turned back into words
            j = -1;
            int i = 0;
            // The first tag (i = 1) stays mapped; each later tag is replaced in place, and the
            // search continues from j + 1 in the rewritten string.
            while ((j = res.indexOf(PREFIX, j + 1)) != -1) {
                ++i;
                if (1 < i) {
                    // Every value in WEEK_DAYS is a single digit, so the tag is taken as three
                    // characters: "W_5" gives l = j + 3, c = 5 and the word "четверг".
                    int l = j + PREFIX.length() + 1;
                    int c = TimeUtils.extractOneDigitNumber(res.substring(j, l));
                    String replacement = UNMAP.get(c);
                    res = res.substring(0, j) + replacement + res.substring(l);
                }
            }
            // Joins the untouched left side with the rewritten assignment part.
            return leftside + res;
        }
    }

}
