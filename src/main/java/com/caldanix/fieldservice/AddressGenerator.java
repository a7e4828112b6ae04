/*
 * Builds Street objects filled with generated Address entries for a named street, each labelled by
 * a house number, a number plus a letter, a "number/number" pair, or a letter alone. Each
 * generator first orders its bounds with min/max, then a modulo code picks the numbering pattern:
 * 0 keeps odd numbers, 1 keeps even numbers, 2 keeps every number, 4 steps by a caller-given
 * amount, and 3 (letter-only overload) walks a letter range. A code no case matches adds nothing,
 * so the street comes back named but empty. The methods are static and share no state.
 */
package com.caldanix.fieldservice;

import com.caldanix.fieldservice.internal.Address;
import com.caldanix.fieldservice.internal.Street;

public class AddressGenerator
{
    //Creating a street with a modulo 2 structure
    public static Street generateStreet(int modulo, String name, int begin, int end, int step)
    {
        // Adds one address per chosen number, labelled with the plain decimal number. Example:
        // modulo 0 with begin 10 and end 2 orders the bounds to 2..10, moves 2 up to 3 and 10 down
        // to 9, and gives 3, 5, 7, 9.
        Street street = new Street();
        street.setStreetName(name);

        // Ordering here lets callers pass the range in either direction; every case below relies
        // on localBegin <= localEnd.
        int localBegin = Math.min(begin, end);
        int localEnd = Math.max(begin, end);

        switch (modulo)
        {
            case 0:
            {
                // Both bounds move inward onto odd numbers so that stepping by 2 stays on odd
                // values; Java's % gives -1 for negative odd numbers, which is non-zero, so they
                // are left alone as well.
                if (localBegin % 2 == 0)
                    localBegin += 1;

                if (localEnd % 2 == 0)
                    localEnd -= 1;

                // If the adjustment makes the bounds cross, e.g. begin and end both 4 become 5 and
                // 3, the loop body never runs and nothing is added.
                for (int i=localBegin; i <= localEnd; i+=2)
                {
                    street.addAddress(new Address(Integer.toString(i), 0));
                }
                break;
            }
            case 1:
            {
                // Mirror of case 0 onto even numbers: begin 3 and end 8 give 4, 6, 8.
                if (localBegin % 2 != 0)
                    localBegin += 1;

                if (localEnd % 2 != 0)
                    localEnd -= 1;

                for (int i=localBegin; i <= localEnd; i+=2)
                {
                    street.addAddress(new Address(Integer.toString(i), 0));
                }
                break;
            }
            case 2:
            {
                for (int i=localBegin; i <= localEnd; ++i)
                {
                    street.addAddress(new Address(Integer.toString(i), 0));
                }
                break;
            }
            case 4:
            {
                // Starts at the lower bound with no parity adjustment: begin 1, end 10, step 3
                // gives 1, 4, 7, 10.
                for (int i=localBegin; i <= localEnd; i+=step)
                {
                    street.addAddress(new Address(Integer.toString(i), 0));
                }

                break;
            }
        }

        return street;
    }

