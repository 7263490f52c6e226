/*
 * Carries either an NType or a type name, chosen by the constructor. getTypeName prefers the
 * NType's name and falls back to the stored string.
 */
package com.melritia.api;

/**
 * A null of a given .NET type, to pick an overload or to fill an out argument.
 */
public class NNull {

    private NType type;
    private String typeName;

    public NNull(NType type) {
        this.type = type;
    }

    public NNull(String typeName) {
        this.typeName = typeName;
    }

    public NType getType() {
        return type;
    }

    public String getTypeName() {
        // With the String constructor, type is null, so the given string is returned. With the
        // NType constructor, typeName is null, so a null NType gives a null name.
        return type != null ? type.getTypeName() : typeName;
    }
}
