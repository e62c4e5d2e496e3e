/*
 * Checks that LocalFactory.arguments turns an options map into the Local binary's command line,
 * with the binary name first.
 */
package com.browserstack;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;

public class LocalFactoryTest {
    @Test
    public void optionsBecomeTheBinarysArguments() {
        Map<String, Object> options = new LinkedHashMap<>();
        options.put("localIdentifier", "abc");
        options.put("forceLocal", true);
        options.put("verbose", false);
        options.put("key", "k");
        // The key comes right after the binary though it was put last; true becomes a bare flag
        // with no value, and false is left out.
        assertEquals(LocalFactory.arguments("BrowserStackLocal", options),
                Arrays.asList("BrowserStackLocal", "--key", "k", "--localIdentifier", "abc", "--forceLocal"));
    }
}
