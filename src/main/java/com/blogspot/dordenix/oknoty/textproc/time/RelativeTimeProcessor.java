/*
 * Turns Russian relative-time phrases in the text into a signed "hours:minutes" offset stored in
 * the TTD variable, and can also set an exact hour in TTE. If TTE is missing, a "без четверти N"
 * or "пол... N" phrase supplies it: hour N goes into TTE and an offset of -0:15 or -0:30 goes into
 * TTD. When an exact time is known, a day-part word adds an hour shift, then the first matching
 * "за ..." (before) phrase adds a negative offset to any existing TTD. Without an exact time, the
 * first matching "через ..." (after) phrase sets a positive TTD. Each matched phrase is removed
 * from the text before the variable is written.
 */
package com.blogspot.dordenix.oknoty.textproc.time;

import com.blogspot.dordenix.oknoty.textproc.DefaultProcessor;
import com.blogspot.dordenix.oknoty.textproc.datetime.DTDiff;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;

public final class RelativeTimeProcessor extends DefaultProcessor {

	public static final String UTRO = "утра";
	public static final String UTRO2 = "утром";
	public static final String DAY = "дня";
	public static final String DAY2 = "днем";
	public static final String DAY3 = "днём";
	public static final String VECHER = "вечера";
	public static final String VECHER2 = "вечером";
	public static final String NIGHT = "ночи";
	public static final String NIGHT2 = "ночью";

	public static final String VAR = "TTD";

	public static final String t01RegExp = "без четверти (\\d){1,2}";
	public static final String t01aRegExp = "без\\s+(\\d){1,2}";
	public static final String t02RegExp = "(в ){0,1}пол[^\\s]{0,5}[\\s]{0,1}(\\d){1,2}";

	/**
	 * The "a" variants match "за" phrases; process tries them only when an exact time is known,
	 * while the plain "через" patterns are tried only when it is not.
	 */
	public static final String t03RegExp = "через (\\d){1,2}( час[^\\s]{0,2} |:00 |:)(\\d){1,2}( минут[^\\s]{0,1}){0,1}";
	public static final String t03aRegExp = "за (\\d){1,2}( час[^\\s]{0,2} |:00 |:)(\\d){1,2}( минут[^\\s]{0,1}){0,1}";

	public static final String t04RegExp = "через( полтора){0,1} (час[^\\s]{0,2}|1:00)";
	public static final String t04aRegExp = "за( полтора){0,1} (час[^\\s]{0,2}|1:00)";

	public static final String t06RegExp = "через полчаса";
	public static final String t06aRegExp = "за полчаса";

	public static final String t08RegExp = "через минуту";
	public static final String t08aRegExp = "за минуту";
	public static final String t10RegExp = "через (\\d){1,2}( с половиной){0,1}( час[^\\s]{0,2}|:00)";
	public static final String t11RegExp = "через (\\d){1,2} минут[^\\s]{0,1}";
	public static final String t12aRegExp = "за (\\d){1,2}( с половиной){0,1}( час[^\\s]{0,2}|:00)";
	public static final String t13aRegExp = "за (\\d){1,2} минут[^\\s]{0,1}";

	// Например: за три часа до выступления

