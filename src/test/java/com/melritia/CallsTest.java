/*
 * Exercises the public Melritia entry points against Sample.dll: loading assemblies, resolving
 * types, constructing objects, converting arguments and results, caching call routes, members,
 * exceptions and wrappers that hold a handle field. Most tests first call calculator(), which adds
 * the reference and then creates a Calculator, so each test works whatever order the tests run in.
 * The switches for primitive arrays, legacy exceptions and the private handle field are global, so
 * each test that turns one on turns it off again in a finally block. Otherwise later tests would
 * see the changed conversion.
 */
package com.melritia;

import com.melritia.api.NAssembly;
import com.melritia.api.NEnum;
import com.melritia.api.NException;
import com.melritia.api.NNull;
import com.melritia.api.NObject;
import com.melritia.api.NType;
import com.melritia.api.types.NSByte;
import com.melritia.api.types.NUInt;
import com.melritia.api.types.NUShort;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Loading, resolving, creating and calling .NET objects through the public API (Sample.dll). */
class CallsTest {

    /**
     * The reference is added before New because the type must be loaded to be created. Several
     * tests call this in the same run, so adding the same assembly twice must not throw.
     */
    private static NObject calculator() throws MelritiaException {
        Melritia.addReference("Sample.dll");
        return Melritia.New("Sample.Calculator");
    }

    @Test
    void assembliesAreLoadedByPathOrBytesAndAMissingOneIsRefused() throws Exception {
        // reference() returns an NAssembly whose types can be looked up directly. A non-null oid
        // shows that the type was resolved on the .NET side.
        NAssembly sample = Melritia.reference("Sample.dll");
        assertNotNull(sample.getType("Sample.Calculator").getOid());
        // The byte overload takes a name plus the raw image, so the assembly is loaded from the
        // bytes read here rather than from a path.
        Melritia.addReference("SolviZo", Files.readAllBytes(Paths.get("SolviZo.dll")));
        assertNotNull(Melritia.getType("SolviZo.EDILightWeightDocument"));

        // A missing file and an unknown type both surface as MelritiaException, carrying the .NET
        // loader's message text.
        MelritiaException missing = assertThrows(MelritiaException.class, () -> Melritia.addReference("Missing.dll"));
        assertTrue(missing.getMessage().contains("Could not load file or assembly 'Missing.dll'"));
        MelritiaException unknown = assertThrows(MelritiaException.class, () -> Melritia.getType("Sample.Unknown"));
        assertTrue(unknown.getMessage().contains("Could not load type 'Sample.Unknown'"));
    }

    @Test
    void constructorIsChosenByArgumentTypes() throws Exception {
        // The constructor overload is picked by argument type: an int reaches the Total
        // constructor, a String reaches the Name constructor, and no arguments reach the default
        // one. New and create are used interchangeably here.
        calculator();
        assertEquals(5, (int) Melritia.New("Sample.Calculator", 5).get("Total"));
        assertEquals("named", Melritia.create("Sample.Calculator", "named").get("Name"));
        assertEquals(0, (int) Melritia.create("Sample.Calculator").get("Total"));
    }

    @Test
    void everyArgumentKindArrivesAsItsDotNetType() throws Exception {
        NObject calculator = calculator();
        NType calculatorType = Melritia.getType("Sample.Calculator");
        // Each pair is an argument and the "type:value" text that Describe returns for it, which
        // shows the type the callee received. For example, NUInt 4000000000 does not fit an int
        // and arrives as a Long, while NUShort 65535 arrives as an Integer. BigDecimal 1E+3 prints
        // as 1000. NEnum names the nested enum with '+'. A null argument arrives as null.
        Object[][] cases = {
                {7, "java.lang.Integer:7"}, {(short) 7, "java.lang.Short:7"}, {7L, "java.lang.Long:7"},
                {"text", "java.lang.String:text"}, {true, "java.lang.Boolean:true"}, {1.5, "java.lang.Double:1.5"},
                {new BigDecimal("1E+3"), "java.math.BigDecimal:1000"},
                {Timestamp.valueOf("2024-05-06 07:08:09.5"), "java.time.LocalDateTime:2024-05-06T07:08:09.500"},
                {new NSByte((byte) -5), "java.lang.Byte:-5"}, {new NUInt(4000000000L), "java.lang.Long:4000000000"},
                {new NUShort(65535), "java.lang.Integer:65535"},
                {new NEnum("Sample.Calculator+Color", "Blue"), "Sample.Calculator$Color:Blue"},
                {calculatorType, "java.lang.Class:class Sample.Calculator"}, {null, "null"}};
        for (Object[] c : cases) {
            assertEquals(c[1], calculator.invoke("Describe", c[0]));
        }
        // Objects and arrays print with an identity hash, so only the prefix is compared. The
        // (Object) cast passes the array as one argument instead of spreading it into the varargs.
        assertTrue(((String) calculator.invoke("Describe", calculator)).startsWith("Sample.Calculator:Sample.Calculator@"));
        assertTrue(((String) calculator.invoke("Describe", (Object) new String[]{"a"})).startsWith("[Ljava.lang.String;"));
        assertTrue(((String) calculator.invoke("Describe", (Object) new int[]{1})).startsWith("[I:"));
        assertTrue(((String) calculator.invoke("Describe", (Object) new double[]{1.5})).startsWith("[D:"));
        assertTrue(((String) calculator.invoke("Describe", (Object) new Byte[]{1})).startsWith("[Ljava.lang.Byte;"));
        // NNull carries the declared type of a null argument, given by name or by NType, so the
        // matching Which overload can be chosen.
        assertEquals("String", calculator.invoke("Which", new NNull("java.lang.String")));
        assertEquals("Calculator", calculator.invoke("Which", new NNull(calculatorType)));
        // Add resolves by argument type: two ints return an int and two longs return a long.
        assertEquals(5, (int) calculator.invoke("Add", 2, 3));
        assertEquals(5L, (long) calculator.invoke("Add", 2L, 3L));
        // assertEquals on BigDecimal also compares scale, so the result must come back as 12.0000
        // with exactly four decimals.
        assertEquals(new BigDecimal("12.0000"), calculator.invoke("Price", new BigDecimal("10.00"), 20));
    }

