/*
 * Reads melritia.xml through MelritiaConfiguration, whose singleton keeps the parsed file. Each
 * case resets that singleton by reflection so that its own file is read. After each case the file
 * is deleted and the static proxy override is cleared. The cases cover every setting, the defaults
 * for absent elements, a missing file and malformed XML.
 */
package com.melritia.internal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

class MelritiaConfigurationTest {

    private final File file = new File("melritia.xml");

    @AfterEach
    void removeFileAndOverride() throws Exception {
        // Clearing _overwriteProxySettings stops a proxy override from one case from replacing the
        // file's proxy values in the next.
        file.delete();
        Field override = MelritiaConfiguration.class.getDeclaredField("_overwriteProxySettings");
        override.setAccessible(true);
        override.set(null, false);
    }

    /** The singleton reads the file once; each case reads it anew. */
    private MelritiaConfiguration read(String xml) throws Exception {
        // With null no file is written, and the AfterEach has removed the previous one, which
        // gives the no-file case.
        if (xml != null) {
            Files.writeString(file.toPath(), xml);
        }
        Field instance = MelritiaConfiguration.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        // Clearing _instance makes getInstance build a new configuration. Without it, every case
        // would see the first case's values.
        instance.set(null, null);
        return MelritiaConfiguration.getInstance();
    }

    @Test
    void readsEverySetting() throws Exception {
        // Each value is read from its element text, and the dependencies become a map from name to
        // path.
        MelritiaConfiguration config = read("<melritia><activation><licencekey>KEY</licencekey><email>a@b.c</email>"
                + "<relay>http://relay</relay><relaySignature>SIG</relaySignature><customId>C1</customId>"
                + "<proxy><host>proxy:8080</host><username>u</username><password>p</password><domain>d</domain></proxy></activation>"
                + "<settings><apartmentState>STA</apartmentState><licenseDirectory>lic</licenseDirectory><temporaryPath>tmp</temporaryPath>"
                + "<useLegacyExceptions>true</useLegacyExceptions><framework>v40</framework></settings>"
                + "<references><reference>A.dll</reference><reference>B.dll</reference></references>"
                + "<dependencies><dependency><name>Dep</name><path>/deps</path></dependency>"
                + "<dependency><name>Other</name><path>/other</path></dependency></dependencies></melritia>");
        assertTrue(config.getConfigurationFoundAndValid());
        assertEquals(Arrays.asList("KEY", "a@b.c", "http://relay", "SIG", "C1"), Arrays.asList(config.getLicencekey(),
                config.getEmail(), config.getActivationRelay(), config.getActivationRelaySignature(), config.getCustomId()));
        assertEquals(Arrays.asList("proxy:8080", "u", "p", "d"), Arrays.asList(config.getProxyHost(), config.getProxyUsername(),
                config.getProxyPassword(), config.getProxyDomain()));
        assertEquals(Arrays.asList("STA", "lic", "tmp", "v40"), Arrays.asList(config.getApartmentState(),
                config.getLicenseDirectory(), config.getTemporaryPath(), config.getFramework()));
        assertTrue(config.getUseLegacyExceptions());
        assertEquals(Arrays.asList("A.dll", "B.dll"), config.getReferences());
        assertEquals("/deps", config.getDependenciesPaths().get("Dep"));
        assertEquals("/other", config.getDependenciesPaths().get("Other"));
    }

    @Test
    void proxyOverrideReplacesTheFileAndOneReferenceIsAList() throws Exception {
        // The override is set before the file is read, and all four override values replace the
        // file's proxy values, even a null password over the file's "p". A single reference still
        // comes back as a one-element list. Absent settings take their defaults: apartment state
        // MTA, licence directory ".\", legacy exceptions off.
        MelritiaConfiguration.OverwriteXMLProxySettings("other:3128", "ou", null, "od");
        MelritiaConfiguration config = read("<melritia><activation><proxy><host>proxy:8080</host><password>p</password></proxy>"
                + "</activation><references><reference>Only.dll</reference></references></melritia>");
        assertEquals(Arrays.asList("other:3128", "ou", null, "od"), Arrays.asList(config.getProxyHost(),
                config.getProxyUsername(), config.getProxyPassword(), config.getProxyDomain()));
        assertEquals(Collections.singletonList("Only.dll"), config.getReferences());
        assertEquals("MTA", config.getApartmentState());
        assertEquals(".\\", config.getLicenseDirectory());
        assertFalse(config.getUseLegacyExceptions());
    }

    @Test
    void withoutFileDefaultsApply() throws Exception {
        // Without a file the configuration is not valid, the references and temporary path are
        // null, and the apartment state still defaults to MTA.
        MelritiaConfiguration config = read(null);
        assertFalse(config.getConfigurationFoundAndValid());
        assertNull(config.getReferences());
        assertNull(config.getTemporaryPath());
        assertEquals("MTA", config.getApartmentState());
    }

    @Test
    void malformedFileIsNotValid() throws Exception {
        // The elements are never closed, so the parse fails. This is reported through the valid
        // flag rather than by an exception from read.
        MelritiaConfiguration config = read("<melritia><activation><email>a@b.c</email>");
        assertFalse(config.getConfigurationFoundAndValid());
    }
}
