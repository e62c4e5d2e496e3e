/*
 * Looks up a TurboScale grid's hub addresses by the grid name in the options. Gets the run's build
 * ids through the shared builds lookup, which uses TURBOSCALE_API for TurboScale sessions.
 */
package com.browserstack.utils;

import browserstack.shaded.org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** TurboScale: the grid's hubs, and the run's build on it. */
public class AtsUtilityMethods {
    public static final String TURBOSCALE_API = "https://api.browserstack.com/automate-turboscale/v1";

    public static HashMap<String, String> getTurboScaleHubUrls(Map<String, Object> turboScaleOptions) {
        HashMap<String, String> urls = new HashMap<>();
        Object grid = UtilityMethods.getJSON(TURBOSCALE_API + "/grids/" + turboScaleOptions.get("gridName"));
        // When the call fails or answers anything but an object, the map stays empty; a missing
        // field becomes the string "null".
        if (grid instanceof JSONObject) {
            urls.put("atsHubUrl", String.valueOf(((JSONObject) grid).get("url")));
            urls.put("atsPlaywrightHubUrl", String.valueOf(((JSONObject) grid).get("playwright_url")));
        }
        return urls;
    }

    public static ArrayList<String> getTurboScaleBuildDetails() {
        return UtilityMethods.getBuildDetails();
    }
}