    @Test
    void everyResultKindIsRead() throws Exception {
        NObject calculator = calculator();
        // By default an int array comes back boxed as Integer[]. An array of objects comes back as
        // NObject[] holding live proxies, and a mixed array comes back as Object[] with each
        // element converted on its own.
        assertArrayEquals(new Integer[]{0, 1, 4}, calculator.invoke("Squares", 3));
        assertArrayEquals(new String[]{"a", "b"}, calculator.invoke("Words", "a b"));
        NObject[] clones = calculator.invoke("Clones", 2);
        assertEquals(1, (int) clones[1].get("Total"));
        Object[] mixed = calculator.invoke("Mixed");
        assertEquals(1, mixed[0]);
        assertEquals("two", mixed[1]);
        assertEquals("calculator", ((NObject) mixed[2]).get("Name"));
        // An enum property reads back as an NEnum that is equal to one built from the same type
        // and constant name.
        assertEquals(new NEnum("Sample.Calculator+Color", "Red"), calculator.get("Color"));
        BigDecimal[] prices = {new BigDecimal("10.00"), new BigDecimal("12.0000")};
        assertArrayEquals(prices, calculator.invoke("Prices", prices[0]));
        // With primitive arrays on, the int array comes back as int[]. The BigDecimal array is
        // returned the same either way.
        Melritia.setUsePrimitiveArrays(true);
        try {
            assertArrayEquals(new int[]{0, 1, 4}, calculator.invoke("Squares", 3));
            assertArrayEquals(prices, calculator.invoke("Prices", prices[0]));
        } finally {
            Melritia.setUsePrimitiveArrays(false);
        }
    }

