package com.blogspot.dordenix.oknoty.textproc.date;

import com.blogspot.dordenix.oknoty.textproc.DefaultProcessor;
import com.blogspot.dordenix.oknoty.textproc.datetime.DTDiff;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;

import java.util.Calendar;

/**
 * Turns Russian relative-date phrases into a year-month-day offset stored in the TDD variable.
 * "через" gives a forward offset, "за" a backward one.
 */
public final class RelativeDateProcessor extends DefaultProcessor {

	public static final String VAR = "TDD";

	public static final String regExp01 = "через (\\d){1,3} д[^\\s]{0,1}\u043D[^\\s]{1,2}";
	public static final String regExp02 = "через (\\d){1,2}( с половиной){0,1} недел[^\\s]{1}";
	public static final String regExp03 = "через (\\d){1,2}( с половиной){0,1} месяц[^\\s]{0,2}";
	public static final String regExp04 = "через (\\d){1,2}( с половиной){0,1} год[^\\s]{0,1}";
	public static final String regExp05 = "через день";
	public static final String regExp06 = "через( полторы){0,1} недел[^\\s]{1}";
	public static final String regExp07 = "через( полтора){0,1} месяц[^\\s]{0,2}";
	public static final String regExp08 = "через( полтора){0,1} год[^\\s]{0,1}";
	public static final String regExp09 = "за (\\d){1,3} д[^\\s]{0,1}\u043D[^\\s]{1,2}";
	public static final String regExp10 = "за (\\d){1,2}( с половиной){0,1} недел[^\\s]{1}";
	public static final String regExp11 = "за (\\d){1,2}( с половиной){0,1} месяц[^\\s]{0,2}";
	public static final String regExp12 = "за (\\d){1,2}( с половиной){0,1} год[^\\s]{0,1}";
	public static final String regExp13 = "за день";
	public static final String regExp14 = "за( полторы){0,1} недел[^\\s]{1}";
	public static final String regExp15 = "за( полтора){0,1} месяц[^\\s]{0,2}";
	public static final String regExp16 = "за( полтора){0,1} год[^\\s]{0,1}";
	public static final String regExpNew01 = "через пол[\\s]{0,1}месяца";
	public static final String regExpNew02 = "через пол[\\s]{0,1}года";
	public static final String regExpNew03 = "за пол[\\s]{0,1}месяца";
	public static final String regExpNew04 = "за пол[\\s]{0,1}года";

