// Stand-in for the framework's type helper.
package com.lanretro.lib.flex;

public final class FlexUtils {
    private FlexUtils() {
    }

    public static String simpleType(Object value) {
        return value == null ? "null" : value.getClass().getSimpleName();
    }
}
