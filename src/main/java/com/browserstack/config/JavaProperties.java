/*
 * Returns the JVM class path as given by the java.class.path system property.
 */
package com.browserstack.config;

public class JavaProperties {
    public static String getClassPath() {
        return System.getProperty("java.class.path");
    }
}
