/*
 * Hands out codes from one process-wide atomic counter, starting at 1 and rising by one per call,
 * so no two threads ever get the same value.
 */
package com.fenvavio.songmoiradellatorrenew;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, different on every call so that no PendingIntent is reused
 * with stale extras.
 */
public final class RequestCodes {

    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
