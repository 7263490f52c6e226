/*
 * Like INEventListener, but the returned value goes back to .NET.
 */
package com.melritia.api;

/**
 * Listener of a .NET event whose result goes back to .NET.
 */
public interface INEventWithResultListener {
    Object eventOccurred(Object[] args);
}
