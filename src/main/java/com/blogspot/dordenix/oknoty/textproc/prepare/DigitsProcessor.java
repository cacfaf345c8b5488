/*
 * Turns Russian number words in a text into digit groups, then joins neighbouring groups into one
 * number. process hands the text and the shared DIGITS table to the inherited mapText, then passes
 * the result to mergeDigits. mergeDigits walks the spaces of the string and reads the digit run on
 * each side with digitAtCursor and digitAfterCursor. When isCompatibleDigits allows it, the
 * two-argument mergeDigits puts the right run in place of the trailing zeros of the left one. The
 * table is filled once in the static block, and the merge keeps no state between calls.
 */
package com.blogspot.dordenix.oknoty.textproc.prepare;

import com.blogspot.dordenix.oknoty.textproc.DefaultProcessor;

import java.util.HashMap;
import java.util.Map;

/**
 * Replaces Russian number words with digits and joins composite numbers.
 */
public final class DigitsProcessor extends DefaultProcessor {

    /**
     * Values are Integers even though the map is typed to Object, but for the bare "тысяч", which
     * gives the group "000". Keys cover the cardinal, ordinal and case forms of each word, with and
     * without "ё". Multi-word keys such as "две тысячи" give the thousands one value each, so 2000
     * is never built from "2 1000".
     */
    static final Map<String, Object> DIGITS = new HashMap<String, Object>();
    static {
        // Each block maps every listed form of one number to the same Integer, so the digits
        // written do not depend on case or on cardinal versus ordinal form.
        DIGITS.put("ноль", 0);
        DIGITS.put("нулевого", 0);
        DIGITS.put("нулевое", 0);
        DIGITS.put("нулевую", 0);
        DIGITS.put("нулевой", 0);
        DIGITS.put("нуля", 0);
        DIGITS.put("нулевым", 0);

        // Masculine "один" and feminine "одну" and "одной" all give 1, as "два" and "две" both
        // give 2 below, so gender leaves no trace in the output.
        DIGITS.put("один", 1);
        DIGITS.put("одну", 1);
        DIGITS.put("первого", 1);
        DIGITS.put("первое", 1);
        DIGITS.put("первую", 1);
        DIGITS.put("первый", 1);
        DIGITS.put("первой", 1);
        DIGITS.put("одной", 1);
        DIGITS.put("первым", 1);
        DIGITS.put("одному", 1);
        DIGITS.put("два", 2);
        DIGITS.put("две", 2);
        DIGITS.put("второго", 2);
        DIGITS.put("второе", 2);
        DIGITS.put("вторую", 2);
        DIGITS.put("второй", 2);
        DIGITS.put("двух", 2);
        DIGITS.put("вторым", 2);
        DIGITS.put("двум", 2);
        DIGITS.put("три", 3);
        DIGITS.put("третьего", 3);
        // Spellings without the soft sign, such as "третиего", "третие" and "третим", sit beside
        // the standard ones and give the same 3.
        DIGITS.put("третиего", 3);
        DIGITS.put("третье", 3);
        DIGITS.put("третие", 3);
        DIGITS.put("третью", 3);
        DIGITS.put("третий", 3);
        // Forms with "е" and with "ё" are separate keys because a map lookup compares characters
        // exactly, so a lookup of an unlisted spelling would miss.
        DIGITS.put("трех", 3);
        DIGITS.put("трёх", 3);
        DIGITS.put("третьим", 3);
        DIGITS.put("третим", 3);
        DIGITS.put("трем", 3);
        DIGITS.put("трём", 3);
        DIGITS.put("четыре", 4);
        DIGITS.put("четвертого", 4);
        DIGITS.put("четвёртого", 4);
        DIGITS.put("четвертое", 4);
        DIGITS.put("четвёртое", 4);
        DIGITS.put("четвёртую", 4);
        DIGITS.put("четвертую", 4);
        DIGITS.put("четвёртый", 4);
        DIGITS.put("четвертый", 4);
        DIGITS.put("четырех", 4);
        DIGITS.put("четырёх", 4);
        DIGITS.put("четвертым", 4);
        DIGITS.put("четвёртым", 4);
        DIGITS.put("четырем", 4);
        DIGITS.put("четырём", 4);
        DIGITS.put("пять", 5);
        DIGITS.put("пятого", 5);
        DIGITS.put("пятое", 5);
        DIGITS.put("пятую", 5);
        DIGITS.put("пятый", 5);
        DIGITS.put("пяти", 5);
        DIGITS.put("пятым", 5);
        DIGITS.put("шесть", 6);
        DIGITS.put("шестого", 6);
        DIGITS.put("шестое", 6);
        DIGITS.put("шестую", 6);
        DIGITS.put("шестой", 6);
        DIGITS.put("шести", 6);
        DIGITS.put("шестым", 6);
        DIGITS.put("семь", 7);
        DIGITS.put("седьмого", 7);
        DIGITS.put("седьмое", 7);
        DIGITS.put("седьмую", 7);
        DIGITS.put("седьмой", 7);
        DIGITS.put("семи", 7);
        DIGITS.put("седьмым", 7);
        DIGITS.put("восемь", 8);
        DIGITS.put("восьмого", 8);
        DIGITS.put("восьмое", 8);
        DIGITS.put("восьмую", 8);
        DIGITS.put("восьмой", 8);
        DIGITS.put("восьми", 8);
        DIGITS.put("восьмым", 8);
        DIGITS.put("девять", 9);
        DIGITS.put("девятого", 9);
        DIGITS.put("девятое", 9);
        DIGITS.put("девятую", 9);
        DIGITS.put("девятый", 9);
        DIGITS.put("девяти", 9);
        DIGITS.put("девятым", 9);
        // Ten ends in one zero, so a following unit can still join: "10 5" becomes "1" + "5" =
        // "15" in mergeDigits.
        DIGITS.put("десять", 10);
        DIGITS.put("десятого", 10);
        DIGITS.put("десятое", 10);
        DIGITS.put("десятую", 10);
        DIGITS.put("десятый", 10);
        DIGITS.put("десяти", 10);
        DIGITS.put("десятым", 10);
        DIGITS.put("одиннадцать", 11);
        DIGITS.put("одиннадцатого", 11);
        DIGITS.put("одиннадцатое", 11);
        DIGITS.put("одиннадцатую", 11);
        DIGITS.put("одиннадцатый", 11);
        DIGITS.put("одиннадцати", 11);
        DIGITS.put("одиннадцатым", 11);
        DIGITS.put("двенадцать", 12);
        DIGITS.put("двенадцатого", 12);
        DIGITS.put("двенадцатое", 12);
        DIGITS.put("двенадцатую", 12);
        DIGITS.put("двенадцатый", 12);
        DIGITS.put("двенадцати", 12);
        DIGITS.put("двенадцатым", 12);
        DIGITS.put("тринадцать", 13);
        DIGITS.put("тринадцатого", 13);
        DIGITS.put("тринадцатое", 13);
        DIGITS.put("тринадцатую", 13);
        DIGITS.put("тринадцатый", 13);
        DIGITS.put("тринадцати", 13);
        DIGITS.put("тринадцатым", 13);
        DIGITS.put("четырнадцать", 14);
        DIGITS.put("четырнадцатого", 14);
        DIGITS.put("четырнадцатое", 14);
        DIGITS.put("четырнадцатую", 14);
        DIGITS.put("четырнадцатый", 14);
        DIGITS.put("четырнадцати", 14);
        DIGITS.put("четырнадцатым", 14);
        DIGITS.put("пятнадцать", 15);
        DIGITS.put("пятнадцатого", 15);
        DIGITS.put("пятнадцатое", 15);
        DIGITS.put("пятнадцатую", 15);
        DIGITS.put("пятнадцатый", 15);
        DIGITS.put("пятнадцати", 15);
        DIGITS.put("пятнадцатым", 15);
        DIGITS.put("шестнадцать", 16);
        DIGITS.put("шестнадцатого", 16);
        DIGITS.put("шестнадцатое", 16);
        DIGITS.put("шестнадцатую", 16);
        DIGITS.put("шестнадцатый", 16);
        DIGITS.put("шестнадцати", 16);
        DIGITS.put("шестнадцатым", 16);
        DIGITS.put("семнадцать", 17);
        DIGITS.put("семнадцатого", 17);
        DIGITS.put("семнадцатое", 17);
        DIGITS.put("семнадцатую", 17);
        DIGITS.put("семнадцатый", 17);
        DIGITS.put("семнадцати", 17);
        DIGITS.put("семнадцатым", 17);
        DIGITS.put("восемнадцать", 18);
        DIGITS.put("восемнадцатого", 18);
        DIGITS.put("восемнадцатое", 18);
        DIGITS.put("восемнадцатую", 18);
        DIGITS.put("восемнадцатый", 18);
        DIGITS.put("восемнадцати", 18);
        DIGITS.put("восемнадцатым", 18);
        DIGITS.put("девятнадцать", 19);
        DIGITS.put("девятнадцатого", 19);
        DIGITS.put("девятнадцатое", 19);
        DIGITS.put("девятнадцатую", 19);
        DIGITS.put("девятнадцатый", 19);
        DIGITS.put("девятнадцати", 19);
        DIGITS.put("девятнадцатым", 19);
        // Tens are round, so a unit after them joins: "20 5" becomes "25" because "20" ends in as
        // many zeros as "5" has digits.
        DIGITS.put("двадцать", 20);
        DIGITS.put("двадцатого", 20);
        DIGITS.put("двадцатое", 20);
        DIGITS.put("двадцатую", 20);
        DIGITS.put("двадцатый", 20);
        DIGITS.put("двадцати", 20);
        DIGITS.put("двадцатым", 20);
        DIGITS.put("тридцать", 30);
        DIGITS.put("тридцатого", 30);
        DIGITS.put("тридцатое", 30);
        DIGITS.put("тридцатую", 30);
        DIGITS.put("тридцатый", 30);
        DIGITS.put("тридцати", 30);
        DIGITS.put("тридцатым", 30);
        DIGITS.put("сорок", 40);
        DIGITS.put("сорокового", 40);
        DIGITS.put("сороковое", 40);
        DIGITS.put("сороковую", 40);
        DIGITS.put("сороковой", 40);
        DIGITS.put("сорока", 40);
        DIGITS.put("сороковым", 40);
        DIGITS.put("пятьдесят", 50);
        DIGITS.put("пятидесятого", 50);
        DIGITS.put("пятидесятое", 50);
        DIGITS.put("пятидесятую", 50);
        DIGITS.put("пятидесятый", 50);
        DIGITS.put("пятидесяти", 50);
        DIGITS.put("пятидесятым", 50);
        DIGITS.put("шестьдесят", 60);
        DIGITS.put("шестидесятого", 60);
        DIGITS.put("шестидесятое", 60);
        DIGITS.put("шестидесятую", 60);
        DIGITS.put("шестидесятый", 60);
        DIGITS.put("шестидесяти", 60);
        DIGITS.put("шестидесятым", 60);
        DIGITS.put("семьдесят", 70);
        DIGITS.put("семидесятого", 70);
        DIGITS.put("семидесятое", 70);
        DIGITS.put("семидесятую", 70);
        DIGITS.put("семидесятый", 70);
        DIGITS.put("семидесяти", 70);
        DIGITS.put("семидесятым", 70);
        DIGITS.put("восемьдесят", 80);
        DIGITS.put("восьмидесятого", 80);
        DIGITS.put("восьмидесятое", 80);
        DIGITS.put("восьмидесятую", 80);
        DIGITS.put("восьмидесятый", 80);
        DIGITS.put("восьмидесяти", 80);
        DIGITS.put("восьмидесятым", 80);
        DIGITS.put("девяносто", 90);
        DIGITS.put("девяностого", 90);
        DIGITS.put("девяностое", 90);
        DIGITS.put("девяностую", 90);
        DIGITS.put("девяностый", 90);
        DIGITS.put("девяноста", 90);
        DIGITS.put("девяностым", 90);
        // Hundreds end in "00", so they take in a ten or a unit. "100 20 3" joins to "120 3" and
        // then, after the scan restarts, to "123".
        DIGITS.put("сто", 100);
        DIGITS.put("сотого", 100);
        DIGITS.put("сотое", 100);
        DIGITS.put("сотую", 100);
        DIGITS.put("сотый", 100);
        DIGITS.put("ста", 100);
        DIGITS.put("сотым", 100);
        DIGITS.put("двести", 200);
        DIGITS.put("двухсотого", 200);
        DIGITS.put("двухсотое", 200);
        DIGITS.put("двухсотую", 200);
        DIGITS.put("двухсотый", 200);
        DIGITS.put("двухста", 200);
        DIGITS.put("двухсотым", 200);
        DIGITS.put("триста", 300);
        DIGITS.put("трехсотого", 300);
        DIGITS.put("трёхсотого", 300);
        DIGITS.put("трехсотое", 300);
        DIGITS.put("трёхсотое", 300);
        DIGITS.put("трёхсотую", 300);
        DIGITS.put("трехсотую", 300);
        DIGITS.put("трёхсотый", 300);
        DIGITS.put("трехсотый", 300);
        DIGITS.put("трехста", 300);
        DIGITS.put("трехсотым", 300);
        DIGITS.put("трёхсотым", 300);
        DIGITS.put("четыреста", 400);
        DIGITS.put("четырехсотого", 400);
        DIGITS.put("четырёхсотого", 400);
        DIGITS.put("четырехсотое", 400);
        DIGITS.put("четырёхсотое", 400);
        DIGITS.put("четырёхсотую", 400);
        DIGITS.put("четырехсотую", 400);
        DIGITS.put("четырёхсотый", 400);
        DIGITS.put("четырехсотый", 400);
        DIGITS.put("четырехста", 400);
        DIGITS.put("четырехсотым", 400);
        DIGITS.put("четырёхсотым", 400);
        DIGITS.put("пятьсот", 500);
        DIGITS.put("пятисотого", 500);
        DIGITS.put("пятисотое", 500);
        DIGITS.put("пятисотую", 500);
        DIGITS.put("пятисотый", 500);
        DIGITS.put("пятиста", 500);
        DIGITS.put("пятисотым", 500);
        DIGITS.put("шестьсот", 600);
        DIGITS.put("шестисотого", 600);
        DIGITS.put("шестисотое", 600);
        DIGITS.put("шестисотую", 600);
        DIGITS.put("шестисотый", 600);
        DIGITS.put("шестиста", 600);
        DIGITS.put("шестисотым", 600);
        DIGITS.put("семьсот", 700);
        DIGITS.put("семисотого", 700);
        DIGITS.put("семисотое", 700);
        DIGITS.put("семисотую", 700);
        DIGITS.put("семисотый", 700);
        DIGITS.put("семиста", 700);
        DIGITS.put("семисотым", 700);
        DIGITS.put("восемьсот", 800);
        DIGITS.put("восьмисотого", 800);
        DIGITS.put("восьмисотое", 800);
        DIGITS.put("восьмисотую", 800);
        DIGITS.put("восьмисотый", 800);
        DIGITS.put("восьмиста", 800);
        DIGITS.put("восьмисотым", 800);
        DIGITS.put("девятьсот", 900);
        DIGITS.put("девятисотого", 900);
        DIGITS.put("девятисотое", 900);
        DIGITS.put("девятисотую", 900);
        DIGITS.put("девятисотый", 900);
        DIGITS.put("девятиста", 900);
        DIGITS.put("девятисотым", 900);

        // Thousands are listed only up to 9000. Any larger amount comes from merging, as "20 5000"
        // or "15 000" (the bare "тысяч").
        DIGITS.put("одна тысяча", 1000);
        DIGITS.put("одна тысячного", 1000);
        DIGITS.put("одна тысячное", 1000);
        DIGITS.put("одна тысячную", 1000);
        DIGITS.put("одна тысячный", 1000);
        DIGITS.put("тысяча", 1000);
        DIGITS.put("тысячного", 1000);
        DIGITS.put("тысячное", 1000);
        DIGITS.put("тысячную", 1000);
        DIGITS.put("тысячный", 1000);
        // If "тысячи" stood alone after a unit, the text would read "2 1000", and mergeDigits
        // would leave it apart. With the thousands suffix the left side is "2000", which does not
        // end in the four zeros "1000" needs.
        DIGITS.put("тысячи", 1000);
        DIGITS.put("тысячным", 1000);
        // "000" passes the "[1-9]?000" check in mergeDigits, so "15 000" gets the suffix on the
        // left. "15000" ends in three zeros, and those are replaced by "000", giving "15000".
        DIGITS.put("тысяч", "000");

        // Thousands from 2000 to 9000 also match "[1-9]?000", so a round group of up to three
        // digits before them is scaled first. "20 2000" becomes "20000" against "2000", which ends
        // in "0000", and the join gives "22000".
        DIGITS.put("две тысячи", 2000);
        DIGITS.put("двух тысячного", 2000);
        DIGITS.put("двух тысячное", 2000);
        DIGITS.put("двух тысячную", 2000);
        DIGITS.put("двух тысячный", 2000);
        DIGITS.put("двух тысяч", 2000);
        DIGITS.put("двух тысячным", 2000);
        DIGITS.put("двум тысячам", 2000);

        DIGITS.put("три тысячи", 3000);
        DIGITS.put("трех тысячного", 3000);
        DIGITS.put("трёх тысячного", 3000);
        DIGITS.put("трех тысячное", 3000);
        DIGITS.put("трёх тысячное", 3000);
        DIGITS.put("трёх тысячную", 3000);
        DIGITS.put("трех тысячную", 3000);
        DIGITS.put("трёх тысячный", 3000);
        DIGITS.put("трем тысячам", 3000);
        DIGITS.put("трём тысячам", 3000);
        DIGITS.put("трех тысячный", 3000);
        DIGITS.put("трех тысяч", 3000);
        DIGITS.put("трёх тысяч", 3000);
        DIGITS.put("трех тысячным", 3000);
        DIGITS.put("трёх тысячным", 3000);

        DIGITS.put("четыре тысячи", 4000);
        DIGITS.put("четырех тысячного", 4000);
        DIGITS.put("четырёх тысячного", 4000);
        DIGITS.put("четырех тысячное", 4000);
        DIGITS.put("четырёх тысячное", 4000);
        DIGITS.put("четырёх тысячную", 4000);
        DIGITS.put("четырех тысячную", 4000);
        DIGITS.put("четырёх тысячный", 4000);
        DIGITS.put("четырем тысячам", 4000);
        DIGITS.put("четырём тысячам", 4000);
        DIGITS.put("четырех тысячный", 4000);
        DIGITS.put("четырех тысяч", 4000);
        DIGITS.put("четырёх тысяч", 4000);
        DIGITS.put("четырех тысячным", 4000);
        DIGITS.put("четырёх тысячным", 4000);

        DIGITS.put("пять тысяч", 5000);
        DIGITS.put("пяти тысячного", 5000);
        DIGITS.put("пяти тысячное", 5000);
        DIGITS.put("пяти тысячную", 5000);
        DIGITS.put("пяти тысячный", 5000);
        DIGITS.put("пяти тысячам", 5000);
        DIGITS.put("пяти тысяч", 5000);
        DIGITS.put("пяти тысячным", 5000);

        DIGITS.put("шесть тысяч", 6000);
        DIGITS.put("шести тысячного", 6000);
        DIGITS.put("шести тысячное", 6000);
        DIGITS.put("шести тысячную", 6000);
        DIGITS.put("шести тысячный", 6000);
        DIGITS.put("шести тысячам", 6000);
        DIGITS.put("шести тысяч", 6000);
        DIGITS.put("шести тысячным", 6000);

        DIGITS.put("семь тысяч", 7000);
        DIGITS.put("семи тысячного", 7000);
        DIGITS.put("семи тысячное", 7000);
        DIGITS.put("семи тысячную", 7000);
        DIGITS.put("семи тысячный", 7000);
        DIGITS.put("семи тысячам", 7000);
        DIGITS.put("семи тысяч", 7000);
        DIGITS.put("семи тысячным", 7000);

        DIGITS.put("восемь тысяч", 8000);
        DIGITS.put("восьми тысячного", 8000);
        DIGITS.put("восьми тысячное", 8000);
        DIGITS.put("восьми тысячную", 8000);
        DIGITS.put("восьми тысячный", 8000);
        DIGITS.put("восьми тысяч", 8000);
        DIGITS.put("восьми тысячам", 8000);
        DIGITS.put("восьми тысячным", 8000);

        DIGITS.put("девять тысяч", 9000);
        DIGITS.put("девяти тысячного", 9000);
        DIGITS.put("девяти тысячное", 9000);
        DIGITS.put("девяти тысячную", 9000);
        DIGITS.put("девяти тысячный", 9000);
        DIGITS.put("девяти тысяч", 9000);
        DIGITS.put("девяти тысячам", 9000);
        DIGITS.put("девяти тысячным", 9000);
    }