    /**
     * Reads a private map of the gateway by reflection, so these checks depend on the field names
     * _cacheIds and _cacheIdsDoubleArray.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Integer> cache(String name) throws Exception {
        Field field = Melritia.getGateway().getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (Map<String, Integer>) field.get(Melritia.getGateway());
    }

    @Test
    void repeatedCallsTakeTheCachedRoutes() throws Exception {
        // On a Calculator with Total 3, the first Clones call stores a route keyed by type name,
        // method name and each argument type name followed by '^'. The second call takes that
        // route, and clone 1 has Total 4, that is 3 plus the clone's index.
        NObject calculator = Melritia.New("Sample.Calculator", 3);
        calculator.invoke("Clones", 1);
        assertTrue(cache("_cacheIds").containsKey("Sample.CalculatorClonesjava.lang.Integer^"));
        assertEquals(4, (int) ((NObject[]) calculator.invoke("Clones", 2))[1].get("Total"));

        Melritia.setUsePrimitiveArrays(true);
        try {
            // The second pass of the loop uses the routes stored by the first. Double-array
            // results are kept in a separate map, and a call with no arguments is stored under a
            // key with no suffix.
            for (int i = 0; i < 2; i++) {
                assertArrayEquals(new double[]{3, 3.5}, calculator.invoke("Series"));
                assertArrayEquals(new double[]{3, 3.5, 4}, calculator.invoke("Series", 3));
            }
        } finally {
            Melritia.setUsePrimitiveArrays(false);
        }
        assertTrue(cache("_cacheIdsDoubleArray").containsKey("Sample.CalculatorSeries"));
        assertTrue(cache("_cacheIdsDoubleArray").containsKey("Sample.CalculatorSeriesjava.lang.Integer^"));
    }

    @Test
    void fieldsPropertiesAndIndexers() throws Exception {
        NObject calculator = calculator();
        NObject parent = Melritia.New("Sample.Calculator", "parent");
        // set returns the same object, so the calls chain. getRef reads a property as a proxy, and
        // the indexers take either an int or a String key.
        calculator.set("Name", "child").set("Total", 9).set("Parent", parent);
        assertEquals("child", calculator.get("Name"));
        assertEquals(9, (int) calculator.get("Total"));
        assertEquals("parent", calculator.getRef("Parent").get("Name"));
        calculator.setIndex(1, 42);
        assertEquals(42, (int) calculator.getIndex(1));
        assertEquals("item", calculator.getIndexRef("item").get("Name"));
    }

    @Test
    void staticMembersOfAType() throws Exception {
        calculator();
        // NType reaches static members. Setting Instances to 100 and then creating one more
        // Calculator gives 101, so the constructor increments the shared counter.
        NType type = Melritia.getType("Sample.Calculator");
        assertEquals(42, (int) type.invoke("Twice", 21));
        type.set("Instances", 100);
        Melritia.New("Sample.Calculator");
        assertEquals(101, (int) type.get("Instances"));
    }

    @Test
    void dotNetExceptionsBecomeNException() throws Exception {
        NObject calculator = calculator();
        // The NException keeps the .NET message and exception type name. The first frame of its
        // stack trace is the failing method, and the Java frames of the calling test follow later.
        // The inner exception is converted the same way, and the chain ends in null.
        NException e = assertThrows(NException.class, () -> calculator.invoke("Fail", "boom"));
        assertEquals("boom", e.getMessage());
        assertEquals("java.lang.IllegalStateException", e.getExceptionTypeName());
        assertEquals("Sample.Calculator", e.getStackTrace()[0].getClassName());
        assertEquals("Fail", e.getStackTrace()[0].getMethodName());
        assertTrue(Arrays.stream(e.getStackTrace()).anyMatch(frame -> frame.getClassName().equals(CallsTest.class.getName())));
        NException inner = e.getInnerException();
        assertEquals("Attempted to divide by zero.", inner.getMessage());
        assertEquals("java.lang.ArithmeticException", inner.getExceptionTypeName());
        assertNull(inner.getInnerException());

        // In legacy mode a plain MelritiaException is thrown instead, with the .NET message
        // contained in its text. The mode is global, so it is reset in finally.
        Melritia.setUseLegacyExceptions(true);
        try {
            MelritiaException legacy = assertThrows(MelritiaException.class, () -> calculator.invoke("Fail", "legacy"));
            assertFalse(legacy instanceof NException);
            assertTrue(legacy.getMessage().contains("legacy"));
        } finally {
            Melritia.setUseLegacyExceptions(false);
        }
    }

    @Test
    void traceLinesThatAreNoFramesAndAMissingTraceAreLeftOut() {
        // The trace mixes a frame with a file suffix, a separator line that names no frame, and a
        // frame without a suffix. Only the two frames are kept, and the frames of the Java code
        // that created the exception follow them. A null trace leaves only those Java frames.
        String trace = "   at A.B.Run(String s) in C:\\src\\B.cs:line 5\r\n--- End of stack trace from previous location ---\r\n   at A.C.Go()";
        StackTraceElement[] frames = new NException(null, "A.E: x", "1", null, "x", "A", trace, 0, "A.E").getStackTrace();
        assertEquals("A.B.Run", frames[0].getClassName() + "." + frames[0].getMethodName());
        assertEquals("A.C.Go", frames[1].getClassName() + "." + frames[1].getMethodName());
        assertEquals(CallsTest.class.getName(), frames[2].getClassName());
        StackTraceElement[] neverThrown = new NException(null, "A.E: x", "1", null, "x", null, null, 0, "A.E").getStackTrace();
        assertEquals(CallsTest.class.getName(), neverThrown[0].getClassName());
    }

    /** A wrapper of a .NET object, as generated code holds it. */
    static class Wrapper {
        /**
         * This field is the wrapper's only link to the .NET object.
         */
        private final NObject handle;

        Wrapper(NObject handle) {
            this.handle = handle;
        }
    }

    @Test
    void aWrapperTravelsByItsHandleField() throws Exception {
        // With the handle-field switch on, the wrapper arrives as its Calculator. With the switch
        // off, the same wrapper arrives as a java.lang.String, so the switch alone decides how the
        // wrapper crosses.
        Melritia.addReference("Sample.dll");
        NObject calculator = Melritia.New("Sample.Calculator");
        Wrapper wrapper = new Wrapper(Melritia.New("Sample.Calculator", "wrapped"));
        Melritia.setUsePrivateHandleField(true);
        try {
            assertTrue(((String) calculator.invoke("Describe", wrapper)).startsWith("Sample.Calculator:"));
        } finally {
            Melritia.setUsePrivateHandleField(false);
        }
        assertTrue(((String) calculator.invoke("Describe", wrapper)).startsWith("java.lang.String:"));
    }
}
