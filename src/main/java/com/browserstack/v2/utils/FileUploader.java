/*
 * Holds a static postRunCleanUp entry point; calling it performs no action.
 */
package com.browserstack.v2.utils;

public class FileUploader {
    public static void postRunCleanUp() {
    }
}
