/*
 * Hands out request codes from one atomic counter that all callers share.
 */
package com.LorbeTix.MusicSince50;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for pending intents, a fresh one on every call. */
public final class RequestCodes
{
    /**
     * Starts at 1000, so the first code is 1001.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    public static int next()
    {
        return last.incrementAndGet();
    }
}