	@Override
	public String process(final String text) {

		// RegExp patterns
		// regExp01 = через(XXX дней)
		// regExp02 = через(XX (с половиной) недель)
		// regExp03 = через(XX (с половиной) месяцев)
		// regExp04 = через(XX (с половиной) лет)
		// regExp05 = через день
		// regExp06 = через полторы недели
		// regExp07 = через полтора месяца
		// regExp08 = через полтора года
		// regExp09 = за(XXX дней)
		// regExp10 = за(XX (с половиной) недель)
		// regExp11 = за(XX (с половиной) месяцев)
		// regExp12 = за(XX (с половиной) лет)
		// regExp13 = за день
		// regExp14 = за полторы недели
		// regExp15 = за полтора месяца
		// regExp16 = за полтора года
		// regExpNew01 = 'через пол месяца'
		// regExpNew02 = 'через пол года'
		// regExpNew03 = 'за пол месяца'
		// regExpNew04 = 'за пол года'

		String regExp = null;
		String str = text;

		// Using regExp01
		regExp = regExp01;
		// The variable now holds the matched text rather than the pattern, so the same phrase is
		// cut from str. The first pattern that matches returns, so only one phrase is handled per
		// call.
		if ((regExp = containsRegExp(regExp, str)) != null) {
			str = str.replace(regExp, "");
			// The text is passed whole, and its number becomes the day count.
			return updateRelativeDate(str, TimeUtils.fromDd(regExp));
		}
		
		// Using regExp02
		regExp = regExp02;
		if ((regExp = containsRegExp(regExp, str)) != null) {
			final boolean half = regExp.contains("с половиной");
			str = str.replace(regExp, "");
			final DTDiff dtd = TimeUtils.fromDd(regExp);
			// The parsed count lands in the days field and is scaled to days. For example, "через
			// 2 с половиной недели" gives 2*7 + 3 = 17 days.
			dtd.setDays(dtd.getDays() * 7); // 7 days in week
			if (half) {
				dtd.addDays(3); // 3 days for 'half' => average
			}
			return updateRelativeDate(str, dtd);
		}
		
		// Using regExp03
		regExp = regExp03;
		if ((regExp = containsRegExp(regExp, str)) != null) {
			final boolean half = regExp.contains("с половиной");
			str = str.replace(regExp, "");
			final DTDiff dtd = TimeUtils.fromDd(regExp);
			// The parsed count arrives in the days field, so it is moved to months and days is
			// cleared before the half is added. For example, "через 3 с половиной месяца" gives 3
			// months and 15 days.
			dtd.setMonths(dtd.getDays());
			dtd.setDays(0);
			if (half) {
				dtd.addDays(15); // 15 days for 'half month' => average
			}
			return updateRelativeDate(str, dtd);
		}

		// Using regExp04
		regExp = regExp04;
		if ((regExp = containsRegExp(regExp, str)) != null) {
			final boolean half = regExp.contains("с половиной");
			str = str.replace(regExp, "");
			final DTDiff dtd = TimeUtils.fromDd(regExp);
			// The count is moved from days to years in the same way. A half adds a flat 180 days,
			// not 6 months.
			dtd.setYears(dtd.getDays());
			dtd.setDays(0);
			if (half) {
				dtd.addDays(180); // 180 days for 'half year' => average
			}
			return updateRelativeDate(str, dtd);
		}
		
		// Using regExp05
		regExp = regExp05;
		if ((regExp = containsRegExp(regExp, str)) != null) {
			str = str.replace(regExp, "");
			final DTDiff dtd = new DTDiff();
			dtd.setDays(1);
			return updateRelativeDate(str, dtd);
		}

		// Using regExp06
		regExp = regExp06;
		if ((regExp = containsRegExp(regExp, str)) != null) {
			final boolean half = regExp.contains(" полтор");
			str = str.replace(regExp, "");
			final DTDiff dtd = new DTDiff();
			dtd.setDays(7);
			if (half) {
				dtd.addDays(3); // 3 days for 'half' => average
			}
			return updateRelativeDate(str, dtd);
		}

		// Using regExp07
		regExp = regExp07;
		if ((regExp = containsRegExp(regExp, str)) != null) {
			final boolean half = regExp.contains(" полтор");
			str = str.replace(regExp, "");
			final DTDiff dtd = new DTDiff();
			dtd.setMonths(1);
			if (half) {
				dtd.addDays(15); // 15 days for 'half month' => average
			}
			return updateRelativeDate(str, dtd);
		}
		
		// Using regExp08
		regExp = regExp08;
		if ((regExp = containsRegExp(regExp, str)) != null) {
			final boolean half = regExp.contains(" полтор");
			str = str.replace(regExp, "");
			final DTDiff dtd = new DTDiff();
			dtd.setYears(1);
			if (half) {
				dtd.addDays(180); // 180 days for 'half year' => average
			}
			return updateRelativeDate(str, dtd);
		}
		
		// Using regExp09
		regExp = regExp09;
		if ((regExp = containsRegExp(regExp, str)) != null) {
			str = str.replace(regExp, "");
			// The leading "-" makes the parsed count negative, so "за 5 дней" gives -5 days.
			return updateRelativeDate(str, TimeUtils.fromDd("-"+regExp));
		}
		
		// Using regExp10
		regExp = regExp10;
		if ((regExp = containsRegExp(regExp, str)) != null) {
			final boolean half = regExp.contains("с половиной");
			str = str.replace(regExp, "");
			// The count is already negative here, so the half must also be subtracted. "за 2 с
			// половиной недели" gives -14 - 3 = -17 days.
			final DTDiff dtd = TimeUtils.fromDd("-"+regExp);
			dtd.setDays(dtd.getDays() * 7); // 7 days in week
			if (half) {
				dtd.addDays(-3); // -3 days for 'half' => average
			}
			return updateRelativeDate(str, dtd);
		}
		
		// Using regExp11
		regExp = regExp11;
		if ((regExp = containsRegExp(regExp, str)) != null) {
			final boolean half = regExp.contains("с половиной");
			str = str.replace(regExp, "");
			// The negative count is moved into months, and the half is taken off in days, giving
			// -N months and -15 days.
			final DTDiff dtd = TimeUtils.fromDd("-"+regExp);
			dtd.setMonths(dtd.getDays());
			dtd.setDays(0);
			if (half) {
				dtd.addDays(-15); // -15 days for 'half month' => average
			}
			return updateRelativeDate(str, dtd);
		}

		// Using regExp12
		regExp = regExp12;
		if ((regExp = containsRegExp(regExp, str)) != null) {
			final boolean half = regExp.contains("с половиной");
			str = str.replace(regExp, "");
			final DTDiff dtd = TimeUtils.fromDd("-"+regExp);
			dtd.setYears(dtd.getDays());
			dtd.setDays(0);
			if (half) {
				dtd.addDays(-180); // -180 days for 'half year' => average
			}
			return updateRelativeDate(str, dtd);
		}
		
		// Using regExp13
		regExp = regExp13;
		if ((regExp = containsRegExp(regExp, str)) != null) {
			str = str.replace(regExp, "");
			final DTDiff dtd = new DTDiff();
			dtd.setDays(-1);
			return updateRelativeDate(str, dtd);
		}

		// Using regExp14
		regExp = regExp14;
		if ((regExp = containsRegExp(regExp, str)) != null) {
			final boolean half = regExp.contains(" полтор");
			str = str.replace(regExp, "");
			final DTDiff dtd = new DTDiff();
			dtd.setDays(-7);
			if (half) {
				dtd.addDays(-3); // -3 days for 'half' => average
			}
			return updateRelativeDate(str, dtd);
		}

		// Using regExp15
		regExp = regExp15;
		if ((regExp = containsRegExp(regExp, str)) != null) {
			final boolean half = regExp.contains(" полтор");
			str = str.replace(regExp, "");
			final DTDiff dtd = new DTDiff();
			dtd.setMonths(-1);
			if (half) {
				dtd.addDays(-15); // -15 days for 'half month' => average
			}
			return updateRelativeDate(str, dtd);
		}
		
		// Using regExp16
		regExp = regExp16;
		if ((regExp = containsRegExp(regExp, str)) != null) {
			final boolean half = regExp.contains(" полтор");
			str = str.replace(regExp, "");
			final DTDiff dtd = new DTDiff();
			dtd.setYears(-1);
			if (half) {
				dtd.addDays(-180); // -180 days for 'half year' => average
			}
			return updateRelativeDate(str, dtd);
		}
		
		// Using regExpNew01 = 'через пол месяца'
		regExp = regExpNew01;
		if ((regExp = containsRegExp(regExp, str)) != null) {
			str = str.replace(regExp, "");
			final DTDiff dtd = new DTDiff();
			dtd.addDays(15);
			return updateRelativeDate(str, dtd);
		}
		
		// Using regExpNew02 = 'через пол года'
		regExp = regExpNew02;
		if ((regExp = containsRegExp(regExp, str)) != null) {
			str = str.replace(regExp, "");
			final DTDiff dtd = new DTDiff();
			dtd.addDays(180);
			return updateRelativeDate(str, dtd);
		}

		// Using regExpNew03 = 'за пол месяца'
		regExp = regExpNew03;
		if ((regExp = containsRegExp(regExp, str)) != null) {
			str = str.replace(regExp, "");
			final DTDiff dtd = new DTDiff();
			dtd.addDays(-15);
			return updateRelativeDate(str, dtd);
		}
		
		// Using regExpNew04 = 'за пол года'
		regExp = regExpNew04;
		if ((regExp = containsRegExp(regExp, str)) != null) {
			str = str.replace(regExp, "");
			final DTDiff dtd = new DTDiff();
			dtd.addDays(-180);
			return updateRelativeDate(str, dtd);
		}

		// If nothing matched, the text comes back unchanged and TDD is not touched.
		return str;
	}

