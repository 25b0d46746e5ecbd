/*
 * A process-wide counter whose first code is 1; AtomicInteger keeps codes distinct when threads
 * call next at once.
 */
package com.solrorix.tilawahbelajar;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call, so that two pending
 * intents of the same kind keep their own extras.
 */
public class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
