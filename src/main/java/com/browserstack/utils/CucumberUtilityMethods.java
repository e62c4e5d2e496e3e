package com.browserstack.utils;

import java.util.Map;

public class CucumberUtilityMethods {
    public static void deleteCucumberJSONReports(Map reports) {
    }
}
