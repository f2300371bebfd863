// Stand-in for the archive engine: an event's id as a UUID (time ms | archive path hash, event id).
package com.lanretro.archive;

import java.nio.file.Path;
import java.util.UUID;

public class EventGuid {
    private final UUID uuid;

    public EventGuid(Event event) {
        uuid = new UUID(event.getTime(), (long) hash(event.archive()) << 32 | (event.id() & 0xffffffffL));
    }

    /** Bad text throws IllegalArgumentException. */
    public EventGuid(String text) {
        uuid = UUID.fromString(text);
    }

    static int hash(Path archive) {
        return Archive.absolute(archive).toString().hashCode();
    }

    int archiveHash() {
        return (int) (uuid.getLeastSignificantBits() >>> 32);
    }

    public long getTime() {
        return uuid.getMostSignificantBits();
    }

    public int getEventId() {
        return (int) uuid.getLeastSignificantBits();
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
