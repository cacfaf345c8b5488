package com.blogspot.dordenix.oknoty.textproc.date.approximate;

import com.blogspot.dordenix.oknoty.textproc.DefaultProcessor;

/**
 * Date processor (relative result string in a form of addition)
 *
 * TODO not yet implemented
 *
 */
public final class AppRelativeDateProcessor extends DefaultProcessor {
    public static final String VAR = "TDD";

    /**
     * Returns the text unchanged, so TDD is never set here and AppDateProcessor takes its
     * exact-only path.
     */
    @Override
    public String process(String text) {
        return text;
    }

}
