/*
 * Tests the X125010Document wrapper over TypedEDIDocument in four cases: a fresh document, one
 * built from an EDILightWeightDocument root, one adopting an existing handle, and a failed build.
 * Every successful case requires the field seen through X125010Document and the field seen through
 * TypedEDIDocument to be one NObject.
 */
package SolviZo.Documents.X12;

import SolviZo.Documents.TypedEDIDocument;
import SolviZo.EDILightWeightDocument;
import com.melritia.api.NException;
import com.melritia.api.NObject;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.*;

/** The generated wrapper, through Common.Activation and the SolviZo stand-in assembly. */
class X125010DocumentTest {

    /**
     * Used both as the root's text and as the value read back through Root, so only equality
     * matters.
     */
    private static final String INTERCHANGE = "ISA*00*          *00*          *ZZ*SENDER~";

    @Test
    void anEmptyDocumentIsCreatedAndBothHandlesHoldIt() throws Exception {
        X125010Document document = new X125010Document();
        assertNotNull(document.melritiaHandle);
        // The cast selects the TypedEDIDocument field by static type, since fields are not
        // overridden. assertSame proves the hiding field and the base field hold the same handle.
        assertSame(document.melritiaHandle, ((TypedEDIDocument) document).melritiaHandle);
        assertEquals("005010", document.melritiaHandle.get("Version"));
    }

    @Test
    void aDocumentIsBuiltFromTheRootPassedByItsHandle() throws Exception {
        EDILightWeightDocument root = new EDILightWeightDocument();
        root.melritiaHandle.set("Text", INTERCHANGE);
        // The root goes in as a wrapper. With the handle-field setting from Activation, it reaches
        // .NET as its NObject.
        X125010Document document = new X125010Document(root);
        // getRef returns Root as an NObject, whose Text must equal what was set on the root.
        assertEquals(INTERCHANGE, document.melritiaHandle.getRef("Root").get("Text"));
        assertSame(document.melritiaHandle, ((TypedEDIDocument) document).melritiaHandle);
    }

    @Test
    void anExistingReferenceIsWrapped() {
        NObject reference = new X125010Document().melritiaHandle;
        X125010Document document = new X125010Document(reference);
        // Adopting a reference must store the given handle, not a copy, in both fields.
        assertSame(reference, document.melritiaHandle);
        assertSame(reference, ((TypedEDIDocument) document).melritiaHandle);
    }

    @Test
    void aFailedConstructionThrowsAndPrintsTheDotNetErrors() {
        EDILightWeightDocument notAnInterchange = new EDILightWeightDocument();
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.err is swapped for a buffer and restored in finally. This lets the printed .NET
        // errors be checked, and a failing assertion cannot leave err redirected.
        System.setErr(new PrintStream(printed, true));
        RuntimeException failed;
        try {
            failed = assertThrows(RuntimeException.class, () -> new X125010Document(notAnInterchange));
        } finally {
            System.setErr(err);
        }
        // The constructor wraps the NException in a RuntimeException. The outer and inner .NET
        // messages must both appear in the printed output.
        assertTrue(failed.getCause() instanceof NException);
        assertTrue(printed.toString().contains("The root document is not an X12 interchange."));
        assertTrue(printed.toString().contains("Segment ISA expected at position 0."));
    }
}
