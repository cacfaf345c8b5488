/*
 * Holds five int counters plus a three-state dayOffOnly flag, and serves both as a relative offset
 * and as an absolute date. The years field decides which: below 2000 the add methods sum fields as
 * plain numbers, while at 2000 or more they round-trip through a Calendar so overflow normalizes.
 * addMinutes carries into addHours, and addHours carries into addDays. equals and hashCode compare
 * only the five counters.
 */
package com.blogspot.dordenix.oknoty.textproc.datetime;

import com.blogspot.dordenix.oknoty.utils.TimeUtils;

import java.util.Calendar;

/**
 * Number of years, months, days, hours and minutes
 */
public final class DTDiff {
    int years, months, days, hours, minutes;
    /**
     * Null, true and false pick three different day codes in getRepeatUnits.
     */
    Boolean dayOffOnly;

    public DTDiff() {
        years = 0; months = 0; days = 0; hours = 0; minutes = 0;
        dayOffOnly = null;
    }

    public Boolean getDayOffOnly() {
        return dayOffOnly;
    }

    public void setDayOffOnly(Boolean dayOffOnly) {
        this.dayOffOnly = dayOffOnly;
    }

    public int getYears() {
        return years;
    }

    /**
     * Returns the signed value of the first nonzero field in order years, months, days, hours,
     * minutes; for example 0 years, 0 months, -3 days gives -3, and all zero gives 0.
     */
    public int getFirstNotZeroField() {
        if (years != 0) {
            return years;
        }
        else if (months != 0) {
            return months;
        } else if (days != 0) {
            return days;
        } else if (hours != 0) {
            return hours;
        } else if (minutes != 0) {
            return minutes;
        }
        return 0;
    }

    /**
     * Returns a code for the largest nonzero unit: 1 for years, 2 for months, 6, 7 or 8 for days
     * when dayOffOnly is null, false or true, 11 for hours and 12 for minutes. All fields zero
     * throws IllegalStateException.
     */
    public int getRepeatUnits() {
        if (years != 0) {
            return 1;
        }
        else if (months != 0) {
            return 2;
        } else if (days != 0) {
            if (dayOffOnly == null) {
                return 6;
            }
            else {
                if (dayOffOnly) {
                    return 8;
                }
                else {
                    return 7;
                }
            }
        } else if (hours != 0) {
            return 11;
        } else if (minutes != 0) {
            return 12;
        }
        throw new IllegalStateException("Units not recognized for this object: " + toString());
    }

    public int getAbsYears() {
        return Math.abs(years);
    }

    public void setYears(int years) {
        this.years = years;
    }

    /** Add years throughout all converting */
    public void addYears(int value) {
        // As in addMonths and addDays, stored years of 2000 or more mean an absolute date.
        if (years < 2000) {
            years += value;
        } else {
            // Only year, month and day pass through the Calendar; hours and minutes stay
            // untouched.
            Calendar cal = toCalendar();
            cal.add(Calendar.YEAR, value);
            setFromCalendar(cal);
        }
    }

    public int getMonths() {
        return months;
    }
    public int getAbsMonths() {
        return Math.abs(months);
    }

    public void setMonths(int months) {
        this.months = months;
    }

    /** Add months throughout all converting */
    public void addMonths(int value) {
        // Same 2000 threshold as addYears and addDays, so adds stay consistent across the three
        // date fields.
        if (years < 2000) {
            months += value;
        } else {
            Calendar cal = toCalendar();
            cal.add(Calendar.MONTH, value);
            setFromCalendar(cal);
        }
    }

    public int getDays() {
        return days;
    }

    public int getAbsDays() {
        return Math.abs(days);
    }

    public void setDays(int days) {
        this.days = days;
    }

    /** Add weeks throughout all converting */
    public void addWeeks(int value) {
        // A week counts as seven days and follows the addDays rules.
        addDays(value * 7);
    }

