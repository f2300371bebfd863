// Stand-in for the framework's rate limiter: perSecond tokens a second, at most perSecond held.
package com.lanretro.lib.util;

import java.util.concurrent.TimeUnit;

public class TokenBucket {
    private final int perSecond;
    private double tokens;
    private long last = System.nanoTime();

    public TokenBucket(int perSecond) {
        this.perSecond = perSecond;
        this.tokens = perSecond;
    }

    /**
     * True when a token was there; otherwise waits for the next one, takes it and returns false.
     */
    public synchronized boolean takeOne() throws InterruptedException {
        final long now = System.nanoTime();
        tokens = Math.min(perSecond, tokens + (now - last) * perSecond / 1e9);
        last = now;
        if (tokens >= 1) {
            tokens -= 1;
            return true;
        }
        TimeUnit.NANOSECONDS.sleep((long) ((1 - tokens) * 1e9 / perSecond));
        tokens = 0;
        last = System.nanoTime();
        return false;
    }
}
