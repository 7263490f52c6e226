/*
 * The two states passed to activation listeners, together with a message.
 */
package com.melritia;

/**
 * Licence state, named as the .NET activation notifier names it.
 */
public enum MelritiaActivationState {
    NotActivated,
    Activated
}