    /** Add days throughout all converting */
    public void addDays(int value) {
        // Example: years 2023, months 0, days 31, addDays(1) gives Calendar February 1, so months
        // becomes 1 and days becomes 1.
        if (years < 2000) {
            days += value;
        } else {
            Calendar cal = toCalendar();
            cal.add(Calendar.DAY_OF_MONTH, value);
            setFromCalendar(cal);
        }
    }

    /**
     * months goes straight into Calendar.MONTH, which counts January as 0, so this path treats
     * months as zero-based. The time of day is whatever TimeUtils.cal() returned.
     */
    Calendar toCalendar() {
        Calendar cal = TimeUtils.cal();
        cal.set(Calendar.YEAR, years);
        cal.set(Calendar.MONTH, months);
        cal.set(Calendar.DAY_OF_MONTH, days);
        return cal;
    }

    /**
     * Copies back only the date fields and leaves hours, minutes and dayOffOnly as they were.
     */
    void setFromCalendar(Calendar value) {
        years = value.get(Calendar.YEAR);
        months = value.get(Calendar.MONTH);
        days = value.get(Calendar.DAY_OF_MONTH);
    }

    public int getHours() {
        return hours;
    }

    public int getAbsHours() {
        return Math.abs(hours);
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public String getAsYyyyMmDd() {
        // A single leading minus is added if any date field is negative; for example 1 year, 2
        // months, 3 days gives 1-2-3.
        boolean neg = ( (years < 0) || (months < 0) || (days < 0) );
        return (neg ? "-" : "") + years + "-" + months + "-" + days;
    }

    /** Add hours throughout all converting */
    public void addHours(int value) {
        // Keeps hours in 0..23 by carrying whole days: hours 22 plus 5 gives 27, so addDays(1)
        // runs and hours becomes 3; hours 1 minus 3 gives -2, so addDays(-1) runs and hours
        // becomes 22.
        hours += value;
        while (hours < 0) {
            addDays(-1);
            hours += 24;
        }
        while (hours > 23) {
            addDays(1);
            hours -= 24;
        }
    }

    public int getMinutes() {
        return minutes;
    }

    public int getAbsMinutes() {
        return Math.abs(minutes);
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    /** Add minutes throughout all converting */
    public void addMinutes(int value) {
        // Keeps minutes in 0..59 the same way: 50 plus 15 gives 65, so addHours(1) runs and
        // minutes becomes 5.
        minutes += value;
        while (minutes < 0) {
            addHours(-1);
            minutes += 60;
        }
        while (minutes > 59) {
            addHours(1);
            minutes -= 60;
        }
    }

    public boolean isNegTime() {
        return hours < 0 || minutes < 0;
    }

    public String getTimeSign() {
        return isNegTime() ? "-" : "";
    }

    /**
     * Only date fields count here; hours and minutes are checked by isNegTime.
     */
    public boolean isNegDate() {
        return years < 0 || months < 0 || days < 0;
    }

    public String getDateSign() {
        return isNegDate() ? "-" : "";
    }

    public boolean isNeg() {
        return isNegDate() || isNegTime();
    }

    public String getSign() {
        return isNeg() ? "-" : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass equality means subclasses never compare equal, although the class is final
        // anyway.
        if (o == null || getClass() != o.getClass()) return false;

        DTDiff dtDiff = (DTDiff) o;

        if (years != dtDiff.years) return false;
        if (months != dtDiff.months) return false;
        if (days != dtDiff.days) return false;
        if (hours != dtDiff.hours) return false;
        return minutes == dtDiff.minutes;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal objects hash alike.
        int result = years;
        result = 31 * result + months;
        result = 31 * result + days;
        result = 31 * result + hours;
        result = 31 * result + minutes;
        return result;
    }

    @Override
    public String toString() {
        return "DTDiff{" +
                "years=" + years +
                ", months=" + months +
                ", days=" + days +
                ", hours=" + hours +
                ", minutes=" + minutes +
                ", dayOffOnly=" + dayOffOnly +
                '}';
    }
}
