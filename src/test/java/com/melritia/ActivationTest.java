/*
 * Checks one refused activation and what it leaves behind. Listeners hear NotActivated with the
 * refusal message, a licence file appears in the chosen directory, and the framework is recorded.
 * Afterwards both settings and a second activation are rejected.
 */
package com.melritia;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ActivationTest {

    @Test
    void theLicenceServerRefusesAndListenersAreTold(@TempDir File licences) throws Exception {
        List<Object> told = new ArrayList<Object>();
        // Records state and text in order, so index 0 holds the state and index 1 the text.
        Melritia.addActivationStateListener((state, licence) -> {
            told.add(state);
            told.add(licence);
        });
        // All settings come before activate, because after initialization they throw, as the end
        // of the test shows.
        Melritia.setUseHardwareKey(true);
        Melritia.setLicenseDirectory(licences.getPath());
        Melritia.setCustomId("customer-7");
        Melritia.setActivationRelay("http://127.0.0.1:1/relay", "secret");

        // activate must fail with MelritiaException, yet the bridge still counts as initialized
        // afterwards.
        MelritiaException refused = assertThrows(MelritiaException.class, () -> Melritia.activate("user@example.com", "KEY-1",
                "127.0.0.1:3128", "proxyUser", "proxyPassword", "DOMAIN", MelritiaFramework.v45, "http://127.0.0.1:1/relay"));

        assertTrue(refused.getMessage().contains("licence key 'KEY-1' of 'user@example.com' is not activated"));
        assertEquals(MelritiaActivationState.NotActivated, told.get(0));
        // The listener's text is the very message carried by the thrown exception.
        assertEquals(refused.getMessage(), told.get(1));
        // The licence file is written even though activation was refused.
        assertTrue(new File(licences, "melritia_hk.lic").isFile());
        assertEquals(MelritiaFramework.v45, Melritia.getFramework());
        // Once initialized, activation and the settings read by it are closed.
        assertThrows(MelritiaException.class, () -> Melritia.setUseHardwareKey(false));
        // The two-argument form is closed too once the first attempt has run, whatever its
        // outcome.
        MelritiaException again = assertThrows(MelritiaException.class, () -> Melritia.activate("KEY-2", MelritiaFramework.v45));
        assertTrue(again.getMessage().contains("already been initialized"));
    }
}
