package com.caldanix.fieldservice.utils.comparators;

import com.caldanix.fieldservice.internal.ministry.Person;

import java.util.Comparator;

/**
 * Orders persons by name in natural order, ignoring case; persons with the same name are ordered
 * by address.
 */
public class PersonComparator implements Comparator<Person> {
    private final AlphanumStringComparator comparator = new AlphanumStringComparator();

    @Override
    public int compare(Person lhs, Person rhs) {
        int result = comparator.compare(lhs.getName(), rhs.getName());
        if (result != 0)
            return result;
        return comparator.compare(lhs.getAddress(), rhs.getAddress());
    }
}
