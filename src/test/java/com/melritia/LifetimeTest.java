/*
 * Checks that a collected NObject releases its .NET object, either at once or, inside a
 * DelayGcContext, in a later batch. The tests treat NObject.hasEvents turning false for an oid as
 * the proxy having been collected. A fresh proxy built on the same oid then probes whether the
 * .NET object still lives. In the delayed test the order matters: the object is collected first,
 * and only then is the batch time forced past.
 */
package com.melritia;

import com.melritia.api.DelayGcContext;
import com.melritia.api.NException;
import com.melritia.api.NObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.*;

/** A collected NObject disposes its .NET object, at once or in a delayed batch (Sample.dll). */
class LifetimeTest {

    @BeforeEach
    void load() throws MelritiaException {
        Melritia.addReference("Sample.dll");
    }

    /** A second proxy of the same .NET object: it fails once that object is disposed. */
    private static boolean alive(String oid) throws MelritiaException {
        // The getter is invoked by its get_Total name. A disposed object raises a null-reference
        // NException, while any other NException fails the assertion.
        try {
            new NObject(Melritia.getGateway(), oid, "Sample.Calculator").invoke("get_Total");
            return true;
        } catch (NException e) {
            assertTrue(e.getMessage().startsWith("Object reference not set"));
            return false;
        }
    }

    private static void collectUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Runs at most 200 rounds of collection, finalization and a 10 ms sleep, about two
        // seconds, before the final assertion decides.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            System.gc();
            System.runFinalization();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void aCollectedObjectIsDisposedAtOnce() throws Exception {
        String oid = Melritia.New("Sample.Calculator").getOid();
        collectUntil(() -> !NObject.hasEvents(oid));
        assertFalse(alive(oid));
    }

    @Test
    void objectsOfADelayContextAreDisposedInTheNextBatch() throws Exception {
        // The probes are made in the context too, so none of them disposes at once.
        try (DelayGcContext context = new DelayGcContext()) {
            // The proxy returned by New is not kept, so only the oid string stays reachable and
            // the proxy can be collected.
            String oid = Melritia.New("Sample.Calculator").getOid();
            collectUntil(() -> !NObject.hasEvents(oid));
            assertTrue(alive(oid));

            // The next batch leaves 30 seconds after the last one: make that time past.
            Field last = Melritia.getGateway().getClass().getDeclaredField("_lastDispose");
            last.setAccessible(true);
            last.set(Melritia.getGateway(), 0L);
            Melritia.getGateway().delayDisposeObject("no-such-oid");
            collectUntil(() -> {
                try {
                    return !alive(oid);
                } catch (MelritiaException e) {
                    throw new AssertionError(e);
                }
            });
        }
        Melritia.Dispose();
    }
}
