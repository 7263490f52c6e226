/*
 * Writes a melritia.xml in the working directory and then triggers activation. The settings from
 * the file are applied even though the licence is refused, but the listed references stay
 * unloaded. Standard error is captured for the check and restored in finally, and the file is
 * deleted, because both are shared by the whole process.
 */
package com.melritia;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class ConfigurationActivationTest {

    @Test
    void melritiaXmlIsAppliedAndActivatedBehindTheRefusedLicence() throws Exception {
        File file = new File("melritia.xml");
        Files.writeString(file.toPath(), "<melritia><activation><licencekey>XML-KEY</licencekey><email>xml@example.com</email>"
                + "</activation><settings><apartmentState>STA</apartmentState><framework>v40</framework>"
                + "<useLegacyExceptions>true</useLegacyExceptions></settings>"
                + "<references><reference>Sample.dll</reference></references></melritia>");
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            // isActivated reads the file and reports the refused licence on standard error, yet
            // still returns true.
            assertTrue(Melritia.isActivated());
        } finally {
            System.setErr(err);
            file.delete();
        }
        assertTrue(printed.toString().contains("licence key 'XML-KEY' of 'xml@example.com' is not activated"), printed.toString());
        assertEquals(MelritiaFramework.v40, Melritia.getFramework());
        assertTrue(Melritia.getUseLegacyExceptions());
        // After this activation the apartment state can no longer be changed, and the attempt
        // throws.
        assertThrows(MelritiaException.class, () -> Melritia.setApartmentState(MelritiaApartmentState.MTA));
        // The references follow the activation, so the refused licence leaves them unloaded.
        assertThrows(MelritiaException.class, () -> Melritia.New("Sample.Calculator"));
    }
}
