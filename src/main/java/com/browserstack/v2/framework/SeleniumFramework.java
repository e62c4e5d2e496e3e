/*
 * Names Selenium as the automation framework and classifies commands by their "script" parameter:
 * scripts starting with browserstack_executor:, and scripts that Scripts recognizes as
 * accessibility ones.
 */
package com.browserstack.v2.framework;

import com.browserstack.accessibility.Scripts;

import org.openqa.selenium.remote.Command;

/** Selenium as the CLI mode's automation framework. */
public class SeleniumFramework extends AutomationFramework {
    public SeleniumFramework(String seleniumVersion) {
        super("selenium", seleniumVersion);
    }

    private static String script(Command command) {
        // A command without a script parameter becomes "", so the prefix check is false.
        Object script = command.getParameters().get("script");
        return script == null ? "" : String.valueOf(script);
    }

    public static boolean isBrowserstackScriptCommand(Command command) {
        return script(command).startsWith("browserstack_executor:");
    }

    public static boolean isAccessibilityScriptCommand(Command command) {
        return Scripts.getInstance().isScript(script(command));
    }
}
