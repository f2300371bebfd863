// Stand-in for the framework's map helpers: dotted field names over nested maps.
package com.lanretro.lib.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {
    private Maps() {
    }

    /**
     * Field lookup: the exact key first, then the dotted path through nested maps; null when absent.
     */
    public static Object get(Map<String, ?> map, String field) {
        if (map.containsKey(field)) return map.get(field);
        for (int i = field.indexOf('.'); i > 0; i = field.indexOf('.', i + 1)) {
            final Object sub = map.get(field.substring(0, i));
            if (sub instanceof Map) {
                final Object value = get(cast(sub), field.substring(i + 1));
                if (value != null) return value;
            }
        }
        return null;
    }

    public static Map<String, Object> flatten(Map<String, Object> map) {
        final Map<String, Object> flat = new LinkedHashMap<>();
        flatten("", map, flat);
        return flat;
    }

    private static void flatten(String prefix, Map<String, Object> map, Map<String, Object> flat) {
        map.forEach((key, value) -> {
            if (value instanceof Map) flatten(prefix + key + ".", cast(value), flat);
            else flat.put(prefix + key, value);
        });
    }

    public static Map<String, Object> unflatten(Map<String, Object> map) {
        final Map<String, Object> nested = new LinkedHashMap<>();
        map.forEach((key, value) -> put(nested, key, value instanceof Map ? unflatten(cast(value)) : value));
        return nested;
    }

    /**
     * Puts the value under the dotted key, creating the nested maps on the way.
     */
    public static void put(Map<String, Object> map, String key, Object value) {
        final String[] path = key.split("\\.");
        Map<String, Object> target = map;
        for (int i = 0; i < path.length - 1; i++) {
            final Object sub = target.get(path[i]);
            if (sub instanceof Map) {
                target = cast(sub);
            } else {
                final Map<String, Object> created = new LinkedHashMap<>();
                target.put(path[i], created);
                target = created;
            }
        }
        target.put(path[path.length - 1], value);
    }

    /**
     * A new map with only the named fields, kept flat or nested as they stand in the source.
     */
    public static Map<String, Object> project(Map<String, Object> map, Collection<String> fields) {
        final Map<String, Object> projected = new LinkedHashMap<>();
        for (String field : fields) {
            if (map.containsKey(field)) {
                projected.put(field, map.get(field));
            } else {
                final Object value = get(map, field);
                if (value != null) put(projected, field, value);
            }
        }
        return projected;
    }

    /**
     * Removes the field: its exact key, else the last element of its path in the nested maps.
     */
    public static Map<String, Object> reduce(Map<String, Object> map, String name, String[] path) {
        if (map.containsKey(name)) {
            map.remove(name);
            return map;
        }
        Map<String, Object> target = map;
        for (int i = 0; i < path.length - 1; i++) {
            final Object sub = target.get(path[i]);
            if (!(sub instanceof Map)) return map;
            target = cast(sub);
        }
        target.remove(path[path.length - 1]);
        return map;
    }

    public static Map<String, Object> create(String key, Object value) {
        final Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    public static <K, V> Map<K, V> of(Object... keyValues) {
        final Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put(cast(keyValues[i]), cast(keyValues[i + 1]));
        return map;
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object value) {
        return (T) value;
    }
}
