/*
 * Resolves Russian date phrases in a text into a single date marker named by VAR. process first
 * replaces fixed words such as today and tomorrow through DELTA and mapText. When the action
 * variable A is set and this yields several dates, it narrows the mapping to the part from the
 * action marker on. It then tries the regular expressions in a fixed order: the first that matches
 * is cut out of the text, and setVar puts in its place a date computed from the match and
 * formatted by TimeUtils.toStrYyMmDd. getWeek, getMonth and getYear step a calendar forward one
 * day at a time from TimeUtils.cal13() to a target weekday, first of month or first of year.
 */
package com.blogspot.dordenix.oknoty.textproc.date;

import com.blogspot.dordenix.oknoty.textproc.DefaultProcessor;
import com.blogspot.dordenix.oknoty.textproc.datetime.DTDiff;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public final class ExactDateProcessor extends DefaultProcessor {
    public static final String VAR = "TDE";

    /**
     * W_ plus a digit stands for a weekday token and M_ plus one or two digits for a month token.
     * When several patterns match, the order of the checks in process decides which wins, so a
     * longer pattern such as regExp13 is tried before its prefix regExp12.
     */
    public static final String regExp01 = "((в|во) ){1}W_(\\d){1}";
    public static final String regExp02 = "(в ){1}M_(\\d){1,2}";
    public static final String regExp03 = "(в ){1}\\d{4} год[^\\s]{0,1}";
    public static final String regExp04 = "(в ){0,1}\\d{4} год[^\\s]{0,1} \\d{1,2} M_\\d{1,2}";
    public static final String regExp05 = "(в ){0,1}\\d{4} год[^\\s]{0,1} в M_\\d{1,2}";
    public static final String regExp06 = "\\d{1,2} M_\\d{1,2}";
    public static final String regExp07 = "(по ){0,1}\\d{1,2} числ[^\\s]{1,2}";
    public static final String regExp08 = "\\d{1,2} M_\\d{1,2} \\d{4} год[^\\s]{0,1}";
    public static final String regExp09 = "(в ){1}M_\\d{1,2} \\d{4} год[^\\s]{0,1}";
    public static final String regExp10 = "((в|во) ){0,1}\\d{1} W_(\\d){1} M_\\d{1,2}";
    public static final String regExp11 = "((в|во) ){0,1}\\d{1} W_(\\d){1} M_\\d{1,2} \\d{4} год[^\\s]{0,1}";
    public static final String regExp12 = "((в|во) ){0,1}\\d{1} неделю M_\\d{1,2}";
    public static final String regExp13 = "((в|во) ){0,1}\\d{1} неделю M_\\d{1,2} \\d{4} год[^\\s]{0,1}";
    public static final String regExp14 = "((в|во) ){0,1}последн[^\\s]{2} W_(\\d){1} месяц[^\\s]{0,2}";
    public static final String regExp14a = "((в|во) ){0,1}[1234] W_(\\d){1} месяц[^\\s]{0,2}";
    public static final String regExp15 = "((на|в) ){0,1}следующ[^\\s]{1,3} год[^\\s]{0,1}";
    public static final String regExp16 = "((в|во) ){1}W_(\\d){1} (на ){0,1}следующей недел[^\\s]{1}";
    public static final String regExp17 = "(на ){0,1}следующей недел[^\\s]{1} ((в|во) ){1}W_(\\d){1}";
    public static final String regExp18 = "(в ){0,1}следующ[^\\s]{2} W_(\\d){1}";
    public static final String regExp18a = "(на ){0,1}следующей недел[^\\s]{1}";
    public static final String regExp19 = "(в ){0,1}следующе[^\\s]{1,2} месяц[^\\s]{1}";
    public static final String regExp20 = "((в|на) ){0,1}следующе[^\\s]{1,2} год[^\\s]{1}";
    public static final String regExp21 = "((на |в ){0,1}эт[^\\s]{1,2}|(в ){0,1}ближайш[^\\s]{2}) выходн[^\\s]{2}";
    public static final String regExp22 = "((на ){0,1}следующ[^\\s]{2}|через) выходн[^\\s]{2}";

    /**
     * The dates are computed once, when the instance is created, not on each call to process.
     */
    final Map<String, Object> DELTA = new HashMap<>();
    {
        DELTA.put("сегодня", var(TimeUtils.getNowYyyyMmDd()));
        DELTA.put("сего", var(TimeUtils.getNowYyyyMmDd()));
        DELTA.put("завтра", var(TimeUtils.toStrYyMmDd(TimeUtils.diffDays(1))));
        DELTA.put("послезавтра", var(TimeUtils.toStrYyMmDd(TimeUtils.diffDays(2))));
        DELTA.put("после завтра", var(TimeUtils.toStrYyMmDd(TimeUtils.diffDays(2))));
    }
    @Override
    public String process(String text) {

        final String action = getVar(text, "A");
        String str;
        if (action != null) {
            str = mapText(text, DELTA, ExactDateProcessor.VAR);

            int count = 0;
            int pos = -1;
            // Counts rendered date markers by scanning for VAR followed by '{'; starting each
            // search at pos + 1 finds every occurrence.
            while ((pos = str.indexOf(ExactDateProcessor.VAR + "{", pos + 1)) != -1) {
                count++;
            }
            // several dates found: map only the part starting at the action marker
            if (count >= 2) {
                // Assumes the action marker A{action} is present in text verbatim; if indexOf
                // returns -1, substring(0, sp) throws.
                int sp = text.indexOf("A{" + action + "}");

                String errorPart = text.substring(0, sp);
                String correctPart = mapText(text.substring(sp), DELTA, ExactDateProcessor.VAR);

                pos = -1;
                int count2 = 0;
                while ((pos = correctPart.indexOf(ExactDateProcessor.VAR + "{", pos + 1)) != -1) {
                    count2++;
                }
                // The split mapping is kept only if the part from the action marker on still
                // yields at least one date; otherwise the fully mapped text stands.
                if (count2 != 0) {
                    str = errorPart + correctPart;
                }
            }
        } else {

            str = mapText(text, DELTA, ExactDateProcessor.VAR);
        }

        // The next-year phrase is replaced in place by a numeric year followed by 'года', and
        // matching goes on instead of returning, so later patterns that carry a year can pick it
        // up.
        String t = containsRegExp(regExp15, str);
        if (t != null) {
            str = str.replace(t, TimeUtils.nextYear().get(Calendar.YEAR) + " года");
        }

        t = containsRegExp(regExp16, str);
        if (t != null) {
            // The only digit in the match is the weekday, so extractOneDigitNumber yields it;
            // weekNum 1 gives that weekday after the next Monday.
            return getWeek(str.replace(t, ""), TimeUtils.extractOneDigitNumber(t), 1);
        }
        t = containsRegExp(regExp17, str);
        if (t != null) {
            return getWeek(str.replace(t, ""), TimeUtils.extractOneDigitNumber(t), 1);
        }
        t = containsRegExp(regExp18a, str);
        if (t != null) {
            // With no weekday given, "next week" resolves to the Monday of the next week.
            return getWeek(str.replace(t, ""), Calendar.MONDAY, 1);
        }

        t = containsRegExp(regExp21, str);
        if (t != null) {
            // weekNum 0 picks the nearest Saturday, today included; 1 picks the Saturday after the
            // next Monday.
            return getWeek(str.replace(t, ""), Calendar.SATURDAY, 0);
        }
        t = containsRegExp(regExp22, str);
        if (t != null) {
            return getWeek(str.replace(t, ""), Calendar.SATURDAY, 1);
        }

        // Next month resolves through getMonth to the 1st of the coming month.
        t = containsRegExp(regExp19, str);
        if (t != null) {
            return getMonth(str.replace(t, ""), 1);
        }

        // Next year resolves through getYear to day 1 of the coming year.
        t = containsRegExp(regExp20, str);
        if (t != null) {
            return getYear(str.replace(t, ""), 1);
        }

        // Checked before regExp12, which matches a prefix of the same text. The DTDiff days field
        // carries the week number here. Counting starts from the 1st, and each week past the first
        // adds seven days, so week 3 gives the 15th.
        t = containsRegExp(regExp13, str);
        if (t != null) {
            String strx = str.replace(t, "");
            DTDiff tDiff = TimeUtils.fromDdMmYyyy(t);
            Calendar calendar = TimeUtils.time(tDiff.getYears(), tDiff.getMonths(), 1, 13, 0);
            int weekNum = tDiff.getDays();
            int weekCnt = 1;
            for(;weekCnt != weekNum; weekCnt++){
                calendar.add(Calendar.DATE, 7);
            }
            return setVar(strx, ExactDateProcessor.VAR, TimeUtils.toStrYyMmDd(calendar));
        }

        // Gives the last given weekday of the current month. It is tried before regExp14a, which
        // also pairs a weekday with 'месяц'.
        t = containsRegExp(regExp14, str);
        if (t != null) {
            return setVar(str.replace(t, ""), ExactDateProcessor.VAR,
                    TimeUtils.toStrYyMmDd(TimeUtils.getLastWeekDayOfCurMonth(TimeUtils.extractOneDigitNumber(t))));
        }
        // The first digit in the match is the ordinal 1 to 4. The weekday is the digit after W_,
        // hence the second extraction on the substring from W_.
        t = containsRegExp(regExp14a, str);
        if (t != null) {
            return setVar(str.replace(t, ""), ExactDateProcessor.VAR,
                    TimeUtils.toStrYyMmDd(TimeUtils.getWeekDayOfCurMonth(TimeUtils.extractOneDigitNumber(t), TimeUtils.extractOneDigitNumber(t.substring(t.indexOf("W_"))))));
        }
        t = containsRegExp(regExp12, str);
        if (t != null) {
            String strx = str.replace(t, "");
            DTDiff tDiff = TimeUtils.fromDdMm(t);
            Calendar calendar = TimeUtils.time(TimeUtils.cal().get(Calendar.YEAR), tDiff.getMonths(), 1, 13, 0);
            int weekNum = tDiff.getDays();
            // If the result is before TimeUtils.cal(), the calendar is reset to the 1st of the
            // same month a year on and the weeks are added again. That pass lands in the future,
            // so the loop ends.
            do {
                int weekCnt = 1;
                for(;weekCnt != weekNum; weekCnt++){
                    calendar.add(Calendar.DATE, 7);
                }

                boolean repeat = false;
                if(calendar.before(TimeUtils.cal())){
                    calendar.set(Calendar.DATE,1);
                    calendar.set(Calendar.MONTH, tDiff.getMonths());
                    calendar.add(Calendar.YEAR, 1);
                    repeat = true;
                }
                if(!repeat) break;
            } while(true);
            return setVar(strx, ExactDateProcessor.VAR, TimeUtils.toStrYyMmDd(calendar));
        }
        // A month and year with no day resolve to the 3rd of that month at 13:00, as regExp05
        // does.
        t = containsRegExp(regExp09, str);
        if (t != null) {
            String strx = str.replace(t, "");

            DTDiff tDiff = TimeUtils.fromMmYyyy(t);
            return setVar(strx, ExactDateProcessor.VAR,
                    TimeUtils.toStrYyMmDd(TimeUtils.time(tDiff.getYears(), tDiff.getMonths(),3, 13, 0)));
        }
        // A full day, month and year; tried before regExp06, which matches its first part.
        t = containsRegExp(regExp08, str);
        if (t != null) {
            String strx = str.replace(t, "");
            DTDiff tDiff = TimeUtils.fromDdMmYyyy(t);
            return setVar(strx, ExactDateProcessor.VAR,
                    TimeUtils.toStrYyMmDd(TimeUtils.time(tDiff.getYears(), tDiff.getMonths(), tDiff.getDays(),13, 0)));
        }

        // Year then 'в' and month; checked before regExp02 and regExp03, which would match parts
        // of it.
        t = containsRegExp(regExp05, str);
        if (t != null) {
            String strx = str.replace(t, "");
            DTDiff tDiff = TimeUtils.fromYyyyMm(t);
            return setVar(strx, ExactDateProcessor.VAR,
                    TimeUtils.toStrYyMmDd(TimeUtils.time(tDiff.getYears(),tDiff.getMonths(), 3, 13, 0)));

        }
        // Runs after regExp09 and regExp05, whose text also contains 'в M_' and would otherwise be
        // taken by this shorter pattern.
        t = containsRegExp(regExp02, str);
        if (t != null) {
            return setVar(str.replace(t, ""), ExactDateProcessor.VAR,
                    TimeUtils.toStrYyMmDd(TimeUtils.nearestMonth(TimeUtils.extractTwoDigitsNumber(t))));
        }

        // fromYyyyDdMm reads year, day and month in that order from the match.
        t = containsRegExp(regExp04, str);
        if (t != null) {
            String strx = str.replace(t, "");

            DTDiff tDiff = TimeUtils.fromYyyyDdMm(t);
            return setVar(strx, ExactDateProcessor.VAR,
                    TimeUtils.toStrYyMmDd(TimeUtils.time(tDiff.getYears(), tDiff.getMonths(), tDiff.getDays(), 13 ,0)));
        }
        t = containsRegExp(regExp03, str);
        if (t != null) {
            return setVar(str.replace(t, ""), ExactDateProcessor.VAR,
                    TimeUtils.toStrYyMmDd(TimeUtils.nearestYear(TimeUtils.extract4DigitsNumber(t))));
        }

        // Tried after regExp04 and regExp08, which contain the same day-month text. The date is
        // set in the current year at 13:00 and moved on a year at a time while it is before
        // TimeUtils.cal(), so a day and month already past this year give next year's date.
        t = containsRegExp(regExp06, str);
        if (t != null) {
            String strx = str.replace(t, "");
            DTDiff tDiff = TimeUtils.fromDdMm(t);
            Calendar calendar = TimeUtils.time(TimeUtils.cal().get(Calendar.YEAR), tDiff.getMonths(), tDiff.getDays(), 13, 0);
            while(calendar.before(TimeUtils.cal())){
                calendar.add(Calendar.YEAR, 1);
            }

            return setVar(strx, ExactDateProcessor.VAR,
                    TimeUtils.toStrYyMmDd(calendar));
        }
        t = containsRegExp(regExp07, str);
        if (t != null) {
            // The day-of-month number is read from the minutes field of the DTDiff that fromMm
            // returns.
            return setVar(str.replace(t, ""), ExactDateProcessor.VAR,
                    TimeUtils.toStrYyMmDd(TimeUtils.nearestDay(TimeUtils.fromMm(t).getMinutes())));
        }

        // Placed after the next-week patterns, because 'следующ' followed by a weekday token would
        // also match inside their text.
        t = containsRegExp(regExp18, str);
        if (t != null) {
            return getWeek(str.replace(t, ""), TimeUtils.extractOneDigitNumber(t), 1);
        }
        t = containsRegExp(regExp11, str);
        if (t != null) {
            String strx = str.replace(t, "");
            // The DTDiff days field carries the weekday and its hours field carries the ordinal.
            DTDiff tDiff = TimeUtils.fromNnWwMmYyyy(t);
            Calendar calendar = TimeUtils.time(tDiff.getYears(), tDiff.getMonths(), 1, 13, 0);
            int weekDay = tDiff.getDays();
            int weekNum = tDiff.getHours();
            // weeksCnt counts occurrences of the weekday from the 1st, and starts at 1 when the
            // 1st itself is that weekday. The loop walks day by day until it stands on the weekday
            // with the count equal to weekNum. Example: the 1st is a Wednesday and the second
            // Friday is wanted; the count reaches 1 on the 3rd and 2 on the 10th. weekDay is
            // compared with DAY_OF_WEEK, so it is in Calendar numbering.
            int weeksCnt = (calendar.get(Calendar.DAY_OF_WEEK) == weekDay) ? 1 : 0;
            while (calendar.get(Calendar.DAY_OF_WEEK) != weekDay || weeksCnt != weekNum) {
                calendar.add(Calendar.DATE, 1);
                if (calendar.get(Calendar.DAY_OF_WEEK) == weekDay) {
                    weeksCnt++;
                }
            }
            return setVar(strx, ExactDateProcessor.VAR, TimeUtils.toStrYyMmDd(calendar));
        }
        t = containsRegExp(regExp10, str);
        if (t != null) {
            String strx = str.replace(t, "");
            DTDiff tDiff = TimeUtils.fromNnWwMm(t);
            // Same walk as regExp11, but in the current year; a result before TimeUtils.cal()
            // restarts from the 1st of that month one year on.
            Calendar calendar = TimeUtils.time(TimeUtils.cal().get(Calendar.YEAR), tDiff.getMonths(), 1, 13, 0);
            boolean repeat;
            do {
                int weekDay = tDiff.getDays();
                int weekNum = tDiff.getHours();
                int weeksCnt = (calendar.get(Calendar.DAY_OF_WEEK) == weekDay) ? 1 : 0;
                while (calendar.get(Calendar.DAY_OF_WEEK) != weekDay || weeksCnt != weekNum) {
                    calendar.add(Calendar.DATE, 1);
                    if (calendar.get(Calendar.DAY_OF_WEEK) == weekDay) weeksCnt++;
                }

                repeat = false;
                if(calendar.before(TimeUtils.cal())){
                    calendar.set(Calendar.DATE,1);
                    calendar.set(Calendar.MONTH, tDiff.getMonths());
                    calendar.add(Calendar.YEAR, 1);
                    repeat = true;
                }

            } while (repeat);
            return setVar(strx, ExactDateProcessor.VAR, TimeUtils.toStrYyMmDd(calendar));
        }
        t = containsRegExp(regExp01, str);
        if (t != null) {
            // The two-argument getWeek gives the nearest day with this weekday, today included.
            return getWeek(str.replace(t, ""), TimeUtils.extractOneDigitNumber(t));
        }
        // No pattern matched, so the text comes back with only the DELTA words and any next-year
        // rewrite applied.
        return str;
    }
    /**
     * Steps one day at a time from TimeUtils.cal13(), and returns the start day unchanged if it
     * already has the weekday. Adding to DAY_OF_WEEK moves the date by whole days.
     */
    String getWeek(String strx, int dayOfWeek){
        Calendar calendar = TimeUtils.cal13();
        while (calendar.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }
        return setVar(strx, ExactDateProcessor.VAR, TimeUtils.toStrYyMmDd(calendar));
    }
    /**
     * weekCnt counts Mondays reached after the start day, and the loop stops on the first
     * dayOfWeek once weekNum Mondays are behind. Example: from a Wednesday, with Friday and
     * weekNum 1, it passes this Friday, counts the next Monday and stops on the Friday after it,
     * nine days on. With weekNum 0, a start day that already matches is kept.
     */
    String getWeek(String strx, int dayOfWeek, int weekNum){
        Calendar calendar = TimeUtils.cal13();
        int weekCnt = 0;
        while (weekCnt < weekNum || calendar.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
            calendar.add(Calendar.DAY_OF_WEEK, 1);
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                weekCnt++;
            }
        }

        return setVar(strx, ExactDateProcessor.VAR,TimeUtils.toStrYyMmDd(calendar));
    }
    /**
     * Counts the firsts of the month it steps onto and stops on the monthNum-th. The start day is
     * never counted, so with monthNum 1, both the 1st and the 15th of a month lead to the 1st of
     * the next month.
     */
    String getMonth(String strx, int monthNum){
        Calendar calendar = TimeUtils.cal13();
        int monthCnt = 0;
        while (monthCnt < monthNum || calendar.get(Calendar.DAY_OF_MONTH) != 1) {
            calendar.add(Calendar.DAY_OF_WEEK, 1);
            if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
                monthCnt++;
            }
        }

        return setVar(strx, ExactDateProcessor.VAR,TimeUtils.toStrYyMmDd(calendar));
    }
    /**
     * Same walk for day 1 of the year: with yearNum 1, any start day, 1 January included, leads to
     * 1 January of the following year.
     */
    String getYear(String strx, int yearNum){
        Calendar calendar = TimeUtils.cal13();
        int yearCnt = 0;
        while (yearCnt < yearNum || calendar.get(Calendar.DAY_OF_YEAR) != 1) {
            calendar.add(Calendar.DAY_OF_WEEK, 1);
            if (calendar.get(Calendar.DAY_OF_YEAR) == 1) {
                yearCnt++;
            }
        }
        return setVar(strx, ExactDateProcessor.VAR,TimeUtils.toStrYyMmDd(calendar));
    }
}
