// Stand-in for the archive engine: an archive is a folder holding archive.json (the marker) and events.jsonl.
package com.lanretro.archive;

import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Maps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Predicate;

public class Archive {
    static final String Marker = "archive.json";
    static final String Events = "events.jsonl";

    public static final Predicate<Path> IsArchive = dir -> Files.isRegularFile(dir.resolve(Marker));

    private final Path path;

    private Archive(Path path) {
        this.path = absolute(path);
    }

    /** No setting is needed by the stand-in. */
    public static Archive configure(Path path, Map<String, ?> settings) {
        return new Archive(path);
    }

    Path path() {
        return path;
    }

    public void init() throws IOException {
        Files.createDirectories(path);
        if (!IsArchive.test(path)) {
            Json.write(path.resolve(Marker), Maps.of("created", System.currentTimeMillis()));
        }
    }

    /** The stand-in keeps no monitor: it reads the files again on EventFinder.scanArchive(). */
    public void startMonitor() {
    }

    public void stopMonitor() {
    }

    /** Writes the named ones of "uuid", "log_name" and "log_time" into the event's own map. */
    public static Map<String, Object> eventToMap(Path home, Event event, String... fields) {
        final Map<String, Object> map = event.getMap();
        for (String field : fields) {
            switch (field) {
                case "uuid" -> map.put(field, new EventGuid(event).toString());
                case "log_name" -> map.put(field, absolute(home).relativize(event.archive()).toString());
                case "log_time" -> map.put(field, event.getTime());
                default -> { }
            }
        }
        return map;
    }

    static Path absolute(Path path) {
        return path.toAbsolutePath().normalize();
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
