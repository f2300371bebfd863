// Stand-in for the archive engine: appends events to an archive's events.jsonl, one JSON line each.
package com.lanretro.archive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

public class ArchiveWriter {
    private static final int FlushSize = 64 * 1024;

    private final Archive archive;
    private final StringBuilder buffer = new StringBuilder();
    private int lastId;

    public ArchiveWriter(Archive archive) {
        this.archive = archive;
    }

    /** Finds the last stored id, so that new ids go on after it. */
    public void init() throws IOException {
        final Path file = archive.path().resolve(Archive.Events);
        String last = null;
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) {
                if (!line.isBlank()) last = line;
            }
        }
        lastId = last == null ? 0 : Event.parse(archive.path(), last, 0).id();
    }

    /** The stand-in needs no start time. */
    public void init(long logTime) throws IOException {
        init();
    }

    public Event write(long logTime, Map<String, Object> data) throws IOException {
        final Event event = new Event(archive.path(), lastId + 1, logTime, data);
        buffer.append(event.toLine()).append('\n');
        lastId++;
        if (buffer.length() >= FlushSize) flush(logTime);
        return event;
    }

    public void flush(long time) throws IOException {
        if (buffer.length() == 0) return;
        Files.writeString(archive.path().resolve(Archive.Events), buffer,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        buffer.setLength(0);
    }

    public void close() throws IOException {
        flush(System.currentTimeMillis());
    }

    @Override
    public String toString() {
        return archive.toString();
    }
}
