package com.caldanix.fieldservice.utils.comparators;

import com.caldanix.fieldservice.internal.ministry.Street;

import java.util.Comparator;

/**
 * Orders the streets of a territory by name in natural order, so "Street 2" comes before
 * "Street 10".
 */
public class AlphanumComparator implements Comparator<Street> {
    private final AlphanumStringComparator comparator = new AlphanumStringComparator();

    @Override
    public int compare(Street lhs, Street rhs) {
        return comparator.compare(lhs.getName(), rhs.getName());
    }
}
