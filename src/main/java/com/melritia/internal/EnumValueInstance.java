/*
 * An immutable pair of an oid and a Java enum constant, with a getter for each.
 */
package com.melritia.internal;

/**
 * A Java enum result, kept in the context under its oid.
 */
class EnumValueInstance {

    private String oid;
    private Enum<?> enumValue;

    public EnumValueInstance(String oid, Enum<?> enumValue) {
        this.oid = oid;
        this.enumValue = enumValue;
    }

    public Enum<?> getEnumValue() {
        return enumValue;
    }

    public String getOid() {
        return oid;
    }
}
