// Stand-in for the directory monitor: reports file changes below a folder through a WatchService.
package com.lanretro.util.monitor;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

public abstract class DirectoryMonitor implements Runnable {
    public enum ChangeType { created, deleted, modified }

    private final WatchService service;
    private final Map<WatchKey, Path> folders = new HashMap<>();
    private final boolean recursive;
    private final Predicate<Path> watch;
    private final List<WatchEvent.Kind<?>> kinds;

    /** Watches dir and, when recursive, the folders below it that pass watch (only walking down through those). */
    protected DirectoryMonitor(Path dir, boolean recursive, Predicate<Path> watch, WatchEvent.Kind<?>[] kinds) throws IOException {
        this.service = dir.getFileSystem().newWatchService();
        this.recursive = recursive;
        this.watch = watch;
        this.kinds = Arrays.asList(kinds);
        register(dir.toAbsolutePath());
    }

    private void register(Path dir) throws IOException {
        folders.put(dir.register(service, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY), dir);
        if (!recursive) return;
        final List<Path> children;
        try (Stream<Path> list = Files.list(dir)) {
            children = list.filter(path -> Files.isDirectory(path) && watch.test(path)).collect(Collectors.toList());
        }
        for (final Path child : children) register(child);
    }

    protected abstract void notify(ChangeType kind, Path path);

    /** Reports changes until the thread is interrupted; then closes the watch service. */
    @Override
    public void run() {
        try {
            while (true) {
                final WatchKey key = service.take();
                final Path dir = folders.get(key);
                for (final WatchEvent<?> event : key.pollEvents()) {
                    final WatchEvent.Kind<?> kind = event.kind();
                    if (dir == null || !(event.context() instanceof Path)) continue; // OVERFLOW has no path
                    final Path path = dir.resolve((Path) event.context());
                    if (recursive && kind == ENTRY_CREATE && Files.isDirectory(path) && watch.test(path)) {
                        try {
                            register(path);
                        } catch (IOException e) {
                            // the folder went away already
                        }
                    }
                    if (kinds.contains(kind)) {
                        notify(kind == ENTRY_CREATE ? ChangeType.created : kind == ENTRY_DELETE ? ChangeType.deleted : ChangeType.modified, path);
                    }
                }
                if (!key.reset()) folders.remove(key);
            }
        } catch (InterruptedException | ClosedWatchServiceException e) {
            // stop watching
        } finally {
            try {
                service.close();
            } catch (IOException ignore) {
                // nothing left to do
            }
        }
    }
}
