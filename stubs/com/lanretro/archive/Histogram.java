// Stand-in for the archive engine: event counts of a time span in equal buckets (written as JSON by Jackson).
package com.lanretro.archive;

import java.util.List;

public class Histogram {
    public final long start;
    public final long end;
    public final long count;
    public final List<Group> buckets;

    public Histogram(long start, long end, long count, List<Group> buckets) {
        this.start = start;
        this.end = end;
        this.count = count;
        this.buckets = buckets;
    }
}
