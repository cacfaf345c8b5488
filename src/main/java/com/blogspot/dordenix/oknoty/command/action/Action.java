/*
 * Command action: Command matches its key words, then extracts time and/or context as hasTime and
 * hasContext require.
 */
package com.blogspot.dordenix.oknoty.command.action;

import java.util.Calendar;

public interface Action {

    String[] getKeyWords();

    boolean hasContext();

    boolean hasTime();

    boolean doWork(String phrase, Calendar time);

}
