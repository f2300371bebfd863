// Stand-in for the archive engine: a time range [start, end) kept in ms; start > end reads newest first.
package com.lanretro.archive;

import com.lanretro.archive.utils.TimeUtils;

public class TimeSpan {
    public static final TimeSpan All = new TimeSpan(0, Integer.MAX_VALUE);

    private final long start;
    private final long end;

    public TimeSpan(int startSec, int endSec) {
        this(TimeUtils.milliseconds(startSec), TimeUtils.milliseconds(endSec));
    }

    public TimeSpan(long startMs, long endMs) {
        start = startMs;
        end = endMs;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public int start() {
        return TimeUtils.seconds(start);
    }

    public int seconds() {
        return (int) ((end - start) / 1000);
    }

    public TimeSpan negate() {
        return new TimeSpan(end, start);
    }

    boolean isNegated() {
        return start > end;
    }

    boolean contains(long time) {
        return Math.min(start, end) <= time && time < Math.max(start, end);
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + ")";
    }
}
