/*
 * Writes each message into an archive chosen by its source: the forwarder id from the message
 * metadata, plus the collector directory, which is the last element of the event's log_name path.
 * Archives are created lazily on the first message from a source and kept in a map until
 * termination, when each is closed. Idle flushing only touches archives marked dirty and uses
 * their latest log time. Log times come from the event's log_time, with the system time as
 * fallback.
 */
package com.lanretro.archiver;

import com.lanretro.archive.Archive;
import com.lanretro.archive.ArchiveWriter;
import com.lanretro.lib.flex.FlexUtils;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Strings;
import com.lanretro.lib.util.TimeUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogTimeArchiverWriterModule extends WriterModule {
    private static final Logger logger = LoggerFactory.getLogger(LogTimeArchiverWriterModule.class);
    /**
     * Kept to configure each archive created on demand.
     */
    private final Settings config;

    /**
     * Map key for a source. Either field may be null, and Objects.equals and Objects.hash treat
     * two nulls as equal, so sources lacking an id share a key.
     */
    private final static class SourceInfo {
        final String forwarderId;
        final String folder;

        SourceInfo(String forwarderId, String folder) {
            this.forwarderId = forwarderId;
            this.folder = folder;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final SourceInfo that = (SourceInfo) o;
            return Objects.equals(forwarderId, that.forwarderId) && Objects.equals(folder, that.folder);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(forwarderId, folder);
        }
    }

    /**
     * Entries are only added, one per distinct source, and never removed.
     */
    private final Map<SourceInfo, ArchiveTrack> archives = new HashMap<>();

    public LogTimeArchiverWriterModule(final Settings config, final Source<Message> source) {
        this(config, source, null);
    }

    public LogTimeArchiverWriterModule(final Settings config, final Source<Message> source, final Sink<Message> sink) {
        super(config, source, sink);
        this.config = config;
    }

    @Override
    protected final void terminated() {
        // A close failure is logged and the loop goes on, so later archives are still closed.
        for (ArchiveTrack archiveTrack: archives.values()) {
            archiveTrack.archive.stopMonitor();

            if (logger.isInfoEnabled())
                logger.info("{} - Closing archive: {}", name, archiveTrack);

            try {
                archiveTrack.writer.close();
            } catch (IOException e) {
                logger.warn("{} - Failed to close archive: {}", name, archiveTrack, e);
            }
        }

        super.terminated();
    }

    protected final void idle() {
        for (ArchiveTrack archiveTrack: archives.values()) {
            // Clean archives are skipped; the dirty flag is cleared only after a successful flush,
            // so a failed one stays dirty for a later call.
            if (!archiveTrack.isDirty) continue;

            if (logger.isDebugEnabled())
                logger.debug("{} - idle - Flushing archive with last log_time {}: {}", name, Instant.ofEpochMilli(archiveTrack.lastLogTime), archiveTrack);

            try {
                // Flushes at this archive's latest log time, not the wall clock.
                archiveTrack.writer.flush(archiveTrack.lastLogTime);
                archiveTrack.isDirty = false;
            } catch (final IOException e) {
                // I/O errors end the module with an Error; other exceptions are only logged.
                throw new Error("Archive '" + name + "' failed to flush archive: " + archiveTrack, e);
            } catch (final Exception e) {
                logger.warn("{} - idle - Failed to flush archive: {}", name, archiveTrack, e);
            }
        }
    }

    /**
     * A missing key yields null; a non-string value throws ClassCastException.
     */
    private static final String getForwarderId(final Map<String, Object> metadata) {
        return (String) metadata.get("x-epmp-forwarder-id");
    }

    /**
     * For log_name /var/log/app/syslog the result is syslog; a non-string value, or a path with no
     * name element such as /, gives null.
     */
    private static final String getCollectorDirectory(final Map<String, Object> event) {
        final Object logName = event.get("log_name");
        if (logName instanceof String) {
            final Path collectorPath = Paths.get((String) logName).getFileName();
            if (collectorPath != null)
                return collectorPath.toString();
        }

        return null;
    }

    private static final String stringOrDefault(final String s) {
        // A null forwarder id or collector directory maps to the sub-directory default.
        return s == null ? "default" : s;
    }

    @Override
    ArchiveTrack getArchiveTrack(Map<String, Object> metadata, Map<String, Object> event) {
        final String forwarderId = getForwarderId(metadata);
        final String collectorDirectory = getCollectorDirectory(event);
        final SourceInfo sourceInfo = new SourceInfo(forwarderId, collectorDirectory);
        ArchiveTrack archiveTrack = archives.get(sourceInfo);

        if (archiveTrack == null) {
            try {
                // For folder a, uuid b, forwarder f1 and collector syslog, the location is
                // a/b/f1/syslog under archiveHome.
                final Path locationPath = Paths.get(archiveFolder, archiveUUID, stringOrDefault(forwarderId), stringOrDefault(collectorDirectory));
                final Path archivePath = Paths.get(archiveHome, locationPath.toString());
                final Path archiveBase = Paths.get(archiveHome, archiveFolder, archiveUUID).toAbsolutePath().normalize();
                final Path normalizedArchivePath = archivePath.toAbsolutePath().normalize();
                // The normalized path must sit strictly below home/folder/uuid. With forwarder f1
                // and collector .., the path a/b/f1/.. normalizes to the base itself and is
                // rejected, as is any name that climbs above it.
                if (!normalizedArchivePath.startsWith(archiveBase) || normalizedArchivePath.equals(archiveBase))
                    throw new IllegalArgumentException("Archive sub-directory is outside of " + archiveBase + ": " + locationPath);
                final Archive archive = Archive.configure(archivePath, config.toMap());
                final ArchiveWriter writer = new ArchiveWriter(archive);
                final String location = locationPath.toString();

                if (logger.isInfoEnabled())
                    logger.info("{} - Forwarder {} and collector {} using archive sub-directory: {}", name, Strings.doubleQuote(forwarderId), Strings.doubleQuote(collectorDirectory), location);

                // The first event's log time seeds the new writer.
                final long logTime = getLogTime(event);
                archive.init();
                archive.startMonitor();
                writer.init(logTime);
                archiveTrack = new ArchiveTrack(archive, location, writer);
                // The track is stored only after every step succeeds; any failure, the path check
                // included, is wrapped in an Error and nothing is cached.
                archives.put(sourceInfo, archiveTrack);
            } catch (final Exception e) {
                throw new Error(String.format("Failed to create archive for forwarder %s and collector %s", Strings.doubleQuote(forwarderId), Strings.doubleQuote(collectorDirectory)), e);
            }
        }

        return archiveTrack;
    }

    /**
     * Long values are used as they are, strings are parsed by TimeUtils, and anything else falls
     * back to the current time: an Integer 5, an unparseable string or null gives
     * System.currentTimeMillis().
     */
    @Override
    long getLogTime(final Map<String, Object> event) {
        final Object time = event.get("log_time");
        if (time instanceof Long) {
            return (Long) time;

        } else if (time instanceof String) {
            try {
                return TimeUtils.parse((String) time);
            } catch (final Exception e) {
                if (logger.isDebugEnabled())
                    logger.debug("{} - Failed to parse log time - will use system time: {}", name, time, e);
            }

        } else if (time != null) {
            if (logger.isDebugEnabled())
                logger.debug("{} - Bad type for log time; expected Long or String but got {} - will use system time: {}", name, FlexUtils.simpleType(time), time);

        } else {
            if (logger.isDebugEnabled())
                logger.debug("{} - Log time is null - will use system time", name);
        }

        return System.currentTimeMillis();
    }
}
