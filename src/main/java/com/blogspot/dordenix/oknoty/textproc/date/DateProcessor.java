/*
 * Merges an exact date (TDE) and a relative offset (TDD), produced by two sub-processors, into a
 * single TD variable. With only an exact date, it renames that date to TD. With an offset, it adds
 * the offset's days, months and years to the exact date or to today and writes year-month-day.
 */
package com.blogspot.dordenix.oknoty.textproc.date;

import com.blogspot.dordenix.oknoty.textproc.DefaultProcessor;
import com.blogspot.dordenix.oknoty.textproc.datetime.DTDiff;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;

public final class DateProcessor extends DefaultProcessor {
    public static final String VAR = "TD";

    @Override
    public String process(final String inText) {
        // Taken before the sub-processors run. When set and an offset exists, the base day and
        // month+1 are appended as dd.mm text.
        boolean atFlag = inText != null && inText.contains(" за ");
        String text = new ExactDateProcessor().process(inText);
        boolean hasExact = hasVar(text, "TDE");
        text = new RelativeDateProcessor().process(text);
        boolean hasDiff = hasVar(text, "TDD");

        if (!hasExact && !hasDiff) {
            return text;
        }

        // if has only exact var
        if (!hasDiff) {
            String date = getVar(text, "TDE");
            text = dropVar(text, "TDE");
            return addVar(text, DateProcessor.VAR, date);
        }

        String date = getVar(text, "TDE");
        if (date == null) {
            // Without an exact date, the offset is applied to today's date.
            date = TimeUtils.getNowYyyyMmDd();
        } else {
            text = dropVar(text, "TDE");
        }

        String diff = getVar(text, "TDD");
        text = dropVar(text, "TDD");

        final DTDiff dtDiff = TimeUtils.fromYyyyMmDd(date);
        if (atFlag && diff != null) {
            text += " " + TimeUtils.to2DigitStr(dtDiff.getDays())
                    + "." + TimeUtils.to2DigitStr(dtDiff.getMonths() + 1);
        }

        // we have diff
        DTDiff toAdd = TimeUtils.fromYyyyMmDd(diff);

        dtDiff.addDays(toAdd.getDays());
        dtDiff.addMonths(toAdd.getMonths());
        dtDiff.addYears(toAdd.getYears());
        text = addVar(text, DateProcessor.VAR, dtDiff.getYears() + "-" + dtDiff.getMonths() + "-" + dtDiff.getDays());
        return text;
    }
}
