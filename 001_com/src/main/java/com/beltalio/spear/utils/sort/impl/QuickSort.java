package com.beltalio.spear.utils.sort.impl;

import com.beltalio.spear.utils.sort.api.Comparator;
import com.beltalio.spear.utils.sort.api.ListSorter;

import java.util.ArrayList;
import java.util.List;

/**
 * Quicksort with the given comparator. Sorts a new ArrayList copy and returns it; the input list
 * is left unchanged. The order of equal elements is not kept.
 */
public class QuickSort<T> implements ListSorter<T> {

    private final Comparator<T> comparator;

    public QuickSort(Comparator<T> comparator) {
        this.comparator = comparator;
    }

    @Override
    public List<T> sort(List<T> list) {
        List<T> result = new ArrayList<>(list);
        sort(result, 0, result.size() - 1);
        return result;
    }

    private void sort(List<T> list, int low, int high) {
        while (low < high) {
            int pivot = partition(list, low, high);
            // Recurses into the smaller part and loops over the larger one, so the stack stays
            // logarithmic.
            if (pivot - low < high - pivot) {
                sort(list, low, pivot - 1);
                low = pivot + 1;
            } else {
                sort(list, pivot + 1, high);
                high = pivot - 1;
            }
        }
    }

    /**
     * Lomuto partition around the middle element, which is first moved to the end.
     */
    private int partition(List<T> list, int low, int high) {
        swap(list, low + (high - low) / 2, high);
        T pivot = list.get(high);
        int store = low;
        for (int i = low; i < high; i++) {
            if (comparator.compare(list.get(i), pivot) < 0) {
                swap(list, i, store++);
            }
        }
        swap(list, store, high);
        return store;
    }

    private void swap(List<T> list, int i, int j) {
        T tmp = list.get(i);
        list.set(i, list.get(j));
        list.set(j, tmp);
    }
}