    //creating a street with a modulo 2 structure and an appendix A-Z
    public static Street generateStreet(int modulo, String name, int begin, int end, char appendix1, char appendix2, int step, boolean prefix, boolean both)
    {
        // Same number patterns as the simpler overload, with letters attached. With both set, each
        // number gets exactly two addresses, one per boundary letter; otherwise it gets one per
        // letter from the lower to the upper letter inclusive. prefix puts the letter before the
        // number, otherwise after it.
        Street street = new Street();
        street.setStreetName(name);

        // Uppercasing before ordering makes 'b' and 'B' equivalent and keeps the letter loops on
        // one case.
        appendix1 = Character.toUpperCase(appendix1);
        appendix2 = Character.toUpperCase(appendix2);

        int localBegin = Math.min(begin, end);
        int localEnd = Math.max(begin, end);
        // Example: 'c' and 'a' become 'C' and 'A', so the letter loop walks A, B, C; with prefix
        // false and number 5 the labels are 5A, 5B, 5C.
        char localAppendix1 = (char)Math.min(appendix1, appendix2);
        char localAppendix2 = (char)Math.max(appendix1, appendix2);

        switch (modulo)
        {
            case 0:
            {
                if (localBegin % 2 == 0)
                    localBegin += 1;

                if (localEnd % 2 == 0)
                    localEnd -= 1;

                for (int i=localBegin; i <= localEnd; i+=2)
                {
                    if (both)
                    {
                        if (prefix)
                        {
                            // A char followed by + and a String concatenates, giving e.g. "A5"
                            // rather than a numeric sum. If both letters are equal, the two calls
                            // add the same label twice.
                            street.addAddress(new Address(localAppendix1 + Integer.toString(i), 0));
                            street.addAddress(new Address(localAppendix2 + Integer.toString(i), 0));
                        } else
                        {
                            street.addAddress(new Address(Integer.toString(i) + localAppendix1, 0));
                            street.addAddress(new Address(Integer.toString(i) + localAppendix2, 0));
                        }
                    }else
                    {
                        for (char a=localAppendix1; a <= localAppendix2; ++a)
                        {
                            if (prefix)
                            {
                                street.addAddress(new Address(Character.toString(a) + Integer.toString(i), 0));
                            } else
                            {
                                street.addAddress(new Address(Integer.toString(i) + Character.toString(a), 0));
                            }
                        }
                    }
                }
                break;
            }
            case 1:
            {
                // Even-number variant; only this parity adjustment differs from case 0.
                if (localBegin % 2 != 0)
                    localBegin += 1;

                if (localEnd % 2 != 0)
                    localEnd -= 1;

                for (int i=localBegin; i <= localEnd; i+=2)
                {
                    if (both)
                    {
                        if (prefix)
                        {
                            street.addAddress(new Address(localAppendix1 + Integer.toString(i), 0));
                            street.addAddress(new Address(localAppendix2 + Integer.toString(i), 0));
                        } else
                        {
                            street.addAddress(new Address(Integer.toString(i) + localAppendix1, 0));
                            street.addAddress(new Address(Integer.toString(i) + localAppendix2, 0));
                        }
                    }else
                    {
                        for (char a=localAppendix1; a <= localAppendix2; ++a)
                        {
                            if (prefix)
                            {
                                street.addAddress(new Address(Character.toString(a) + Integer.toString(i), 0));
                            } else
                            {
                                street.addAddress(new Address(Integer.toString(i) + Character.toString(a), 0));
                            }
                        }
                    }
                }
                break;
            }
            case 2:
            {
                for (int i=localBegin; i <= localEnd; ++i)
                {
                    if (both)
                    {
                        if (prefix)
                        {
                            street.addAddress(new Address(localAppendix1 + Integer.toString(i), 0));
                            street.addAddress(new Address(localAppendix2 + Integer.toString(i), 0));
                        } else
                        {
                            street.addAddress(new Address(Integer.toString(i) + localAppendix1, 0));
                            street.addAddress(new Address(Integer.toString(i) + localAppendix2, 0));
                        }
                    }else
                    {
                        for (char a=localAppendix1; a <= localAppendix2; ++a)
                        {
                            if (prefix)
                            {
                                street.addAddress(new Address(Character.toString(a) + Integer.toString(i), 0));
                            } else
                            {
                                street.addAddress(new Address(Integer.toString(i) + Character.toString(a), 0));
                            }
                        }
                    }
                }
                break;
            }
            case 4:
            {
                // As in the simpler overload, the caller's step is only used here.
                for (int i=localBegin; i <= localEnd; i+=step)
                {
                    if (both)
                    {
                        if (prefix)
                        {
                            street.addAddress(new Address(localAppendix1 + Integer.toString(i), 0));
                            street.addAddress(new Address(localAppendix2 + Integer.toString(i), 0));
                        } else
                        {
                            street.addAddress(new Address(Integer.toString(i) + localAppendix1, 0));
                            street.addAddress(new Address(Integer.toString(i) + localAppendix2, 0));
                        }
                    }else
                    {
                        for (char a=localAppendix1; a <= localAppendix2; ++a)
                        {
                            if (prefix)
                            {
                                street.addAddress(new Address(Character.toString(a) + Integer.toString(i), 0));
                            } else
                            {
                                street.addAddress(new Address(Integer.toString(i) + Character.toString(a), 0));
                            }
                        }
                    }
                }

                break;
            }
        }

        return street;
    }

    /**
     * Produces composite "i/j" labels: for each main number chosen by modulo2, every number of the
     * second range follows after a slash. Example: modulo2 1, begin 3, end 7 and second range 1..2
     * give 4/1, 4/2, 6/1, 6/2.
     */
    public static Street generateStreetGerman(int modulo2, String name, int begin, int end, int secondBegin, int secondEnd, int step)
    {
        Street street = new Street();
        street.setStreetName(name);

        int localBegin = Math.min(begin, end);
        int localEnd = Math.max(begin, end);
        int secondLocalBegin = Math.min(secondBegin, secondEnd);
        int secondLocalEnd = Math.max(secondBegin, secondEnd);

        switch (modulo2)
        {
            case 0:
            {
                if (localBegin % 2 == 0)
                    localBegin += 1;

                if (localEnd % 2 == 0)
                    localEnd -= 1;

                // Cases 0, 1 and 2 overwrite the caller's step; only for another modulo2 value
                // does the passed step drive the outer loop, starting from the unadjusted lower
                // bound.
                step = 2;
                break;

            }
            case 1:
            {
                if (localBegin % 2 != 0)
                    localBegin += 1;

                if (localEnd % 2 != 0)
                    localEnd -= 1;

                step = 2;
                break;
            }
            case 2:
            {
                step = 1;
                break;
            }
        }

        for (int i=localBegin; i <= localEnd; i+=step)
        {
            // The second number always advances by one and ignores parity.
            for (int j=secondLocalBegin; j <= secondLocalEnd; ++j)
            {
                street.addAddress(new Address(Integer.toString(i) + "/" + Integer.toString(j), 0));
            }
        }


        return street;
    }
    //street with no modulo2
    public static Street generateStreet(int modulo, String name, char appendix1, char appendix2, boolean single)
    {
        // Generates letter-only addresses with no house number.
        Street street = new Street();
        street.setStreetName(name);

        appendix1 = Character.toUpperCase(appendix1);
        appendix2 = Character.toUpperCase(appendix2);

        char localAppendix1 = (char)Math.min(appendix1, appendix2);
        char localAppendix2 = (char)Math.max(appendix1, appendix2);

        // single adds just the two boundary letters and ignores modulo, so 'A' and 'D' give A and
        // D, and two equal letters give the same label twice.
        if (single)
        {
            street.addAddress(new Address(Character.toString(localAppendix1), 0));
            street.addAddress(new Address(Character.toString(localAppendix2), 0));
        }else
        {

            switch (modulo)
            {
                // Only code 3 fills the letter range here, e.g. A, B, C, D; any other code returns
                // an empty street.
                case 3:
                {
                    for (char a=localAppendix1; a <= localAppendix2; ++a)
                    {
                        street.addAddress(new Address(Character.toString(a), 0));
                    }
                    break;
                }
            }
        }

        return street;
    }
}
