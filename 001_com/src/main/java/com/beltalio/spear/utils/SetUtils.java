package com.beltalio.spear.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Set operations that leave their arguments unchanged. Each returns a new mutable HashSet.
 */
public final class SetUtils {

    private SetUtils() {
    }

    /**
     * The elements of first that are not in second.
     */
    public static <T> Set<T> difference(Set<T> first, Set<T> second) {
        Set<T> result = new HashSet<>(first);
        result.removeAll(second);
        return result;
    }

    public static <T> Set<T> intersection(Set<T> first, Set<T> second) {
        Set<T> result = new HashSet<>(first);
        result.retainAll(second);
        return result;
    }

    public static <T> Set<T> union(Set<T> first, Set<T> second) {
        Set<T> result = new HashSet<>(first);
        result.addAll(second);
        return result;
    }

    public static <T> Set<T> withoutElement(Set<T> set, T element) {
        Set<T> result = new HashSet<>(set);
        result.remove(element);
        return result;
    }

    @SafeVarargs
    public static <T> Set<T> of(T... elements) {
        return new HashSet<>(Arrays.asList(elements));
    }
}
