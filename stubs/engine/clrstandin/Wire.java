/*
 * STAND-IN for the .NET side of the bridge (not the product's code): the binary codec of the
 * stand-in CLR engine. It reads parameters in the form that BinaryStreamProtocol.getParam writes
 * and writes values in the form that BinaryStreamProtocol.convertCSharpType reads.
 */
package clrstandin;

import com.melritia.internal.KnownTypes;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes and encodes the bridge's binary messages: a type byte, an int count, that many
 * parameters, then any trailing parameters up to the end of the buffer. A parameter begins with an
 * int, and -8 marks a compact one: a KnownTypes byte, a length the reader skips, then a
 * fixed-width value, which is read back only for int, short, long and ticks-based timestamps. Any
 * other int is the byte length of a UTF-8 type name, followed by a length and the value text.
 * Names starting with "[" are arrays whose length is an element count, instanceReferenceByRef
 * wraps a whole nested encoding, and unknown names go to the Resolver. Writer goes the other way,
 * picking a compact or named form by Java type and handing any other object to the Referencer.
 */
public final class Wire {

    /** .NET ticks (100 ns from year 1) at 1970-01-01. */
    static final long TICKS_AT_EPOCH = 621355968000000000L;

    /** Turns the parameters that name objects (references, types, delegates...) into values. */
    public interface Resolver {
        Object resolve(String type, String value) throws Exception;
    }

    /** A decoded command or reply: its type, its counted parameters and what follows them. */
    public static final class Message {
        public final byte type;
        public final Object[] parameters;
        public final Object[] trailing;

        Message(byte type, Object[] parameters, Object[] trailing) {
            this.type = type;
            this.parameters = parameters;
            this.trailing = trailing;
        }
    }

    /** A by-ref argument (instanceReferenceByRef) and the value it carries in. */
    public static final class ByRef {
        public final Object value;

        ByRef(Object value) {
            this.value = value;
        }
    }

    private Wire() {
    }

    // ---- reading what BinaryStreamProtocol.getParam writes ----

    public static Message readMessage(byte[] bytes, Resolver resolver) throws Exception {
        ByteBuffer bf = ByteBuffer.wrap(bytes);
        byte type = bf.get();
        Object[] parameters = readParams(bf, bf.getInt(), resolver);
        List<Object> trailing = new ArrayList<Object>();
        while (bf.hasRemaining()) {
            trailing.add(readParam(bf, resolver));
        }
        return new Message(type, parameters, trailing.toArray());
    }

    /** Reads a parameter list without a command byte: a count, then the parameters. */
    public static Object[] readParams(byte[] bytes, Resolver resolver) throws Exception {
        ByteBuffer bf = ByteBuffer.wrap(bytes);
        return readParams(bf, bf.getInt(), resolver);
    }

    private static Object[] readParams(ByteBuffer bf, int count, Resolver resolver) throws Exception {
        Object[] parameters = new Object[count];
        for (int i = 0; i < count; i++) {
            parameters[i] = readParam(bf, resolver);
        }
        return parameters;
    }

    public static Object readParam(byte[] bytes, Resolver resolver) throws Exception {
        return readParam(ByteBuffer.wrap(bytes), resolver);
    }

    static Object readParam(ByteBuffer bf, Resolver resolver) throws Exception {
        int typeLength = bf.getInt();
        if (typeLength == -8) {
            KnownTypes type = KnownTypes.fromInt(bf.get());
            bf.getInt();
            switch (type) {
                case javalangInteger:
                    return bf.getInt();
                case javalangShort:
                    return bf.getShort();
                case javalangLong:
                    return bf.getLong();
                case javasqlTimestamp:
                    long ticks = bf.getLong() - TICKS_AT_EPOCH;
                    return LocalDateTime.ofEpochSecond(Math.floorDiv(ticks, 10000000L),
                            (int) Math.floorMod(ticks, 10000000L) * 100, ZoneOffset.UTC);
                default:
                    throw new IllegalArgumentException("Unknown compact type " + type);
            }
        }
        String type = text(bf, typeLength);
        int length = bf.getInt();
        if (type.startsWith("[")) {
            return readArray(bf, type, length, resolver);
        }
        if (type.equals("instanceReferenceByRef")) {
            // The value is the complete encoding of the inner parameter.
            byte[] inner = new byte[length];
            bf.get(inner);
            return new ByRef(readParam(inner, resolver));
        }
        String value = text(bf, length);
        switch (type) {
            case "0":
                return null;
            case "java.lang.String":
                return value;
            case "java.lang.Boolean":
                return Boolean.valueOf(value);
            case "java.lang.Double":
                return Double.valueOf(value);
            case "java.lang.Float":
                return Float.valueOf(value);
            case "java.lang.Byte":
            case "sbyte":
                return Byte.valueOf(value);
            case "java.lang.Character":
                return value.charAt(0);
            case "java.math.BigDecimal":
                return new BigDecimal(value);
            case "uint":
                return Long.valueOf(value);
            case "ushort":
                return Integer.valueOf(value);
            default:
                return resolver.resolve(type, value);
        }
    }

    private static Object readArray(ByteBuffer bf, String type, int count, Resolver resolver) throws Exception {
        if (type.equals("[Ljava.lang.Byte;")) {
            Byte[] bytes = new Byte[count];
            for (int i = 0; i < count; i++) {
                bytes[i] = bf.get();
            }
            return bytes;
        }
        Class<?> component;
        try {
            component = Class.forName(type, false, ClassLoader.getPlatformClassLoader()).getComponentType();
        } catch (ClassNotFoundException e) {
            component = Object.class;
        }
        Object array = Array.newInstance(component, count);
        for (int i = 0; i < count; i++) {
            Array.set(array, i, readParam(bf, resolver));
        }
        return array;
    }

