/*
 * Carries only an oid. toString returns it, so concatenation or formatting yields the bare oid.
 */
package com.melritia.internal;

/**
 * A JVM object kept in the context, sent by its oid.
 */
public class ReferenceParameter {

    private String oid;

    public ReferenceParameter(String oid) {
        this.oid = oid;
    }

    @Override
    public String toString() {
        return oid;
    }
}
