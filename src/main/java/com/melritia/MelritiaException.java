/*
 * Checked exception with an optional cause. ActivationTest shows it thrown both for a refused
 * licence and for a repeated initialization.
 */
package com.melritia;

/**
 * Thrown for every failure of the bridge: initialization, activation and any call to .NET.
 */
public class MelritiaException extends Exception {

    private static final long serialVersionUID = 1L;

    public MelritiaException(String message) {
        super(message);
    }

    public MelritiaException(String message, Throwable cause) {
        super(message, cause);
    }
}
