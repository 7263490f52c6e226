/*
 * Handles one incoming message and returns the reply. getContext exposes the JVM context it works
 * in.
 */
package com.melritia.internal;

/**
 * Runs on the JVM the commands that the destination platform sends.
 */
interface IEngine {

    IMessage processCommand(IMessage msg);

    JvmContext getContext();
}