	/*
	 * Adds a numeric var: TTD
	 */
	@Override
	public String process(String aText) {
		String answer = aText;
		String val = getVar(aText, "TTE");
		if (val == null) {
			// Starts with the quarter-hour offset for "без четверти" and switches to half an hour
			// only when that pattern fails and the "пол..." pattern is tried instead.
			String sign = "-0:15";
			String to = containsRegExp(t01RegExp, aText);
			if (to == null) {
				sign = "-0:30";
				to = containsRegExp(t02RegExp, aText);
			}
			if (to != null) {
				// The matched phrase is cut out so later patterns cannot match it a second time.
				String rpto = aText.replace(to, "");
				DTDiff df = TimeUtils.fromHh(to);
				// Only the hour is kept, with minutes written as ":0", so "без четверти 5" gives
				// TTE "5:0" and TTD "-0:15".
				val = df.getTimeSign() + df.getAbsHours() + ":0";
				rpto = setVar(rpto, "TTE", val);
				answer = setVar(rpto, "TTD", sign);
			}
		}

		if (val != null) {
			// The day-part word is looked up in the text that may already carry the TTE and TTD
			// just written, not in the original text.
			String kWord = containsKeyWord(answer, UTRO, UTRO2, DAY, DAY2, DAY3, VECHER, VECHER2, NIGHT, NIGHT2);
			int za = (kWord == null) ? -1 : answer.indexOf(" за ");
			int p = (kWord == null) ? -1 : answer.indexOf(val);
			int to = (p == -1) ? -1 : answer.indexOf("A{");
			// All three positions stay -1 when no day-part word is found, and "A{" is only
			// searched when the exact value itself was found.
			int k = (kWord == null) ? -1 : answer.indexOf(kWord);
			// the day-time word must not belong to a "за ..." phrase or to a birthday mention
			if ((kWord != null) && (!answer.contains("рождени")) && ((za == -1) || (Math.abs(k - za) > 10)) && !((za == -1) && ((p >= to) && (to >= k)))) {
				DTDiff df = TimeUtils.fromHhMm(val);
				// df starts from the exact time, but its minutes are zeroed here and its hours are
				// overwritten in every branch below, so it ends up as a pure hour shift.
				df.setMinutes(0);

				int dayTime = -1;

				switch (kWord) {
				case UTRO:
					dayTime = 0;
					break;
				case UTRO2:
					dayTime = 1;
					break;
				case DAY:
					dayTime = 2;
					break;
				case DAY2:
					dayTime = 3;
					break;
				case DAY3:
					dayTime = 4;
					break;
				case VECHER:
					dayTime = 5;
					break;
				case VECHER2:
					dayTime = 6;
					break;
				case NIGHT:
					dayTime = 7;
					break;
				case NIGHT2:
					dayTime = 8;
					break;
				}
				switch (dayTime) {
				case 0: // утра 00
				case 1: // утром 00
					df.setHours(0);
					break;
				case 2: // дня 12
				case 3: // днем 12
				case 4: // днём 12
					// Example: "3 дня" has hour 3, below 6, so +12 gives 15:00; "10 дня" stays
					// unshifted.
					if (df.getHours() < 6) {
						df.setHours(12);
					} else {
						df.setHours(0);
					}
					break;
				case 5: // вечера 12
				case 6: // вечером 12
					// Example: "7 вечера" gives +12 (19:00), "12 вечера" gives -12 (midnight), and
					// hours above 12 get no shift.
					if (df.getHours() < 12) {
						df.setHours(12);
					} else if (df.getHours() == 12) {
						df.setHours(-12);
					} else {
						df.setHours(0);
					}
					break;
				case 7: // ночи 12
				case 8: // ночью 12
					// Only "12 ночи" is shifted, by -12 to midnight; any other night hour is taken
					// as is.
					if (df.getHours() == 12) {
						df.setHours(-12);
					} else {
						df.setHours(0);
					}
					break;
				default:
					df.setHours(0);
					break;
				}
				// String.replace removes every occurrence of the day word, not just the first.
				String rpto = answer.replace(kWord, "");
				String add = getVar(rpto, "TTD");
				// The hour shift is added field by field to an earlier offset, so +12 h and
				// "-0:30" give 12 hours and -30 minutes before formatting.
				if (add != null) {
					DTDiff dfa = TimeUtils.fromHhMm(add);
					df.setMinutes(df.getMinutes() + dfa.getMinutes());
					df.setHours(df.getHours() + dfa.getHours());
				}
				answer = setVar(rpto, "TTD", df.getTimeSign() + df.getAbsHours() + ":" + df.getAbsMinutes());
			}
			// Only the first matching "за" pattern is applied. Hour-and-minute forms are tried
			// before plain hours, then minutes, and "без N" comes last.
			String to2 = containsRegExp(t03aRegExp, answer);
			if (to2 != null) {
				String rpto = answer.replace(to2, "");
				// Prefixing "-" to the matched phrase makes the offset point backwards, before the
				// exact time.
				DTDiff df = TimeUtils.fromHhMm("-" + to2);
				String add = getVar(rpto, "TTD");
				if (add != null) {
					DTDiff dfa = TimeUtils.fromHhMm(add);
					df.setMinutes(df.getMinutes() + dfa.getMinutes());
					df.setHours(df.getHours() + dfa.getHours());
				}
				answer = setVar(rpto, "TTD", df.getTimeSign() + df.getAbsHours() + ":" + df.getAbsMinutes());
			} else {
				to2 = containsRegExp(t04aRegExp, answer);
				if (to2 != null) {
					boolean f = to2.contains("полтора");
					String rpto = answer.replace(to2, "");
					// "за час" is one hour back, and "полтора" adds minus 30 minutes, giving 1:30
					// back.
					DTDiff df = TimeUtils.fromHh("-1");
					if (f) {
						df.setMinutes(-30);
					}
					String add = getVar(rpto, "TTD");
					if (add != null) {
						DTDiff dfa = TimeUtils.fromHhMm(add);
						df.setMinutes(df.getMinutes() + dfa.getMinutes());
						df.setHours(df.getHours() + dfa.getHours());
					}
					answer = setVar(rpto, "TTD", df.getTimeSign() + df.getAbsHours() + ":" + df.getAbsMinutes());
				} else {
					to2 = containsRegExp(t06aRegExp, answer);
					if (to2 != null) {
						String rpto = answer.replace(to2, "");
						DTDiff df = TimeUtils.fromHhMm("-0:30");
						String add = getVar(rpto, "TTD");
						if (add != null) {
							DTDiff dfa = TimeUtils.fromHhMm(add);
							df.setMinutes(df.getMinutes() + dfa.getMinutes());
							df.setHours(df.getHours() + dfa.getHours());
						}
						answer = setVar(rpto, "TTD", df.getTimeSign() + df.getAbsHours() + ":" + df.getAbsMinutes());
					} else {
						to2 = containsRegExp(t12aRegExp, answer);
						if (to2 != null) {
							// "с половиной" adds half an hour on top of the stated hours, again
							// counted backwards.
							boolean f = to2.contains("с половиной");
							String rpto = answer.replace(to2, "");
							DTDiff df = TimeUtils.fromHh("-" + to2);
							if (f) {
								df.setMinutes(-30);
							}
							String add = getVar(rpto, "TTD");
							if (add != null) {
								DTDiff dfa = TimeUtils.fromHhMm(add);
								df.setMinutes(df.getMinutes() + dfa.getMinutes());
								df.setHours(df.getHours() + dfa.getHours());
							}
							answer = setVar(rpto, "TTD", df.getTimeSign() + df.getAbsHours() + ":" + df.getAbsMinutes());
						} else {
							to2 = containsRegExp(t08aRegExp, answer);
							if (to2 != null) {
								String rpto = answer.replace(to2, "");
								DTDiff df = TimeUtils.fromMm("-1");
								String add = getVar(rpto, "TTD");
								if (add != null) {
									DTDiff dfa = TimeUtils.fromHhMm(add);
									df.setMinutes(df.getMinutes() + dfa.getMinutes());
									df.setHours(df.getHours() + dfa.getHours());
								}
								answer = setVar(rpto, "TTD", df.getTimeSign() + df.getAbsHours() + ":" + df.getAbsMinutes());
							} else {
								to2 = containsRegExp(t13aRegExp, answer);
								if (to2 != null) {
									String rpto = answer.replace(to2, "");
									DTDiff df = TimeUtils.fromMm("-" + to2);
									String add = getVar(rpto, "TTD");
									if (add != null) {
										DTDiff dfa = TimeUtils.fromHhMm(add);
										df.setMinutes(df.getMinutes() + dfa.getMinutes());
										df.setHours(df.getHours() + dfa.getHours());
									}
									answer = setVar(rpto, "TTD", df.getTimeSign() + df.getAbsHours() + ":" + df.getAbsMinutes());
								} else {
									to2 = containsRegExp(t01aRegExp, answer);
									if (to2 != null) {
										String rpto = answer.replace(to2, "");
										// The number after "без" is read as minutes, not hours,
										// and negated.
										DTDiff df = TimeUtils.fromMm("-" + to2);
										String add = getVar(rpto, "TTD");
										if (add != null) {
											DTDiff dfa = TimeUtils.fromHhMm(add);
											df.setMinutes(df.getMinutes() + dfa.getMinutes());
											df.setHours(df.getHours() + dfa.getHours());
										}
										answer = setVar(rpto, "TTD", df.getTimeSign() + df.getAbsHours() + ":" + df.getAbsMinutes());
									}
								}
							}
						}
					}
				}
			}
		} else {
			// No exact time is known, so the first matching "через" phrase alone sets TTD and no
			// earlier offset is merged.
			String to2 = containsRegExp(t03RegExp, answer);
			if (to2 != null) {
				String rpto = answer.replace(to2, "");
				DTDiff df = TimeUtils.fromHhMm(to2);
				answer = setVar(rpto, "TTD", df.getTimeSign() + df.getAbsHours() + ":" + df.getAbsMinutes());
			} else {
				to2 = containsRegExp(t04RegExp, answer);
				if (to2 != null) {
					boolean f = to2.contains("полтора");
					String rpto = answer.replace(to2, "");
					// "через час" is one hour ahead, and "полтора" sets the minutes to 30, giving
					// 1:30.
					DTDiff df = TimeUtils.fromHhMm("1:00");
					if (f) {
						df.setMinutes(30);
					}
					answer = setVar(rpto, "TTD", df.getTimeSign() + df.getAbsHours() + ":" + df.getAbsMinutes());
				} else {
					to2 = containsRegExp(t06RegExp, answer);
					if (to2 != null) {
						String rpto = answer.replace(to2, "");
						DTDiff df = TimeUtils.fromHhMm("0:30");
						answer = setVar(rpto, "TTD", df.getTimeSign() + df.getAbsHours() + ":" + df.getAbsMinutes());
					} else {
						to2 = containsRegExp(t10RegExp, answer);
						if (to2 != null) {
							boolean f = to2.contains("с половиной");
							String rpto = answer.replace(to2, "");
							DTDiff df = TimeUtils.fromHh(to2);
							if (f) {
								df.setMinutes(30);
							}
							answer = setVar(rpto, "TTD", df.getTimeSign() + df.getAbsHours() + ":" + df.getAbsMinutes());
						} else {
							to2 = containsRegExp(t11RegExp, answer);
							if (to2 != null) {
								String rpto = answer.replace(to2, "");
								DTDiff df = TimeUtils.fromMm(to2);
								answer = setVar(rpto, "TTD", df.getTimeSign() + df.getAbsHours() + ":" + df.getAbsMinutes());
							} else {
								to2 = containsRegExp(t08RegExp, answer);
								if (to2 != null) {
									String rpto = answer.replace(to2, "");
									DTDiff df = TimeUtils.fromMm("1");
									answer = setVar(rpto, "TTD", df.getTimeSign() + df.getAbsHours() + ":" + df.getAbsMinutes());
								}
							}
						}
					}

				}
			}
		}
		// If no pattern matched, the text comes back unchanged.
		return answer;
	}

}
