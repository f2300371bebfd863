// Stand-in for the pipeline framework: an unbounded in-memory queue wiring a module to the Runner or a test.
package com.lanretro.lib.queue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Queue<T> implements Source<T>, Sink<T> {
    private final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<>();

    @Override
    public T poll(long timeout, TimeUnit unit) throws InterruptedException {
        return queue.poll(timeout, unit);
    }

    @Override
    public void put(T item) throws InterruptedException {
        queue.put(item);
    }

    @Override
    public boolean offer(T item) {
        return queue.offer(item);
    }
}
