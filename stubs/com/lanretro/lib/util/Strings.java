// Stand-in for the framework's string helpers.
package com.lanretro.lib.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public final class Strings {
    private Strings() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String doubleQuote(String s) {
        return s == null ? "null" : '"' + s + '"';
    }

    /**
     * Each name to its elements split on ".".
     */
    public static Map<String, String[]> split(Collection<String> names) {
        final Map<String, String[]> map = new HashMap<>();
        names.forEach(name -> map.put(name, name.split("\\.")));
        return map;
    }

    public static String arrayToString(Object[] array) {
        return Arrays.stream(array).map(String::valueOf).collect(Collectors.joining(", "));
    }
}
