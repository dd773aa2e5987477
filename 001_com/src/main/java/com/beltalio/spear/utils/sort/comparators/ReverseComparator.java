package com.beltalio.spear.utils.sort.comparators;

import com.beltalio.spear.utils.sort.api.Comparator;

/**
 * Reverses the order of the wrapped comparator by swapping its arguments.
 */
public class ReverseComparator<T> implements Comparator<T> {

    private final Comparator<T> comparator;

    public ReverseComparator(Comparator<T> comparator) {
        this.comparator = comparator;
    }

    @Override
    public int compare(T first, T second) {
        return comparator.compare(second, first);
    }
}
