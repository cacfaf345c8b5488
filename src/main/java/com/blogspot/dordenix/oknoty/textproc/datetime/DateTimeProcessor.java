/*
 * Turns natural-language text into one T variable holding "date time". Repeat, time and date
 * processors run in that order. A missing TT falls back to AppTimeProcessor, then to the user's
 * afternoon time, and a missing TD falls back to AppDateProcessor, then to today. A today-only,
 * non-repeating time in the 1..11 hour range may be moved twelve hours later. A timed result
 * already in the past is pushed one day ahead at most once.
 */
package com.blogspot.dordenix.oknoty.textproc.datetime;

import com.blogspot.dordenix.oknoty.textproc.DefaultProcessor;
import com.blogspot.dordenix.oknoty.textproc.date.DateProcessor;
import com.blogspot.dordenix.oknoty.textproc.date.approximate.AppDateProcessor;
import com.blogspot.dordenix.oknoty.textproc.repeat.RepeatProcessor;
import com.blogspot.dordenix.oknoty.textproc.time.TimeProcessor;
import com.blogspot.dordenix.oknoty.textproc.time.approximate.AppTimeProcessor;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;
import com.blogspot.dordenix.oknoty.utils.UserTime;

import java.util.Calendar;

/**
 * Date-time processor (converts natural language input into yyyy-mm-dd hh:mm)
 */
public final class DateTimeProcessor extends DefaultProcessor {
    public static final String VAR = "T";

    /**
     * Supplies the fallback afternoon time and is handed to TimeProcessor.
     */
    final UserTime userTime;

    public DateTimeProcessor(UserTime userTime) {
        this.userTime = userTime;
    }

    @Override
    public String process(String text) {
        // Null input returns null without running any processor.
        if (text == null) {
            return null;
        } else {

            text = (new RepeatProcessor()).process(text);

            TimeProcessor timeProcessor = new TimeProcessor(userTime);
            text = timeProcessor.process(text);
            text = (new DateProcessor()).process(text);

            boolean hasTime = true;
            String timeStr = getVar(text, "TT");
            if (timeStr == null) {
                text = (new AppTimeProcessor()).process(text);
                timeStr = getVar(text, "TT");
            }
            // hasTime false marks that the time came from the default rather than the text.
            if (timeStr == null) {
                timeStr = userTime.getAfternoonTime();
                hasTime = false;
            }

            boolean hasDate = true;
            String dateStr = getVar(text, AppDateProcessor.VAR);
            if (dateStr == null) {
                text = (new AppDateProcessor()).process(text);
                dateStr = getVar(text, AppDateProcessor.VAR);
            }
            if (dateStr == null) {
                dateStr = TimeUtils.getNowYyyyMmDd();
                hasDate = false;
            }

            if (hasTime && !timeProcessor.isExactInDayTime() && dateStr.equals(TimeUtils.getNowYyyyMmDd()) && getVar(text, "R") == null) {
                // время на сегодня без повторения: nowPlus12 обладает преимуществом перед nowMinus12

                String timeVar = getVar(text, "TT");
                if (timeVar != null) {
                    DTDiff diff = TimeUtils.fromHhMm(timeVar);
                    // Only hours 1 to 11 qualify. Example: TT 3:00 becomes 15:00 when
                    // todayTimeBefore(3) is false and todayTimeBefore(15) is true.
                    if (diff != null && diff.getHours() > 0 && diff.getHours() < 12 && !TimeUtils.todayTimeBefore(diff.getHours()) && TimeUtils.todayTimeBefore(diff.getHours() + 12)) {
                        // переместить время на nowPlus12
                        diff.setHours(diff.getHours() + 12);
                        // Written without zero padding, so 15 hours and 5 minutes give 15:5.
                        timeStr = diff.getHours() + ":" + diff.getMinutes();
                        text = setVar(text, "TT", timeStr);
                    }
                }
            }

            // With neither a date nor a time found, no T variable is added.
            if (!hasDate && !hasTime) {
                return text;
            }
            else {
                // TT and TD are removed because their values are merged into T below.
                text = dropVar(text, "TT");
                text = dropVar(text, AppDateProcessor.VAR);
                boolean addThisDay = false;
                byte repeated = 0;
                Calendar cal = TimeUtils.parseStrAsYyMmDdHh24Mm(dateStr + " " + timeStr);
                // Runs only for a real time; a date with the default time is kept as given.
                // Example: today 10:00 seen at 11:00 becomes tomorrow 10:00, while yesterday 10:00
                // is still past after one shift and is kept.
                while(hasTime) {
                    if (cal.before(TimeUtils.cal())) {
                        repeated++;
                        cal.add(Calendar.DAY_OF_MONTH, 1);
                        if (repeated > 1) {
                            // still in the past after shifting: keep the given date and time
                            addThisDay = false;
                            break;
                        }
                        addThisDay = true;
                    }
                    else {
                        break;
                    }
                }

                // A shifted value is reformatted from the Calendar; otherwise the original date
                // and time strings are joined as they were.
                if (addThisDay) {
                    return addVar(text, VAR, TimeUtils.toStrYyMmDdHh24Mm(cal));
                }
                else {
                    return addVar(text, VAR, dateStr + " " + timeStr);
                }
            }

        }
    }

}
