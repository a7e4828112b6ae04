/*
 * Orders strings alphabetically ignoring case, so "b" and "B" compare as equal.
 */
package com.caldanix.fieldservice.utils.comparators;

import java.util.Comparator;

public class CaseInsensitiveComparator implements Comparator<String> {

    @Override
    public int compare(String lhs, String rhs) {
        // Texts differing only in case give 0, so a stable sort keeps their input order.
        return lhs.compareToIgnoreCase(rhs);
    }

}
