package com.browserstack;

import java.util.HashMap;

public class LocalFactory {
    private static LocalFactory instance;

    public static void createInstance(HashMap<String, Object> options) {
    }

    public static LocalFactory getInstance() {
        return instance;
    }

    public void stop() {
    }
}
