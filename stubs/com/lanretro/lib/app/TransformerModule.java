// Stand-in for the pipeline framework: a module that consumes messages from a source on its own thread and puts replies on a sink.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Maps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TransformerModule<I, O> {
    private static final Logger logger = LoggerFactory.getLogger(TransformerModule.class);

    protected final String name;
    private final Source<I> source;
    private final Sink<O> sink;
    private volatile boolean running = true;
    private volatile Throwable failure;
    private Thread thread;
    private long polls;
    private long idled;

    public TransformerModule(Settings settings, Source<I> source, Sink<O> sink) {
        final String configured = settings.getString("name");
        this.name = configured != null ? configured : getClass().getSimpleName();
        this.source = source;
        this.sink = sink;
    }

    public void init() throws Exception {
    }

    protected void started() {
    }

    protected void idle() {
    }

    protected void terminated() {
    }

    protected abstract void consume(I msg) throws InterruptedException;

    /** Without a sink the message is dropped. */
    protected void put(O msg) throws InterruptedException {
        if (sink != null) sink.put(msg);
    }

    protected boolean offer(O msg) {
        return sink != null && sink.offer(msg);
    }

    public void shutdown() {
        running = false;
    }

    /**
     * Host side: runs started(), then consume() for each message and idle() after each second
     * without one, until the first poll after shutdown() (messages still on the source are left
     * there); then terminated(). An Error or exception ends the thread; it is logged and kept.
     */
    public void start() {
        thread = new Thread(this::loop, name);
        thread.start();
    }

    private void loop() {
        try {
            started();
            while (running) {
                final long poll;
                synchronized (this) {
                    poll = ++polls;
                }
                final I msg = source.poll(1, TimeUnit.SECONDS);
                if (msg != null) {
                    consume(msg);
                } else {
                    idle();
                    synchronized (this) {
                        idled = poll;
                        notifyAll();
                    }
                }
            }
        } catch (InterruptedException e) {
            logger.info("{} - interrupted", name);
        } catch (Throwable t) {
            fail(t);
        } finally {
            try {
                terminated();
            } catch (Throwable t) {
                fail(t);
            }
        }
    }

    private void fail(Throwable t) {
        if (failure == null) failure = t;
        logger.error("{} - module thread failed", name, t);
    }

    /** Host side: waits for the module thread to end. */
    public void join() throws InterruptedException {
        thread.join();
    }

    /** Host side: waits until a poll begun after this call found the source empty and idle() returned, or the thread ended. */
    public synchronized void awaitIdle() throws InterruptedException {
        final long after = polls;
        while (idled <= after && thread.isAlive()) wait(100);
    }

    /** Host side: the Error or exception that ended the module thread, or null. */
    public Throwable failure() {
        return failure;
    }

    public static Map<String, Object> metadata(Map<String, Object> meta, int status) {
        final Map<String, Object> map = meta == null ? new LinkedHashMap<>() : new LinkedHashMap<>(meta);
        map.put("status", status);
        return map;
    }

    public static Message message(Object data, Map<String, Object> meta, int status) {
        return SimpleMessage.message(data, metadata(meta, status));
    }

    public static Message badRequestMessage(String text, Map<String, Object> meta) {
        return message(Maps.create("message", text), meta, 400);
    }

    public static Message notFoundMessage(String text, Map<String, Object> meta) {
        return message(Maps.create("message", text), meta, 404);
    }

    public static Message serverErrorMessage(String text, Map<String, Object> meta) {
        return message(Maps.create("message", text), meta, 500);
    }
}
