/*
 * Constants shared across the SDK: the agent version, the accepted app file extensions, the
 * BrowserStack hub and Playwright endpoints, a matcher for class-path jars, and the supported
 * frameworks.
 */
package com.browserstack.config;

import java.util.function.Predicate;
import java.util.regex.Pattern;

public class Constants {
    public static final String JAVAAGENT_VERSION = "1.0.0";
    public static String[] VALID_APP_EXTENSIONS = {"apk", "aab", "ipa"};
    // manifest-only jars that carry the real class path (IDE and build tool pathing jars)
    public static Predicate<String> SHOULD_DECOMPILE_JAR_REGEX =
            Pattern.compile("(classpath|pathing)[^/\\\\]*\\.jar$", Pattern.CASE_INSENSITIVE).asPredicate();
    public static String HTTPS_HUB_URL = "https://hub-cloud.browserstack.com/wd/hub";
    public static String HTTP_HUB_URL = "http://hub-cloud.browserstack.com/wd/hub";
    public static String PLAYWRIGHT_HUB_URL = "wss://cdp.browserstack.com/playwright";
    /**
     * testng is the only framework listed.
     */
    public static String[] SUPPORTED_FRAMEWORKS = {"testng"};
}
