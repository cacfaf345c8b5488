/*
 * Finds a clock time in a Russian sentence, cuts it out of the text and records it as the TTE
 * variable, or else turns day-part phrases such as "утром" into default times. process tries t01
 * and t02 (hour with minutes) first, then t03 to t06, whose time is read by hour only. Each match
 * is removed and the rest is processed again with secondPass set. If that nested run changes
 * nothing, the time is stored with setVar; otherwise the nested result is returned with the
 * matched phrase appended.
 */
package com.blogspot.dordenix.oknoty.textproc.time;

import com.blogspot.dordenix.oknoty.textproc.DefaultProcessor;
import com.blogspot.dordenix.oknoty.textproc.datetime.DTDiff;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;
import com.blogspot.dordenix.oknoty.utils.UserTime;

import java.util.HashMap;
import java.util.Map;

public final class ExactTimeProcessor extends DefaultProcessor {
    /**
     * The count loops below search for this name as "TTE{".
     */
    public static final String VAR = "TTE";
    // время суток по умолчанию
    final Map<String,Object> TIME = new HashMap<String, Object>();

    /**
     * process only ever sets this to true, when it reaches the day-part mapping, so it stays true
     * for later calls on the same instance.
     */
    boolean exactInDayTime = false;

    /**
     * True only while process calls itself on the text left after a match, which keeps the nested
     * call from mapping day parts.
     */
    boolean secondPass = false;

    /**
     * Each day-part phrase maps to the user's time for that part of the day wrapped in braces,
     * e.g. "вечером" to "{" + evening time + "}".
     */
    public ExactTimeProcessor(UserTime userTime) {
        exactInDayTime = false;
        TIME.put("утром",      "{"+ userTime.getMorningTime() +"}");
        TIME.put("с утра",     "{"+ userTime.getMorningTime() +"}");
        TIME.put("на рассвете","{"+ userTime.getMorningTime() +"}");
        TIME.put("днем",       "{"+ userTime.getAfternoonTime() +"}");
        TIME.put("днём",       "{"+ userTime.getAfternoonTime() +"}");
        TIME.put("в обед",     "{"+ userTime.getAfternoonTime() +"}");
        TIME.put("вечером",    "{"+ userTime.getEveningTime() +"}");
        TIME.put("после обеда","{"+ userTime.getEveningTime() +"}");
        TIME.put("на закате",  "{"+ userTime.getEveningTime() +"}");
        TIME.put("ночью",      "{"+ userTime.getNightTime() +"}");
        TIME.put("в полночь",  "{"+ userTime.getNightTime() +"}");
        TIME.put("когда стемнеет","{"+ userTime.getNightTime() +"}");
        TIME.put("в 1 половине дня","{"+ userTime.getMorningTime() +"}");
        TIME.put("во 2 половине дня","{"+ userTime.getAfternoonTime() +"}");
        TIME.put("ближе к вечеру","{"+ userTime.getEveningTime() +"}");
    }

    /**
     * Hour and minutes, e.g. "в 21 час 30 минут" or "к 9:15".
     */
    public static final String t01RegExp =  "(в |к ){1}(\\d){1,2}( час[^\\s]{0,2} |:00 |:)(\\d){1,2}( минут[^\\s]{0,1}){0,1}";
    // в 21.30, в 2130
    public static final String t02RegExp =  "(в |к ){1}((\\d){1,2}[^\\d]{1}(\\d){1,2}|(\\d){3,4}(?!(\\d{1}|\\s{1}год)))";

    /**
     * Whole hour only, e.g. "в 12 часов" or "в 9:00".
     */
    public static final String t03RegExp =  "(в |к ){1}(\\d){1,2}( час[^\\s]{0,2}|:00)";

    /**
     * A bare hour such as "в 1", rejected when followed by " W", " неделю" or " половине".
     */
    public static final String t04RegExp =  "(в |к )(\\d){1,2}(?!(\\s{1}W|\\s{1}неделю|\\s{1}половине))";

    /**
     * "в час" or "в 1:00", rewritten below to "в 1 час".
     */
    public static final String t05RegExp =  "(в |к )(час|1:00)";
    public static final String t06RegExp =  "без (\\d){1,2} (\\d){1,2}";

