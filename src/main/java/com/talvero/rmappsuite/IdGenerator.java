/*
 * Returns 1, 2, 3 and so on from one static AtomicInteger that every thread in the process shares.
 */
package com.talvero.rmappsuite;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
    private static final AtomicInteger counter = new AtomicInteger(0);

    public static int nextId() {
        return counter.incrementAndGet();
    }
}
