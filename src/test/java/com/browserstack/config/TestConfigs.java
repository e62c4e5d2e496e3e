package com.browserstack.config;

import browserstack.shaded.org.yaml.snakeyaml.Yaml;

import java.lang.reflect.Field;

/** Installs a browserstack.yml text as the run's configuration, for rule tests of code that reads getInstance(). */
public class TestConfigs {
    public static BrowserStackConfig install(String yml) throws Exception {
        BrowserStackConfig config = new BrowserStackConfig(new Yaml().load(yml));
        // The static field is set by reflection, and the config stays installed for the rest of
        // this JVM until another install replaces it.
        Field instance = BrowserStackConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, config);
        return config;
    }
}
