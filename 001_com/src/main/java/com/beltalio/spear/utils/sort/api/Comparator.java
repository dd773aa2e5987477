/*
 * Ordering contract for two values of one type; the implementations here return a compareTo
 * result.
 */
package com.beltalio.spear.utils.sort.api;

public interface Comparator<T> {

    public int compare(T first, T second);

}
