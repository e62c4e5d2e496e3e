/*
 * A checked exception that carries only a message and no cause.
 */
package com.browserstack.utils;

public class BrowserStackSDKException extends Exception {
    public BrowserStackSDKException(String message) {
        super(message);
    }
}
