/*
 * Finds a Russian repeat phrase in reminder text, removes or rewrites it, and stores an interval
 * code under variable R. process tries the patterns in a fixed order and acts only on the first
 * that matches. The inherited containsRegExp supplies the matched text and setVar attaches the
 * code. Counts are read back from the match with TimeUtils. Codes join a count with a unit: m, h,
 * d, bd, vd, w, M or y.
 */
package com.blogspot.dordenix.oknoty.textproc.repeat;

import com.blogspot.dordenix.oknoty.textproc.DefaultProcessor;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;

/**
 * Repeat processor
 */
public class RepeatProcessor extends DefaultProcessor {

    public static final String VAR = "R";

    /**
     * Every pattern starts with an optional "повторя…" or "напомина…" word, so that verb is
     * removed along with the interval.
     */
    public static final String regExp01 = "(повторя[^\\s]{1,4} |напомина[^\\s]{1,3} ){0,1}кажд[^\\s]{2} \\d{1,2} минут[^\\s]{0,1}";
    public static final String regExp02 = "(повторя[^\\s]{1,4} |напомина[^\\s]{1,3} ){0,1}каждый (час|1:00)";
    public static final String regExp03 = "(повторя[^\\s]{1,4} |напомина[^\\s]{1,3} ){0,1}кажд[^\\s]{2} \\d{1,2}( час[^\\s]{0,2}|:00)";
    public static final String regExp04 = "(повторя[^\\s]{1,4} |напомина[^\\s]{1,3} ){0,1}(каждый день|ежедневно)";
    public static final String regExp05 = "(повторя[^\\s]{1,4} |напомина[^\\s]{1,3} ){0,1}каждый (будний|рабочий) день";
    public static final String regExp06 = "(повторя[^\\s]{1,4} |напомина[^\\s]{1,3} ){0,1}каждый выходной день";
    public static final String regExp07 = "(повторя[^\\s]{1,4} |напомина[^\\s]{1,3} ){0,1}кажд[^\\s]{2} \\d{1,2}( будн[^\\s]{2}| выходн[^\\s]{2}){0,1} д[^\\s]{0,1}н[^\\s]{1,2}";
    public static final String regExp08 = "(повторя[^\\s]{1,4} |напомина[^\\s]{1,3} ){0,1}(каждую неделю|еженедельно)";
    public static final String regExp09 = "(повторя[^\\s]{1,4} |напомина[^\\s]{1,3} ){0,1}кажд[^\\s]{2} \\d{1,2} недел[^\\s]{1}";
    public static final String regExp10 = "(повторя[^\\s]{1,4} |напомина[^\\s]{1,3} ){0,1}(кажд[^\\s]{2,3} месяц[^\\s]{0,2}|ежемесячно)";
    public static final String regExp11 = "(повторя[^\\s]{1,4} |напомина[^\\s]{1,3} ){0,1}кажд[^\\s]{2} \\d{1,2} месяц[^\\s]{0,2}";
    public static final String regExp12 = "(повторя[^\\s]{1,4} |напомина[^\\s]{1,3} ){0,1}(каждый год|ежегодно)";
    public static final String regExp13 = "(повторя[^\\s]{1,4} |напомина[^\\s]{1,3} ){0,1}(кажд[^\\s]{2}|по) W_(\\d){1}";
    public static final String regExp14 = "(повторя[^\\s]{1,4} |напомина[^\\s]{1,3} ){0,1}(кажд[^\\s]{2} утро|по утрам)";
    public static final String regExp15 = "(повторя[^\\s]{1,4} |напомина[^\\s]{1,3} ){0,1}(кажд[^\\s]{2} вечер|по вечерам)";
    public static final String regExp16 = "(повторя[^\\s]{1,4} |напомина[^\\s]{1,3} ){0,1}(кажд[^\\s]{2} ночь|по ночам)";
    public static final String regExp17 = "(повторя[^\\s]{1,4} |напомина[^\\s]{1,3} ){0,1}кажд[^\\s]{2} [^-\\s]+ [^-\\s]+ месяц[^\\s]{0,2}";

