// Stand-in for the framework's predicates.
package com.lanretro.lib.util;

public final class Predicates {
    private Predicates() {
    }

    public static <T> Predicate<T> alwaysTrue() {
        return t -> true;
    }
}
