package com.browserstack.v2.module;

import browserstack.sdk.v1.Sdk;

import com.browserstack.accessibility.Scripts;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.instance.AutomationFrameworkInstance;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.Test;

import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

public class AccessibilityModuleTest {
    private static AccessibilityModule module(Map<String, Object> config) {
        AccessibilityModule module = new AccessibilityModule();
        module.configure(config, "bin", null);
        return module;
    }

    private static AutomationFrameworkInstance instance(String browser, String version, String... args) {
        MutableCapabilities caps = new MutableCapabilities();
        caps.setCapability("browserName", browser);
        caps.setCapability("browserVersion", version);
        caps.setCapability("goog:chromeOptions", Collections.singletonMap("args", Arrays.asList(args)));
        AutomationFrameworkInstance instance = new AutomationFrameworkInstance("selenium", "3.141.59", 0);
        instance.setDriver(new RemoteWebDriver() {
            @Override
            public Capabilities getCapabilities() {
                return caps;
            }
        });
        instance.updateData(AutomationFramework.KEY_DRIVER_CAPS, caps);
        return instance;
    }

    private static boolean supported(AccessibilityModule module, AutomationFrameworkInstance instance) {
        return module.isPlatformSupported(instance.getData().get(AutomationFramework.KEY_DRIVER_CAPS), instance);
    }

    @Test
    public void onlyDesktopChromeAboveTheMinimumVersionWithoutLegacyHeadless() {
        AccessibilityModule module = module(new HashMap<>());
        assertTrue(supported(module, instance("chrome", "120", "--headless=new")));
        assertFalse(supported(module, instance("firefox", "120")));
        assertFalse(supported(module, instance("chrome", "97")));
        assertFalse(supported(module, instance("chrome", "120", "--headless")));
        assertTrue(supported(module, instance("chrome", "99")));
        assertFalse(supported(module(Collections.singletonMap("browserstackAutomation", false)), instance("chrome", "99")),
                "off BrowserStack's hub the minimum is 100");
    }

    @Test
    public void testTagsInAndOutOfScope() {
        Map<String, Object> options = new HashMap<>();
        options.put("includeTagsInTestingScope", Arrays.asList("a11y", "skip"));
        options.put("excludeTagsInTestingScope", Collections.singletonList("skip"));
        AccessibilityModule module = module(Collections.singletonMap("accessibilityOptions", options));
        AutomationFrameworkInstance instance = instance("chrome", "120");
        assertTrue(module.isEnabledTestcase(Collections.singletonList("a11y"), instance));
        assertFalse(module.isEnabledTestcase(Arrays.asList("a11y", "skip"), instance));
        assertFalse(module.isEnabledTestcase(Collections.singletonList("other"), instance));
        assertTrue(module(new HashMap<>()).isEnabledTestcase(Collections.singletonList("other"), instance));
    }

    @Test
    public void onlyWrappedCommandsAreScanned() {
        Scripts.getInstance().parseFromJSONForCLI(Sdk.Accessibility.newBuilder().addCommandsToWrap("get").build());
        AccessibilityModule module = module(new HashMap<>());
        assertTrue(module.shouldScanForCommand("get"));
        assertFalse(module.shouldScanForCommand("findElement"));
        assertFalse(module.shouldScanForCommand("newSession"));
    }
}
