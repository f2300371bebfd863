// Stand-in for the archive engine: one stored event (archive folder, id, time in ms, data).
package com.lanretro.archive;

import com.lanretro.archive.utils.TimeUtils;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Maps;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

public class Event {
    private final Path archive;
    private final int id;
    private final long time;
    private final Map<String, Object> data;

    Event(Path archive, int id, long time, Map<String, Object> data) {
        this.archive = archive;
        this.id = id;
        this.time = time;
        this.data = data;
    }

    /** Reads one line of events.jsonl; lineNo only names the line in the error. */
    @SuppressWarnings("unchecked")
    static Event parse(Path archive, String line, int lineNo) throws InvalidArchive {
        try {
            final Map<String, Object> map = (Map<String, Object>) Json.parse(line);
            return new Event(archive, ((Number) map.get("id")).intValue(), ((Number) map.get("time")).longValue(),
                    (Map<String, Object>) Objects.requireNonNull(map.get("data"), "no data"));
        } catch (IOException | RuntimeException e) {
            throw new InvalidArchive("Bad event in archive " + archive + " at line " + lineNo + ": "
                    + String.valueOf(e.getMessage()).lines().findFirst().orElse(""));
        }
    }

    String toLine() {
        return Json.toString(Maps.of("id", id, "time", time, "data", data));
    }

    Path archive() {
        return archive;
    }

    /** The same mutable map every time. */
    public Map<String, Object> getMap() {
        return data;
    }

    public long getTime() {
        return time;
    }

    public int getTimeInSec() {
        return TimeUtils.seconds(time);
    }

    public int id() {
        return id;
    }

    @Override
    public String toString() {
        return archive + "#" + id;
    }
}
