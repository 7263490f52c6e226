/*
 * Holds one value. Its distinct type is what sets it apart from an ordinary boxed argument.
 */
package com.melritia.internal;

/**
 * An argument that binds to a Java primitive parameter.
 */
class JPrimitive {

    private Object value;

    public JPrimitive(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
