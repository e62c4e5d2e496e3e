package com.browserstack.utils;

import java.io.File;
import java.util.Map;

public class CucumberUtilityMethods {
    /** deletes the Cucumber JSON report files the reporters map lists (platform -> file) */
    public static void deleteCucumberJSONReports(Map reports) {
        if (reports == null) {
            return;
        }
        for (Object path : reports.values()) {
            // The delete result is ignored, so a missing file is skipped silently.
            new File(String.valueOf(path)).delete();
        }
    }
}
