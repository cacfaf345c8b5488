/*
 * Merges the exact and relative date results into one TD variable. The text first goes through
 * AppExactDateProcessor, then through AppRelativeDateProcessor, and whether TDE and TDD are
 * present afterwards picks the branch. With only an exact date, its value moves to TD. With a
 * relative part, the exact date (or today) is parsed into a DTDiff, the relative fields are added,
 * and the sum is written to TD.
 */
package com.blogspot.dordenix.oknoty.textproc.date.approximate;

import com.blogspot.dordenix.oknoty.textproc.DefaultProcessor;
import com.blogspot.dordenix.oknoty.textproc.datetime.DTDiff;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;

/**
 * Date processor (approximate result string in a form yyyy-mm-dd)
 *
 * Combines the exact date and the relative date offset into a single date variable.
 */
public final class AppDateProcessor extends DefaultProcessor {
    /**
     * Name of the combined date variable, which DateTimeProcessor also reads.
     */
    public static final String VAR = "TD";

    @Override
    public String process(String text) {
        AppExactDateProcessor appExactDateProcessor = new AppExactDateProcessor();
        text = appExactDateProcessor.process(text);
        boolean hasExact = hasVar(text, AppExactDateProcessor.VAR);

        AppRelativeDateProcessor appRelativeDateProcessor = new AppRelativeDateProcessor();
        text = appRelativeDateProcessor.process(text);
        boolean hasRelative = hasVar(text, AppRelativeDateProcessor.VAR);

        if (hasExact || hasRelative) {
            // Exact date only: the TDE value is renamed to TD unchanged.
            if (!hasRelative) {
                String exactDate = getVar(text, AppExactDateProcessor.VAR);
                text = dropVar(text, AppExactDateProcessor.VAR);
                text = addVar(text, VAR, exactDate);
            } else {
                String exactDate = getVar(text, AppExactDateProcessor.VAR);
                // Without TDE there is nothing to drop, so today's date becomes the base the
                // offset is added to.
                if (exactDate == null) {
                    // default date if exact is missing
                    exactDate = TimeUtils.getNowYyyyMmDd();
                }
                else {
                    text = dropVar(text, AppExactDateProcessor.VAR);
                }
                String relativeDate = getVar(text, AppRelativeDateProcessor.VAR);
                text = dropVar(text, AppRelativeDateProcessor.VAR);

                DTDiff exactDiff = TimeUtils.fromYyyyMmDd(exactDate);
                DTDiff relativeDiff = TimeUtils.fromYyyyMmDd(relativeDate);

                // Each add checks the base year. At 2000 or above it goes through a Calendar, so
                // overflowing days roll into months; below that the fields are just summed.
                exactDiff.addDays(relativeDiff.getDays());
                exactDiff.addMonths(relativeDiff.getMonths());
                // The years still hold the exact year, so addYears goes through the Calendar too.
                exactDiff.addYears(relativeDiff.getYears());

                // Fields are joined without zero padding, so year 2024, month 3, day 5 gives
                // 2024-3-5.
                text = addVar(text, VAR, exactDiff.getYears() + "-" + exactDiff.getMonths() + "-" + exactDiff.getDays());
            }
        }
        return text;
    }
}
