/*
 * A process-wide store of accessibility scripts keyed by name, plus the commands to wrap with a
 * scan, filled from the CLI's Accessibility message. Concurrent collections let test threads read
 * while parseFromJSONForCLI writes.
 */
package com.browserstack.accessibility;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.org.json.simple.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The accessibility scripts and the commands to wrap with a scan, as the CLI sends them. */
public class Scripts {
    private static final Scripts INSTANCE = new Scripts();
    private final Map<String, String> scripts = new ConcurrentHashMap<>();
    private final List<JSONObject> commandsToWrap = new CopyOnWriteArrayList<>();

    public static Scripts getInstance() {
        return INSTANCE;
    }

    public void parseFromJSONForCLI(Sdk.Accessibility accessibility) {
        // Scripts are merged, so a name missing from a later message keeps its earlier script,
        // while the command list is replaced; each command name becomes an object {name: command}.
        scripts.putAll(accessibility.getScriptsMap());
        commandsToWrap.clear();
        for (String command : accessibility.getCommandsToWrapList()) {
            commandsToWrap.add(new JSONObject(Collections.singletonMap("name", command)));
        }
    }

    public List<JSONObject> getCommandsToWrap() {
        return commandsToWrap;
    }

    public String getScript(String name) {
        return scripts.get(name);
    }

    public boolean isScript(String script) {
        // Matches on the whole script text, not on a script's name.
        return scripts.containsValue(script);
    }
}
