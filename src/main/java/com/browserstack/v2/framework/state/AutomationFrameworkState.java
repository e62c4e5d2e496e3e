/*
 * Lifecycle steps of a driver: creation, command execution and quit, each paired with a hook.
 */
package com.browserstack.v2.framework.state;

public enum AutomationFrameworkState {
    CREATE, EXECUTE, QUIT
}
