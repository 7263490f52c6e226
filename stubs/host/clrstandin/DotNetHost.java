/*
 * STAND-IN for a .NET program that hosts the JVM (not the product's code). It drives Java the way
 * such a program does: commands encoded as BinaryStreamProtocol parses them go to
 * com.melritia.internal.Gateway.processCommandBinary, and the replies are decoded as
 * BinaryStreamProtocol.composeMessage writes them, with the stand-in engine's codec.
 */
package clrstandin;

import com.melritia.internal.Gateway;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

/**
 * Drives the Gateway as a .NET host would: a Consumer argument writes its own raw form, other
 * arguments are encoded as values, Java objects are refused, and reply names the codec cannot
 * decode become Reference objects.
 */
public class DotNetHost {

    /** A reply parameter that names a Java object: its wire type and text (an oid, "NAME::oid"...). */
    public static final class Reference {
        public final String type;
        public final String value;

        Reference(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    private final Gateway gateway = new Gateway();

    /** Sends a command; a parameter is a value, or one of the forms below. */
    @SuppressWarnings("unchecked")
    public Wire.Message send(byte command, Object... parameters) throws Exception {
        Wire.Writer writer = new Wire.Writer(command, parameters.length, value -> {
            throw new IllegalArgumentException("A .NET host sends no Java object: " + value);
        });
        for (Object parameter : parameters) {
            if (parameter instanceof Consumer) {
                ((Consumer<Wire.Writer>) parameter).accept(writer);
            } else {
                writer.value(parameter);
            }
        }
        byte[] reply = (byte[]) gateway.processCommandBinary(writer.toBytes());
        return Wire.readMessage(reply, Reference::new);
    }

    /** A Java object kept by the engine, by its oid. */
    public static Consumer<Wire.Writer> instance(String oid) {
        return writer -> writer.named("instanceReference", oid);
    }

    /** An int that binds to an int parameter. */
    public static Consumer<Wire.Writer> jint(int value) {
        return writer -> writer.named("JInt::", 4, ByteBuffer.allocate(4).putInt(value).array());
    }

    /** The cache id that leads a cachedInvokeMethod command, sent bare. */
    public static Consumer<Wire.Writer> cacheId(int id) {
        return writer -> writer.writeInt(id);
    }
}
