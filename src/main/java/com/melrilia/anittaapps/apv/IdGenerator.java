package com.melrilia.anittaapps.apv;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique while the process lives, so that PendingIntents
 * made with them are never merged with an earlier one.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int next() {
        return lastId.incrementAndGet();
    }
}
