// Stand-in for the archive engine: a value of a field with the number of events holding it.
package com.lanretro.archive;

import java.util.LinkedHashMap;
import java.util.Map;

public class FieldSample {
    private final Object value;
    private final long count;

    public FieldSample(Object value, long count) {
        this.value = value;
        this.count = count;
    }

    public Object value() {
        return value;
    }

    public long count() {
        return count;
    }

    /** A new mutable map {"value", "count"} (callers add to it). */
    public Map<String, Object> toMap() {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("value", value);
        map.put("count", count);
        return map;
    }

    @Override
    public String toString() {
        return value + "=" + count;
    }
}
