/*
 * Groups one archive with its writer and relative location string, plus flush state kept by writer
 * modules: the latest log time seen and a dirty flag cleared after a flush. The constructor
 * rejects null arguments.
 */
package com.lanretro.archiver;

import com.lanretro.archive.Archive;
import com.lanretro.archive.ArchiveWriter;

import java.util.Objects;

class ArchiveTrack {
    final Archive archive;
    final String location;
    final ArchiveWriter writer;
    long lastLogTime;
    boolean isDirty = false;

    ArchiveTrack(Archive archive, String location, ArchiveWriter writer) {
        this.archive = Objects.requireNonNull(archive, "archive");
        this.location = Objects.requireNonNull(location, "location");
        this.writer = Objects.requireNonNull(writer, "writer");
    }

    @Override
    public String toString() {
        return archive.toString();
    }
}
