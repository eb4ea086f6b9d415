package com.pelverel.lagupsssleman;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, never repeated within the process. */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
