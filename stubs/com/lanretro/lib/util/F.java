// Stand-in for the framework's function type.
package com.lanretro.lib.util;

@FunctionalInterface
public interface F<A, B> {
    B apply(A a);
}
