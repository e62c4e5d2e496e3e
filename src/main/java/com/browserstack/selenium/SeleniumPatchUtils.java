package com.browserstack.selenium;

public class SeleniumPatchUtils {
    public static String wrapWithTryCatch(String code) {
        return "try {\n" + code + "} catch (java.lang.Throwable e) {\n"
                + "    com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);\n}\n";
    }

    public static String wrapWithSDKEnabled(String code) {
        return "";
    }

    public static String modifyBrowserStackW3CCaps() {
        return "";
    }

    public static String modifyBrowserStackCaps() {
        return "";
    }

    public static String modifyAccessibilityCapsW3C() {
        return "";
    }

    public static String modifyAccessibilityCapsJsonWp(boolean seleniumBelow33) {
        return "";
    }

    public static String instantiateCommandExecutor() {
        return "";
    }
}
