/*
 * Normalizes a free-text phrase and pulls a date-time out of it. The constructor swaps commas,
 * dots and semicolons for spaces, runs the text through a fixed processor chain and stores the
 * result. extractTime reads the first T{...} marker of that stored text and parses it with
 * TimeUtils, yielding null when no complete marker exists.
 */
package com.blogspot.dordenix.oknoty.textproc;

import com.blogspot.dordenix.oknoty.textproc.datetime.DateTimeProcessor;
import com.blogspot.dordenix.oknoty.textproc.prepare.DigitsProcessor;
import com.blogspot.dordenix.oknoty.textproc.prepare.EmojiProcessor;
import com.blogspot.dordenix.oknoty.textproc.prepare.MonthsProcessor;
import com.blogspot.dordenix.oknoty.textproc.prepare.WeekDaysProcessor;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;
import com.blogspot.dordenix.oknoty.utils.UserTime;

import java.util.Calendar;
import java.util.regex.Pattern;

public final class DateTimeExtractor {
    private static final Pattern TRASH_CHARS = Pattern.compile(",|\\.|;");

    String phrase = null;

    public DateTimeExtractor(final String phrase, final UserTime ut,
                             final boolean useEmoji) {
        String text = phrase;

        if (text != null) {
            // Punctuation becomes spaces rather than being deleted, so words it joined stay apart
            // for later word-boundary checks.
            text = TRASH_CHARS.matcher(text).replaceAll(" ");
        }

        // Runs innermost first: emoji (only if useEmoji), digits, months, week days, then
        // date-time.
        text = new DateTimeProcessor(ut).process(
                new WeekDaysProcessor().process(
                        new MonthsProcessor().process(
                                new DigitsProcessor().process(
                                        useEmoji ? new EmojiProcessor().process(text) : text))));

        this.phrase = text;
    }

    public Calendar extractTime() {
        String dtStr = getDateTimeStr();
        if (dtStr == null) {
            return null;
        }
        return TimeUtils.parseStrAsYyMmDdHh24Mm(dtStr);
    }

    public String getPhrase() {
        return phrase;
    }

    String getDateTimeStr() {
        if (phrase == null) {
            return null;
        }

        final int from1 = phrase.indexOf("T" + "{");
        if (from1 == -1) {
            return null;
        }

        // Skips past "T{". For "a T{x} b", from1 is 2, from is 4 and to is 5, giving "x".
        final int from = from1 + "T".length() + 1;
        if (from >= phrase.length()) {
            return null;
        }

        final int to = phrase.indexOf("}", from);
        if (to == -1) {
            return null;
        }

        return phrase.substring(from, to);
    }
}
