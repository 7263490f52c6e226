package com.melritia.api;

import java.util.Objects;

/**
 * Identifies a .NET enum constant by type and value name; the numeric value is optional and
 * defaults to 0.
 */
public class NEnum {
    private String enumName;
    private String valueName;

    public String getEnumName() {
        return enumName;
    }

    public String getValueName() {
        return valueName;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(String valueName, Integer value) {
        this.valueName = valueName;
        this.value = value;
    }

    private Integer value;

    public NEnum(String enumName, String valueName) {
        this.enumName = enumName;
        this.valueName = valueName;
        this.value = 0;
    }

    public NEnum(Enum<?> enumValue) {
        // Nested Java enum classes use '$' where .NET uses '+', so a.Outer$Color becomes
        // a.Outer+Color. A constant with a body of its own is named by its enum, not its subclass.
        this.enumName = enumValue.getDeclaringClass().getName().replace('$', '+');
        this.valueName = enumValue.name();
        this.value = 0;
    }

    public static NEnum fromJavaEnum(Enum<?> enumValue) {
        return new NEnum(enumValue);
    }

    public <T extends Enum<T>> T toJavaEnum(Class<T> enumType) {
        // Matches by value name only; a name with no Java constant throws
        // IllegalArgumentException.
        return Enum.valueOf(enumType, getValueName());
    }

    public NEnum(String enumName, String valueName, Integer value) {
        this.enumName = enumName;
        this.valueName = valueName;
        this.value = value;
    }

    /**
     * Equality uses enum name and value name only; the numeric value is ignored.
     */
    @Override
    public boolean equals(Object other){
        if (other == null) return false;
        if (other == this) return true;
        if (!(other instanceof NEnum)) return false;
        NEnum otherObj = (NEnum) other;
        if(otherObj.getEnumName().equals(this.getEnumName()) && otherObj.getValueName().equals(this.getValueName())){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Built from the same two names as equals, so equal values hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(enumName, valueName);
    }
}
