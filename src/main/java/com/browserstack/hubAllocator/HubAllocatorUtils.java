/*
 * Sets the SDK's hub URL to the fixed HTTPS hub constant, with no choice among hubs.
 */
package com.browserstack.hubAllocator;

import com.browserstack.config.Constants;
import com.browserstack.utils.UtilityMethods;

public class HubAllocatorUtils {
    public static void allocateHub() {
        UtilityMethods.setHubUrl(Constants.HTTPS_HUB_URL);
    }
}
