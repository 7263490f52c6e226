/*
 * Each run calls the static Application.DoEvents. The type is resolved on the first successful
 * lookup and reused afterwards.
 */
package com.melritia.internal;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NType;

/**
 * One run has .NET process the window messages that wait in its queue.
 */
public class EventsPump implements Runnable {

    private NType application;
    /**
     * Runs follow each other every few milliseconds, so a failure is printed once only.
     */
    private boolean failureReported = false;

    @Override
    public void run() {
        try {
            // A failed getType leaves application null, so the lookup is retried on every run
            // until it succeeds.
            if (application == null) {
                application = Melritia.getType("System.Windows.Forms.Application");
            }
            application.invoke("DoEvents");
        } catch (MelritiaException e) {
            // One flag per instance covers both lookup and DoEvents failures. After the first
            // trace, later and different errors stay silent.
            if (!failureReported) {
                failureReported = true;
                e.printStackTrace();
            }
        }
    }
}
