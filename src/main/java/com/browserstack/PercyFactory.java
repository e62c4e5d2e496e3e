package com.browserstack;

import java.util.HashMap;

public class PercyFactory {
    private static PercyFactory instance;

    public static void createInstance(HashMap<String, Object> options) {
    }

    public static PercyFactory getInstance() {
        return instance;
    }

    public void stop() {
    }
}
