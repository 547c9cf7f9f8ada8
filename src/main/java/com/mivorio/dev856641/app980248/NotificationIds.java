/*
 * Returns 1, 2, 3 and so on from a process-wide AtomicInteger, so ids stay unique across threads;
 * the count starts again with each process.
 */
package com.mivorio.dev856641.app980248;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one on each call, so PendingIntents that differ only in their
 * extras are not taken for one another.
 */
public class NotificationIds {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
