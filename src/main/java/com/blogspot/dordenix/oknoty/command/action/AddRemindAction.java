/*
 * Reminder action that needs both a time and a context; doWork always returns false.
 */
package com.blogspot.dordenix.oknoty.command.action;

import java.util.Calendar;

public final class AddRemindAction implements Action {


    /**
     * Longer entries come before the shorter ones they contain, so the longest form present is
     * matched first. The final empty string is contained in every phrase, so Command always finds
     * this action.
     */
    public static final String[] KEY_WORDS = new String[]{
        "напомни мне",
        "напоминай",
        "напомнить",
        "напомни",
        ""
    };


    @Override
    public String[] getKeyWords() {
        return KEY_WORDS;
    }


    @Override
    public boolean doWork(String phrase, Calendar time) {
        return false;
    }


    @Override
    public boolean hasContext() {
        return true;
    }


    @Override
    public boolean hasTime() {
        return true;
    }

}
