// Stand-in for the framework's time helper.
package com.lanretro.lib.util;

import java.time.OffsetDateTime;

public final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * An ISO-8601 instant or offset date-time to epoch milliseconds; anything else throws.
     */
    public static long parse(String text) {
        return OffsetDateTime.parse(text).toInstant().toEpochMilli();
    }
}
