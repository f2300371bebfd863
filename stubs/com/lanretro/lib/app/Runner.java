// Stand-in for the pipeline framework's host: runs one module, messages on stdin, replies on stdout.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Queue;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Json;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code Runner <Module> <settings.json>}: Module is a class of com.lanretro.archiver or a full
 * class name. A transformer gets each stdin line {"metadata": {...}, "data": ...}; at the end of
 * stdin it is let go idle once (and its pool requests finish), then shut down. A producer ends by
 * itself. Ctrl-C shuts either down. Every reply is printed as one such line. Exit status 1 when
 * the module failed.
 */
public final class Runner {
    private static final Logger logger = LoggerFactory.getLogger(Runner.class);
    private static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private static volatile boolean draining;
    /** Set once the module ended normally: the shutdown hook then has nothing left to do. */
    private static volatile boolean finished;

    private Runner() {
    }

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("Usage: Runner <Module> <settings.json>");
            System.exit(2);
        }
        int status;
        try {
            status = run(args[0], Paths.get(args[1]));
        } catch (Throwable e) {
            logger.error("Unable to run {}", args[0], e instanceof InvocationTargetException ? e.getCause() : e);
            status = 1;
        }
        System.exit(status);
    }

    private static int run(String module, Path file) throws Exception {
        final Settings settings = Settings.load(file);
        final Class<?> type = Class.forName(module.contains(".") ? module : "com.lanretro.archiver." + module);
        final Queue<Message> source = new Queue<>();
        final Queue<Message> sink = new Queue<>();
        final TransformerModule<Message, Message> transformer = TransformerModule.class.isAssignableFrom(type)
                ? Message.cast(type.getConstructor(Settings.class, Source.class, Sink.class).newInstance(settings, source, sink))
                : null;
        final ProducerModule producer = transformer == null
                ? (ProducerModule) type.getConstructor(Settings.class, Sink.class).newInstance(settings, sink)
                : null;
        if (transformer != null) transformer.init();
        else producer.init();

        final Thread printer = new Thread(() -> print(sink), "printer");
        printer.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (finished) return;
            logger.info("Shutting down {}", module);
            try {
                if (transformer != null) {
                    transformer.shutdown();
                    transformer.join();
                } else {
                    producer.shutdown();
                    producer.join();
                }
                draining = true;
                printer.join();
            } catch (InterruptedException ignore) {
                // the JVM is going down anyway
            }
        }));

        if (transformer != null) {
            transformer.start();
            final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; transformer.failure() == null && (line = in.readLine()) != null; ) {
                if (line.isBlank()) continue;
                final Message msg = parse(line);
                if (msg != null) source.put(msg);
            }
            transformer.awaitIdle();
            DaemonThreadPoolExecutor.awaitTasks();
            transformer.shutdown();
            transformer.join();
        } else {
            producer.start();
            producer.join();
        }
        draining = true;
        printer.join();
        finished = true;
        return (transformer != null ? transformer.failure() : producer.failure()) == null ? 0 : 1;
    }

    private static Message parse(String line) {
        try {
            final Object parsed = Json.parse(line);
            if (parsed instanceof Map) {
                final Map<String, Object> map = Message.cast(parsed);
                final Object meta = map.get("metadata");
                return SimpleMessage.withMeta(map.get("data"), meta instanceof Map ? Message.cast(meta) : new LinkedHashMap<>());
            }
        } catch (IOException e) {
            // reported below
        }
        logger.warn("Skipped a line that is not a JSON object: {}", line);
        return null;
    }

    /** Prints each reply until the queue is empty once draining was asked for; a batch is acknowledged once printed. */
    private static void print(Queue<Message> sink) {
        try {
            for (Message msg; (msg = sink.poll(100, TimeUnit.MILLISECONDS)) != null || !draining; ) {
                if (msg == null) continue;
                try {
                    final Map<String, Object> line = new LinkedHashMap<>();
                    line.put("metadata", msg.metadata());
                    line.put("data", msg.decode());
                    out.println(Json.toString(line));
                    if (msg instanceof MessageBatch) ((MessageBatch) msg).ack();
                } catch (Exception e) {
                    logger.warn("Unable to print a reply", e);
                }
            }
        } catch (InterruptedException ignore) {
            // stop printing
        }
    }
}