    private static String text(ByteBuffer bf, int length) {
        byte[] value = new byte[length];
        bf.get(value);
        return new String(value, StandardCharsets.UTF_8);
    }

    // ---- writing what BinaryStreamProtocol.convertCSharpType reads ----

    /** Names a value that travels as a reference, as "oid^TypeName". */
    public interface Referencer {
        String reference(Object value);
    }

    public static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final Referencer referencer;

        public Writer(Referencer referencer) {
            this.referencer = referencer;
        }

        public Writer(byte type, int count, Referencer referencer) {
            this.referencer = referencer;
            out.write(type);
            writeInt(count);
        }

        public byte[] toBytes() {
            return out.toByteArray();
        }

        public Writer writeInt(int value) {
            out.writeBytes(ByteBuffer.allocate(4).putInt(value).array());
            return this;
        }

        public Writer compact(KnownTypes type, byte[] value) {
            writeInt(-8);
            out.write(type.getValue());
            writeInt(value.length);
            out.writeBytes(value);
            return this;
        }

        public Writer named(String type, int length, byte[] value) {
            byte[] name = type.getBytes(StandardCharsets.UTF_8);
            writeInt(name.length);
            out.writeBytes(name);
            writeInt(length);
            out.writeBytes(value);
            return this;
        }

        public Writer named(String type, String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            return named(type, bytes.length, bytes);
        }

        private Writer compactText(KnownTypes type, Object value) {
            return compact(type, value.toString().getBytes(StandardCharsets.UTF_8));
        }

        public Writer value(Object value) {
            if (value == null) {
                return compact(KnownTypes.nullReference, new byte[0]);
            } else if (value instanceof Integer) {
                return compact(KnownTypes.systemInt32, ByteBuffer.allocate(4).putInt((Integer) value).array());
            } else if (value instanceof Boolean) {
                return compact(KnownTypes.systemBoolean, new byte[]{(byte) ((Boolean) value ? 1 : 0)});
            } else if (value instanceof Byte) {
                return compactText(KnownTypes.systemByte, value);
            } else if (value instanceof Character) {
                return compactText(KnownTypes.systemChar, value);
            } else if (value instanceof Double) {
                return compact(KnownTypes.systemDouble, ByteBuffer.allocate(8).putDouble((Double) value).array());
            } else if (value instanceof Float) {
                return compactText(KnownTypes.systemSingle, value);
            } else if (value instanceof Long) {
                return compact(KnownTypes.systemInt64, ByteBuffer.allocate(8).putLong((Long) value).array());
            } else if (value instanceof BigDecimal) {
                return compact(KnownTypes.systemDecimal, ((BigDecimal) value).toPlainString().getBytes(StandardCharsets.UTF_8));
            } else if (value instanceof Short) {
                return compact(KnownTypes.systemInt16, ByteBuffer.allocate(2).putShort((Short) value).array());
            } else if (value instanceof BigInteger) {
                return compactText(KnownTypes.systemUInt64, value);
            } else if (value instanceof String) {
                return compactText(KnownTypes.systemString, value);
            } else if (value instanceof Enum) {
                Enum<?> constant = (Enum<?>) value;
                return named("Enum::" + dotNetName(constant.getDeclaringClass()), constant.name() + "::" + constant.ordinal());
            } else if (value.getClass().isArray()) {
                return array(value);
            }
            return compactText(KnownTypes.referenceParameter, referencer.reference(value));
        }

        private Writer array(Object array) {
            int count = Array.getLength(array);
            String element = elementName(array.getClass().getComponentType(), array);
            byte[] name = ("Array::" + element + "[]").getBytes(StandardCharsets.UTF_8);
            writeInt(name.length);
            out.writeBytes(name);
            writeInt(count);
            for (int i = 0; i < count; i++) {
                Object item = Array.get(array, i);
                if (element.equals("Byte")) {
                    out.write((Byte) item);
                } else {
                    value(item);
                }
            }
            return this;
        }
    }

    /** The .NET element name of an array, as the reader picks the Java array it fills. */
    static String elementName(Class<?> component, Object array) {
        Class<?> boxed = boxed(component);
        String[][] names = {{"java.lang.Integer", "Int32"}, {"java.lang.Boolean", "Boolean"}, {"java.lang.Byte", "Byte"},
                {"java.lang.Character", "Char"}, {"java.lang.Double", "Double"}, {"java.lang.Float", "Single"},
                {"java.lang.Long", "Int64"}, {"java.lang.Short", "Int16"}, {"java.lang.String", "String"},
                {"java.math.BigDecimal", "Decimal"}};
        for (String[] name : names) {
            if (boxed.getName().equals(name[0])) {
                return name[1];
            }
        }
        return isReferenceArray(array) ? "ReferenceParameter" : "Object";
    }

    /** True when every element travels as a reference. */
    private static boolean isReferenceArray(Object array) {
        for (int i = 0; i < Array.getLength(array); i++) {
            if (isValue(Array.get(array, i))) {
                return false;
            }
        }
        return true;
    }

    /** Values travel inline; everything else travels as a reference. */
    static boolean isValue(Object value) {
        return value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Enum || value.getClass().isArray();
    }

    static Class<?> boxed(Class<?> type) {
        return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0).getClass() : type;
    }

    /** .NET writes nested types with '+'. */
    static String dotNetName(Class<?> type) {
        return type.getName().replace('$', '+');
    }
}
