/*
 * Drives the gateway from the .NET side: DotNetHost sends command messages built from Commands
 * values and reads back Wire.Message replies, whose type byte and parameters the tests check. The
 * helpers keep the order each command expects. loadLibrary comes before loadClass, createInstance
 * takes the type id first, and invokeMethod takes an oid and then a method name. Objects are named
 * by oid strings and types by integer ids. A reply that carries a cache id lets a later call
 * repeat the method without naming it.
 */
package com.melritia.internal;

import clrstandin.DotNetHost;
import clrstandin.DotNetHost.Reference;
import clrstandin.Wire;
import org.junit.jupiter.api.Test;

import java.io.File;

import static clrstandin.DotNetHost.cacheId;
import static clrstandin.DotNetHost.instance;
import static clrstandin.DotNetHost.jint;
import static org.junit.jupiter.api.Assertions.*;

/** A .NET program drives Java through Gateway and JvmEngine (the stand-in host of stubs/host). */
class GatewayTest {

    private final DotNetHost host = new DotNetHost();

    /**
     * Sends the command's byte value with the given parameters and returns the reply unchanged.
     */
    private Wire.Message send(Commands command, Object... parameters) throws Exception {
        return host.send(command.getValue(), parameters);
    }

    private int loadClass(String name) throws Exception {
        // Loads Sample.dll by absolute path before every class lookup, and the reply must be a
        // libraryReference. loadClass, with an empty string as its first parameter, then replies
        // with the type id in parameters[0].
        Wire.Message library = send(Commands.loadLibrary, new File("Sample.dll").getAbsolutePath());
        assertEquals(Commands.libraryReference.getValue(), library.type);
        return (Integer) send(Commands.loadClass, "", name).parameters[0];
    }

    private String create(int type, Object... arguments) throws Exception {
        // Puts the type id first and copies the constructor arguments after it.
        Object[] parameters = new Object[arguments.length + 1];
        parameters[0] = type;
        System.arraycopy(arguments, 0, parameters, 1, arguments.length);
        Wire.Message created = send(Commands.createInstance, parameters);
        assertEquals(Commands.instanceReference.getValue(), created.type);
        return (String) created.parameters[0];
    }

    private Object invoke(String oid, String method, Object... arguments) throws Exception {
        // The parameters are the oid, the method name and then the arguments. Only the first reply
        // parameter is returned, so callers that need the reply type or cache id use send
        // directly.
        Object[] parameters = new Object[arguments.length + 2];
        parameters[0] = oid;
        parameters[1] = method;
        System.arraycopy(arguments, 0, parameters, 2, arguments.length);
        return send(Commands.invokeMethod, parameters).parameters[0];
    }

    @Test
    void classesOfALoadedJarAreCreatedWithTheirConstructors() throws Exception {
        int calculator = loadClass("Sample.Calculator");
        assertEquals(0, invoke(create(calculator), "get_Total"));
        assertEquals("named", send(Commands.getFieldValue, create(calculator, "named"), "Name").parameters[0]);
        assertEquals(7, invoke(create(calculator, jint(7)), "get_Total"));

        int list = loadClass("java.util.ArrayList");
        String source = create(list);
        invoke(source, "add", "item");
        // No ArrayList(ArrayList) exists: the ArrayList(Collection) constructor takes it.
        assertEquals(1, invoke(create(list, instance(source)), "size"));

        // createEnum takes a type id and a constant name. It returns a Reference whose type is
        // "JEnum::" plus the enum class name and whose value starts with the constant name and
        // "::".
        Wire.Message blue = send(Commands.createEnum, loadClass("Sample.Calculator$Color"), "Blue");
        Reference constant = (Reference) blue.parameters[0];
        assertEquals("JEnum::Sample.Calculator$Color", constant.type);
        assertTrue(constant.value.startsWith("Blue::"));
    }

    @Test
    void enumConstantsWithABodyComeBackAsEnumValues() throws Exception {
        int rounding = loadClass("Sample.Calculator$Rounding");
        // Both createEnum and a static valueOf call must report the declaring enum type
        // Sample.Calculator$Rounding and a value starting with "Up::".
        Reference created = (Reference) send(Commands.createEnum, rounding, "Up").parameters[0];
        assertEquals("JEnum::Sample.Calculator$Rounding", created.type);
        assertTrue(created.value.startsWith("Up::"));
        Wire.Message returned = send(Commands.invokeStaticMethod, rounding, "valueOf", "Up");
        assertEquals(Commands.value.getValue(), returned.type);
        assertEquals("JEnum::Sample.Calculator$Rounding", ((Reference) returned.parameters[0]).type);
        assertTrue(((Reference) returned.parameters[0]).value.startsWith("Up::"));
    }

