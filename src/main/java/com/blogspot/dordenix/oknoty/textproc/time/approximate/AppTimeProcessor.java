/*
 * Merges the exact-time and relative-time passes into one TT variable on the command text. The
 * exact pass runs first, and whether it set TTE is recorded before the relative pass runs. If only
 * TTE is present, it is renamed to TT. If TTD is present, its hours and minutes are added to TTE,
 * or to the current time when TTE is absent, and any whole-day overflow is written as TDD next to
 * TT.
 */
package com.blogspot.dordenix.oknoty.textproc.time.approximate;

import com.blogspot.dordenix.oknoty.textproc.DefaultProcessor;
import com.blogspot.dordenix.oknoty.textproc.datetime.DTDiff;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;

public final class AppTimeProcessor extends DefaultProcessor {

    public final static String VAR = "TT";


    @Override
    public String process(String str) {
        AppExactTimeProcessor exactTimePrc = new AppExactTimeProcessor();
        str = exactTimePrc.process(str);

        // This is checked before the relative pass so that pass cannot affect the answer.
        boolean hasTE = hasVar(str, AppExactTimeProcessor.VAR);
        AppRelativeTimeProcessor deltaTimePrc = new AppRelativeTimeProcessor();
        str = deltaTimePrc.process(str);

        boolean hasTD = hasVar(str, AppRelativeTimeProcessor.VAR);

        if (!hasTE && !hasTD) {
            return str;
        }

        // With no offset, the exact value moves over unchanged, e.g. TTE "9:30" becomes TT "9:30".
        if (!hasTD) {
            String te = getVar(str, AppExactTimeProcessor.VAR);
            str = dropVar(str, AppExactTimeProcessor.VAR);
            str = addVar(str, VAR, te);
            return str;
        }
        String te = getVar(str, AppExactTimeProcessor.VAR);
        if (te == null) {
            // With no exact time, the offset counts from the current clock time.
            te = TimeUtils.getNowHhMm();
        } else {
            str = dropVar(str, AppExactTimeProcessor.VAR);
        }
        String td = getVar(str, AppRelativeTimeProcessor.VAR);
        str = dropVar(str, AppRelativeTimeProcessor.VAR);

        DTDiff exactDiff = TimeUtils.fromHhMm(te);
        DTDiff relativeDiff = TimeUtils.fromHhMm(td);

        // The offset is added to the exact time. A result that passes midnight leaves a non-zero
        // day count for the check below.
        exactDiff.addMinutes(relativeDiff.getMinutes());
        exactDiff.addHours(relativeDiff.getHours());

        // day overflow goes to the relative date variable
        if (exactDiff.getDays() != 0) {
            str = addVar(str, "TDD", exactDiff.getDateSign() + exactDiff.getAbsDays());
        }

        str = addVar(str, VAR, exactDiff.getHours() + ":" + exactDiff.getMinutes());

        return str;
    }

}
