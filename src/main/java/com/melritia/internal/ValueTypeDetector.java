/*
 * Decides by instanceof against a fixed list whether a value travels inline. It returns false for
 * everything else, such as arrays or the NUInt-style wrappers.
 */
package com.melritia.internal;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Tells the values that travel inline from the objects that travel as references.
 */
class ValueTypeDetector {

    static boolean IsValueTypeOrString(Object value) {
        // null counts as inline. Timestamp is listed but java.util.Date is not, so a plain Date
        // gives false while a Timestamp, its subclass, gives true.
        return value == null
                || value instanceof String
                || value instanceof Integer
                || value instanceof Long
                || value instanceof Short
                || value instanceof Byte
                || value instanceof Boolean
                || value instanceof Double
                || value instanceof Float
                || value instanceof Character
                || value instanceof BigDecimal
                || value instanceof Timestamp;
    }
}
