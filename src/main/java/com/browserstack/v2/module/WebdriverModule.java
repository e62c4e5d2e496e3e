package com.browserstack.v2.module;

public class WebdriverModule extends BaseModule {
    public static final String KEY_AUTOMATION_SESSIONS = "automation_sessions";
    public static final String KEY_NON_BROWSERSTACK_AUTOMATION_SESSIONS = "non_browserstack_automation_sessions";
    public static String MODULE_NAME = WebdriverModule.class.getSimpleName();

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }
}
