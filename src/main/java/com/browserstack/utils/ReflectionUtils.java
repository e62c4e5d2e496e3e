/*
 * Holds one Jackson ObjectMapper, shared through a public mutable static field.
 */
package com.browserstack.utils;

import browserstack.shaded.jackson.databind.ObjectMapper;

public class ReflectionUtils {
    public static ObjectMapper objectMapper = new ObjectMapper();
}
