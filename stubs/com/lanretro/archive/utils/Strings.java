// Stand-in for the archive engine: JSON text of an object (through the shared Json helper).
package com.lanretro.archive.utils;

import com.lanretro.lib.util.Json;

public final class Strings {
    private Strings() {
    }

    public static String toString(Object value) {
        return Json.toString(value);
    }
}
