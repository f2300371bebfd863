// Stand-in for the archive engine: seconds and milliseconds, and interval texts such as "30s", "5m", "2h", "1d".
package com.lanretro.archive.utils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeUtils {
    private static final Pattern Interval = Pattern.compile("(\\d{1,9})([smhd]?)");
    private static final Map<String, Long> Units = Map.of("", 1L, "s", 1L, "m", 60L, "h", 3600L, "d", 86400L);

    private TimeUtils() {
    }

    public static int seconds(long ms) {
        return (int) Math.floorDiv(ms, 1000L);
    }

    public static long milliseconds(int seconds) {
        return seconds * 1000L;
    }

    /** The interval in seconds; anything else than a positive count with an optional unit is refused. */
    public static int interval(String text) {
        final Matcher m = Interval.matcher(text == null ? "" : text.trim());
        final long seconds = m.matches() ? Long.parseLong(m.group(1)) * Units.get(m.group(2)) : 0;
        if (seconds <= 0 || seconds > Integer.MAX_VALUE) throw new IllegalArgumentException("Invalid time interval: " + text);
        return (int) seconds;
    }
}
