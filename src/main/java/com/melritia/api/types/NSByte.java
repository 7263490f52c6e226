/*
 * Boxes a Java Byte, whose signed range of -128 to 127 matches sbyte, under a distinct type.
 */
package com.melritia.api.types;

/**
 * A .NET sbyte value.
 */
public class NSByte {

    private Byte value;

    public NSByte(Byte value) {
        this.value = value;
    }

    public Byte getByteValue() {
        return value;
    }
}
