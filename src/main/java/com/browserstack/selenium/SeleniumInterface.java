package com.browserstack.selenium;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.SeleniumMethodUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.CommandExecutor;

public interface SeleniumInterface {
    /** a copy of the capabilities without the SDK's own custom capabilities */
    Capabilities copyCapabilities(Capabilities caps, ArrayList<String> customCaps);

    /** the capabilities with the options merged in: bstack:options under W3C, flat otherwise */
    Capabilities setBStackOptions(Capabilities caps, Map<String, Object> options);

    /** browserstackSDK added to a session that already targets BrowserStack's hub */
    default Capabilities addBStackSDK(CommandExecutor commandExecutor, Capabilities caps) {
        // Sessions on any other hub get the same capabilities object back, unchanged.
        if (!SeleniumMethodUtils.isBStackHubURL(commandExecutor)) {
            return caps;
        }
        // Going through setBStackOptions puts browserstackSDK under bstack:options for W3C and at
        // the top level otherwise.
        return setBStackOptions(caps, Collections.singletonMap("browserstackSDK", BrowserStackConfig.getInstance().getBrowserstackSDK()));
    }
}
