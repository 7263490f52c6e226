/*
 * The transport kinds; JNI is the only one defined.
 */
package com.melritia.internal;

public enum ConnectionType {
    JNI
}
