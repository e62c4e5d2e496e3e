package com.browserstack.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AtsUtilityMethods {
    public static HashMap<String, String> getTurboScaleHubUrls(Map<String, Object> turboScaleOptions) {
        return new HashMap<>();
    }

    public static ArrayList<String> getTurboScaleBuildDetails() {
        return null;
    }
}
