package com.blogspot.dordenix.oknoty.textproc.time.approximate;

import com.blogspot.dordenix.oknoty.textproc.DefaultProcessor;
import com.blogspot.dordenix.oknoty.textproc.datetime.DTDiff;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;

public final class AppExactTimeProcessor extends DefaultProcessor {

    public static final String   VAR               = "TTE";
    public final static String   t01RegExp        = "(\\d){1,2}( час[^\\s]{0,2} |:00 |:)(\\d){1,2}( минут[^\\s]{0,1}){0,1}";
    public final static String   t03RegExp        = "(\\d){1,2}( час[^\\s]{0,2}|:00)";
    public final static String   t05RegExp        = "(час|1:00)";


    @Override
    public String process(String str) {

        // The hours-and-minutes pattern is tried first, since the hour-only pattern would also
        // match the leading part of "10:30" and drop the minutes.
        String resT01 = containsRegExp(t01RegExp, str);
        if (resT01 != null) {
            String command = str.replace(resT01, "");
            DTDiff exactTimeDTD = TimeUtils.fromHhMm(resT01);

            command = setVar(command, VAR, exactTimeDTD.getHours() + ":" + exactTimeDTD.getMinutes());
            return command;
        }

        String resT03 = containsRegExp(t03RegExp, str);
        if (resT03 == null) {
            // The bare-word fallback has no number, so it is read as one o'clock and the text
            // passed on to fromHh is replaced with "1 час". Only the whole word is cut, so "часы"
            // keeps its letters.
            resT03 = containsRegExp(t05RegExp, str);
            if (resT03 != null) {
                str = str.replaceFirst("(^| )" + resT03 + "(?= |$)", "");
                resT03 = "1 час";
            }
        }

        if (resT03 != null) {
            String command = str.replace(resT03, "");
            DTDiff exactTimeDTD = TimeUtils.fromHh(resT03);
            // Minutes are always zero here because only an hour was matched.
            command = setVar(command, VAR, exactTimeDTD.getHours() + ":0");
            return command;
        }

        return str;
    }

}
