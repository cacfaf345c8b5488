/*
 * Checks how Command turns a spoken Russian phrase into a due time, a repeat interval and the text
 * left over for the task. Each test builds a Command through recognized, which runs recognize and
 * asserts whether it succeeded, then reads getTime, getRepeatInterval and getContext. Expected
 * times come from Calendar.getInstance taken during the test, so they follow the test clock and
 * the default time zone. One test switches that zone and restores it afterwards.
 */
package com.blogspot.dordenix.oknoty.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.blogspot.dordenix.oknoty.textproc.datetime.DTDiff;
import com.blogspot.dordenix.oknoty.utils.UserTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    /**
     * Robolectric's application context, handed to a new UserTime for every recognition.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fails the test unless recognize returns the expected flag. The Command is returned either
     * way, so refused phrases can still be inspected. The false argument is the same for every
     * phrase in these tests.
     */
    private Command recognized(String phrase, boolean expected) {
        Command command = new Command(phrase);
        assertEquals(expected, command.recognize(new UserTime(context), false));
        return command;
    }

    @Test
    public void phraseWithDayAndHourBecomesTimedTask() {
        Command command = recognized("напомни завтра в 10 утра купить молоко", true);

        // Only the day of year is compared, so the check also holds at month and year ends. For
        // example, 31 December plus one day and 1 January both read day 1.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_YEAR, 1);
        Calendar time = command.getTime();
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), time.get(Calendar.DAY_OF_YEAR));
        assertEquals(10, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, time.get(Calendar.MINUTE));
        // The expected text shows that the reminder word and the time words are cut out and the
        // first letter of what remains is raised to upper case.
        assertEquals("Купить молоко", command.getContext());
        assertNull(command.getRepeatInterval());
    }

    @Test
    public void everyTwoHoursBecomesRepeatWithoutTime() {
        Command command = recognized("каждые 2 часа пить воду", true);

        // The phrase repeats with no start time, so the interval carries hours only and getTime
        // stays null.
        DTDiff repeat = command.getRepeatInterval();
        assertEquals(2, repeat.getHours());
        assertEquals(0, repeat.getDays());
        assertNull(command.getTime());
        assertEquals("Пить воду", command.getContext());
    }

    @Test
    public void shortContextIsRefused() {
        // After the time words only one short word is left, so recognition is refused and no
        // context is kept. A phrase that is nothing but a time is refused the same way.
        Command command = recognized("завтра в 10 утра чай", false);
        assertNull(command.getContext());
        assertFalse(recognized("в 10", false).getContext() != null);
    }

    @Test
    public void repeatKindsMapToCalendarUnits() {
        // Each repeat kind names a Calendar field as its unit: working days use DAY_OF_WEEK, days
        // off use DAY_OF_WEEK_IN_MONTH and months use MONTH. Weeks are turned into days, so two
        // weeks gives 14.
        assertEquals(Calendar.DAY_OF_WEEK, recognized("каждые 2 будних дня сдавать отчёт", true).getRepeatInterval().getRepeatUnits());
        assertEquals(Calendar.DAY_OF_WEEK_IN_MONTH, recognized("каждый выходной день ездить на дачу", true).getRepeatInterval().getRepeatUnits());
        assertEquals(14, recognized("каждые 2 недели стричь газон", true).getRepeatInterval().getDays());
        assertEquals(Calendar.MONTH, recognized("каждый месяц платить за квартиру", true).getRepeatInterval().getRepeatUnits());
    }

    @Test
    public void relativeTimeAddsHoursAndMinutes() {
        long before = System.currentTimeMillis();
        Command command = recognized("через 2 часа 30 минут забрать детей", true);
        // Minutes elapsed from just before recognition. Two hours thirty minutes is 150, and the
        // window from 149 to 151 absorbs the seconds between the clock read and the parse.
        long minutes = (command.getTime().getTimeInMillis() - before) / 60000;
        assertTrue("got " + minutes, minutes >= 149 && minutes <= 151);
        assertEquals("Забрать детей", command.getContext());
    }

    @Test
    public void tomorrowFollowsTheClockPastMidnight() {
        // The default zone is saved so the finally block can restore it, because later tests read
        // it through Calendar.getInstance.
        TimeZone zone = TimeZone.getDefault();
        try {
            // 26 hours apart, so the two zones never share a date: as if the app ran past midnight
            for (String id : new String[] {"Etc/GMT+12", "Etc/GMT-14"}) {
                // Switching the default zone moves today's date for Calendar.getInstance. The
                // recognized "tomorrow" must move with it rather than keep a date computed
                // earlier.
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                Calendar tomorrow = Calendar.getInstance();
                tomorrow.add(Calendar.DAY_OF_YEAR, 1);
                Calendar time = recognized("напомни завтра купить молоко", true).getTime();
                // The zone id is the assertion message, so a failure names the zone it happened
                // in.
                assertEquals(id, tomorrow.get(Calendar.DAY_OF_YEAR), time.get(Calendar.DAY_OF_YEAR));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void numberWordsJoinOnlyWhereTheyBelongTogether() {
        // Adjacent number words join only inside one group. The two words after the time
        // preposition become 20:50, while the pair in the task text becomes 25.
        Command roses = recognized("напомни в двадцать пятьдесят купить двадцать пять роз", true);
        assertEquals(20, roses.getTime().get(Calendar.HOUR_OF_DAY));
        assertEquals(50, roses.getTime().get(Calendar.MINUTE));
        assertEquals("Купить 25 роз", roses.getContext());
        // A thousands word multiplies what comes before it: 25 × 1000 gives 25000 and 15 × 1000
        // gives 15000.
        assertEquals("Перевести 25000 рублей", recognized("перевести двадцать пять тысяч рублей", true).getContext());
        assertEquals("Перевести 15000 рублей", recognized("перевести пятнадцать тысяч рублей", true).getContext());
        // A number word in an inflected case form is still turned into digits inside the task
        // text.
        assertEquals("Поздравить 80 летнего деда", recognized("поздравить восьмидесяти летнего деда", true).getContext());
    }

    @Test
    public void minutesBeforeTheHour() {
        Command command = recognized("напомни без пятнадцати пять позвонить", true);
        // HOUR is the 12-hour field, so the check passes whichever half of the day the parse
        // picks. Five o'clock less fifteen minutes gives hour 4 and minute 45, and less ten
        // minutes gives minute 50.
        assertEquals(4, command.getTime().get(Calendar.HOUR));
        assertEquals(45, command.getTime().get(Calendar.MINUTE));
        assertEquals("Позвонить", command.getContext());
        assertEquals(50, recognized("напомни без десяти пять позвонить", true).getTime().get(Calendar.MINUTE));
    }

    @Test
    public void oneOClockWordIsCutAsAWholeWord() {
        // The one-o'clock word is removed only as a whole word, so the longer word that begins
        // with the same letters stays in the text.
        assertEquals("Пик купить часы", recognized("час пик купить часы", true).getContext());
    }

    @Test
    public void nthWeekdayOfTheMonth() {
        // Only the weekday is checked here, not which Tuesday of the month was chosen.
        Command command = recognized("напомни во второй вторник месяца сдать отчёт", true);
        assertEquals(Calendar.TUESDAY, command.getTime().get(Calendar.DAY_OF_WEEK));
        assertEquals("Сдать отчёт", command.getContext());
    }
}
