// Stand-in for the archive engine: per-archive read positions (last id read), kept in dir/checkpoint.json.
package com.lanretro.archive;

import com.lanretro.lib.util.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveFinderCheckpoint {
    private static final Logger logger = LoggerFactory.getLogger(ArchiveFinderCheckpoint.class);

    private final Path file;
    private final Map<String, Integer> positions = new ConcurrentHashMap<>();

    public ArchiveFinderCheckpoint(Path dir) {
        file = dir.resolve("checkpoint.json");
    }

    public void load() throws IOException {
        if (Files.exists(file)) {
            Json.read(file).forEach((archive, id) -> positions.put(archive, ((Number) id).intValue()));
        }
    }

    public void save() {
        save(create());
    }

    /** Writes a snapshot made by create(); a failure is logged (the callers cannot take an IOException). */
    public synchronized void save(Map<String, Object> snapshot) {
        try {
            Json.write(file, snapshot);
        } catch (IOException e) {
            logger.warn("Unable to save the checkpoint {}", file, e);
        }
    }

    public Map<String, Object> create() {
        return new TreeMap<>(positions);
    }

    /** A finder over every archive of home (archives empty) or over the named archives below home. */
    public EventFinder create(Path home, List<String> archives) throws IOException {
        if (archives.isEmpty()) return new EventFinder(home, List.of(), positions);
        final List<Path> paths = new ArrayList<>();
        archives.forEach(name -> paths.add(home.resolve(name)));
        return new EventFinder(null, paths, positions);
    }

    @Override
    public String toString() {
        return file.toString();
    }
}
