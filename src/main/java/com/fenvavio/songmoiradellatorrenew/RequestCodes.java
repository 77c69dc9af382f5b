package com.fenvavio.songmoiradellatorrenew;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, different on every call so that no PendingIntent is reused
 * with stale extras. The counter starts from the clock, so codes of an earlier process that
 * outlived it are not repeated either.
 */
public final class RequestCodes {

    private static final AtomicInteger counter = new AtomicInteger((int)(System.currentTimeMillis() / 1000L));

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
