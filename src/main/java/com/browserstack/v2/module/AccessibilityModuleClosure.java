package com.browserstack.v2.module;

import browserstack.shaded.jackson.core.type.TypeReference;

import java.util.Map;

public class AccessibilityModuleClosure extends TypeReference<Map<String, Object>> {
    public AccessibilityModuleClosure(AccessibilityModule module) {
    }
}
