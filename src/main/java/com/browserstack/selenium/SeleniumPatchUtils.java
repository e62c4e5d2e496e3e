/*
 * Produces source snippets that are compiled into the driver constructor, where $1 is the executor
 * and $2 the capabilities. It also supplies the option maps that those snippets call back into at
 * runtime. The wrappers are applied around the other snippets so the injected code runs only for
 * SDK drivers and cannot throw into the constructor. getBStackOptions builds the session
 * capabilities from the shared config and the current thread's platform index and test name, and
 * converts them to legacy names when W3C is off.
 */
package com.browserstack.selenium;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Platform;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.UtilityMethods;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Javassist source for the patched RemoteWebDriver(CommandExecutor, Capabilities): $1 executor, $2 capabilities. */
public class SeleniumPatchUtils {
    /**
     * Each pair maps a W3C-style name to its legacy flat name, and the pairs are applied only when
     * W3C is off.
     */
    private static final String[][] LEGACY_NAMES = {{"userName", "browserstack.user"}, {"accessKey", "browserstack.key"},
            {"buildName", "build"}, {"projectName", "project"}, {"sessionName", "name"}, {"local", "browserstack.local"},
            {"localIdentifier", "browserstack.localIdentifier"}, {"osVersion", "os_version"}, {"browserName", "browser"},
            {"browserVersion", "browser_version"}, {"deviceName", "device"}};

    public static String wrapWithTryCatch(String code) {
        // Any Throwable from the injected code is logged, so the original constructor continues.
        return "try {\n" + code + "} catch (java.lang.Throwable e) {\n"
                + "    com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);\n}\n";
    }

    public static String wrapWithSDKEnabled(String code) {
        // The wrapped code runs only when isSDKWebDriver returns true.
        return "if (com.browserstack.utils.BrowserStackDriverMap.isSDKWebDriver()) {\n" + code + "}\n";
    }

    public static String modifyBrowserStackW3CCaps() {
        return "$2 = com.browserstack.selenium.SeleniumHandler.setBStackOptions($2, com.browserstack.selenium.SeleniumPatchUtils.getBStackOptions());\n";
    }

    public static String modifyBrowserStackCaps() {
        // Emits the same snippet as the W3C variant, because the handler's setBStackOptions
        // already chooses between the nested and flat formats.
        return modifyBrowserStackW3CCaps();
    }

    public static String modifyAccessibilityCapsW3C() {
        return "if (com.browserstack.utils.SeleniumMethodUtils.isBStackHubURL($1)) {\n"
                + "$2 = com.browserstack.selenium.SeleniumHandler.setBStackOptions($2, com.browserstack.selenium.SeleniumPatchUtils.getAccessibilityOptions(true));\n}\n";
    }

    /** below Selenium 3.3 the hub is the remote server address recorded for this thread before the driver's init */
    public static String modifyAccessibilityCapsJsonWp(boolean seleniumBelow33) {
        // String.valueOf turns a missing URL into "null", so the check is false rather than
        // throwing.
        String onHub = seleniumBelow33
                ? "String.valueOf(com.browserstack.utils.BrowserStackDriverMap.getRemoteServerURL(com.browserstack.utils.UtilityMethods.getCurrentThreadId())).contains(\"browserstack.com\")"
                : "com.browserstack.utils.SeleniumMethodUtils.isBStackHubURL($1)";
        return "if (" + onHub + ") {\n"
                + "$2 = com.browserstack.selenium.SeleniumHandler.setBStackOptions($2, com.browserstack.selenium.SeleniumPatchUtils.getAccessibilityOptions(false));\n}\n";
    }

    /** accessibility and its options, when the accessibility build started (else they are not in the config's capabilities) */
    public static Map<String, Object> getAccessibilityOptions(boolean w3c) {
        Map<String, Object> options = new HashMap<>();
        Map<String, Object> capabilities = BrowserStackConfig.getInstance().getCapabilities();
        for (String name : new String[]{"accessibility", "accessibilityOptions"}) {
            if (capabilities.containsKey(name)) {
                // Example: the accessibility key is sent as is under W3C, and as
                // browserstack.accessibility otherwise.
                options.put(w3c ? name : "browserstack." + name, capabilities.get(name));
            }
        }
        return options;
    }

    public static String instantiateCommandExecutor() {
        // Replaces the executor with one built from the current hub URL; the URL constructor
        // throws on a malformed address, which wrapWithTryCatch would catch when applied.
        return "$1 = new org.openqa.selenium.remote.HttpCommandExecutor(new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl()));\n";
    }

    /** The session's BrowserStack capabilities: the common ones, the running platform's, the app and the test name; legacy names below W3C. */
    public static Map<String, Object> getBStackOptions() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        // Copies the config map so it stays unchanged; platform values put afterwards override the
        // common ones, for example a platform's browserName over a shared one.
        Map<String, Object> options = new HashMap<>(config.getCapabilities());
        List<Platform> platforms = config.getPlatforms();
        int index = UtilityMethods.getRunningPlatformIndex();
        // An index past the end of the list leaves only the common capabilities.
        if (platforms != null && index < platforms.size()) {
            options.putAll(platforms.get(index).getCapabilities());
        }
        if (config.getAppOptions() != null && config.getAppOptions().get("app") != null) {
            options.put("app", config.getAppOptions().get("app"));
        }
        String testName = BrowserStackDriverMap.getTestName(UtilityMethods.getCurrentThreadId());
        if (testName != null) {
            // A sessionName set in the config takes priority over the test name.
            options.putIfAbsent("sessionName", testName);
        }
        if (!config.getUseW3C()) {
            for (String[] names : LEGACY_NAMES) {
                if (options.containsKey(names[0])) {
                    // Moves the value, for example buildName becomes build; if both names were
                    // present, the legacy entry is overwritten by the value from the new name.
                    options.put(names[1], options.remove(names[0]));
                }
            }
        }
        return options;
    }
}
