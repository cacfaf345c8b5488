/*
 * Resolves a time phrase into a single TT variable by running the exact-time processor first and
 * the relative-time processor on its result. If only an exact time (TTE) was found, it becomes TT
 * directly. If an offset (TTD) was found, it is added to the exact time or, lacking one, to the
 * current time, and any carry into days is recorded as TDD. The exactInDayTime flag set during
 * process is read afterwards through isExactInDayTime.
 */
package com.blogspot.dordenix.oknoty.textproc.time;

import com.blogspot.dordenix.oknoty.textproc.DefaultProcessor;
import com.blogspot.dordenix.oknoty.textproc.datetime.DTDiff;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;
import com.blogspot.dordenix.oknoty.utils.UserTime;

public final class TimeProcessor extends DefaultProcessor {

	public static final String VAR = "TT";

	final UserTime userTime;
	boolean exactInDayTime = false;

	public TimeProcessor(UserTime userTime) {
		super();
		this.userTime = userTime;
		this.exactInDayTime = false;
	}

	/*
	 * Adds var: TT - hh:mm
	 */
	@Override
	public String process(String aText) {
		String answer = null;
		// Checked on the original text because the sub-processors remove the "за" phrase they
		// consume.
		boolean za = ((aText != null) && aText.contains(" за "));
		ExactTimeProcessor extProc = new ExactTimeProcessor(userTime);
		String newText = extProc.process(aText);
		exactInDayTime = extProc.isExactInDayTime();
		boolean hasExact = hasVar(newText, "TTE");
		RelativeTimeProcessor relProc = new RelativeTimeProcessor();
		newText = relProc.process(newText);
		boolean hasDiff = hasVar(newText, "TTD");
		// Any relative offset marks the result as a time within the day, whatever the exact-time
		// processor reported.
		if (hasDiff) {
			exactInDayTime = true;
		}
		if (!hasExact && !hasDiff) {
			return newText;
		}
		if (!hasDiff) {
			String to = getVar(newText, "TTE");
			newText = dropVar(newText, "TTE");
			answer = addVar(newText, VAR, to);
		} else {
			String sT = getVar(newText, "TTE");
			if (sT == null) {
				sT = TimeUtils.getNowHhMm();
			} else {
				newText = dropVar(newText, "TTE");
			}
			String sD = getVar(newText, "TTD");
			newText = dropVar(newText, "TTD");
			DTDiff df = TimeUtils.fromHhMm(sT);
			if (za && (sD != null)) {
				// For "за" phrases, the base time is appended as "в hh:mm" with two-digit fields
				// before the offset is added.
				newText = newText + " в " + TimeUtils.to2DigitStr(df.getHours()) + ":" + TimeUtils.to2DigitStr(df.getMinutes());
			}
			DTDiff dfsD = TimeUtils.fromHhMm(sD);
			df.addMinutes(dfsD.getMinutes());
			df.addHours(dfsD.getHours());
			if (df.getDays() != 0) {
				newText = addVar(newText, "TDD", df.getDateSign() + df.getAbsDays());
			}
			// Unlike the appended base time, TT is written without zero padding.
			answer = addVar(newText, VAR, df.getHours() + ":" + df.getMinutes());
		}

		return answer;
	}

	public boolean isExactInDayTime() {
		return exactInDayTime;
	}

}
