/*
 * Orders strings so that runs of digits compare by numeric size and other runs compare as text,
 * which puts "item2" before "item10". compare walks both strings in step, cutting each into
 * alternating digit and non-digit chunks with getChunk. It returns at the first pair of chunks
 * that differs, and if every compared pair matches, the shorter string sorts first.
 */
package com.caldanix.fieldservice.utils.comparators;

import java.util.Comparator;

public class AlphanumRealmStringComparator implements Comparator<String> {
    /**
     * Only ASCII 0–9 count as digits, so other Unicode digits are treated as text.
     */
    private boolean isDigit(char c) {
        return (c >= 48 && c <= 57);
    }

    // Get a substring of only digits or only non-digits, starting at start
    private String getChunk(String s, int len, int start) {
        // Takes the longest run from start onward whose characters are all the same kind as the
        // first; start must be below len, so the chunk is never empty, and for "ab12c" at 2 it
        // returns "12".
        StringBuilder chunk = new StringBuilder();
        char c = s.charAt(start);
        chunk.append(c);
        int i = start + 1;
        if (isDigit(c)) {
            while (i < len) {
                c = s.charAt(i);
                if (!isDigit(c))
                    break;
                chunk.append(c);
                i++;
            }
        } else {
            while (i < len) {
                c = s.charAt(i);
                if (isDigit(c))
                    break;
                chunk.append(c);
                i++;
            }
        }
        return chunk.toString();
    }

    @Override
    public int compare(String s1, String s2) {
        int thisMarker = 0;
        int thisLength = s1.length();

        int thatMarker = 0;
        int thatLength = s2.length();

        while (thisMarker < thisLength && thatMarker < thatLength) {
            String thisChunk = getChunk(s1, thisLength, thisMarker);
            thisMarker += thisChunk.length();

            String thatChunk = getChunk(s2, thatLength, thatMarker);
            thatMarker += thatChunk.length();

            // If both chunks contain numeric characters, sort them numerically
            int result = 0;
            // A longer digit run is the bigger number, so "9" against "10" gives 1 - 2 = -1; runs
            // of equal length fall back to the first differing digit.
            if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                // Simple chunk comparison by length.
                int thisChunkLength = thisChunk.length();
                result = thisChunkLength - thatChunk.length();
                // If equal, the first different number counts
                if (result == 0) {
                    for (int i = 0; i < thisChunkLength; i++) {
                        result = thisChunk.charAt(i) - thatChunk.charAt(i);
                        if (result != 0) {
                            return result;
                        }
                    }
                }
            } else {
                // Mixed or text chunks use String.compareTo, which is case-sensitive, so "B" sorts
                // before "a".
                result = thisChunk.compareTo(thatChunk);
            }

            if (result != 0)
                return result;
        }

        // All compared chunks were equal, so the shorter string sorts first, for example "ab"
        // before "ab1".
        return thisLength - thatLength;
    }

}
