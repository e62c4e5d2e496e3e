/*
 * A mutable holder pairing a command executor with capabilities, so both can be passed and
 * replaced together.
 */
package com.browserstack.selenium;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.CommandExecutor;

public class DriverInitCaps {
    public CommandExecutor commandExecutor;
    public Capabilities capabilities;

    public DriverInitCaps(CommandExecutor commandExecutor, Capabilities capabilities) {
        this.commandExecutor = commandExecutor;
        this.capabilities = capabilities;
    }
}
