// Stand-in for the archive engine: counts events by the value of one field or by the values of several.
package com.lanretro.archive;

import com.lanretro.lib.util.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class GroupingConsumer {
    private final Function<Map<String, Object>, Object> key;
    private final Map<Object, long[]> counts = new LinkedHashMap<>();

    private GroupingConsumer(Function<Map<String, Object>, Object> key) {
        this.key = key;
    }

    /** Groups by the field's value; events without it are skipped. */
    public static GroupingConsumer create(String field) {
        return new GroupingConsumer(map -> Maps.get(map, field));
    }

    /** Groups by the list of the fields' values. */
    public static GroupingConsumer create(List<String> fields) {
        return new GroupingConsumer(map -> {
            final List<Object> values = new ArrayList<>(fields.size());
            fields.forEach(field -> values.add(Maps.get(map, field)));
            return values;
        });
    }

    public void accept(Event event) {
        final Object value = key.apply(event.getMap());
        if (value != null) counts.computeIfAbsent(value, v -> new long[1])[0]++;
    }

    /** limit > 0: the limit most frequent first; limit < 0: the |limit| least frequent first; 0: all, most frequent first. */
    public FieldSample[] result(int limit) {
        final List<Map.Entry<Object, long[]>> list = new ArrayList<>(counts.entrySet());
        final Comparator<Map.Entry<Object, long[]>> byCount = Comparator.comparingLong(e -> e.getValue()[0]);
        list.sort(limit < 0 ? byCount : byCount.reversed());
        final int n = limit == 0 ? list.size() : Math.min(Math.abs(limit), list.size());
        final FieldSample[] samples = new FieldSample[n];
        for (int i = 0; i < n; i++) {
            samples[i] = new FieldSample(list.get(i).getKey(), list.get(i).getValue()[0]);
        }
        return samples;
    }
}