    @Test
    void invocationsReadEveryResultKindAndRepeatByCacheId() throws Exception {
        String calculator = create(loadClass("Sample.Calculator"), jint(3));
        // The first call replies valueWithCacheId, with the result and then the id.
        // cachedInvokeMethod reuses that id with new arguments without the method name, so 2+3
        // gives 5 and the repeat with 4 and 5 gives 9.
        Wire.Message sum = send(Commands.invokeMethod, calculator, "Add", jint(2), jint(3));
        assertEquals(Commands.valueWithCacheId.getValue(), sum.type);
        assertEquals(5, sum.parameters[0]);
        Wire.Message again = send(Commands.cachedInvokeMethod, cacheId((Integer) sum.parameters[1]), jint(4), jint(5));
        assertEquals(9, again.parameters[0]);

        // Here int arrays come back as int[], and Clones 0 gives a reply with no parameters. A
        // mixed array is spread over the reply parameters, with an object sent as a Reference
        // whose value is an oid that can be invoked.
        assertArrayEquals(new int[]{0, 1, 4}, (int[]) invoke(calculator, "Squares", jint(3)));
        assertArrayEquals(new String[]{"a", "b"}, (String[]) invoke(calculator, "Words", "a b"));
        assertEquals(0, send(Commands.invokeMethod, calculator, "Clones", jint(0)).parameters.length);
        Wire.Message mixed = send(Commands.invokeMethod, calculator, "Mixed");
        assertEquals(Commands.mixedArrayWithCacheId.getValue(), mixed.type);
        assertEquals(1, mixed.parameters[0]);
        assertEquals("two", mixed.parameters[1]);
        String self = ((Reference) mixed.parameters[2]).value;
        assertEquals(3, invoke(self, "get_Total"));
        // An enum result is a Reference whose value starts with the constant name. The indexer is
        // called as get_Item and replies with an instance reference plus a cache id, and its oid
        // is accepted by getFieldValue.
        assertTrue(((Reference) invoke(calculator, "get_Color")).value.startsWith("Red::"));
        Wire.Message item = send(Commands.invokeMethod, calculator, "get_Item", "item");
        assertEquals(Commands.instanceReferenceWithCacheId.getValue(), item.type);
        assertEquals("item", send(Commands.getFieldValue, item.parameters[0], "Name").parameters[0]);
    }

    @Test
    void fieldsStaticsAndDisposal() throws Exception {
        int type = loadClass("Sample.Calculator");
        String calculator = create(type);
        // Instance fields take an oid, while static fields and methods take a type id. After
        // disposeObject replies objectDisposed, a call on that oid comes back as an exception
        // reply.
        send(Commands.setFieldValue, calculator, "Name", "renamed");
        assertEquals("renamed", send(Commands.getFieldValue, calculator, "Name").parameters[0]);
        send(Commands.setStaticFieldValue, type, "Instances", 40);
        assertEquals(40, send(Commands.getStaticFieldValue, type, "Instances").parameters[0]);
        assertEquals(42, send(Commands.invokeStaticMethod, type, "Twice", jint(21)).parameters[0]);

        assertEquals(Commands.objectDisposed.getValue(), send(Commands.disposeObject, calculator).type);
        assertEquals(Commands.exception.getValue(), send(Commands.invokeMethod, calculator, "get_Total").type);
    }

    @Test
    void failuresComeBackAsExceptionReplies() throws Exception {
        // Failures come back as exception replies rather than being thrown. The first parameter
        // holds the Java exception text with its stack trace, an unknown message byte gets its own
        // message, and a missing jar gets a fixed message.
        Wire.Message unknown = send(Commands.loadClass, "", "Sample.Unknown");
        assertEquals(Commands.exception.getValue(), unknown.type);
        assertTrue(((String) unknown.parameters[0]).contains("ClassNotFoundException: Sample.Unknown"));

        String calculator = create(loadClass("Sample.Calculator"));
        Wire.Message failed = send(Commands.invokeMethod, calculator, "Fail", "boom");
        assertEquals(Commands.exception.getValue(), failed.type);
        assertTrue(((String) failed.parameters[0]).startsWith("java.lang.IllegalStateException: boom\n"));
        assertTrue(((String) failed.parameters[0]).contains("at Sample.Calculator.Fail"));

        assertEquals("Message type not supported: 99", host.send((byte) 99).parameters[0]);
        assertEquals("java.lang.Exception: Jar does not exists", send(Commands.loadLibrary, "Missing.jar").parameters[0]);
    }
}
