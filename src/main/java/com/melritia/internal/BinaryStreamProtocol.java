/*
 * Turns command messages into a big-endian binary byte stream, sends it through the connection and
 * decodes the reply into an IResultMessage, converting error replies into thrown exceptions. Every
 * value on the wire is a self-describing entry: an int type-name length and the UTF-8 type name,
 * or -8 and a one-byte type id, then an int value length and the value bytes. composeMessage and
 * the getParam family build these entries, and convertCSharpType and the parse methods read them
 * back. processCommand and processCommandWithResult handle inbound streams, passing callbacks to
 * the gateway and other commands to the engine. Which of connection, gatewayManager and engine are
 * set depends on the constructor used.
 */
package com.melritia.internal;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NDelegate;
import com.melritia.api.NDelegateWithResult;
import com.melritia.api.NEnum;
import com.melritia.api.NException;
import com.melritia.api.NNull;
import com.melritia.api.NObject;
import com.melritia.api.NType;
import com.melritia.api.keywords.NOut;
import com.melritia.api.types.NSByte;
import com.melritia.api.types.NUInt;
import com.melritia.api.types.NUShort;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class BinaryStreamProtocol implements IProtocol {
    /**
     * Set by the first constructor or by setConnection; the engine constructor leaves it null
     * until setConnection is called.
     */
    private IConnection connection;
    private IGateway gatewayManager;
    /**
     * Only the engine constructor sets this; processCommand's non-callback branch and
     * instanceReference decoding read it.
     */
    private IEngine engine;
    /**
     * Maps four result kinds to the codes 1 to 4, filled once by the static block below.
     */
    static Map<String, Byte> _resultMessageTypes = new HashMap<String, Byte>();

    static {
        _resultMessageTypes.put("libraryReference", (byte) 1);
        _resultMessageTypes.put("classReference", (byte) 2);
        _resultMessageTypes.put("instanceReference", (byte) 3);
        _resultMessageTypes.put("instanceReferenceArray", (byte) 4);
    }

    static Map<String, Byte> _types;

    /**
     * Registers itself with the connection through setProtocol, so the connection and this
     * protocol refer to each other from construction on.
     */
    public BinaryStreamProtocol(IConnection connection, IGateway gatewayManager) {
        this.connection = connection;
        this.connection.setProtocol(this);
        this.gatewayManager = gatewayManager;
    }

    /**
     * Leaves connection and gatewayManager null; anything that sends commands needs setConnection
     * first.
     */
    public BinaryStreamProtocol(IEngine engine) {
        this.engine = engine;
    }

    @Override
    public void setConnection(IConnection connection) {
        this.connection = connection;
    }

    /**
     * Asks the JVM for a garbage collection, then deletes the file whose path
     * JniConnection._connPath holds; File.delete reports failure by return value, which is ignored
     * here.
     */
    public void Dispose() {
        System.gc();
        File f = new File(JniConnection._connPath);
        f.delete();
    }

    /**
     * Encodes the message with its generic parameters, sends it synchronously and decodes the
     * reply before checking it for the two error message types. Any other message type is returned
     * unchanged to the caller.
     */
    public IResultMessage executeCommand(IMessage commandMessage) throws MelritiaException {
        byte[] byteStream = composeMessage(commandMessage.getMessageType(), commandMessage.getParameters(), commandMessage.getGenericParameters());
        byte[] resultBin = ((byte[]) connection.ExecuteCommandBinary(byteStream));
        IResultMessage msg = parseByteStreamToResultMessage(resultBin);
        // Only the first parameter's text reaches the thrown exception; the rest of the reply is
        // dropped.
        if (msg.getMessageType() == Commands.exception.getValue()) {
            throw new MelritiaException(msg.getParameters()[0].toString());
        }
        if (msg.getMessageType() == Commands.exceptionReference.getValue()) {
            // A reference exception is rebuilt as NException only when legacy mode is off and all
            // eight fields are present. A single field, or legacy mode, becomes a plain
            // MelritiaException carrying that message.
            if (Melritia.getUseLegacyExceptions() || msg.getParameters().length == 1) {
                throw new MelritiaException(msg.getParameters()[0].toString());
            }
            // Fields 0 to 5 and 7 are cast to String and field 6 to Integer, so a reply with other
            // types in those slots fails with ClassCastException before NException is built.
            NException ex = new NException(gatewayManager, (String) msg.getParameters()[0], (String) msg.getParameters()[1], (String) msg.getParameters()[2], (String) msg.getParameters()[3], (String) msg.getParameters()[4], (String) msg.getParameters()[5], (Integer) msg.getParameters()[6], (String) msg.getParameters()[7]);
            // The exception is recorded through ExceptionsCollector before it is thrown, so it is
            // recorded even if the caller catches it.
            ExceptionsCollector.Collect(ex);
            throw ex;
        }
        return msg;
    }

    @Override
    public IResultMessage getValueByIndexWired(String destObjectOid, Object index) throws MelritiaException {
        try {
            byte[] resultBin = ((byte[]) connection.GetValueByIndexWired(destObjectOid.getBytes("UTF-8"), getParam(index)));
            IResultMessage msg = parseByteStreamToResultMessage(resultBin);
            if (msg.getMessageType() == Commands.exception.getValue()) {
                throw new MelritiaException(msg.getParameters()[0].toString());
            }
            return msg;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new MelritiaException("Cannot Encode destobject oid");
        }
    }

    @Override
    public IResultMessage getFieldValueWired(String fieldName, String destObjectOid) throws MelritiaException {
        try {
            byte[] resultBin = ((byte[]) connection.GetFieldValueWired(fieldName.getBytes("UTF-8"), destObjectOid.getBytes("UTF-8")));
            IResultMessage msg = parseByteStreamToResultMessage(resultBin);
            if (msg.getMessageType() == Commands.exception.getValue()) {
                throw new MelritiaException(msg.getParameters()[0].toString());
            }
            return msg;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new MelritiaException("Cannot Encode destobject oid or fieldname");
        }
    }

    /**
     * Decodes an inbound stream. Both callback types go to raiseEvent and make this return null,
     * while any other message type is processed by the engine and its reply is encoded with no
     * generic parameters.
     */
    public Object processCommand(Object command) {
        IResultMessage msg = parseByteStreamToResultMessage((byte[]) command);
        if ((msg.getMessageType() == Commands.callBack.getValue()) || (msg.getMessageType() == Commands.callBackWithResult.getValue())) {
            Object[] params = msg.getParameters();
            // The first two parameters are taken out, so a callback with fewer than two parameters
            // gives a negative size and throws NegativeArraySizeException. With five parameters,
            // args holds parameters 2 to 4.
            Object[] args = new Object[params.length - 2];

            int j = 0;
            for (int i = 2; i < params.length; i++) {
                args[j] = params[i];
                j++;
            }
            // params[1] is passed as the first argument and params[0] as the second.
            gatewayManager.raiseEvent(params[1].toString(), params[0].toString(), args);
        } else {
            IMessage resultMsg = engine.processCommand(msg);
            return composeMessage(resultMsg.getMessageType(), resultMsg.getParameters(), null);
        }
        return null;
    }

    /**
     * Unlike processCommand, this does not check the message type; every stream is treated as a
     * callback and the gateway's reply, including its generic parameters, is encoded and returned.
     */
    public Object processCommandWithResult(Object command) {
        IResultMessage msg = parseByteStreamToResultMessage((byte[]) command);
        Object[] params = msg.getParameters();

        Object[] args = new Object[params.length - 2];
        int j = 0;
        for (int i = 2; i < params.length; i++) {
            args[j] = params[i];
            j++;
        }
        IMessage result = gatewayManager.raiseEventWithResult(params[1].toString(), params[0].toString(), args);

        return composeMessage(result.getMessageType(), result.getParameters(), result.getGenericParameters());
    }

    /**
     * Picks an empty array for an Array:: or JPrimitiveArray:: type name by prefix match, so
     * "Array::Int32[][]" also matches the Int32[] case.
     */
    private Object convertCSharpValueTypeArray(String dataType, int dataSize) {
        // With primitive arrays enabled these element types become Java primitive arrays.
        // Otherwise they fall through to the boxed arrays below. Each array holds what its elements
        // decode to: Decimal BigDecimal, UInt32 long, UInt64 BigInteger and UInt16 int.
        if (Melritia.getUsePrimitiveArrays()) {
            if (dataType.startsWith("Array::Int32[]"))
                return new int[dataSize];
            else if (dataType.startsWith("Array::Boolean[]"))
                return new boolean[dataSize];
            else if (dataType.startsWith("Array::Byte[]"))
                return new byte[dataSize];
            else if (dataType.startsWith("Array::Char[]"))
                return new char[dataSize];
            else if (dataType.startsWith("Array::Double[]"))
                return new double[dataSize];
            else if (dataType.startsWith("Array::Single[]"))
                return new float[dataSize];
            else if (dataType.startsWith("Array::Int64[]"))
                return new long[dataSize];
            else if (dataType.startsWith("Array::SByte[]"))
                return new byte[dataSize];
            else if (dataType.startsWith("Array::Decimal[]"))
                return new BigDecimal[dataSize];
            else if (dataType.startsWith("Array::Int16[]"))
                return new short[dataSize];
            else if (dataType.startsWith("Array::UInt32[]"))
                return new long[dataSize];
            else if (dataType.startsWith("Array::UInt64[]"))
                return new BigInteger[dataSize];
            else if (dataType.startsWith("Array::UInt16[]"))
                return new int[dataSize];
        }
        // JPrimitiveArray::Int32[] always gives int[]; other JPrimitiveArray names, and any
        // unmatched name, fall to Object[], and ReferenceParameter gives NObject[].
        if (dataType.startsWith("Array::String[]"))
            return new String[dataSize];
        else if (dataType.startsWith("Array::Int32[]"))
            return new Integer[dataSize];
        else if (dataType.startsWith("JPrimitiveArray::Int32[]"))
            return new int[dataSize];
        else if (dataType.startsWith("Array::Boolean[]"))
            return new Boolean[dataSize];
        else if (dataType.startsWith("Array::Byte[]"))
            return new Byte[dataSize];
        else if (dataType.startsWith("Array::Char[]"))
            return new Character[dataSize];
        else if (dataType.startsWith("Array::Double[]"))
            return new Double[dataSize];
        else if (dataType.startsWith("Array::Single[]"))
            return new Float[dataSize];
        else if (dataType.startsWith("Array::Int64[]"))
            return new Long[dataSize];
        else if (dataType.startsWith("Array::SByte[]"))
            return new Byte[dataSize];
        else if (dataType.startsWith("Array::Decimal[]"))
            return new BigDecimal[dataSize];
        else if (dataType.startsWith("Array::Int16[]"))
            return new Short[dataSize];
        else if (dataType.startsWith("Array::UInt32[]"))
            return new Long[dataSize];
        else if (dataType.startsWith("Array::UInt64[]"))
            return new BigInteger[dataSize];
        else if (dataType.startsWith("Array::UInt16[]"))
            return new Integer[dataSize];
        else if (dataType.startsWith("Array::ReferenceParameter[]"))
            return new NObject[dataSize];
        else
            return new Object[dataSize];
    }

    /**
     * Reads the value of an entry marked by a one-byte type id. Int32, Int64, Int16, Double and
     * Boolean are read as raw big-endian bytes of their own width, so valueLen is not used for
     * them. Byte, SByte, Char, Single, Decimal, the unsigned kinds and String are read as valueLen
     * bytes of UTF-8 text and then parsed.
     */
    private Object convertCSharpType(ByteBuffer bf, int valueLen, byte typeId) throws Exception {
        switch (KnownTypes.fromInt(typeId)) {
            case nullReference:
                // Reads no value bytes, so it consumes only the header read by the caller.
                return null;
            case referenceParameter:
                // The text must contain a '^'; "abc^T" gives an NObject with "abc" and "T", while
                // text without a '^' throws ArrayIndexOutOfBoundsException, which the parse
                // methods catch.
                String[] id = decodeStringSection(bf, valueLen).split("\\^");
                return new NObject(gatewayManager, id[0], true, id[1]);
            case systemInt32:
                return bf.getInt();
            case systemBoolean:
                byte b = bf.get();
                // Only the byte 1 means true; every other byte value decodes as false.
                if (b == (byte) 1) {
                    return true;
                } else {
                    return false;
                }
            case systemByte:
                // Parsed as an int and then narrowed, so the text "200" becomes the byte -56.
                int uB = Integer.valueOf(decodeStringSection(bf, valueLen));
                return (byte) uB;
            case systemChar:
                // Takes the first char of the text; an empty value throws
                // StringIndexOutOfBoundsException.
                return decodeStringSection(bf, valueLen).charAt(0);
            case systemDouble:
                return bf.getDouble();
            case systemSingle:
                return Float.parseFloat(decodeStringSection(bf, valueLen));
            case systemInt64:
                return bf.getLong();
            case systemSbyte:
                return Byte.parseByte(decodeStringSection(bf, valueLen));
            case systemDecimal:
                return new BigDecimal(decodeStringSection(bf, valueLen));
            case systemInt16:
                return bf.getShort();
            case systemUInt32:
                // UInt32 is widened to long and UInt64 to BigInteger, so values above the signed
                // maximum of each type still fit.
                return Long.parseLong(decodeStringSection(bf, valueLen));
            case systemUInt64:
                return new BigInteger(decodeStringSection(bf, valueLen));
            case systemUint16:
                return Integer.parseInt(decodeStringSection(bf, valueLen));
            case systemString:
                return decodeStringSection(bf, valueLen);
            default:
                throw new Exception("Provided known data type is not implemented: " + typeId);
        }
    }

    /**
     * Reads the value of an entry marked by a type name. For array names valueLen is an element
     * count, not a byte count. For Enum:: and instanceReference it is a byte count of UTF-8 text,
     * and the J names ignore it and read a fixed width.
     */
    private Object convertCSharpType(ByteBuffer bf, int valueLen, String dataType) throws Exception {
        // Byte and SByte arrays carry one raw byte per element with no per-element header; both
        // decode to Byte[].
        if (dataType.startsWith("Array::Byte[]")) {
            Byte[] result = new Byte[valueLen];
            for (int i = 0; i < valueLen; i++) {
                result[i] = bf.get();
            }
            return result;
        } else if (dataType.startsWith("Array::SByte[]")) {
            Byte[] result = new Byte[valueLen];
            for (int i = 0; i < valueLen; i++) {
                result[i] = bf.get();
            }
            return result;
        } else if (dataType.startsWith("Array::")) {
            Object array = convertCSharpValueTypeArray(dataType, valueLen);
            // Each element is a full self-describing entry read by the one-argument overload.
            // Boxed arrays are filled directly, so an element of the wrong class throws
            // ArrayStoreException. Primitive arrays go through Array.set, which unboxes and widens
            // where Java allows it.
            if (array instanceof Object[]) {
                Object[] arr = (Object[]) array;
                for (int i = 0; i < valueLen; i++) {
                    arr[i] = convertCSharpType(bf);
                }
                return array;
            } else {
                for (int i = 0; i < valueLen; i++) {
                    Array.set(array, i, convertCSharpType(bf));
                }
                return array;
            }
        } else if (dataType.startsWith("Enum::")) {
            // The value text splits on "::", so type name "Enum::Color" with value "Red::2" gives
            // an NEnum with "Color", "Red" and 2.
            String[] value = decodeStringSection(bf, valueLen).split("\\::");
            return new NEnum(dataType.replace("Enum::", ""), value[0], Integer.parseInt(value[1]));
        } else if (dataType.equals("JInt::")) {
            // The J names are matched exactly, unlike the prefix matches above, and carry raw
            // big-endian values of their type's width.
            return new JPrimitive(bf.getInt());
        } else if (dataType.equals("JLong::")) {
            return new JPrimitive(bf.getLong());
        } else if (dataType.equals("JShort::")) {
            return new JPrimitive(bf.getShort());
        } else if (dataType.equals("JBoolean::")) {
            byte b = bf.get();
            if (b == (byte) 1) {
                return new JPrimitive(true);
            } else {
                return new JPrimitive(false);
            }
        } else if (dataType.equals("instanceReference")) {
            String key = decodeStringSection(bf, valueLen);
            // The UTF-8 text is a key looked up in the engine's context, so this branch needs the
            // engine constructor.
            return engine.getContext().GetObject(key);
        } else if (dataType.startsWith("JPrimitiveArray::")) {
            Object array = convertCSharpValueTypeArray(dataType, valueLen);
            for (int i = 0; i < valueLen; i++) {
                Array.set(array, i, convertCSharpType(bf));
            }
            return array;
        }
        throw new Exception("Provided data type is not implemented: " + dataType);
    }

    /**
     * Reads one entry header: -8 means a one-byte type id follows, any other value is the byte
     * length of the type name. The int value length comes next in both cases.
     */
    private Object convertCSharpType(ByteBuffer bf) throws Exception {
        int dataTypeLen = bf.getInt();
        if (dataTypeLen == -8) {
            byte typeId = bf.get();
            int valueLen = bf.getInt();
            return convertCSharpType(bf, valueLen, typeId);
        } else {
            String dataType = readStr(bf, dataTypeLen);
            int valueLen = bf.getInt();
            return convertCSharpType(bf, valueLen, dataType);
        }
    }

    /**
     * Decodes from the backing array at the current position, which is correct here because
     * ByteBuffer.wrap gives a buffer whose array offset is 0. The finally block moves the position
     * past the len bytes even when decoding throws.
     */
    private String readStr(ByteBuffer bf, int len) throws UnsupportedEncodingException {
        try {
            return new String(bf.array(), bf.position(), len, "UTF-8");
        } finally {
            bf.position(bf.position() + len);
        }
    }

    /**
     * Reads the same header and parameters as parseByteStreamToResultMessage but ignores any
     * trailing bytes. Any exception is printed and turns into a null result.
     */
    private IMessage parseByteStreamToMessage(byte[] byteStream) {
        try {
            IMessage msg = new Message();
            ByteBuffer bf = ByteBuffer.wrap(byteStream);
            bf.order(ByteOrder.BIG_ENDIAN);

            byte msgType = bf.get();
            msg.setMessageType(msgType);
            int paramsCount = bf.getInt();
            ArrayList<Object> parameters = new ArrayList<Object>();
            // For cachedInvokeMethod the first parameter is a bare int with no entry header and is
            // included in paramsCount. A count of 3 therefore means that int plus two full
            // entries.
            if (msgType == Commands.cachedInvokeMethod.getValue()) {
                parameters.add(bf.getInt());
                for (int i = 1; i < paramsCount; i++) {
                    parameters.add(convertCSharpType(bf));
                }
            } else if (paramsCount > 0) {
                for (int i = 0; i < paramsCount; i++) {
                    parameters.add(convertCSharpType(bf));
                }
            }
            msg.setParameters(parameters.toArray());
            return msg;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a one-byte message type, an int parameter count and the parameter entries. Whatever
     * follows is a sequence of trailing items. Any exception is printed and the method returns
     * null instead of a message.
     */
    private IResultMessage parseByteStreamToResultMessage(byte[] byteStream) {
        try {
            IResultMessage msg = new Message();
            ByteBuffer bf = ByteBuffer.wrap(byteStream);
            bf.order(ByteOrder.BIG_ENDIAN);

            byte msgType = bf.get();
            msg.setMessageType(msgType);
            int paramsCount = bf.getInt();
            ArrayList<Object> parameters = new ArrayList<Object>();
            ArrayList<Object> byRefValues = new ArrayList<Object>();
            if (msgType == Commands.cachedInvokeMethod.getValue()) {
                parameters.add(bf.getInt());
                for (int i = 1; i < paramsCount; i++) {
                    parameters.add(convertCSharpType(bf));
                }
            } else if (paramsCount > 0) {
                for (int i = 0; i < paramsCount; i++) {
                    parameters.add(convertCSharpType(bf));
                }
            }
            if (bf.hasRemaining()) {
                while (bf.hasRemaining()) {
                    int dataTypeLen = bf.getInt();
                    // -9 is not a type length but a marker followed by an int cache id; a later -9
                    // overwrites an earlier one.
                    if (dataTypeLen == -9) {
                        int cacheId = bf.getInt();
                        msg.setCacheId(cacheId);
                    } else if (dataTypeLen == -8) {
                        byte typeId = bf.get();
                        int valueLen = bf.getInt();
                        // Trailing entries become the by-ref values, kept in stream order, decoded
                        // as in convertCSharpType.
                        byRefValues.add(convertCSharpType(bf, valueLen, typeId));
                    } else {
                        String dataType = readStr(bf, dataTypeLen);
                        int valueLen = bf.getInt();
                        byRefValues.add(convertCSharpType(bf, valueLen, dataType));
                    }
                }
            }
            msg.setByRefValues(byRefValues.toArray());
            msg.setParameters(parameters.toArray());
            return msg;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String decodeStringSection(ByteBuffer bf, int len) throws UnsupportedEncodingException {
        return readStr(bf, len);
    }

    /**
     * Layout: one command byte, a four-byte big-endian count of params, each param entry, then
     * each generic type entry. The count covers params only, and a null genericTypes adds nothing.
     * For example, one null param gives 1 + 4 + 9 = 14 bytes.
     */
    private byte[] composeMessage(byte command, Object[] params, Object[] genericTypes) {
        ArrayList<byte[]> bytes = new ArrayList<byte[]>();

        byte[] cmd = new byte[1];
        cmd[0] = command;
        byte[] paramsCount = writeInt(params.length);
        bytes.add(cmd);
        bytes.add(paramsCount);
        for (int i = 0; i < params.length; i++) {
            bytes.add(getParam(params[i]));
        }
        if (genericTypes != null)
            for (int i = 0; i < genericTypes.length; i++) {
                bytes.add(getParam(genericTypes[i]));
            }

        int len = 0;

        for (byte[] byteArray : bytes) {
            len += byteArray.length;
        }
        ByteBuffer result = ByteBuffer.allocate(len);
        for (byte[] byteArray : bytes) {
            result.put(byteArray);
        }
        return result.array();
    }

    /**
     * Encodes one value as an entry. The checks run top to bottom and the first match wins, so the
     * special wrapper types are tried before arrays, boxed numbers and the fallback.
     */
    private byte[] getParam(Object param) {
        if (param == null)
            return getParamCore("0", (String) null);
        if (param instanceof NNull) {
            NNull item = (NNull) param;
            if (item.getType() != null)
                return getParamCore("typeSpecificRefNull", item.getType().getOid().toString());
            else
                return getParamCore("typeSpecificNull", item.getTypeName());
        }
        if (param instanceof NSByte) {
            NSByte item = (NSByte) param;
            return getParamCore("sbyte", item.getByteValue().toString());
        }
        if (param instanceof NUInt) {
            NUInt item = (NUInt) param;
            return getParamCore("uint", item.getLongValue().toString());
        }
        if (param instanceof NUShort) {
            NUShort item = (NUShort) param;
            return getParamCore("ushort", item.getIntegerValue().toString());
        }
        if (param instanceof NEnum) {
            NEnum item = (NEnum) param;
            return getParamCore("Enum::" + item.getEnumName(), item.getValueName() + "::" + item.getValue().toString());
        }
        if (param instanceof NObject) {
            NObject item = (NObject) param;

            return getParamCore("instanceReference", item.getOid());
        }
        if (param instanceof NDelegate) {
            NDelegate item = (NDelegate) param;
            if (item.getDelegateTypeObj() != null)
                return getParamCore("delegateRef::" + item.getDelegateTypeObj().getOid().toString(), item.getOid());
            else
                return getParamCore("delegate::" + item.getDelegateType(), item.getOid());
        }
        if (param instanceof NDelegateWithResult) {
            NDelegateWithResult item = (NDelegateWithResult) param;
            if (item.getDelegateTypeObj() != null)
                return getParamCore("delegateWithResultRef::" + item.getDelegateTypeObj().getOid().toString(), item.getOid());
            else
                return getParamCore("delegateWithResult::" + item.getDelegateType(), item.getOid());
        }
        // The inner value is encoded as a complete entry first and then carried, length-prefixed,
        // as the value bytes of an instanceReferenceByRef entry. A null argument becomes a typed
        // null of the out parameter's type.
        if (param instanceof NOut) {
            NOut item = (NOut) param;
            Object arg = item.getArgument();
            if (arg == null)
                return getParamCore("instanceReferenceByRef", getParam(new NNull(item.getDotNetType())));
            else {
                return getParamCore("instanceReferenceByRef", getParam(item.getArgument()));
            }
        }
        if (param instanceof NType) {
            NType item = (NType) param;

            return getParamCore("typeReference", item.getOid().toString());
        }
        // An int[] has a writer of its own, ahead of the other arrays.
        if (param instanceof int[]) {
            int arrPrimitive[] = (int[]) param;
            // The type name is the JVM class name, "[I" for int[].
            return getParamCore(param.getClass().getName(), arrPrimitive);
        }
        if (param.getClass().isArray()) {
            // Any other primitive array, such as a double[], keeps its own type name, and its
            // elements are boxed and written one by one as int[] elements are.
            Object arr[];
            if (param instanceof Object[]) {
                // Object arrays are passed through unchanged; getParamCore writes Byte[] as raw
                // bytes and every other element type as one entry per element.
                arr = (Object[]) param;
            } else {
                arr = new Object[Array.getLength(param)];
                for (int i = 0; i < arr.length; i++) {
                    arr[i] = Array.get(param, i);
                }
            }
            return getParamCore(param.getClass().getName(), arr);
        }
        // Exact class checks, so subclasses and other Number types skip these branches and reach
        // the fallback.
        if (param.getClass() == Integer.class) {
            byte[] bytes = writeInt((Integer) param);
            return getParamCore(KnownTypes.javalangInteger.getValue(), bytes);
        }
        if (param.getClass() == Short.class) {
            byte[] bytes = writeShort((Short) param);
            return getParamCore(KnownTypes.javalangShort.getValue(), bytes);
        }
        if (param.getClass() == Long.class) {
            byte[] bytes = writeLong((Long) param);
            return getParamCore(KnownTypes.javalangLong.getValue(), bytes);
        }
        if (param.getClass() == BigDecimal.class) {
            // toPlainString avoids exponent notation, so new BigDecimal("1E+3") is sent as "1000".
            return getParamCore(param.getClass().getName(), ((BigDecimal) param).toPlainString());
        }

        if (param.getClass() == EnumValueInstance.class) {
            EnumValueInstance enumInstance = (EnumValueInstance) param;
            Enum<?> enumObj = enumInstance.getEnumValue();
            // The value is the constant's name and the instance oid joined by "::", under the
            // enum's declaring class name.
            return getParamCore("JEnum::" + enumObj.getDeclaringClass().getName(), enumObj.name() + "::" + enumInstance.getOid());
        }

        if (param.getClass() == Timestamp.class) {
            Timestamp ts = (Timestamp) param;
            long TICKS_AT_EPOCH = 621355968000000000L;
            // Milliseconds times 10000 give 100-nanosecond ticks, and nanos % 1000000 / 100 adds
            // the sub-millisecond part. The offset in minutes times 600000000 is subtracted,
            // turning UTC into local time. With time 0, nanos 0 and offset -60 the result is
            // 621356004000000000.
            long tick = TICKS_AT_EPOCH + (ts.getTime() * 10000) + (ts.getNanos() % 1000000 / 100) - (ts.getTimezoneOffset() * 10000L) * 60000;
            byte[] bytes = writeLong(tick);
            return getParamCore(KnownTypes.javasqlTimestamp.getValue(), bytes);
        }

        // Objects known to HandleAccessor go by oid. Any other object goes as its class name and
        // toString text, so a String "hi" with no handle is written as java.lang.String with value
        // hi.
        NObject handle = HandleAccessor.GetHandle(param);
        if (handle != null) {
            return getParamCore("instanceReference", handle.getOid());
        } else {
            return getParamCore(param.getClass().getName(), param.toString());
        }
    }

    /**
     * Layout: int type length, UTF-8 type, int value length, UTF-8 value, which is why 8 is added
     * for the two ints. A null value gets length 0, and "uint" with "7" makes 4 + 4 + 4 + 1 = 13
     * bytes.
     */
    private byte[] getParamCore(String dataType, String value) {
        try {
            byte[] dataTypeBytes = dataType.getBytes("UTF-8");
            byte[] valueBytes = value == null ? new byte[0] : value.getBytes("UTF-8");

            byte[] dataTypeLen = writeInt(dataTypeBytes.length);
            byte[] valueBytesLen = writeInt(valueBytes.length);
            int size = dataTypeBytes.length + valueBytes.length + 8;
            return ByteBuffer.allocate(size).put(dataTypeLen).put(dataTypeBytes).put(valueBytesLen).put(valueBytes).array();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Built when the instance is created, before any method can run, and reused as the marker for
     * id-typed entries.
     */
    byte minusEight[] = writeInt(-8);

    private byte[] getParamCore(String dataType, byte[] valueBytes) {
        try {
            byte[] dataTypeBytes = dataType.getBytes("UTF-8");
            byte[] dataTypeLen = writeInt(dataTypeBytes.length);
            byte[] valueBytesLen = writeInt(valueBytes.length);
            int size = dataTypeBytes.length + valueBytes.length + 8;

            return ByteBuffer.allocate(size).put(dataTypeLen).put(dataTypeBytes).put(valueBytesLen).put(valueBytes).array();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Writes the -8 form that the decoders read: marker, one type-id byte, int length and the
     * value bytes, so the header is 4 + 1 + 4 = 9 bytes.
     */
    private byte[] getParamCore(byte typeByteId, byte[] valueBytes) {
        byte[] valueBytesLen = writeInt(valueBytes.length);
        int size = 9 + valueBytes.length;

        return ByteBuffer.allocate(size).put(minusEight).put(typeByteId).put(valueBytesLen).put(valueBytes).array();
    }

    /**
     * Writes the type name and the element count, followed by the elements. A Byte[] is unboxed
     * into one raw byte per element, so it must not hold nulls. Any other array gets one full
     * entry per element from getParam.
     */
    private byte[] getParamCore(String dataType, Object[] values) {
        try {
            byte[] dataTypeBytes = dataType.getBytes("UTF-8");
            byte[] dataTypeLen = writeInt(dataTypeBytes.length);
            byte[] valuesCount = writeInt(values.length);

            ArrayList<byte[]> bytes = new ArrayList<byte[]>();

            bytes.add(dataTypeLen);
            bytes.add(dataTypeBytes);
            bytes.add(valuesCount);

            if (values.getClass() == Byte[].class) {

                int len = 0;

                Byte[] valuesArr = (Byte[]) values;
                for (byte[] byteArray : bytes) {
                    len += byteArray.length;
                }
                ByteBuffer result = ByteBuffer.allocate(len + values.length);
                for (byte[] byteArray : bytes) {
                    result.put(byteArray);
                }
                byte[] valuesUnboxed = new byte[values.length];
                for (int i = 0; i < values.length; i++) {
                    valuesUnboxed[i] = valuesArr[i];
                }
                result.put(valuesUnboxed);
                return result.array();
            } else {

                for (Object objItem : values) {
                    bytes.add(getParam(objItem));
                }
                int len = 0;
                for (byte[] byteArray : bytes) {
                    len += byteArray.length;
                }
                ByteBuffer result = ByteBuffer.allocate(len);
                for (byte[] byteArray : bytes) {
                    result.put(byteArray);
                }
                return result.array();
            }
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Each int is boxed and written through getParam as a separate Integer entry, so every element
     * takes a full typed entry.
     */
    private byte[] getParamCore(String dataType, int[] values) {
        try {
            byte[] dataTypeBytes = dataType.getBytes("UTF-8");
            byte[] dataTypeLen = writeInt(dataTypeBytes.length);
            byte[] valuesCount = writeInt(values.length);

            ArrayList<byte[]> bytes = new ArrayList<byte[]>();

            bytes.add(dataTypeLen);
            bytes.add(dataTypeBytes);
            bytes.add(valuesCount);

            for (int objItem : values) {
                bytes.add(getParam(objItem));
            }
            int len = 0;
            for (byte[] byteArray : bytes) {
                len += byteArray.length;
            }
            ByteBuffer result = ByteBuffer.allocate(len);
            for (byte[] byteArray : bytes) {
                result.put(byteArray);
            }
            return result.array();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Big-endian, most significant byte first: 258 becomes 00 00 01 02 and -8 becomes FF FF FF F8.
     */
    private byte[] writeInt(int value) {
        byte[] result = new byte[4];
        result[0] = (byte) (value >> 24);
        result[1] = (byte) (value >> 16);
        result[2] = (byte) (value >> 8);
        result[3] = (byte) value;
        return result;
    }

    /**
     * Eight big-endian bytes; the value is unboxed, so a null Long throws NullPointerException.
     */
    private byte[] writeLong(Long value) {
        return ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(value).array();
    }

    private byte[] writeShort(Short value) {
        return ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(value).array();
    }

    public double[] executeDoubleArrayCommandNoArgs(int commandId, String oid) throws MelritiaException {
        return connection.ExecuteDoubleArrayCommandNoArgs(commandId, oid);
    }

    /**
     * The payload is the four-byte param count followed by the param entries, with no command
     * byte; commandId and oid go to the connection as separate arguments.
     */
    public double[] executeDoubleArrayCommand(int commandId, String oid, Object[] params) throws MelritiaException {
        ArrayList<byte[]> bytes = new ArrayList<byte[]>();
        byte[] paramsCount = writeInt(params.length);
        bytes.add(paramsCount);
        for (int i = 0; i < params.length; i++) {
            bytes.add(getParam(params[i]));
        }
        int len = 0;

        for (byte[] byteArray : bytes) {
            len += byteArray.length;
        }
        ByteBuffer result = ByteBuffer.allocate(len);
        for (byte[] byteArray : bytes) {
            result.put(byteArray);
        }

        return connection.ExecuteDoubleArrayCommand(commandId, oid, result.array());
    }
}
