/*
 * Marks the current thread with a ThreadLocal flag: construction sets it, close clears it, and
 * getIsInContext reads it.
 */
package com.melritia.api;

/**
 * Scope, per thread, in which new NObjects are disposed in delayed batches once collected:
 * <pre>try (DelayGcContext context = new DelayGcContext()) { ... }</pre>
 */
public class DelayGcContext implements AutoCloseable {

    private static ThreadLocal<Boolean> inContext = new ThreadLocal<Boolean>();

    public DelayGcContext() {
        inContext.set(true);
    }

    @Override
    public void close() {
        // remove, not set(false): getIsInContext tests only for non-null. Nesting is not counted,
        // so closing an inner context ends the outer one too.
        inContext.remove();
    }

    public static boolean getIsInContext() {
        return inContext.get() != null;
    }
}
