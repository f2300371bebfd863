package com.lanretro.archiver;

import com.lanretro.lib.app.DaemonThreadPoolExecutor;
import com.lanretro.lib.app.ProducerModule;
import com.lanretro.lib.app.TransformerModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Queue;
import com.lanretro.lib.util.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs modules as the host does: settings from a file, messages through queues.
 */
final class Harness {
    private Harness() {
    }

    /** Settings written to dir/config/settings.json, so that a reader's checkpoint lands in dir. */
    static Settings settings(Path dir, Map<String, Object> map) throws IOException {
        // The settings file's folder decides where the module keeps its own files. That is why
        // each caller gives a separate dir.
        final Path file = Files.createDirectories(dir.resolve("config")).resolve("settings.json");
        Json.write(file, map);
        return Settings.load(file);
    }

    /** The finder's settings of config/finder.json, over home, with the project's event schema. */
    static Settings finderSettings(Path dir, Path home) throws IOException {
        // max_limit 1000 backs the 413 case. The schema path is resolved against the working
        // directory.
        return settings(dir, Map.of("home", home.toString(), "max_limit", 1000, "threads", 2,
                "schema_dir", Path.of("event_schema/data").toAbsolutePath().toString()));
    }

    static Message message(Object data, Map<String, Object> meta) {
        return SimpleMessage.withMeta(data, meta);
    }

    /** Starts the module, hands it the messages, lets it go idle once, shuts it down; returns what it put. */
    static List<Message> run(TransformerModule<Message, Message> module, Queue<Message> source, Queue<Message> sink,
                             Message... messages) throws Exception {
        module.init();
        module.start();
        // All messages are queued before waiting, so a single idle wait covers them all.
        for (Message message : messages) source.put(message);
        module.awaitIdle();
        // Also waits on the pool's tasks so that replies they put are in the sink before it is
        // drained.
        DaemonThreadPoolExecutor.awaitTasks();
        module.shutdown();
        module.join();
        // A null sink is for modules that put nothing, such as the writer.
        return sink == null ? List.of() : drain(sink);
    }

    /** Runs a producer (run_once) to its end; returns what it put. */
    static List<Message> run(ProducerModule module, Queue<Message> sink) throws Exception {
        module.init();
        module.start();
        module.join();
        return drain(sink);
    }

    static List<Message> drain(Queue<Message> sink) throws InterruptedException {
        final List<Message> list = new ArrayList<>();
        // Polls without waiting: only what is already queued is taken, so this runs after the
        // module has stopped.
        for (Message message; (message = sink.poll(0, TimeUnit.SECONDS)) != null; ) list.add(message);
        return list;
    }

    /** Writes each event with the project's writer into home/folder/uuid. */
    static void write(Path home, String folder, List<Map<String, Object>> events) throws Exception {
        final Queue<Message> source = new Queue<>();
        // A fresh settings folder per call keeps writers apart. The fixed uuid u1 makes the
        // archive home/folder/u1.
        final Settings settings = settings(Files.createTempDirectory("writer"),
                Map.of("home", home.toString(), "folder", folder, "uuid", "u1"));
        final List<Message> messages = new ArrayList<>();
        for (Map<String, Object> event : events) messages.add(message(event, Map.of()));
        run(new ArchiverWriterModule(settings, source), source, null, messages.toArray(new Message[0]));
    }
}
