/*
 * Shared helpers for text processors that rewrite a phrase and annotate it with variables written
 * as NAME{value}. mapText replaces whole-word dictionary keys with a type prefix plus the mapped
 * value. addVar appends a marker, while setVar, dropVar and hasVar build on getVar's first-match
 * lookup. containsRegExp and containsKeyWord report matches that stand as space-delimited words.
 */
package com.blogspot.dordenix.oknoty.textproc;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DefaultProcessor implements TextProcessor {

    /**
     * Repeats until no key qualifies. Each pass picks the longest key whose first occurrence
     * starts the text or follows a space or 'л', and also ends the text or precedes a space. It
     * then replaces every occurrence of that key with type plus its mapped value. With keys "ab"
     * and "abc" in "x abc", "abc" wins.
     */
    protected String mapText(String text, final Map<String, Object> map, final String type) {
        Set<String> keyset = map.keySet();
        int size = 0;
        do {
            String bestKey = "";

            // searching for the longest key
            for (String key : keyset) {
                if (text.contains(key) && key.length() > bestKey.length()) {
                    final int start = text.indexOf(key);
                    final int end = start + key.length();

                    if (start == 0 || text.charAt(start - 1) == ' ' || text.charAt(start - 1) == 'л') {
                        if (end == text.length() || text.charAt(end) == ' ') {
                            bestKey = key;
                        }
                    }
                }
            }

            // replace longest key to var
            size = bestKey.length();
            if (size > 0) {
                text = text.replace(bestKey, type + map.get(bestKey));
            }
        } while (size > 0);
        return text;
    }

    protected String getVar(final String text, final String var) {
        final int from1 = text.indexOf(var + "{");
        if (from1 == -1) {
            return null;
        }

        // The value starts just past "NAME{"; the result is null when the marker sits at the
        // text's end or has no closing brace.
        final int from = from1 + var.length() + 1;
        if (from >= text.length()) {
            return null;
        }

        final int to = text.indexOf("}", from);
        if (to == -1) {
            return null;
        }

        return text.substring(from, to);
    }

    protected String setVar(final String text, final String var, final String newVal) {
        final String oldVal = getVar(text, var);

        if (oldVal == null) {
            return addVar(text, var, newVal);
        } else {
            // Replaces the exact NAME{old} marker with NAME{new}.
            return text.replace(var + "{" + oldVal + "}", var + "{" + newVal + "}");
        }
    }

    protected String addVar(final String text, final String var, final String val) {
        return text + " " + var + "{" + val + "}";
    }

    protected String dropVar(final String text, final String var) {
        final String val = getVar(text, var);

        if (val == null) {
            return text;
        } else {
            // Removing the marker leaves a double or edge space, which clearUnneededSpaces
            // collapses and trims.
            return clearUnneededSpaces(text.replace(var + "{" + val + "}", ""));
        }
    }

    protected boolean hasVar(final String text, final String var) {
        return getVar(text, var) != null;
    }

    public static String var(final String val) {
        return "{" + val + "}";
    }

    protected String clearUnneededSpaces(String text) {
        while (text.contains("  ")) {
            text = text.replace("  ", " ");
        }

        return text.trim();
    }

    protected String containsRegExp(final String regExp, final String text) {
        Matcher m = Pattern.compile(regExp).matcher(text);

        while (m.find()) {
            final String match = m.group(0);
            // Empty matches are skipped, so patterns able to match nothing keep looking for a real
            // word.
            if (match == null || match.length() <= 0) {
                continue;
            }

            final int start = m.start(0);
            final int end = m.end(0);

            // A match counts only when a space or the text edge bounds it on both sides.
            if (start == 0 || " ".equals(text.substring(start - 1, start))) {
                if (end == text.length() || " ".equals(text.substring(end, end + 1))) {
                    return match;
                }
            }
        }

        return null;
    }

    protected String containsKeyWord(final String text, final String... keyWords) {
        for (String keyWord : keyWords) {

            int pos = 0;
            while (true) {
                final int res = text.indexOf(keyWord, pos);
                if (res == -1) {
                    break;
                }

                final int start = res;
                final int end = start + keyWord.length();

                if (start == 0 || " ".equals(text.substring(start - 1, start))) {
                    if (end == text.length() || " ".equals(text.substring(end, end + 1))) {
                        return keyWord;
                    }
                }

                // The search resumes after this occurrence. Keywords are tried in argument order,
                // and the first whole-word hit is returned.
                pos = end + 1;
                if (pos >= text.length()) {
                    break;
                }
            }


        }

        return null;
    }
}
