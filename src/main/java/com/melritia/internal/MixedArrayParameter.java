/*
 * Wraps an Object array in a public, mutable field and stores it as given.
 */
package com.melritia.internal;

/**
 * An array result holding values and references side by side.
 */
class MixedArrayParameter {

    public Object[] array;

    public MixedArrayParameter(Object[] array) {
        this.array = array;
    }
}
