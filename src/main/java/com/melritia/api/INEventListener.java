/*
 * Called with the .NET event's arguments and returns nothing to .NET.
 */
package com.melritia.api;

/**
 * Listener of a .NET event.
 */
public interface INEventListener {
    void eventOccurred(Object[] args);
}
