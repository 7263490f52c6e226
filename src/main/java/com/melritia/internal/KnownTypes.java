/*
 * Maps type tags to one-byte codes and keeps a static lookup from each code back to its tag. Any
 * code not in the table resolves to unknown.
 */
package com.melritia.internal;

import java.util.HashMap;
import java.util.Map;

public enum KnownTypes {
    javalangInteger(1),
    javalangShort(2),
    javalangLong(3),
    nullReference(4),
    referenceParameter(5),


    systemInt32(6),
    systemBoolean(7),
    systemByte(8),
    systemChar(9),
    systemDouble(10),
    systemSingle(11),
    systemInt64(12),
    systemSbyte(13),
    systemDecimal(14),
    systemInt16(15),
    systemUInt32(16),
    systemUInt64(17),
    systemUint16(18),
    systemString(19),

    javasqlTimestamp(20),


    unknown(99);

    private byte typeValue;
    /**
     * Filled once when the enum class is initialized, after all constants exist. Its keys are Byte
     * values, so fromInt must receive a byte to find a match.
     */
    private final static Map<Byte, KnownTypes> intToTypeMap = new HashMap<Byte, KnownTypes>();
    static {
        for (KnownTypes type : KnownTypes.values()) {
            intToTypeMap.put(type.getValue(), type);
        }
    }
    public byte getValue() {
        return typeValue;
    }

    KnownTypes(int typeValue) {
        // Every code used here fits in a byte, so the cast keeps its value, for example 99 stays
        // 99.
        this.typeValue = (byte) typeValue;
    }

    /**
     * For example, fromInt((byte) 7) returns systemBoolean and fromInt((byte) 21) returns unknown.
     */
    public static KnownTypes fromInt(byte i) {
        KnownTypes type = intToTypeMap.get(i);
        if(type == null) {
            return KnownTypes.unknown;
        }
        return type;
    }
}
