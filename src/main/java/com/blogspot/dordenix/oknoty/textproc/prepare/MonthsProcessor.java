/*
 * Rewrites Russian month words and season phrases in a text into PREFIX tags carrying a month
 * number, using MONTHS for word-to-number lookup and UNMAP to turn numbers back into base-form
 * words. process passes the text to the inherited mapText. When getVar finds an A variable and the
 * mapped result holds two or more PREFIX tags, the text is split at the "A{name}" marker. Only the
 * part from the marker on is remapped, and every tag after the first in that part is replaced by
 * its UNMAP word, while the text before the marker is returned exactly as given.
 */
package com.blogspot.dordenix.oknoty.textproc.prepare;

import com.blogspot.dordenix.oknoty.textproc.DefaultProcessor;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

public final class MonthsProcessor extends DefaultProcessor {

    public static final String PREFIX = "M_";

    /**
     * Keys are lowercase inflected forms and season phrases, and many keys share one value:
     * "весной" and "март" both give 2, "зимой" gives 11.
     */
    static final Map<String, Object> MONTHS = new HashMap<>();

    /**
     * Inverse lookup keyed 0 to 11, holding only the nominative form of each month; it restores
     * words for tags after the first.
     */
    static final Map<Integer, String> UNMAP = new HashMap<>();

    static {
        // Values follow Calendar month constants (JANUARY = 0)
        MONTHS.put("январь", 0);
        MONTHS.put("января", 0);
        MONTHS.put("январе", 0);
        MONTHS.put("январю", 0);
        MONTHS.put("в середине зимы", 0);

        MONTHS.put("февраль", 1);
        MONTHS.put("февраля", 1);
        MONTHS.put("феврале", 1);
        MONTHS.put("февралю", 1);
        MONTHS.put("в конце зимы", 1);

        MONTHS.put("март", 2);
        MONTHS.put("марта", 2);
        MONTHS.put("марте", 2);
        MONTHS.put("марту", 2);
        MONTHS.put("весною", 2);
        MONTHS.put("весной", 2);
        MONTHS.put("в начале весны", 2);

        MONTHS.put("апрель", 3);
        MONTHS.put("апреля", 3);
        MONTHS.put("апреле", 3);
        MONTHS.put("апрелю", 3);
        MONTHS.put("в середине весны", 3);

        MONTHS.put("май", 4);
        MONTHS.put("мая", 4);
        MONTHS.put("мае", 4);
        MONTHS.put("маю", 4);
        MONTHS.put("в конце весны", 4);

        MONTHS.put("июнь", 5);
        MONTHS.put("июня", 5);
        MONTHS.put("июне", 5);
        MONTHS.put("июню", 5);
        MONTHS.put("летом", 5);
        MONTHS.put("в начале лета", 5);

        MONTHS.put("июль", 6);
        MONTHS.put("июля", 6);
        MONTHS.put("июле", 6);
        MONTHS.put("июлю", 6);
        MONTHS.put("в середине лета", 6);

        MONTHS.put("август", 7);
        MONTHS.put("августа", 7);
        MONTHS.put("августе", 7);
        MONTHS.put("августу", 7);
        MONTHS.put("в конце лета", 7);

        MONTHS.put("сентябрь", 8);
        MONTHS.put("сентября", 8);
        MONTHS.put("сентябре", 8);
        MONTHS.put("сентябрю", 8);
        MONTHS.put("осенью", 8);
        MONTHS.put("в начале осени", 8);

        MONTHS.put("октябрь", 9);
        MONTHS.put("октября", 9);
        MONTHS.put("октябре", 9);
        MONTHS.put("октябрю", 9);
        MONTHS.put("в середине осени", 9);

        MONTHS.put("ноябрь", 10);
        MONTHS.put("ноября", 10);
        MONTHS.put("ноябре", 10);
        MONTHS.put("ноябрю", 10);
        MONTHS.put("в конце осени", 10);

        MONTHS.put("декабрь", 11);
        MONTHS.put("декабря", 11);
        MONTHS.put("декабре", 11);
        MONTHS.put("декабрю", 11);
        MONTHS.put("зимой", 11);
        MONTHS.put("зимои", 11);
        MONTHS.put("в начале зимы", 11);

        // Month constant -> word
        UNMAP.put(0, "январь");
        UNMAP.put(1, "февраль");
        UNMAP.put(2, "март");
        UNMAP.put(3, "апрель");
        UNMAP.put(4, "май");
        UNMAP.put(5, "июнь");
        UNMAP.put(6, "июль");
        UNMAP.put(7, "август");
        UNMAP.put(8, "сентябрь");
        UNMAP.put(9, "октябрь");
        UNMAP.put(10, "ноябрь");
        UNMAP.put(11, "декабрь");
    }

    @Override
    public String process(String text) {

        String varName = getVar(text, "A");

        if (varName == null) {
            return mapText(text, MONTHS, PREFIX);
        } else {
            String res = mapText(text, MONTHS, PREFIX);
            // ~ count mapped months
            int k = 0, j = -1;
            // Counts PREFIX occurrences in the fully mapped text by restarting each search at j +
            // 1, so a result like "M_5 ... M_7" gives k = 2.
            while ((j = res.indexOf(PREFIX, j + 1)) != -1) {
                ++k;
            }
            // Fewer than two tags means there is nothing to turn back, so the full mapping is
            // returned as is.
            if (k < 2) {
                return res; // only one month - ok
            }

            // The left side is cut from the original text rather than from res, so month words
            // before the marker stay unmapped in this branch.
            int varAIndex = text.indexOf("A{" + varName + "}");
            String leftside = text.substring(0, varAIndex);
            res = mapText(text.substring(varAIndex), MONTHS, PREFIX);

            // ~ in the assignment part only the first month stays mapped, the rest are turned back into words
            j = -1;
            int i = 0;
            // i numbers the tags in order: the first (i = 1) is kept and each later one is
            // rewritten in place. The search then goes on from j + 1 in the rewritten string, and
            // the restored Cyrillic word contains no PREFIX.
            while ((j = res.indexOf(PREFIX, j + 1)) != -1) {
                ++i;
                if (1 < i) {
                    // Assumes a two-digit tag first: for "M_11", l = j + 4, m = 11 and the
                    // replacement is "ноябрь".
                    int l = j + PREFIX.length() + 2;
                    // Steps back one char when the assumed end runs past the string or the second
                    // char is no digit, which handles one-digit months like "M_3 " or "M_3,".
                    if (l > res.length() || !Character.isDigit(res.charAt(l - 1)))
                        --l;
                    int m = TimeUtils.extractTwoDigitsNumber(res.substring(j, l));
                    String replacement = UNMAP.get(m);
                    res = res.substring(0, j) + replacement + res.substring(l);
                }
            }
            // Joins the untouched left side with the rewritten assignment part.
            return leftside + res;
        }

    }

}
