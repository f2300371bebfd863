// Stand-in for the pipeline framework: a module that produces messages on its own thread.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProducerModule {
    private static final Logger logger = LoggerFactory.getLogger(ProducerModule.class);

    private final Sink<Message> sink;
    private volatile Throwable failure;
    private Thread thread;

    public ProducerModule(Settings settings, Sink<Message> sink) {
        this.sink = sink;
    }

    public void init() throws Exception {
    }

    protected abstract void run(Thread thread);

    protected void stopped() {
    }

    protected void terminated() {
    }

    protected void put(Message msg) throws InterruptedException {
        sink.put(msg);
    }

    /** Host side: runs run(thatThread), then stopped() (also after a failure), then terminated(). */
    public void start() {
        thread = new Thread(() -> {
            try {
                try {
                    run(Thread.currentThread());
                } finally {
                    stopped();
                }
            } catch (Throwable t) {
                failure = t;
                logger.error("{} - module thread failed", getClass().getSimpleName(), t);
            } finally {
                terminated();
            }
        }, getClass().getSimpleName());
        thread.start();
    }

    public void shutdown() {
        thread.interrupt();
    }

    /** Host side: waits for the module thread to end. */
    public void join() throws InterruptedException {
        thread.join();
    }

    /** Host side: the Error or exception that ended the module thread, or null. */
    public Throwable failure() {
        return failure;
    }
}