	/**
	 * Adds dtd2 field by field onto any offset already stored in TDD, so several phrases add up.
	 * No carry happens between fields, so 20 days plus 15 days is stored as 35 days.
	 */
	String updateRelativeDate(final String str, final DTDiff dtd2) {
		String val = getVar(str, VAR);
		if (val != null) {
			DTDiff dtd1 = TimeUtils.fromYyyyMmDd(val);
			dtd2.setDays(dtd2.getDays() + dtd1.getDays());
			dtd2.setMonths(dtd2.getMonths() + dtd1.getMonths());
			dtd2.setYears(dtd2.getYears() + dtd1.getYears());
		}
		return setVar(str, VAR, dtd2.getAsYyyyMmDd());
	}


	/**
	 * Steps one day at a time from cal13 until nw week starts (Mondays) have passed and the
	 * weekday equals dow. If nw is 0 and today is already dow, the result is 0 days.
	 */
	String getWeek(final String str, final int dow, final int nw) {
		Calendar cal = TimeUtils.cal13();
		// count days until the given day of week after nw week starts
		int d = 0, w = 0, m = 0, y = 0;
		while (w < nw || cal.get(Calendar.DAY_OF_WEEK) != dow) {
			d += 1;
			// Adding to DAY_OF_WEEK moves the date by one day, and month or year rolls over as
			// needed.
			cal.add(Calendar.DAY_OF_WEEK, 1);
			if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
				w += 1;
			}
		}
		// Folds days into 30-day months and then into 12-month years. For example, 75 days becomes
		// 0-2-15. Because the checks are strict, exactly 30 days stays as 30 and 12 months stays
		// as 12.
		while (d > 30) {
			d = d - 30;
			m += 1;
		}
		while (m > 12) {
			m = m - 12;
			y += 1;
		}
		// Written as y-m-d with no zero padding, such as "0-1-5".
		return setVar(str, VAR, y + "-" + m + "-" + d);
	}

	/**
	 * Counts days until the given number of month starts have passed, landing on a 1st. With
	 * months = 1 this is the next 1st, even when today is the 1st.
	 */
	String getMonth(final String str, final int months) {
		Calendar cal = TimeUtils.cal13();
		// count days until the first day of the month after the given number of month starts
		int d = 0, w = 0, m = 0, y = 0;
		while (w < months || cal.get(Calendar.DAY_OF_MONTH) != 1) {
			d += 1;
			// Moves one calendar day. DAY_OF_WEEK is used only as a one-day step.
			cal.add(Calendar.DAY_OF_WEEK, 1);
			if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
				w += 1;
			}
		}
		while (d > 30) {
			d = d - 30;
			m += 1;
		}
		while (m > 12) {
			m = m - 12;
			y += 1;
		}
		return setVar(str, VAR, y + "-" + m + "-" + d);
	}
	
	/**
	 * Counts days until the given number of year starts have passed, landing on January 1. With
	 * years = 1 from mid-year, the result is the days left to the next new year.
	 */
	String getYear(final String str, final int years) {
		Calendar cal = TimeUtils.cal13();
		// count days until the first day of the year after the given number of year starts
		int d = 0, w = 0, m = 0, y = 0;
		while (w < years || cal.get(Calendar.DAY_OF_YEAR) != 1) {
			d += 1;
			cal.add(Calendar.DAY_OF_WEEK, 1);
			if (cal.get(Calendar.DAY_OF_YEAR) == 1) {
				w += 1;
			}
		}
		while (d > 30) {
			d = d - 30;
			m += 1;
		}
		while (m > 12) {
			m = m - 12;
			y += 1;
		}
		return setVar(str, VAR, y + "-" + m + "-" + d);
	}

}