    /**
     * The two passes run in a fixed order: the join only recognises digit characters, so it has to
     * come after the word mapping.
     */
    @Override
    public String process(String text) {
        // mapText is inherited and gets the table with an empty string as its third argument.
        // mergeDigits joins only groups separated by exactly one space, because it reads the right
        // group from two places past the left one.
        String source = mapText(text, DIGITS, "");
        return mergeDigits(source);
    }

    // Joins neighbouring numbers such as "20 5" into "25", restarting the scan after each join.
    String mergeDigits(String text) {
        // The loop ends because each pass either moves searchOffset on to a later space or, on a
        // join, removes at least one character and restarts. The replacement is never longer than
        // the left group plus "000", while the removed span is the left group, the space and a
        // right group of at least three digits whenever "000" is added.
        boolean searching = true;
        int searchOffset = 0;
        String result = text;
        while (searching) {
            // Each group followed by a space is tried. Only a group ending in zeros can take in the
            // next group, so "21 3" is never joined; before a thousands group it counts in
            // thousands, so "15 000" gives "15000".
            int idx = result.indexOf(" ", searchOffset + 1) - 1;
            // indexOf gives -1 when no further space exists, which makes idx -2. A space at index
            // 0 is never found because the search starts at searchOffset + 1, which is 1 even on
            // the first pass.
            if (idx < 0) {
                searching = false;
                // The loop condition is now false, so control leaves the loop and the method
                // returns the current result.
                continue;
            }
            // Without a join, the scan goes on from this space to the next one.
            searchOffset = idx + 1;
            // Null when no digit stands before the space. It takes in every digit to the left,
            // so "120 5" yields "120", not "0".
            String digitAtIdx = digitAtCursor(result, idx);
            if (digitAtIdx != null) {
                // Null when the space is the last character or is followed by a letter or another
                // space, so such a group never joins.
                String digitAfterIdx = digitAfterCursor(result, idx);
                // The suffix is added only when the right group is "000" or a non-zero digit
                // followed by "000", such as "5000", and the left group has at most three digits.
                // A left group like "1500" gets no suffix.
                String thousands = digitAfterIdx != null && digitAfterIdx.matches("[1-9]?000")
                        && digitAtIdx.length() <= 3 ? "000" : "";
                // start is the first index of the left group and serves both the replacement and
                // the "без " look-behind. When start - 4 is negative, startsWith returns false and
                // the join goes ahead.
                int start = idx + 1 - digitAtIdx.length();
                // Zeros must cover the whole second group, so "100 20" joins to "120" and
                // "20 5000" to "25000". "20 15" is left alone because "20" does not end in "00",
                // and so are the minutes after "без": "без 10 5" is 4:50.
                if (digitAfterIdx != null && isCompatibleDigits(digitAtIdx + thousands, digitAfterIdx)
                        && !result.startsWith("без ", start - 4)) {
                    // The left side keeps its leading digits and loses its trailing zeros: "100"
                    // with "20" gives "1" + "20" = "120".
                    String newDigit = mergeDigits(digitAtIdx + thousands, digitAfterIdx);
                    // Only the pair at idx is replaced, not the same characters in other groups.
                    result = result.substring(0, start) + newDigit
                            + result.substring(idx + 2 + digitAfterIdx.length());
                    // Restarting at 0 lets the new group join again with the group after it, as
                    // "100 20 3" needs two joins to reach "123".
                    searchOffset = 0;
                }
            }
        }
        // Groups that never meet the zero rule stay apart with their space, so the result can
        // still hold several numbers.
        return result;
    }

