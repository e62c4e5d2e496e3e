package com.browserstack.selenium;

import java.util.ArrayList;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.CommandExecutor;

public class SeleniumDesiredCapsUtils implements SeleniumInterface {
    @Override
    public Capabilities copyCapabilities(Capabilities caps, ArrayList<String> customCaps) {
        return caps;
    }

    @Override
    public Capabilities setBStackOptions(Capabilities caps, Map<String, Object> options) {
        return caps;
    }

    @Override
    public Capabilities addBStackSDK(CommandExecutor commandExecutor, Capabilities caps) {
        return caps;
    }
}
