// Stand-in for the pipeline framework: where a module puts its messages.
package com.lanretro.lib.queue;

public interface Sink<T> {
    void put(T item) throws InterruptedException;

    boolean offer(T item);

    /** Drops everything (raw type: it serves a sink of any message type). */
    @SuppressWarnings("rawtypes")
    Sink NullSink = new Sink<Object>() {
        @Override
        public void put(Object item) {
        }

        @Override
        public boolean offer(Object item) {
            return true;
        }
    };
}
