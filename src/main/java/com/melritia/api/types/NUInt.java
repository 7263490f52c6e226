/*
 * Holds the value in a Long, because uint reaches 4294967295, beyond int.
 */
package com.melritia.api.types;

/**
 * A .NET uint value.
 */
public class NUInt {

    private Long value;

    public NUInt(Long value) {
        this.value = value;
    }

    public Long getLongValue() {
        return value;
    }
}
