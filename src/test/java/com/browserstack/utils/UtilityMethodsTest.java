package com.browserstack.utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

public class UtilityMethodsTest {
    @Test
    public void comparesDottedVersions() {
        assertTrue(UtilityMethods.isComparableVersionSmall("3.3.0", "3.4.0"));
        assertTrue(UtilityMethods.isComparableVersionSmall("3.9", "3.10.0"));
        assertFalse(UtilityMethods.isComparableVersionSmall("3.141.59", "3.5.0"));
        assertFalse(UtilityMethods.isComparableVersionSmall("", "3.4.0"));
        assertTrue(UtilityMethods.isComparableVersionLarge("3.5.0", "3.5"));
        assertTrue(UtilityMethods.isComparableVersionLarge("7.4.0", "7.0.0"));
        assertFalse(UtilityMethods.isComparableVersionLarge("6.14.3", "7.0.0"));
        assertFalse(UtilityMethods.isComparableVersionLarge("", "0"));
        assertTrue(UtilityMethods.isComparableVersionSmall("testng-java-browserstack:1.0.0", "testng-java-browserstack:1.0.1"));
    }

    @Test
    public void versionFromJarPath() {
        assertEquals(UtilityMethods.getVersionNumber("/m2/org/seleniumhq/selenium/selenium-remote-driver/3.141.59/selenium-remote-driver-3.141.59.jar"), "3.141.59");
        assertEquals(UtilityMethods.getVersionNumber("lib/guava-33.3.1-jre.jar"), "33.3.1-jre");
        assertEquals(UtilityMethods.getVersionNumber("file:/m2/junit/junit/4.13.2/junit-4.13.2.jar"), "4.13.2");
        assertEquals(UtilityMethods.getVersionNumber("lib/selenium.jar"), "");
    }

    @Test
    public void propertiesAndFlags() {
        assertEquals(UtilityMethods.getPropertyfromEnvOrSystem("BSTACK_UNSET_PROPERTY"), "");
        System.setProperty("BSTACK_TEST_PROPERTY", "x");
        assertEquals(UtilityMethods.getPropertyfromEnvOrSystem("BSTACK_TEST_PROPERTY"), "x");
        assertEquals(UtilityMethods.getPropertyFromEnvOrSystemOrDefault("BSTACK_UNSET_PROPERTY", null), null);
        assertTrue(UtilityMethods.isTrue("TRUE"));
        assertFalse(UtilityMethods.isTrue(null));
        assertTrue(UtilityMethods.isTrue(null, true));
        assertFalse(UtilityMethods.isTrue(false, true));
    }

    @Test
    public void childReportersFilesAreMerged() throws Exception {
        File dir = Files.createTempDirectory("data").toFile();
        Files.write(new File(dir, "0.json").toPath(), "{\"json\":{\"a.json\":\"0\"},\"only0\":1}".getBytes());
        Files.write(new File(dir, "1.json").toPath(), "{\"json\":{\"b.json\":\"1\"}}".getBytes());
        System.setProperty("browserStackDataFile", dir.getPath());
        try {
            UtilityMethods.mergeReporterFiles(true);
            Map<String, Object> json = (Map<String, Object>) UtilityMethods.getReportersMap().get("json");
            assertEquals(json.keySet().size(), 2);
            assertTrue(UtilityMethods.getReportersMap().containsKey("only0"));
            assertEquals(dir.listFiles().length, 0);
        } finally {
            System.clearProperty("browserStackDataFile");
            UtilityMethods.getReportersMap().clear();
        }
    }
}
