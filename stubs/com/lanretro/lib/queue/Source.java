// Stand-in for the pipeline framework: where a module takes its messages from.
package com.lanretro.lib.queue;

import java.util.concurrent.TimeUnit;

public interface Source<T> {
    /** The next message, or null when none came within the timeout. */
    T poll(long timeout, TimeUnit unit) throws InterruptedException;
}
