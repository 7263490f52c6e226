/*
 * Callback taking the new state and a text, registered through
 * Melritia.addActivationStateListener.
 */
package com.melritia;

/**
 * Told each time the .NET side reports a new licence state.
 */
public interface MelritiaActivationStateListener {
    void activationStateUpdated(MelritiaActivationState state, String licence);
}