    @Override
    public String process(String sourceText) {
        // Holds the matched phrase, or null while nothing matched; t02 is tried only when t01
        // found nothing.
        String coincidence = null;

        // в 21:00
        coincidence = containsRegExp(t01RegExp, sourceText);

        // в 21.30, в 2130
        if (coincidence == null) {
            coincidence = containsRegExp(t02RegExp, sourceText);
        }

        if(coincidence!=null){
            // replace drops every copy of the phrase, not only the first.
            String textWithoutCoincidence = sourceText.replace(coincidence, "");

            // The flag is cleared right after the nested call so the outer call behaves as before.
            secondPass = true;
            textWithoutCoincidence = process(textWithoutCoincidence);
            secondPass = false;
            String text = null;
            // Equal text means the nested call found no other time, so this phrase is stored; "в
            // 21.30" gives the hours and minutes from TimeUtils.fromHhMm joined with a colon.
            if(textWithoutCoincidence.equals(sourceText.replace(coincidence,""))){
                DTDiff timeDiff = TimeUtils.fromHhMm(coincidence);
                text = setVar(sourceText.replace(coincidence, ""), VAR, "" + timeDiff.getHours() + ":" + timeDiff.getMinutes());
            }else{
                // Another time was found in the rest, so this phrase is put back unconverted after
                // the nested result.
                text = textWithoutCoincidence + " " +coincidence;
            }
            return text;
        }

        // в 12 часов
        if((coincidence = containsRegExp(t03RegExp, sourceText))!=null){

        }

        //  в 1
        else if((coincidence = containsRegExp(t04RegExp, sourceText))!=null){

        }

        // в час
        else if((coincidence = containsRegExp(t05RegExp, sourceText))!=null){
            // The phrase is cut from the text and "в 1 час" is handed to the shared branch below,
            // which reads hour 1.
            sourceText = sourceText.replace(coincidence,"");
            coincidence = "в 1 час";
        }

        // без 15 5
        else if((coincidence = containsRegExp(t06RegExp, sourceText))!=null){
            // For "без 15 5" the hour 5 is cut from the text here, "без 15" stays for the minutes,
            // and the hour goes on as "в 5 час", like the "в час" branch above.
            int hourPos = coincidence.lastIndexOf(" ");
            sourceText = sourceText.replace(coincidence, coincidence.substring(0, hourPos));
            coincidence = "в " + coincidence.substring(hourPos + 1) + " час";
        }

        // Reached with a t03 or t04 match left as is by the empty branches, or with the phrase
        // rewritten for t05 or t06.
        if (coincidence != null) {
            // The rewritten t05 and t06 phrases are no longer in the text, so for them
            // replaceFirst changes nothing.
            String textWoCoinc = sourceText.replaceFirst(coincidence, "");

            secondPass = true;
            textWoCoinc = process(textWoCoinc);
            secondPass = false;

            if(textWoCoinc.equals(sourceText.replaceFirst(coincidence,""))){
                // Minutes are always 0 here, so 12 o'clock is stored as "12:0".
                String timeStr = TimeUtils.fromHh(coincidence).getHours() + ":0";
                return setVar(sourceText.replaceFirst(coincidence, ""), VAR, timeStr);
            }else{
                return textWoCoinc + " " +coincidence;
            }
        }else{
            // Day-part mapping runs only on the outer call and never for text containing
            // "рождени".
            if(!secondPass && !sourceText.contains("рождени")){
                String varA = getVar(sourceText,"A");
                // Without an A variable every day-part phrase in the text is mapped.
                if(varA==null){
                    this.exactInDayTime = true;
                    return mapText(sourceText, TIME, VAR);
                }else{
                    String mappedText = mapText(sourceText, TIME, VAR);
                    // количество подставленных переменных времени
                    int times = 0;
                    // Counts "TTE{" in the mapped text, starting each search one past the last
                    // hit.
                    int pos   = -1;
                    while((pos = mappedText.indexOf(VAR+"{",pos+1))!=-1) times++;
                    if(times < 2){
                        this.exactInDayTime = true;
                        return mappedText;
                    }else{
                        // With two or more times, only the text from the A variable onward is
                        // mapped, so a day-part word before "A{...}" stays as written.
                        int posA = sourceText.indexOf("A{"+varA+"}");
                        String leftText = sourceText.substring(0, posA);
                        String rightText = sourceText.substring(posA);
                        rightText = mapText(rightText, TIME, VAR);

                        this.exactInDayTime = true;

                        times = 0;
                        pos   = -1;
                        while((pos = rightText.indexOf(VAR+"{",pos+1))!=-1) times++;
                        // If nothing after A maps, the fully mapped text is returned instead.
                        if(times == 0){
                            return mappedText;
                        }else{
                            return leftText+rightText;
                        }
                    }
                }
            }
        }

        // A nested pass with no match, or text containing "рождени", comes back unchanged.
        return sourceText;
    }

    /**
     * True once day-part mapping has run on any outer call of this instance.
     */
    public boolean isExactInDayTime() {
        return exactInDayTime;
    }
}
