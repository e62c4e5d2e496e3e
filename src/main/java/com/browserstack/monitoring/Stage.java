/*
 * The three stage values a Measured annotation can carry.
 */
package com.browserstack.monitoring;

public enum Stage {
    START, STOP, SINGLE
}
