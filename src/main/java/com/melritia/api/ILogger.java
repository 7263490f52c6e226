/*
 * Package-private debug sink taking either a message, or a code with an NException or
 * MelritiaException.
 */
package com.melritia.api;

import com.melritia.MelritiaException;

interface ILogger {
    void Debug(String message);

    void Debug(String messageCode, NException ex);

    void Debug(String messageCode, MelritiaException ex);
}
