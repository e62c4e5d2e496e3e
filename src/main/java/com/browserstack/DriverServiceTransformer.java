package com.browserstack;

import com.browserstack.config.BrowserStackConfig;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

public class DriverServiceTransformer implements ClassFileTransformer {
    public void init(BrowserStackConfig config) {
    }

    public static boolean isPatched(String className) {
        return false;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        return null;
    }
}
