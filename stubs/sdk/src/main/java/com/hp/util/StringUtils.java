// Stand-in of the controller SDK type StringUtils, written from the program's calls.
package com.hp.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
