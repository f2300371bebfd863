/*
 * Turns an archived event into a field map, adding type_id 1 when it is absent. It also prepares a
 * map for output by turning a non-string orig_data into JSON text before flattening or
 * unflattening the whole map.
 */
package com.lanretro.archiver;

import com.lanretro.archive.Archive;
import com.lanretro.archive.Event;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Maps;

import java.nio.file.Path;
import java.util.Map;

final class ArchiveReader {
    private ArchiveReader() {
    }

    static Map<String, Object> eventToMap(final Path path, final Event event) {
        final Map<String, Object> data = Archive.eventToMap(path, event, "uuid", "log_name", "log_time");
        data.putIfAbsent("type_id", 1);
        return data;
    }

    static Map<String, Object> flatten(final Boolean flatten, final Map<String, Object> data) {
        final Object raw = data.get("orig_data");
        if (raw != null && ! (raw instanceof String))
            data.put("orig_data", Json.toString(raw));

        // Only Boolean.TRUE flattens; false and null both unflatten.
        return Boolean.TRUE.equals(flatten) ?
                Maps.flatten(data) :
                Maps.unflatten(data);
    }
}
