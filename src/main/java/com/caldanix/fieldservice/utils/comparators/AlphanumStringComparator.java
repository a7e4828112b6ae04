package com.caldanix.fieldservice.utils.comparators;

import java.util.Comparator;

/**
 * Natural-order comparator for texts such as house numbers, street and territory names. Texts
 * are split into runs of digits and runs of other characters; digit runs compare by value, so
 * "a9" sorts before "a10", and other runs compare ignoring case first. null sorts before any
 * text.
 */
public class AlphanumStringComparator implements Comparator<String> {

    /**
     * Only ASCII '0' to '9' count as digits.
     */
    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    // Get a substring of only digits or only non-digits, starting at start
    private static String getChunk(String s, int start) {
        int end = start + 1;
        boolean digits = isDigit(s.charAt(start));
        while (end < s.length() && isDigit(s.charAt(end)) == digits)
            end++;
        return s.substring(start, end);
    }

    /**
     * Compares two digit runs by value without parsing, so runs of any length work. Leading
     * zeros are ignored for the value; "007" and "7" are then ordered by length.
     */
    private static int compareNumbers(String a, String b) {
        String strippedA = stripLeadingZeros(a);
        String strippedB = stripLeadingZeros(b);
        if (strippedA.length() != strippedB.length())
            return strippedA.length() - strippedB.length();
        int result = strippedA.compareTo(strippedB);
        if (result != 0)
            return result;
        return a.length() - b.length();
    }

    private static String stripLeadingZeros(String s) {
        int i = 0;
        while (i < s.length() - 1 && s.charAt(i) == '0')
            i++;
        return s.substring(i);
    }

    @Override
    public int compare(String s1, String s2) {
        if (s1 == null || s2 == null) {
            if (s1 == s2)
                return 0;
            return s1 == null ? -1 : 1;
        }

        int thisMarker = 0;
        int thatMarker = 0;
        // Used only when the texts are equal ignoring case, so "a" and "A" still have an order.
        int caseResult = 0;

        while (thisMarker < s1.length() && thatMarker < s2.length()) {
            String thisChunk = getChunk(s1, thisMarker);
            thisMarker += thisChunk.length();

            String thatChunk = getChunk(s2, thatMarker);
            thatMarker += thatChunk.length();

            int result;
            if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                result = compareNumbers(thisChunk, thatChunk);
            } else {
                result = thisChunk.compareToIgnoreCase(thatChunk);
                if (result == 0 && caseResult == 0)
                    caseResult = thisChunk.compareTo(thatChunk);
            }

            if (result != 0)
                return result;
        }

        // When every compared chunk is equal, the shorter text sorts first: "a1" comes before
        // "a1b".
        int remaining = (s1.length() - thisMarker) - (s2.length() - thatMarker);
        if (remaining != 0)
            return remaining;
        return caseResult;
    }
}