    @Override
    public String process(String s) {
        // A null input gives null, and no variable is set.
        if (s == null) return null;
        String res;

        // For "каждые 15 минут" the code is "15m". String.replace deletes every literal occurrence
        // of the matched text, not only the first.
        if ((res=containsRegExp(regExp01, s))!=null)
            return setVar(s.replace(res, ""), VAR, TimeUtils.extractTwoDigitsNumber(res) + "m");

        // "каждый 1:00" also matches this pattern and gives "1h".
        if ((res=containsRegExp(regExp02, s))!=null)
            return setVar(s.replace(res, ""), VAR, "1h");

        // For "каждые 2 часа" the code is "2h".
        if ((res=containsRegExp(regExp03, s))!=null)
            return setVar(s.replace(res, ""), VAR, TimeUtils.extractTwoDigitsNumber(res) + "h");

        if ((res=containsRegExp(regExp04, s))!=null)
            return setVar(s.replace(res, ""), VAR, "1d");

        if ((res=containsRegExp(regExp05, s))!=null)
            return setVar(s.replace(res, ""), VAR, "1bd");

        if ((res=containsRegExp(regExp06, s))!=null)
            return setVar(s.replace(res, ""), VAR, "1vd");

        // A weekday token (W_ plus one digit) is kept as "в W_n" with a weekly code. For example,
        // "по W_3" becomes "в W_3" with "7d". This check runs before the day-count pattern
        // regExp07.
        if ((res=containsRegExp(regExp13, s))!=null)
            return setVar(s.replace(res, "в W_" + TimeUtils.extractOneDigitNumber(res)), VAR, "7d");

        // Morning, evening and night phrases leave a single time-of-day word in the text and
        // repeat daily.
        if ((res=containsRegExp(regExp14, s))!=null)
            return setVar(s.replace(res, "утром"), VAR, "1d");

        if ((res=containsRegExp(regExp15, s))!=null)
            return setVar(s.replace(res, "вечером"), VAR, "1d");

        if ((res=containsRegExp(regExp16, s))!=null)
            return setVar(s.replace(res, "ночью"), VAR, "1d");

        // A count of days takes an optional type letter. "каждые 2 будних дня" gives "2bd", a
        // "выходн" word gives "v", and otherwise the result is plain "2d".
        if ((res=containsRegExp(regExp07, s))!=null)
            return setVar(s.replace(res, ""), VAR, "" + TimeUtils.extractTwoDigitsNumber(res) +
                    (res.contains("будн")? "b" : (res.contains("выходн")? "v" : "")) + "d");

        if ((res=containsRegExp(regExp08, s))!=null)
            return setVar(s.replace(res, ""), VAR, "1w");

        if ((res=containsRegExp(regExp09, s))!=null)
            return setVar(s.replace(res, ""), VAR, TimeUtils.extractTwoDigitsNumber(res) + "w");

        if ((res=containsRegExp(regExp10, s))!=null)
            return setVar(s.replace(res, ""), VAR, "1M");

        if ((res=containsRegExp(regExp11, s))!=null)
            return setVar(s.replace(res, ""), VAR, TimeUtils.extractTwoDigitsNumber(res) + "M");

        if ((res=containsRegExp(regExp17, s))!=null){
            // keep the words between the "every" word and the end of the "month" word
            int start = res.indexOf(" ", res.indexOf(" кажд") + 1);
            // Trace for "каждое первое число месяца": there is no leading space, so indexOf("
            // кажд") is -1 and the search starts at 0, making start 6. No space follows "месяца",
            // so end is -1.
            int end = res.indexOf(" ", res.indexOf(" месяц") + 1);
            // In that trace the kept text is " первое число месяца", with its leading space, and R
            // becomes "1M".
            return setVar(s.replace(res, res.substring(start, end != -1 ? end : res.length())),
                          VAR, "1M");
        }

        // The yearly check comes after every other pattern.
        if ((res=containsRegExp(regExp12, s))!=null)
            return setVar(s.replace(res, ""), VAR, "1y");

        // If no pattern matched, the text is returned unchanged.
        return s;
    }

}
