package com.browserstack.selenium;

import java.util.ArrayList;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.CommandExecutor;

public interface SeleniumInterface {
    Capabilities copyCapabilities(Capabilities caps, ArrayList<String> customCaps);

    Capabilities setBStackOptions(Capabilities caps, Map<String, Object> options);

    Capabilities addBStackSDK(CommandExecutor commandExecutor, Capabilities caps);
}
