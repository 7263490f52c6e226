/*
 * Exercises argument write-back, and the generic and explicit interface call paths, against a
 * Sample.Calculator created fresh with the argument 3 before each test.
 */
package com.melritia;

import com.melritia.api.NEnum;
import com.melritia.api.NObject;
import com.melritia.api.NType;
import com.melritia.api.keywords.NOut;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Out and by-ref arguments, generic and explicit interface methods (Sample.dll). */
class ByRefAndGenericsTest {

    private NObject calculator;

    @BeforeEach
    void create() throws MelritiaException {
        // Runs before every test, so the same reference is added again each time.
        Melritia.addReference("Sample.dll");
        calculator = Melritia.New("Sample.Calculator", 3);
    }

    @Test
    void outAndRefArgumentsAreWrittenBack() throws Exception {
        NOut parsed = new NOut(0);
        // The box starts at 0; after TryParse it holds 42, written back from .NET.
        assertTrue((Boolean) calculator.invoke("TryParse", "42", parsed));
        assertEquals(42, parsed.getArgument());

        NOut a = new NOut("a");
        NOut b = new NOut("b");
        // Both boxes are updated in place: a ends with "b" and b with "a".
        calculator.invoke("Swap", a, b);
        assertEquals("b", a.getArgument());
        assertEquals("a", b.getArgument());

        NEnum color = new NEnum("Sample.Calculator+Color", "Red");
        // The NEnum itself is changed through the box, from Red to Green, whose value is 1.
        calculator.invoke("Next", new NOut(color));
        assertEquals("Green", color.getValueName());
        assertEquals(1, (int) color.getValue());

        // With a null argument, the given type name is what gets sent. The call then fills the box
        // with "filled".
        NOut filled = new NOut(null, "java.lang.String");
        calculator.invoke("Fill", filled);
        assertEquals("filled", filled.getArgument());
    }

    @Test
    void genericAndExplicitInterfaceMethods() throws Exception {
        NType integer = Melritia.getType("java.lang.Integer");
        assertEquals("Integer=5", calculator.generic(integer).invoke("Pair", 5));
        // Area is reached only by naming the interface through explicitInterface.
        assertEquals(9.0, (double) calculator.explicitInterface("Sample.IShape").invoke("Area"));
        // generic and explicitInterface combine: generic comes first, and the interface call
        // carries the Integer type argument.
        assertEquals("shape of Integer", calculator.generic(integer).explicitInterface("Sample.IShape").invoke("Kind"));
        // generic on an NType goes through GenericStaticMethod, a static call with the Integer
        // type argument.
        assertEquals("java.lang.Integer", Melritia.getType("Sample.Calculator").generic(integer).invoke("TypeName"));

        NType listOfInteger = Melritia.getType("java.util.ArrayList`1", integer);
        // The constructed type's oid goes straight to the gateway's createInstance rather than
        // through Melritia.New.
        NObject list = Melritia.getGateway().createInstance(listOfInteger.getOid());
        list.invoke("add", 4);
        assertEquals(4, (int) list.invoke("get", 0));
    }
}
