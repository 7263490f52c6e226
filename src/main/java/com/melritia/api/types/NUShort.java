/*
 * Holds the value in an Integer, because ushort reaches 65535, beyond Java short.
 */
package com.melritia.api.types;

/**
 * A .NET ushort value.
 */
public class NUShort {

    private Integer value;

    public NUShort(Integer value) {
        this.value = value;
    }

    public Integer getIntegerValue() {
        return value;
    }
}
