package com.browserstack.utils;

import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

public class UtilityMethodsTest {
    @Test
    public void comparesDottedVersions() {
        assertTrue(UtilityMethods.isComparableVersionSmall("3.9", "3.10.0"));
        assertFalse(UtilityMethods.isComparableVersionSmall("3.141.59", "3.5.0"));
        assertFalse(UtilityMethods.isComparableVersionSmall("", "3.4.0"));
        assertTrue(UtilityMethods.isComparableVersionLarge("3.5.0", "3.5"));
        assertFalse(UtilityMethods.isComparableVersionLarge("6.14.3", "7.0.0"));
        assertFalse(UtilityMethods.isComparableVersionLarge("", "0"));
    }

    @Test
    public void versionFromJarPath() {
        assertEquals(UtilityMethods.getVersionNumber("lib/guava-33.3.1-jre.jar"), "33.3.1-jre");
        assertEquals(UtilityMethods.getVersionNumber("lib/selenium.jar"), "");
    }
}
