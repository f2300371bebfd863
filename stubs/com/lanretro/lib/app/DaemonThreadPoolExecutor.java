// Stand-in for the pipeline framework: a fixed pool of daemon threads ("threads" setting) that counts the tasks in flight.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Settings;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DaemonThreadPoolExecutor extends ThreadPoolExecutor {
    private static final Object lock = new Object();
    /** Tasks given to any such pool and not yet ended, over all instances. */
    private static int inFlight;

    public DaemonThreadPoolExecutor(Settings settings) {
        this((int) settings.get("threads", Runtime.getRuntime().availableProcessors()));
    }

    private DaemonThreadPoolExecutor(int threads) {
        super(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), task -> {
            final Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void execute(Runnable task) {
        synchronized (lock) {
            inFlight++;
        }
        try {
            super.execute(task);
        } catch (RejectedExecutionException e) {
            ended(1);
            throw e;
        }
    }

    @Override
    protected void afterExecute(Runnable task, Throwable t) {
        super.afterExecute(task, t);
        ended(1);
    }

    @Override
    public List<Runnable> shutdownNow() {
        final List<Runnable> dropped = super.shutdownNow();
        ended(dropped.size());
        return dropped;
    }

    private static void ended(int count) {
        synchronized (lock) {
            inFlight -= count;
            lock.notifyAll();
        }
    }

    /** Host side: waits until every task given to any such pool has ended (the Runner, before shutdown()). */
    public static void awaitTasks() throws InterruptedException {
        synchronized (lock) {
            while (inFlight > 0) lock.wait();
        }
    }
}
