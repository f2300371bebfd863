// Stand-in for the pipeline framework: a query (a JSON object) passed as a message, with typed access to its parameters.
package com.lanretro.lib.msg;

import com.lanretro.lib.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public interface QueryMessage extends Message {
    enum Order { asc, desc }

    Object get(String name);

    /** The value, or the default when it is absent or null. */
    <T> T get(String name, T defaultValue);

    /** The value as a String (another type throws ClassCastException). */
    String getString(String name);

    boolean contains(String name);

    default String uuid() {
        return getString("uuid");
    }

    default int limit() {
        return this.<Number>get("limit", 0).intValue();
    }

    default int version() {
        return this.<Number>get("version", 1).intValue();
    }

    /** A fresh mutable copy of "fields", or null. */
    default List<String> fields() {
        final List<String> fields = Message.cast(get("fields"));
        return fields == null ? null : new ArrayList<>(fields);
    }

    default String predicate() {
        return getString("where");
    }

    default String filter() {
        return getString("filter");
    }

    default long startTime() {
        return time(get("start_time"));
    }

    default long endTime() {
        return time(get("end_time"));
    }

    /** "asc" or "desc" in any case, else the default. */
    default Order order(Order defaultOrder) {
        final Object order = get("order");
        if ("asc".equalsIgnoreCase(String.valueOf(order))) return Order.asc;
        if ("desc".equalsIgnoreCase(String.valueOf(order))) return Order.desc;
        return defaultOrder;
    }

    /** Epoch ms from a number or an ISO-8601 text; absent is 0. */
    private static long time(Object value) {
        if (value == null) return 0;
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return TimeUtils.parse((String) value);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid time: " + value, e);
        }
    }
}
