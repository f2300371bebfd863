/*
 * Produces one message for each event read from the archives under a configured home directory.
 * The constructor checks the home directory and the query syntax. init loads the checkpoint and,
 * when home is not itself an archive and no archive list is configured, starts a monitor thread
 * whose file changes set the reload flag. Each pass of run rebuilds the event finder when reload
 * is set or rescans otherwise, reads every event matching the query, saves the checkpoint and
 * sleeps for the timeout. Checkpoints are also saved every thousand events inside forEach and by
 * stopped.
 */
package com.lanretro.archiver;

import com.lanretro.archive.Archive;
import com.lanretro.archive.ArchiveFinderCheckpoint;
import com.lanretro.archive.Event;
import com.lanretro.archive.EventFinder;
import com.lanretro.archive.EventInput;
import com.lanretro.archive.InvalidExpressionException;
import com.lanretro.archive.TimeSpan;
import com.lanretro.archive.utils.Parser;
import com.lanretro.lib.app.ProducerModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.util.Strings;
import com.lanretro.util.monitor.DirectoryMonitor;

import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveReaderModule extends ProducerModule {
    private static final Logger logger = LoggerFactory.getLogger(ArchiveReaderModule.class);
    /**
     * Package-visible so subclasses can take and save their own positions.
     */
    final ArchiveFinderCheckpoint checkpoint;

    private final Path home;
    private final List<String> archives;
    private EventFinder finder;
    private final String query;

    /**
     * Events read between checkpoint saves inside forEach.
     */
    private static final int CheckpointInterval = 1000;
    private static final int defaultTimeout = 60;
    private final long timeout;
    private final boolean flatten;
    private final boolean runOnce;

    /**
     * Written by the monitor thread and read by the run thread, hence volatile; starting at true
     * makes the first pass build the finder.
     */
    volatile boolean reload = true;

    private Thread monitorThread;

    public ArchiveReaderModule(final Settings settings, final Sink<Message> sink) {
        super(settings, sink);
        final String archiveHome = settings.getString("home");
        final Path checkpointPath = checkpointPath(settings);

        if (logger.isInfoEnabled()) {
            logger.info("archive: {}, checkpoint path: {}", archiveHome, checkpointPath);
        }

        home = Paths.get(archiveHome).toAbsolutePath().normalize();
        if (!Files.isDirectory(home)) {
            final String error = "Invalid archive home directory: " + home;
            logger.error(error);
            throw new IllegalArgumentException(error);
        }

        archives = settings.get("archives", Collections.emptyList());
        // The setting is in seconds: the default 60 gives a 60000 ms sleep between passes.
        timeout = settings.get("timeout", defaultTimeout) * 1000;
        flatten = Boolean.TRUE.equals(settings.get("flatten"));
        runOnce = Boolean.TRUE.equals(settings.get("run_once"));
        query = settings.getString("query");
        // The query is parsed only to reject bad syntax at construction; the parse result is
        // dropped and the string itself is what the finder later receives.
        if (!Strings.isEmpty(query)) {
            try {
                Parser.parse(query);
            } catch (InvalidExpressionException e) {
                throw new IllegalArgumentException("Invalid query: " + query, e);
            }
        }
        checkpoint = new ArchiveFinderCheckpoint(checkpointPath);
    }

    private class ArchiveMonitor extends DirectoryMonitor {
        ArchiveMonitor(Path dir) throws IOException {
            super(dir, true, Archive.IsArchive.negate(),
                    new WatchEvent.Kind[]{StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE});
        }

        /**
         * Any create or delete just flags a reload: the run loop rebuilds the finder on its next
         * pass, and a forEach in progress stops at its next checkpoint.
         */
        protected void notify(ChangeType kind, Path path) {
            logger.warn("{}: {}", kind, path);
            reload = true;
        }
    }

    public void init() throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("starting with archives: {}/{}", home, Arrays.toString(archives.toArray()));
        }

        // With an explicit archive list, or when home is itself an archive, the set of archives is
        // fixed and no monitor is started.
        if (!Archive.IsArchive.test(home) && archives.isEmpty()) {
            monitorThread = new Thread(new ArchiveMonitor(home));
            monitorThread.start();
        }
        checkpoint.load();
    }

    @Override
    protected void stopped() {
        super.stopped();
        // The interrupt status is cleared while the checkpoint is saved and restored afterwards,
        // so callers still see the interrupt.
        final boolean isInterrupted = Thread.interrupted();
        try {
            saveCheckpoint();
        } finally {
            if (isInterrupted) Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void terminated() {
        if (monitorThread != null) monitorThread.interrupt();
        super.terminated();
    }

    protected void run(final Thread thread) {
        while (!thread.isInterrupted()) {
            try {
                // Cleared before the finder is built, so a change reported during the rebuild
                // causes another one on the next pass.
                if (reload) {
                    reload = false;
                    finder = checkpoint.create(home, archives);
                    if (logger.isInfoEnabled()) logger.info("Reloaded archives: {}", home);
                } else {
                    finder.scanArchive();
                }

                // A null input means nothing to read on this pass; try-with-resources closes a
                // non-null one.
                try (final EventInput in = createEventInput()) {
                    if (in != null) {
                        forEach(in);
                        if (logger.isInfoEnabled()) logger.info("End of {} archive has been reached", home);
                    }
                } catch (EOFException e) {
                    logger.warn("End of archive has been reached", e);
                } catch (ClosedByInterruptException e) {
                    logger.info("Interrupted, shutting down...");
                    break;
                } catch (IOException e) {
                    logger.warn("Unable to read the archive file", e);
                }

                // With run_once the loop ends after a single pass, before the save and sleep
                // below.
                if (runOnce) break;

                saveCheckpoint();
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                // Re-setting the flag makes the while test end the loop.
                thread.interrupt();
            } catch (Exception e) {
                // Anything else ends the thread with an Error.
                throw new Error("Unhandled exception", e);
            }
        }
    }

    private EventInput createEventInput() throws IOException, InvalidExpressionException {
        if (Strings.isEmpty(query)) return finder.createEventInput(TimeSpan.All);
        return finder.search(TimeSpan.All, query);
    }

    /**
     * Saves the checkpoint after every 1000 events and, if a reload was flagged meanwhile, stops
     * reading so run can rebuild the finder. For example, 2500 events give saves at 1000 and 2000,
     * and run saves after the last 500.
     */
    protected void forEach(final EventInput in) throws IOException, InterruptedException {
        int i = 0;
        for (Event event; ((event = in.read()) != null); ) {
            put(SimpleMessage.message(flatten(eventToMap(event)), Collections.emptyMap()));
            if (++i < CheckpointInterval) continue;
            saveCheckpoint();
            if (reload) break;

            i = 0;
        }
    }

    final Map<String, Object> eventToMap(final Event event) {
        return ArchiveReader.eventToMap(home, event);
    }

    final Map<String, Object> flatten(final Map<String, Object> data) {
        return ArchiveReader.flatten(flatten, data);
    }

    private static Path checkpointPath(final Settings settings) {
        // The checkpoint directory is the parent of the settings folder, or of the working
        // directory when the settings have no folder.
        return settings.folder().orElseGet(() -> Paths.get("").toAbsolutePath()).getParent();
    }

    protected void saveCheckpoint() {
        checkpoint.save();
    }
}
