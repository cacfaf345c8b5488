/*
 * Returns the text unchanged, so on its own it never adds the TTD variable to a command.
 */
package com.blogspot.dordenix.oknoty.textproc.time.approximate;

import com.blogspot.dordenix.oknoty.textproc.DefaultProcessor;

public final class AppRelativeTimeProcessor extends DefaultProcessor {

	public static final String VAR = "TTD";

	@Override
	public String process(String str) {
		return str;
	}

}
