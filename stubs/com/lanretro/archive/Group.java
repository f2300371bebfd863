// Stand-in for the archive engine: one time bucket of a histogram (written as JSON by Jackson).
package com.lanretro.archive;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

public class Group {
    public final long time;
    public final long count;
    /** The FieldSample maps of the bucket, when grouped by fields. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Map<String, Object>> groups;

    public Group(long timeMs, long count) {
        this.time = timeMs;
        this.count = count;
    }
}
