/*
 * Applies the same chunked text-and-number ordering to Scripture objects through their verse
 * strings. "John 3:16" sorts after "John 3:2", because the final chunks "16" and "2" compare by
 * digit count, giving 2 - 1 = 1. Both arguments and their verse fields must be non-null, or
 * length() throws NullPointerException.
 */
package com.caldanix.fieldservice.utils.comparators;

import com.caldanix.fieldservice.internal.report.Scripture;

import java.util.Comparator;

public class AlphanumScriptureComparator implements Comparator<Scripture>
{
    /**
     * Checks for ASCII '0' to '9' by code, 48 to 57.
     */
    private boolean isDigit(char c)
    {
        return (c >= 48 && c <= 57);
    }

    // Get a substring of only digits or only non-digits, starting at start
    private String getChunk(String s, int len, int start)
    {
        // Returns the maximal run of digits, or of non-digits, that begins at start, and start
        // must be less than len.
        StringBuilder chunk = new StringBuilder();
        char c = s.charAt(start);
        chunk.append(c);
        int i = start + 1;
        if (isDigit(c))
        {
            while (i < len)
            {
                c = s.charAt(i);
                if (!isDigit(c))
                    break;
                chunk.append(c);
                i++;
            }
        } else
        {
            while (i < len)
            {
                c = s.charAt(i);
                if (isDigit(c))
                    break;
                chunk.append(c);
                i++;
            }
        }
        return chunk.toString();
    }

    /**
     * Equal verse strings return 0, and otherwise the first differing chunk decides the result.
     */
    @Override
    public int compare(Scripture lhs, Scripture rhs)
    {
        int thisMarker = 0;
        int thisLength = lhs.verse.length();

        int thatMarker = 0;
        int thatLength = rhs.verse.length();

        while (thisMarker < thisLength && thatMarker < thatLength)
        {
            String thisChunk = getChunk(lhs.verse, thisLength, thisMarker);
            thisMarker += thisChunk.length();

            String thatChunk = getChunk(rhs.verse, thatLength, thatMarker);
            thatMarker += thatChunk.length();

            // If both chunks contain numeric characters, sort them numerically
            int result = 0;
            // Numbers with more digits rank higher, and equal-length numbers are decided digit by
            // digit from the left.
            if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0)))
            {
                // Simple chunk comparison by length.
                int thisChunkLength = thisChunk.length();
                result = thisChunkLength - thatChunk.length();
                // If equal, the first different number counts
                if (result == 0)
                {
                    for (int i = 0; i < thisChunkLength; i++)
                    {
                        result = thisChunk.charAt(i) - thatChunk.charAt(i);
                        if (result != 0)
                        {
                            return result;
                        }
                    }
                }
            } else
            {
                // Text or mixed chunks fall back to case-sensitive String order.
                result = thisChunk.compareTo(thatChunk);
            }

            if (result != 0)
                return result;
        }

        // One verse ran out with all chunks equal, so the shorter verse comes first.
        return thisLength - thatLength;
    }

}
