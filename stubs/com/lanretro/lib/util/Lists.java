// Stand-in for the framework's list helpers.
package com.lanretro.lib.util;

import java.util.Collection;
import java.util.List;

public final class Lists {
    private Lists() {
    }

    @SafeVarargs
    public static <T> List<T> of(T... items) {
        return List.of(items);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
