/*
 * Walks Melritia's settings through initialization. At first the welcome text reports that
 * Melritia is not initialized, and an STA activation with .NET Framework 3.5 is refused. Then a
 * temporary path and a dependency folder holding Sample.dll let Sample.Calculator be created.
 * After that the engine file lies in that path, the apartment state is fixed, and the welcome text
 * reports MTA and v35.
 */
package com.melritia.internal;

import com.melritia.Melritia;
import com.melritia.MelritiaApartmentState;
import com.melritia.MelritiaException;
import com.melritia.MelritiaFramework;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** Settings made before initialization, and what changes once Melritia is initialized. */
class SettingsTest {

    /**
     * Swaps System.out for a buffer while the welcome message prints, and restores it in finally
     * so a throwing call still leaves the console intact.
     */
    private static String welcome() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Melritia.showWelcomeMessage();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    void settingsBeforeAndAfterInitialization(@TempDir File temp) throws Exception {
        assertTrue(welcome().contains("State: Melritia is not initialized"));
        Melritia.setTemporaryPath(temp.getPath());
        Melritia.setApartmentState(MelritiaApartmentState.STA);
        MelritiaException sta = assertThrows(MelritiaException.class, () -> Melritia.activate("a@b.c", "KEY", MelritiaFramework.v35));
        assertTrue(sta.getMessage().startsWith("STA apartment state is not supported if .NET Framework 3.5 is selected"));
        Melritia.setApartmentState(MelritiaApartmentState.MTA);

        File dependencies = new File(temp, "dependencies");
        dependencies.mkdir();
        // Files.copy throws if Sample.dll is missing from the working directory or is already in
        // the folder.
        Files.copy(new File("Sample.dll").toPath(), new File(dependencies, "Sample.dll").toPath());
        Melritia.setDependencyPath("Sample", dependencies.getPath());
        Melritia.addReference("Sample");
        assertNotNull(Melritia.New("Sample.Calculator"));

        assertEquals(temp.getPath(), new File(JniConnection._clrEngine).getParent());
        // Once Melritia is initialized the apartment state can no longer change, so this call
        // throws.
        assertThrows(MelritiaException.class, () -> Melritia.setApartmentState(MelritiaApartmentState.STA));
        String welcome = welcome();
        assertTrue(welcome.contains("State: Melritia is initialized"));
        assertTrue(welcome.contains("Loaded apartment state: MTA"));
        assertTrue(welcome.contains("Loaded .NET Framework: v35"));
    }
}
