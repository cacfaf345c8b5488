package com.blogspot.dordenix.oknoty.textproc.date.approximate;

import com.blogspot.dordenix.oknoty.textproc.DefaultProcessor;
import com.blogspot.dordenix.oknoty.textproc.datetime.DTDiff;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Date processor (approximate result string in a form yyyy-mm-dd)
 *
 * Recognizes known words (today, tomorrow, ...), month with year, month, year and day of week.
 */
public final class AppExactDateProcessor extends DefaultProcessor {

    public static final String regExp01 = "W_(\\d){1}"; // Понедельник | Вторник | Среда | Четверг | Пятница | Суббота | Воскресенье
    public static final String regExp02 = "M_(\\d){1,2}"; // Январь Февраль Март Апрель Май Июнь Июль Август Сентябрь Октябрь Ноябрь Декабрь

    public static final String regExp03 = "\\d{4} год[^\\s]{0,1}"; // 1999 год | года

    public static final String regExp09 = "M_\\d{1,2} \\d{4} год[^\\s]{0,1}"; // Октябрь 1999 год | года

    /** Hash map with matches vs. appropriate values */
    final Map<String, Object> DELTA = new HashMap<String, Object>();

    {
        DELTA.put("сегодня", var(TimeUtils.getNowYyyyMmDd()));
        DELTA.put("завтра", var(TimeUtils.toStrYyMmDd(TimeUtils.diffDays(1))));
        DELTA.put("послезавтра", var(TimeUtils.toStrYyMmDd(TimeUtils.diffDays(2))));
        DELTA.put("после завтра", var(TimeUtils.toStrYyMmDd(TimeUtils.diffDays(2))));
    }

    public static final String VAR = "TDE";

    @Override
    public String process(String text) {

        // replace all known
        text = mapText(text, DELTA, VAR);

        // get in month/year
        String strMatch = containsRegExp(regExp09, text);
        if (strMatch != null) {
            text = text.replace(strMatch, "");
            DTDiff dtDiff = TimeUtils.fromMmYyyy(strMatch);
            // Month with year resolves to day 3 of that month at 13:00.
            return setVar(text, VAR, TimeUtils.toStrYyMmDd(TimeUtils.time(dtDiff.getYears(), dtDiff.getMonths(), 3, 13, 0)));
        }

        // Order matters: the month-with-year pattern must be tried before the bare month pattern,
        // otherwise "M_n" would be consumed and the year left behind.
        strMatch = containsRegExp(regExp02, text);
        if (strMatch != null) {
            text = text.replace(strMatch, "");
            int month = TimeUtils.extractTwoDigitsNumber(strMatch);
            // The first pattern that matches wins and returns at once, so a weekday token later in
            // the text is ignored.
            return setVar(text, VAR, TimeUtils.toStrYyMmDd(TimeUtils.nearestMonth(month)));
        }

        strMatch = containsRegExp(regExp03, text);
        if (strMatch != null) {
            text = text.replace(strMatch, "");
            int year = TimeUtils.extract4DigitsNumber(strMatch);
            return setVar(text, VAR, TimeUtils.toStrYyMmDd(TimeUtils.nearestYear(year)));
        }

        strMatch = containsRegExp(regExp01, text);
        if (strMatch != null) {
            text = text.replace(strMatch, "");
            int week = TimeUtils.extractOneDigitNumber(strMatch);
            return getWeek(text, week);
        }
        

        return text;
    }


    /**
     * Steps forward one day at a time from cal13() until DAY_OF_WEEK equals week; loops at most
     * six times for a valid Calendar weekday value, forever for any other value.
     */
    String getWeek(String text, int week) {
        Calendar cal = TimeUtils.cal13();
        for (;;) {
            if (cal.get(Calendar.DAY_OF_WEEK) != week) {
                cal.add(Calendar.DAY_OF_WEEK, 1);  //increment
            }
            else {
                break;
            }
        }
        return setVar(text, VAR, TimeUtils.toStrYyMmDd(cal));
    }


}
