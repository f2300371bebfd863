// Stand-in for the event schema: names for the codes of enum fields, read from *.json files ({field: {code: name}}).
package com.lanretro.util.json;

import com.lanretro.lib.util.Json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Schema {
    private static final Logger logger = LoggerFactory.getLogger(Schema.class);
    private final Map<String, Map<String, String>> fields = new HashMap<>();

    /** A missing folder gives an empty schema (with a warning). */
    public Schema(Path dir) {
        if (!Files.isDirectory(dir)) {
            logger.warn("No event schema folder: {}", dir);
            return;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
            for (final Path file : files) {
                Json.read(file).forEach((field, codes) -> {
                    final Map<String, String> names = fields.computeIfAbsent(field, k -> new HashMap<>());
                    ((Map<?, ?>) codes).forEach((code, name) -> names.put(String.valueOf(code), String.valueOf(name)));
                });
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read the event schema in " + dir, e);
        }
    }

    /** A copy of data in which each schema field holds the name of its code, where known; levels 1 to 3 alike. */
    public Map<String, Object> translate(Map<String, Object> data, int level) {
        final Map<String, Object> copy = new LinkedHashMap<>(data);
        fields.forEach((field, names) -> {
            final Object value = copy.get(field);
            final String name = value == null ? null : names.get(String.valueOf(value));
            if (name != null) copy.put(field, name);
        });
        return copy;
    }

    public String translateEventId(Integer id) {
        final Map<String, String> names = fields.get("event_id");
        return id == null || names == null ? null : names.get(String.valueOf(id));
    }
}
