package com.mivorio.dev614087.app990880;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out unique PendingIntent request codes, starting at 1.
 */
public final class IdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    public static int nextId() {
        // getAndIncrement is atomic, so callers on different threads never get the same code.
        return nextId.getAndIncrement();
    }
}
