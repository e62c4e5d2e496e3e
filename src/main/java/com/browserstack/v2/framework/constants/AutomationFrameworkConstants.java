/*
 * Holds the instance data key under which WebdriverModule records whether a driver uses
 * BrowserStack's hub.
 */
package com.browserstack.v2.framework.constants;

public class AutomationFrameworkConstants {
    public static final String KEY_IS_BROWSERSTACK_HUB = "is_browserstack_hub";
}
