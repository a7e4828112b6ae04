package com.caldanix.fieldservice.utils.comparators;

import com.caldanix.fieldservice.internal.ministry.Territory;

import java.util.Comparator;

/**
 * Orders territories by name in natural order, so territory "9" comes before "10" and "A2"
 * before "A11".
 */
public class AlphanumTerritoryComparator implements Comparator<Territory> {
    private final AlphanumStringComparator comparator = new AlphanumStringComparator();

    @Override
    public int compare(Territory lhs, Territory rhs) {
        return comparator.compare(lhs.getName(), rhs.getName());
    }
}
