/*
 * Holds the keys under which a test's name and uuid are kept in test data.
 */
package com.browserstack.v2.framework.constants;

public class TestFrameworkConstants {
    public static final String KEY_TEST_NAME = "test_name";
    public static final String KEY_TEST_UUID = "test_uuid";
}
