/*
 * Writes every message into one archive at home/folder/uuid, built in the constructor from the
 * inherited folder settings. init creates the archive and its writer, and started starts the
 * archive's monitor. idle flushes using the wall-clock time, while terminated stops the monitor
 * and closes the writer. getArchiveTrack returns this same track whatever the message.
 */
package com.lanretro.archiver;

import com.lanretro.archive.Archive;
import com.lanretro.archive.ArchiveWriter;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiverWriterModule extends WriterModule {
    private static final Logger logger = LoggerFactory.getLogger(ArchiverWriterModule.class);
    private final ArchiveTrack archiveTrack;

    public ArchiverWriterModule(final Settings config, final Source<Message> source) {
        this(config, source, null);
    }

    public ArchiverWriterModule(final Settings config, final Source<Message> source, final Sink<Message> sink) {
        super(config, source, sink);

        // For folder a, uuid b and home /data, the location is a/b and the archive path is
        // /data/a/b; the relative form is what gets logged.
        final Path locationPath = Paths.get(archiveFolder, archiveUUID);
        final Path archivePath = Paths.get(archiveHome, locationPath.toString());
        final Archive archive = Archive.configure(archivePath, config.toMap());
        final ArchiveWriter writer = new ArchiveWriter(archive);
        final String location = locationPath.toString();

        archiveTrack = new ArchiveTrack(archive, location, writer);

        if (logger.isInfoEnabled())
            logger.info("{} - Using archive sub-directory: {}", name, location);
    }

    @Override
    public final void init() throws Exception {
        super.init();
        // Failures are logged with the archive and rethrown, so init fails.
        try {
            archiveTrack.archive.init();
            archiveTrack.writer.init();
        } catch (final IOException e) {
            logger.error("{} - Failed to create archive: {}", name, archiveTrack, e);
            throw e;
        }
    }

    @Override
    protected final void terminated() {
        // The monitor stops before the writer closes; a close failure is only logged, so
        // super.terminated still runs.
        archiveTrack.archive.stopMonitor();

        if (logger.isInfoEnabled())
            logger.info("{} - Closing archive: {}", name, archiveTrack);

        try {
            archiveTrack.writer.close();
        } catch (IOException e) {
            logger.warn("{} - Failed to close archive: {}", name, archiveTrack, e);
        }

        super.terminated();
    }

    @Override
    protected final void started() {
        super.started();
        archiveTrack.archive.startMonitor();
    }

    /**
     * Flushes even when nothing was written since the last flush, as no dirty state is checked
     * here.
     */
    protected final void idle() {
        try {
            if (logger.isDebugEnabled())
                logger.debug("{} - idle - Flushing archive: {}", name, archiveTrack);

            // Flush with the current time rather than the last event's time.
            archiveTrack.writer.flush(System.currentTimeMillis());
        } catch (final IOException e) {
            // An I/O failure on flush is raised as an Error; any other exception is only logged.
            throw new Error("Archive '" + name + "' failed to flush archive: " + archiveTrack, e);
        } catch (final Exception e) {
            logger.warn("{} - idle - Failed to flush archive: {}", name, archiveTrack, e);
        }
    }

    @Override
    ArchiveTrack getArchiveTrack(Map<String, Object> metadata, Map<String, Object> event) {
        return archiveTrack;
    }
}
