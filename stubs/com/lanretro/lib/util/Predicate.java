// Stand-in for the framework's predicate type.
package com.lanretro.lib.util;

@FunctionalInterface
public interface Predicate<T> {
    boolean apply(T t);
}
