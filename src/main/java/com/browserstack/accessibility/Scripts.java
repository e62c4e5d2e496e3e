package com.browserstack.accessibility;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Scripts {
    private static final Scripts INSTANCE = new Scripts();
    private final List<JSONObject> commandsToWrap = new ArrayList<>();

    public static Scripts getInstance() {
        return INSTANCE;
    }

    public void parseFromJSONForCLI(Sdk.Accessibility accessibility) {
    }

    public List<JSONObject> getCommandsToWrap() {
        return commandsToWrap;
    }
}
