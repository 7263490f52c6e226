/*
 * Shows that subclasses of NObject create their .NET object through NObject's constructors, and
 * that a finalize during a running call leaves the object usable. Sample.dll is referenced before
 * each test, so the wrappers can create Calculator instances.
 */
package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** NObject's constructors for generated wrappers, and finalize during a call (Sample.dll). */
class NObjectTest {

    /**
     * Passes its varargs straight to the NObject constructor, which picks the Calculator
     * constructor by argument types, so 5 gives Total 5.
     */
    static class CalculatorWrapper extends NObject {
        CalculatorWrapper(Object... arguments) throws MelritiaException {
            super("Sample.Calculator", arguments);
        }
    }

    static class ArrayListWrapper extends NObject {
        ArrayListWrapper() throws MelritiaException {
            super("java.util.ArrayList");
        }
    }

    static class LinkedListWrapper extends NObject {
        LinkedListWrapper() throws MelritiaException {
            super("java.util.LinkedList");
        }
    }

    @BeforeEach
    void load() throws MelritiaException {
        Melritia.addReference("Sample.dll");
    }

    @Test
    void aWrapperPassesItsConstructorArguments() throws Exception {
        assertEquals(5, (int) new CalculatorWrapper(5).get("Total"));
    }

    @Test
    void wrappersOfTwoTypesKeepTheirOwnCachedMethods() throws Exception {
        // Both wrappers invoke clone with no arguments on different types, so a route cached for
        // one must not serve the other. Each clone then reports size 0.
        assertEquals(0, (int) new ArrayListWrapper().<NObject>invoke("clone").invoke("size"));
        assertEquals(0, (int) new LinkedListWrapper().<NObject>invoke("clone").invoke("size"));
    }

    @Test
    @SuppressWarnings("deprecation")
    void finalizeDuringACallLeavesTheObject() throws Throwable {
        // The callback finalizes the calculator while Apply is still running. The call still
        // returns 1, Total stays 4 and the proxy stays registered, so the object survives the
        // finalize.
        NObject calculator = Melritia.New("Sample.Calculator", 4);
        NDelegateWithResult collectedMeanwhile = new NDelegateWithResult("Sample.Calculator+Transform") {
            @Override
            public Object delegateCalled(Object[] arguments) {
                try {
                    calculator.finalize();
                } catch (Throwable e) {
                    throw new AssertionError(e);
                }
                return arguments[0];
            }
        };
        assertEquals(1, (int) calculator.invoke("Apply", collectedMeanwhile, 1));
        assertEquals(4, (int) calculator.get("Total"));
        assertTrue(NObject.hasEvents(calculator.getOid()));
    }
}
