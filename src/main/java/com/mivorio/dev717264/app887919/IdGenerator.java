/*
 * Gives out increasing ints from one atomic counter shared by all threads. The start is the
 * clock's low 16 bits shifted left by 8, so it lies between 0 and 16,776,960.
 */
package com.mivorio.dev717264.app887919;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. Each call gives a new code, so PendingIntents built from
 * intents that differ only in their extras are never matched to an earlier one.
 */
public class IdGenerator {
    // PendingIntents outlive the process, so the count starts from the clock rather than from 0.
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xffff) << 8);

    public static int next() {
        return lastId.incrementAndGet();
    }
}
