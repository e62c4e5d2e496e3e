/*
 * Adjusts the capabilities before each driver session is created and, once it exists, records
 * whether the driver talks to BrowserStack's hub. Constructing the module registers both handlers
 * on the static CREATE PRE and CREATE POST observer lists, so every constructed module stays
 * subscribed. Both handlers read the tracked instance that AutomationFramework.trackEvent puts
 * under "instance" in the event data.
 */
package com.browserstack.v2.module;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.selenium.SeleniumHandler;
import com.browserstack.selenium.SeleniumPatchUtils;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.constants.AutomationFrameworkConstants;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.instance.AutomationFrameworkInstance;

import java.util.ArrayList;
import java.util.Collections;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;

/** Sets each new session's capabilities, and keeps its driver under BrowserStack's hub or another grid. */
public class WebdriverModule extends BaseModule {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(WebdriverModule.class);
    public static final String KEY_AUTOMATION_SESSIONS = "automation_sessions";
    public static final String KEY_NON_BROWSERSTACK_AUTOMATION_SESSIONS = "non_browserstack_automation_sessions";
    /**
     * The class's simple name, used as this module's key in SdkCLI and getModule.
     */
    public static String MODULE_NAME = WebdriverModule.class.getSimpleName();

    public WebdriverModule() {
        AutomationFramework.registerObserver(AutomationFrameworkState.CREATE, HookState.PRE, this::onBeforeCreate);
        AutomationFramework.registerObserver(AutomationFrameworkState.CREATE, HookState.POST, this::onAfterCreate);
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    public void onBeforeCreate(Event event) {
        AutomationFrameworkInstance instance = (AutomationFrameworkInstance) event.getData().get("instance");
        Capabilities caps = (Capabilities) event.getData().get("caps");
        // Without caps the instance keeps whatever driver_caps trackEvent stored, if any.
        if (caps == null) {
            return;
        }
        // as without the CLI: a copy without sdkDriverHandling, with browserstackSDK and BrowserStack's options unless the driver opts out
        Capabilities driverCaps = SeleniumHandler.copyCapabilities(caps, new ArrayList<>(Collections.singletonList("sdkDriverHandling")));
        if (SeleniumMethodUtils.isSDKEnabled(caps)) {
            // The executor comes from the event's "command" entry; BrowserStack options are set
            // only when the config says to patch.
            driverCaps = SeleniumHandler.addBstackCapabilities((CommandExecutor) event.getData().get("command"), driverCaps);
            if (BrowserStackConfig.getInstance().shouldPatch()) {
                driverCaps = SeleniumHandler.setBStackOptions(driverCaps, SeleniumPatchUtils.getBStackOptions());
            }
        }
        // Overwrites the raw caps trackEvent stored, so getDriverCaps returns the adjusted copy
        // after this observer runs.
        instance.updateData(AutomationFramework.KEY_DRIVER_CAPS, driverCaps);
    }

    public void onAfterCreate(Event event) {
        AutomationFrameworkInstance instance = (AutomationFrameworkInstance) event.getData().get("instance");
        // The event must carry a RemoteWebDriver under "driver"; any other type fails the cast.
        RemoteWebDriver driver = (RemoteWebDriver) event.getData().get("driver");
        // The hub check is made on the driver's command executor.
        boolean onHub = SeleniumMethodUtils.isBStackHubURL(driver.getCommandExecutor());
        instance.updateData(AutomationFrameworkConstants.KEY_IS_BROWSERSTACK_HUB, onHub);
        // The driver goes under one of two keys by that flag; a later driver on the same instance
        // replaces the earlier one under the same key.
        instance.updateData(onHub ? KEY_AUTOMATION_SESSIONS : KEY_NON_BROWSERSTACK_AUTOMATION_SESSIONS, driver);
        LOGGER.debug("Session {} kept under {}", driver.getSessionId(), onHub ? KEY_AUTOMATION_SESSIONS : KEY_NON_BROWSERSTACK_AUTOMATION_SESSIONS);
    }
}
