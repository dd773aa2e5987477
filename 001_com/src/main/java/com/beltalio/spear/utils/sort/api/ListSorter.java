/*
 * Contract that takes a list and returns a sorted List of the same element type.
 */
package com.beltalio.spear.utils.sort.api;

import java.util.List;

public interface ListSorter<T> {

    public List<T> sort(List<T> list);

}
