/*
 * Turns short numeric option strings into DTDiff offsets, and builds, formats and compares
 * java.util.Calendar values for scheduling. The from* parsers scan the text with the shared digit
 * patterns, read numbers in a fixed order, and take the sign from a leading "-". Most date
 * builders start from cal13(), which is today at 13:00, and then add fields or step one day or
 * month at a time until a condition holds. Several formats store Calendar.MONTH zero-based and
 * others add one, so each writer must be paired with the matching reader. The two shared
 * SimpleDateFormat fields are only used inside static synchronized methods.
 */
package com.blogspot.dordenix.oknoty.utils;

import android.content.Context;

import com.blogspot.dordenix.oknoty.R;
import com.blogspot.dordenix.oknoty.textproc.datetime.DTDiff;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeUtils {

    /**
     * Each find() returns the next run of digits, capped at the length in the name, so a longer
     * run is split: twoDigits on "123" gives "12" and then "3". group(0) is the whole match; the
     * repeated capture group holds only its last digit.
     */
    static final Pattern oneDigitNumberPattern = Pattern.compile("(\\d){1}");
    static final Pattern twoDigitsNumberPattern = Pattern.compile("(\\d){1,2}");
    static final Pattern threeDigitsNumberPattern = Pattern.compile("(\\d){1,3}");
    static final Pattern fourDigitsNumberPattern = Pattern.compile("\\d{1,4}");

    /**
     * SimpleDateFormat is not thread-safe, and every shown use is inside a static synchronized
     * method that holds the class lock, so any new use must take the same lock.
     */
    static final SimpleDateFormat DD_MM_YYYY = new SimpleDateFormat("dd.MM.yyyy");
    static final SimpleDateFormat HH_MM = new SimpleDateFormat("HH:mm");

    /**
     * Read once when the class is initialized and never refreshed afterwards.
     */
    static final int NOW_YEAR = Calendar.getInstance().get(Calendar.YEAR);

    /**
     * Indexed like Calendar.MONTH, from 0 to 11.
     */
    static final String[] MONTHS_RU = new String[] {
        "января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа",
        "сентября", "октября", "ноября", "декабря"
    };

    private TimeUtils() {
    }

    /** A leading "-" gives negative hours (past), otherwise the hours are positive (future) */
    public static DTDiff fromHh(String option) {
        // When no digit is found, the default DTDiff is returned with nothing set. Otherwise only
        // the first run of up to two digits is used: "-5" gives hours -5 and minutes 0, and "123"
        // gives hours 12.
        DTDiff result = new DTDiff();
        Matcher m = twoDigitsNumberPattern.matcher(option);

        if (!m.find()) return result;
        String hourStr = m.group(0);

        int sign = option.startsWith("-") ? -1 : 1;
        result.setHours(sign * Integer.valueOf(hourStr));
        result.setMinutes(0);
        return result;
    }

    /**
     * Returns the first single digit, so "a12" gives 1. Returns -1 when there is no digit.
     */
    public static int extractOneDigitNumber(String option) {
        Matcher m = oneDigitNumberPattern.matcher(option);

        if (!m.find()) return -1;
        String numberStr = m.group(0);
        return Integer.valueOf(numberStr);
    }

    /**
     * Reads the first run of up to two digits, so "x345" gives 34. Returns -1 when there is no
     * digit.
     */
    public static int extractTwoDigitsNumber(String option) {
        Matcher m = twoDigitsNumberPattern.matcher(option);

        if (!m.find()) return -1;
        String numberStr = m.group(0);
        return Integer.valueOf(numberStr);
    }


    /**
     * Reads the first run of up to four digits. Returns -1 when there is no digit.
     */
    public static int extract4DigitsNumber(String option) {
        Matcher m = fourDigitsNumberPattern.matcher(option);

        if (!m.find()) return -1;
        String numberStr = m.group(0);
        return Integer.valueOf(numberStr);
    }

    public static DTDiff fromMm(String mmOption) {
        DTDiff result = new DTDiff();

        // "-30" gives minutes -30 and hours 0. Without a digit the DTDiff comes back untouched.
        Matcher m = twoDigitsNumberPattern.matcher(mmOption);

        if (!m.find()) return result;
        String minutesStr = m.group(0);

        int sign = mmOption.startsWith("-") ? -1 : 1;
        result.setHours(0);
        result.setMinutes(sign * Integer.valueOf(minutesStr));
        return result;
    }

    public static DTDiff fromHhMm(String hhMmOption) {
        DTDiff result = new DTDiff();

        // Two successive runs give hours and then minutes. If the second run is missing, neither
        // field is set. "-1:30" gives -1 hour and -30 minutes, because the sign applies to both;
        // "130" reads as 13 and 0.
        Matcher m = twoDigitsNumberPattern.matcher(hhMmOption);

        if (!m.find()) return result;
        String hoursStr = m.group(0);

        if (!m.find()) return result;
        String minutesStr = m.group(0);

        int sign = hhMmOption.startsWith("-") ? -1 : 1;

        result.setHours(Integer.valueOf(hoursStr) * sign);
        result.setMinutes(sign * Integer.valueOf(minutesStr));
        return result;
    }

    public static DTDiff fromDdMm(String ddMmOption) {
        DTDiff result = new DTDiff();

        // The first run is days and the second is months, so "5.3" gives 5 days and 3 months. A
        // missing second run leaves both unset.
        Matcher m = twoDigitsNumberPattern.matcher(ddMmOption);

        if (!m.find()) return result;
        String daysStr = m.group(0);

        if (!m.find()) return result;
        String monthsStr = m.group(0);

        int sign = ddMmOption.startsWith("-") ? -1 : 1;

        result.setDays(Integer.valueOf(daysStr) * sign);
        result.setMonths(sign * Integer.valueOf(monthsStr));

        return result;
    }

    /** days only */
    public static DTDiff fromDd(String ddOption) {
        DTDiff result = new DTDiff();

        // Allows up to three digits, so "-120" gives -120 days; a longer run is cut to its first
        // three digits.
        Matcher m = threeDigitsNumberPattern.matcher(ddOption);

        if (!m.find()) return result;
        String daysStr = m.group(0);

        int sign = ddOption.startsWith("-") ? -1 : 1;
        result.setDays(sign * Integer.valueOf(daysStr));
        return result;
    }

    /** years, months, days only */
    public static DTDiff fromYyyyMmDd(String yyyyMmDdOption) {
        DTDiff result = new DTDiff();

        // The year takes up to four digits. The search for months and days then continues only
        // after the year match, so the year digits are not read again. "1-2-10" gives 1 year, 2
        // months and 10 days.
        Matcher m = fourDigitsNumberPattern.matcher(yyyyMmDdOption);

        if (!m.find()) return result;
        int start = m.end();
        String yearsStr = m.group(0);

        m = threeDigitsNumberPattern.matcher(yyyyMmDdOption.substring(start));

        if (!m.find()) return result;
        String monthsStr = m.group(0);

        if (!m.find()) return result;
        String daysStr = m.group(0);

        int sign = yyyyMmDdOption.startsWith("-") ? -1 : 1;
        result.setYears(sign * Integer.valueOf(yearsStr));
        result.setMonths(sign * Integer.valueOf(monthsStr));
        result.setDays(sign * Integer.valueOf(daysStr));
        return result;
    }

    /** years, months only */
    public static DTDiff fromYyyyMm(String yyyyMmOption) {
        DTDiff result = new DTDiff();

        Matcher m = fourDigitsNumberPattern.matcher(yyyyMmOption);

        if (!m.find()) return result;
        int start = m.end();
        String yearsStr = m.group(0);

        // "1-6" gives 1 year and 6 months; months take at most two digits.
        m = twoDigitsNumberPattern.matcher(yyyyMmOption.substring(start));

        if (!m.find()) return result;
        String monthsStr = m.group(0);

        int sign = yyyyMmOption.startsWith("-") ? -1 : 1;
        result.setYears(sign * Integer.valueOf(yearsStr));
        result.setMonths(sign * Integer.valueOf(monthsStr));
        return result;
    }

    /** years, months, days only */
    public static DTDiff fromYyyyDdMm(String yyyyDdMmOption) {
        DTDiff result = new DTDiff();

        Matcher m = fourDigitsNumberPattern.matcher(yyyyDdMmOption);

        if (!m.find()) return result;
        int start = m.end();
        String yearsStr = m.group(0);

        // In the text the day comes before the month, so "1-10-2" gives days 10 and months 2.
        m = twoDigitsNumberPattern.matcher(yyyyDdMmOption.substring(start));

        if (!m.find()) return result;
        String daysStr = m.group(0);

        if (!m.find()) return result;
        String monthsStr = m.group(0);

        int sign = yyyyDdMmOption.startsWith("-") ? -1 : 1;
        result.setYears(sign * Integer.valueOf(yearsStr));
        result.setMonths(sign * Integer.valueOf(monthsStr));
        result.setDays(sign * Integer.valueOf(daysStr));
        return result;
    }

    /** years, months, days only */
    public static DTDiff fromDdMmYyyy(String ddMmYyyyOption) {
        DTDiff result = new DTDiff();

        // Days and months take up to two digits each. The end of the months match marks where the
        // four-digit year search starts, so "5.3.10" gives 5 days, 3 months and 10 years.
        Matcher m = twoDigitsNumberPattern.matcher(ddMmYyyyOption);

        if (!m.find()) return result;
        String daysStr = m.group(0);

        if (!m.find()) return result;
        int start = m.end();
        String monthsStr = m.group(0);

        m = fourDigitsNumberPattern.matcher(ddMmYyyyOption.substring(start));

        if (!m.find()) return result;
        String yearsStr = m.group(0);

        int sign = ddMmYyyyOption.startsWith("-") ? -1 : 1;
        result.setYears(sign * Integer.valueOf(yearsStr));
        result.setMonths(sign * Integer.valueOf(monthsStr));
        result.setDays(sign * Integer.valueOf(daysStr));
        return result;
    }

    public static DTDiff fromMmYyyy(String mmYyyyOption) {
        DTDiff result = new DTDiff();

        // The months run comes first and the year is searched after it, so "3.10" gives 3 months
        // and 10 years.
        Matcher m = twoDigitsNumberPattern.matcher(mmYyyyOption);

        if (!m.find()) return result;
        int start = m.end();
        String monthsStr = m.group(0);

        m = fourDigitsNumberPattern.matcher(mmYyyyOption.substring(start));

        if (!m.find()) return result;
        String yearsStr = m.group(0);

        int sign = mmYyyyOption.startsWith("-") ? -1 : 1;
        result.setYears(sign * Integer.valueOf(yearsStr));
        result.setMonths(sign * Integer.valueOf(monthsStr));
        return result;
    }

    /** years, months, days, hours only */
    public static DTDiff fromNnWwMmYyyy(String nnWwMmYyyyOption) {
        DTDiff result = new DTDiff();

        // The text order is hours, days, months, then years. No "-" is checked here, so every
        // value is a non-negative digit string. Any missing run returns the DTDiff with nothing
        // set.
        Matcher m = twoDigitsNumberPattern.matcher(nnWwMmYyyyOption);

        if (!m.find()) return result;
        String hoursStr = m.group(0);

        if (!m.find()) return result;
        String daysStr = m.group(0);

        if (!m.find()) return result;
        int start = m.end();
        String monthsStr = m.group(0);

        m = fourDigitsNumberPattern.matcher(nnWwMmYyyyOption.substring(start));

        if (!m.find()) return result;
        String yearsStr = m.group(0);

        result.setYears(Integer.valueOf(yearsStr));
        result.setMonths(Integer.valueOf(monthsStr));
        result.setDays(Integer.valueOf(daysStr));
        result.setHours(Integer.valueOf(hoursStr));
        return result;
    }

    /** months, days, hours only */
    public static DTDiff fromNnWwMm(String nnWwMmOption) {
        DTDiff result = new DTDiff();

        // The same order as fromNnWwMmYyyy without the year: "9 5 3" gives 9 hours, 5 days and 3
        // months, with no sign.
        Matcher m = twoDigitsNumberPattern.matcher(nnWwMmOption);

        if (!m.find()) return result;
        String hoursStr = m.group(0);

        if (!m.find()) return result;
        String daysStr = m.group(0);

        if (!m.find()) return result;
        String monthsStr = m.group(0);

        result.setMonths(Integer.valueOf(monthsStr));
        result.setDays(Integer.valueOf(daysStr));
        result.setHours(Integer.valueOf(hoursStr));
        return result;
    }

    /**
     * The output is unpadded, so 9:05 gives "9:5".
     */
    public static String getNowHhMm() {
        Calendar cal = cal();
        return cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
    }

    /**
     * The month is zero-based and unpadded, so March appears as "2".
     */
    public static String getNowYyyyMmDd() {
        Calendar cal = cal();
        return cal.get(Calendar.YEAR) + "-" + cal.get(Calendar.MONTH) + "-" + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The output is padded and one-based, so the 5th of March gives "05.03".
     */
    public static String toUserFriendlyNowDdMm() {
        Calendar cal = cal();
        return to2DigitStr(cal.get(Calendar.DAY_OF_MONTH)) + "." + to2DigitStr(cal.get(Calendar.MONTH) + 1);
    }

    public static String toUserFriendlyDdMm(Calendar cal) {
        return to2DigitStr(cal.get(Calendar.DAY_OF_MONTH)) + "." + to2DigitStr(cal.get(Calendar.MONTH) + 1);
    }

    /**
     * Writes a zero-based month, which is the form parseStrAsYyMmDdHh24Mm reads back.
     */
    public static String toStrYyMmDdHh24Mm(Calendar cal) {
        return cal.get(Calendar.YEAR) + "-" + cal.get(Calendar.MONTH) + "-" + cal.get(Calendar.DAY_OF_MONTH) +
            " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
    }

    /**
     * Writes a one-based month for display. Feeding this to parseStrAsYyMmDdHh24Mm lands one month
     * later.
     */
    public static String toUserStrYyMmDdHh24Mm(Calendar cal) {
        return
            cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) +
            " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
    }

    public static String toStrYyMmDd(Calendar cal) {
        return cal.get(Calendar.YEAR) + "-" + cal.get(Calendar.MONTH) + "-" + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Splits the text at the first dash, the last dash, the first space and the first colon, so it
     * expects "y-m-d h:m" with a zero-based month. A missing separator makes substring or
     * Integer.valueOf throw. Parts 2, 5, 9 and 7 after the year give March 5 at 09:07.
     */
    public static Calendar parseStrAsYyMmDdHh24Mm(String s) {
        int firstDashPos = s.indexOf("-");
        int secondDashPos = s.lastIndexOf("-");
        int colonPos = s.indexOf(":");
        int spacePos = s.indexOf(" ");
        String yearStr = s.substring(0, firstDashPos);
        String monthStr = s.substring(firstDashPos + 1, secondDashPos);
        String dayStr = s.substring(secondDashPos + 1, spacePos);
        String hoursStr = s.substring(spacePos + 1, colonPos);
        String minStr = s.substring(colonPos + 1);

        return time(Integer.valueOf(yearStr), Integer.valueOf(monthStr),
            Integer.valueOf(dayStr), Integer.valueOf(hoursStr), Integer.valueOf(minStr));
    }

    /**
     * Starts from todayTime, so seconds and milliseconds are zero. The month is a Calendar.MONTH
     * index, and the default lenient Calendar rolls day 32 into the next month.
     */
    public static Calendar time(int year, int month, int day, int hourOfDay, int minute) {
        Calendar time = todayTime(hourOfDay, minute);
        time.set(Calendar.YEAR, year);
        time.set(Calendar.MONTH, month);
        time.set(Calendar.DAY_OF_MONTH, day);
        return time;
    }

    /**
     * Today at hh:mm:00.000 in the default zone.
     */
    public static Calendar todayTime(int hourOfDay, int minute) {
        Calendar time = cal();
        time.set(Calendar.HOUR_OF_DAY, hourOfDay);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    /**
     * Adds the offset to the current moment, so the minute becomes the current minute plus the
     * offset: 10:20 with (1, 50) gives 12:10. Only seconds and milliseconds are cleared.
     */
    public static Calendar diffTime(int hour, int minutes) {
        Calendar time = cal();
        time.add(Calendar.HOUR_OF_DAY, hour);
        time.add(Calendar.MINUTE, minutes);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    /**
     * Anchored at 13:00 today, so the result keeps that hour whatever the offset.
     */
    public static Calendar diffDays(int days) {
        Calendar cal = cal13();
        cal.add(Calendar.DAY_OF_MONTH, days);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Works on clones, so the arguments are left unchanged. It steps d1 one day at a time toward
     * d2 and counts signed steps until year, month and day all match. The same date gives 0,
     * Monday to Wednesday gives 2, and the reverse gives -2. The cost grows with the distance.
     */
    public static int daysBetween(Calendar day1, Calendar day2){
        Calendar d1 = (Calendar) day1.clone();
        Calendar d2 = (Calendar) day2.clone();
        // Both get the same hour, so for different dates before() orders them by date alone.
        d1.set(Calendar.HOUR_OF_DAY, 12);
        d2.set(Calendar.HOUR_OF_DAY, 12);
        int d = d1.before(d2)? 1 : -1;
        int y1 = d1.get(Calendar.YEAR);
        int m1 = d1.get(Calendar.MONTH);
        int d1_ = d1.get(Calendar.DAY_OF_MONTH);
        int y2 = d2.get(Calendar.YEAR);
        int m2 = d2.get(Calendar.MONTH);
        int d2_ = d2.get(Calendar.DAY_OF_MONTH);
        int days = 0;
        while (y1 != y2 || m1 != m2 || d1_ != d2_) {
            d1.add(Calendar.DAY_OF_MONTH, d);
            y1 = d1.get(Calendar.YEAR);
            m1 = d1.get(Calendar.MONTH);
            d1_ = d1.get(Calendar.DAY_OF_MONTH);
            days += d;
        }
        return days;
    }

    public static Calendar diffWeeks(int weeks) {
        Calendar cal = cal13();
        cal.add(Calendar.WEEK_OF_YEAR, weeks);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Calendar.add clamps the day to the month length: the 31st plus one month in a 30-day month
     * gives the 30th.
     */
    public static Calendar diffMonths(int months) {
        Calendar cal = cal13();
        cal.add(Calendar.MONTH, months);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }


    public static Calendar diffYears(int years) {
        Calendar cal = cal13();
        cal.add(Calendar.YEAR, years);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Years, then months, then days are added in that order, so clamping happens before the days:
     * from the 31st, (0, 1, 1) gives the 30th of a 30-day month and then the 1st of the following
     * month.
     */
    public static Calendar diffDate(int years, int months, int days) {
        Calendar cal = cal13();
        cal.add(Calendar.YEAR, years);
        cal.add(Calendar.MONTH, months);
        cal.add(Calendar.DAY_OF_MONTH, days);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Starts from the current moment, not 13:00, so hour and minute offsets keep the present time
     * of day.
     */
    public static Calendar diffDateDdHhMm(int days, int hours, int minutes) {
        Calendar cal = cal();
        cal.add(Calendar.DAY_OF_MONTH, days);
        cal.add(Calendar.HOUR_OF_DAY, hours);
        cal.add(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Changes the calendar passed in and returns that same object.
     */
    public static Calendar setTime(Calendar cal, int hh, int mm) {
        cal.set(Calendar.HOUR_OF_DAY, hh); cal.set(Calendar.MINUTE, mm);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Sets the time first and then the day of the month, on the same calendar.
     */
    public static Calendar setTime(Calendar cal, int dd, int hh, int mm) {
        setTime(cal, hh, mm);
        cal.set(Calendar.DAY_OF_MONTH, dd);
        return cal;
    }

    /**
     * The day must be Calendar.SUNDAY to SATURDAY; any other value never matches and the loop
     * never ends. Today counts if it already matches. Seconds keep their current value.
     */
    public static Calendar nearestWeekDay(int day) {
        Calendar cal = cal13();
        while (cal.get(Calendar.DAY_OF_WEEK) != day) {
            cal.add(Calendar.DAY_OF_WEEK, 1);
        }
        return cal;
    }

    /**
     * weeksPassed counts each Monday stepped onto; today is never counted. With n = 0 this behaves
     * like nearestWeekDay(day). From a Wednesday with Friday and n = 1, it passes this Friday,
     * counts the next Monday, and stops on the following Friday.
     */
    public static Calendar nearestWeekDay(int day, int numWeeksAfter) {
        Calendar cal = cal13();
        int weeksPassed = 0;
        while (weeksPassed < numWeeksAfter || cal.get(Calendar.DAY_OF_WEEK) != day) {
            cal.add(Calendar.DAY_OF_WEEK, 1);

            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                weeksPassed++;
            }
        }
        return cal;
    }

    /**
     * Day 3 keeps each month add from clamping. The loop always moves at least one month and stops
     * at the first matching month, so asking for the current month gives the same month next year.
     * A month outside 0 to 11 never matches.
     */
    public static Calendar nearestMonth(int month) {
        Calendar cal = cal13();
        cal.set(Calendar.DAY_OF_MONTH, 3);
        int cnt = -1;
        while (cnt != 0) {
            cal.add(Calendar.MONTH, 1);
            if (cal.get(Calendar.MONTH) == month) {
                cnt++;
            }
        }
        return cal;
    }

    /**
     * Each pass compares against a fresh now; because the time is 13:00, today's date qualifies
     * only before 13:00. Month adds can clamp a large day, and the day stays clamped afterwards.
     */
    public static Calendar nearestMonth(int month, int day) {
        Calendar cal = cal13();
        cal.set(Calendar.DAY_OF_MONTH, day);
        while (cal.before(cal()) || cal.get(Calendar.MONTH) != month) {
            cal.add(Calendar.MONTH, 1);
        }
        return cal;
    }

    public static Calendar nextMonth() {
        Calendar cal = cal13();
        cal.add(Calendar.MONTH, 1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal;
    }

    /**
     * Gives January 1 of next year at 13:00. The year is added before the month and day are set.
     */
    public static Calendar nextYear() {
        Calendar cal = cal13();
        cal.add(Calendar.YEAR, 1);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal;
    }

    /**
     * Starts at that day of the current month at 13:00 and moves forward a month at a time until
     * it is not before now.
     */
    public static Calendar nearestDay(int day) {
        Calendar cal = cal13();
        cal.set(Calendar.DAY_OF_MONTH, day);
        while (cal.before(cal())) {
            cal.add(Calendar.MONTH, 1);
        }
        return cal;
    }

    /**
     * Any year up to the current one is replaced by next year. The result is January 15 at 13:00
     * of that year.
     */
    public static Calendar nearestYear(int year) {
        Calendar cal = cal13();
        cal.set(Calendar.DAY_OF_MONTH, 15);
        cal.set(Calendar.MONTH, 0);
        if (year <= cal13().get(Calendar.YEAR)) {
            year = cal13().get(Calendar.YEAR) + 1;
        }
        cal.set(Calendar.YEAR, year);
        return cal;
    }

    /**
     * Today at hh:mm:00.000 plus one calendar date.
     */
    public static Calendar tomorrowTime(int hh, int mm) {
        Calendar cal = todayTime(hh, mm);
        cal.add(Calendar.DATE, 1);
        return cal;
    }

    /**
     * Today at hh:mm, or tomorrow when that moment has already passed.
     */
    public static Calendar nearestDayTime(int hh, int mm) {
        Calendar cal = todayTime(hh, mm);
        if (cal.before(cal())) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return cal;
    }

    /**
     * Each calendar's fields are read in its own zone. sameTime likewise ignores seconds and
     * milliseconds.
     */
    public static boolean sameDate(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.MONTH) == b.get(Calendar.MONTH) &&
            a.get(Calendar.DAY_OF_MONTH) == b.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean sameTime(Calendar a, Calendar b) {
        return a.get(Calendar.HOUR_OF_DAY) == b.get(Calendar.HOUR_OF_DAY) &&
                a.get(Calendar.MINUTE) == b.get(Calendar.MINUTE);
    }
    public static boolean sameDateTime(Calendar a, Calendar b) {
        return sameDate(a, b) && sameTime(a, b);
    }

    /**
     * Every "now" in this class is built from this call, in the default zone and locale.
     */
    public static Calendar cal() {
        return Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
    }

    public static boolean todayTimeBefore(int hour) {
        return cal().get(Calendar.HOUR_OF_DAY) < hour;
    }

    /**
     * Changes the given calendar. Seconds and milliseconds keep their values, which is why the
     * diff* methods clear them afterwards.
     */
    public static Calendar cal13(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 13); // By default fire at 13:00
        cal.set(Calendar.MINUTE, 0);
        return cal;
    }

    /**
     * The do-while starts from tomorrow, so today is never returned. It stops at the first
     * desiredDay whose date falls in the last seven days of its month, where day + 7 exceeds the
     * month length; in a 30-day month that is the 24th to the 30th. When that week has already
     * passed, the result is in a later month.
     */
    public static Calendar getLastWeekDayOfCurMonth(int desiredDay) {
        Calendar a = cal13();
        do {
            a.add(Calendar.DAY_OF_MONTH, 1);
        } while (a.get(Calendar.DAY_OF_WEEK) != desiredDay || a.get(Calendar.DAY_OF_MONTH) + 7 <= a.getActualMaximum(Calendar.DAY_OF_MONTH));
        return a;
    }

    /**
     * WEEK_OF_MONTH depends on the locale's first day of the week, and the search may run into
     * later months until both the weekday and the week number match.
     */
    public static Calendar getWeekDayOfCurMonth(int weekOfMonth, int desiredDay) {
        Calendar a = cal13();
        do {
            a.add(Calendar.DAY_OF_MONTH, 1);
        } while (a.get(Calendar.DAY_OF_WEEK) != desiredDay || a.get(Calendar.WEEK_OF_MONTH) != weekOfMonth);
        return a;
    }

    public static Calendar cal13() {
        return cal13(cal());
    }

    /**
     * The month is zero-based, so (year, 0, 5) gives "05.01." followed by the year.
     */
    public static String toUserFriendlyDdMmYyyy(int year, int month, int dayOfMonth) {
        return to2DigitStr(dayOfMonth) + "." + to2DigitStr(month + 1) + "." + year;
    }

    public static String toUserFriendlyDdMmmOrYyyy(int year, int month, int dayOfMonth) {
        // The year is added only when it differs from NOW_YEAR.
        return to2DigitStr(dayOfMonth) + " " + MONTHS_RU[month] + (NOW_YEAR == year ? "" : " "+year);
    }

    public static String toUserFriendlyHhMm(int h, int m) {
        return to2DigitStr(h) + ":" + to2DigitStr(m);
    }


    public static String toUserFriendlyHhMm(Calendar cal) {
        return to2DigitStr(cal.get(Calendar.HOUR_OF_DAY)) + ":" + to2DigitStr(cal.get(Calendar.MINUTE));
    }


    public static synchronized Calendar fromUserFriendlyDdMmYyyy(String ddMmYyyy) {
        // Null or fewer than five characters gives today at 13:00 with seconds kept. Otherwise the
        // parsed date is set to 13:00:00.000. A parse failure is rethrown unchecked.
        if (ddMmYyyy == null || ddMmYyyy.length() < 5) return TimeUtils.cal13();

        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(DD_MM_YYYY.parse(ddMmYyyy));
            cal.set(Calendar.HOUR_OF_DAY, 13);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal;
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized Calendar fromUserFriendlyHhMm(String hhMm) {
        // Short or null input gives the current moment. For parsed text the date part is the
        // formatter's base day, so only hour and minute carry meaning.
        if (hhMm == null || hhMm.length() < 5) return TimeUtils.cal();

        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(HH_MM.parse(hhMm));
            return cal;
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 7 gives "07" and 12 gives "12".
     */
    public static String to2DigitStr(int i) {
        if (i < 10) {
            return "0" + i;
        }
        return String.valueOf(i);
    }

    /**
     * Parse ddMMyyyy, HHmm - no seconds/milliseconds
     * @return null if both values are missing
     */
    public static Calendar fromForm(String ddMMyyyy, String HHmm) {
        // Null is returned only when both parts are missing. A missing date falls back to today,
        // and a missing time falls back to the current hour and minute, so a date with an empty
        // time gives that date at the present hour and minute.
        if ((ddMMyyyy == null || ddMMyyyy.length() < 5) && (HHmm == null || HHmm.length() < 5))
            return null;

        Calendar calendar = fromUserFriendlyDdMmYyyy(ddMMyyyy);
        Calendar hhmm = fromUserFriendlyHhMm(HHmm);
        calendar.set(Calendar.HOUR_OF_DAY, hhmm.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, hhmm.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * @param s a unit name from R.array.time_units
     * @return  Calendar.MINUTE ...
     */
    public static int fromStringUnits(String s, Context ctx) {
        // The position in the resource array is what maps to a field, so the array order must
        // match cases 0 to 6. A duplicated entry resolves to its first position, and an unknown
        // name throws.
        String[] units = ctx.getResources().getStringArray(R.array.time_units);
        int i = 0;
        for (String u : units) {
            if (u.equals(s)) {
                break;
            }
            i++;
        }
        if (i >= units.length)
            throw new RuntimeException("Can't find unit: " + s);
        final int result;
        switch (i) {
            case 0: result = Calendar.MINUTE; break;
            case 1: result = Calendar.HOUR_OF_DAY; break;
            case 2: result = Calendar.DAY_OF_YEAR; break;
            case 3: result = Calendar.DAY_OF_WEEK; break;
            case 4: result = Calendar.DAY_OF_WEEK_IN_MONTH; break;
            case 5: result = Calendar.MONTH; break;
            case 6: result = Calendar.YEAR; break;
            default: throw new RuntimeException("Can't find unit: " + s + ", i = " + i);
        }
        return result;
    }

    public static String toStringUnit(int unitCode, Context ctx) {
        // The reverse of fromStringUnits, which needs at least seven array entries. Any other
        // field code throws.
        String[] units = ctx.getResources().getStringArray(R.array.time_units);
        final String result;
        switch (unitCode) {
            case Calendar.MINUTE: result = units[0]; break;
            case Calendar.HOUR_OF_DAY: result = units[1]; break;
            case Calendar.DAY_OF_YEAR: result = units[2]; break;
            case Calendar.DAY_OF_WEEK: result = units[3]; break;
            case Calendar.DAY_OF_WEEK_IN_MONTH: result = units[4]; break;
            case Calendar.MONTH: result = units[5]; break;
            case Calendar.YEAR: result = units[6]; break;
            default: throw new RuntimeException("Can't find unit: " + unitCode);
        }
        return result;
    }

    public static int extractYear(Date d) {
        // The year is read in the default zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return cal.get(Calendar.YEAR);
    }
}