    /**
     * Walks left from idx while the characters are digits and returns that run, ending at idx
     * inclusive. If the character at idx is not a digit, the loop stops at once and null is
     * returned. idx must be a valid index, which mergeDigits ensures by passing the position just
     * before a space it found.
     */
    String digitAtCursor(String source, int idx) {
        int counter = idx;
        while (counter >= 0 && isDigit(source.substring(counter, counter + 1))) {
            counter--;
        }
        // True exactly when no digit was passed, that is, when counter still equals idx.
        if (counter + 1 >= idx + 1) {
            return null;
        }
        return source.substring(counter + 1, idx + 1);
    }

    /**
     * Skips the character at idx + 1, which mergeDigits has found to be a space, and returns the
     * digit run that starts at idx + 2. It returns null when the space is the last character or
     * when a non-digit follows it.
     */
    String digitAfterCursor(String source, int idx) {
        int counter = idx + 2;
        if (counter >= source.length()) {
            return null;
        }
        int counter2 = counter;
        while (counter2 < source.length() && isDigit(source.substring(counter2, counter2 + 1))) {
            counter2++;
        }
        // Equal counters mean the first character after the space was not a digit.
        if (counter >= counter2) {
            return null;
        }
        return source.substring(counter, counter2);
    }

    /**
     * Checks that digit1 ends in at least as many zeros as digit2 has characters, so the second
     * group fits in place of them. "100" and "20" pass; "20" and "15" fail because "20" does not
     * end in "00". A pass also means digit1 is at least as long as digit2, which the two-argument
     * mergeDigits depends on.
     */
    boolean isCompatibleDigits(String digit1, String digit2) {
        StringBuilder zeros = new StringBuilder("");
        int count = digit2.length();
        for (int i = 0; i < count; i++) {
            zeros.append("0");
        }
        return digit1.endsWith(zeros.toString());
    }

    /**
     * Drops as many trailing characters of digit1 as digit2 has and appends digit2: "20000" and
     * "5000" give "2" + "5000" = "25000". It is called only after isCompatibleDigits, so the
     * substring end is never negative.
     */
    String mergeDigits(String digit1, String digit2) {
        return digit1.substring(0, digit1.length() - digit2.length()).concat(digit2);
    }

    /**
     * Tests one character by trying to parse it as an int. Letters, spaces, a lone sign and
     * anything else Integer.valueOf rejects count as non-digits.
     */
    boolean isDigit(String symbol) {
        try {
            Integer.valueOf(symbol);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }
}
