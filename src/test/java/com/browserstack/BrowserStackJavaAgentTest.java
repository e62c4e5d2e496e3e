package com.browserstack;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;

public class BrowserStackJavaAgentTest {
    private static final String SELENIUM = "org/seleniumhq/selenium/selenium-remote-driver";

    private static File manifestJar(String name, String classPath) throws Exception {
        File jar = File.createTempFile(name, ".jar");
        jar.deleteOnExit();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        return jar;
    }

    @Test
    public void versionFromDirectClassPathEntry() throws Exception {
        File jar = manifestJar("plain", "");
        String path = "/m2/" + SELENIUM + "/3.141.59/selenium-remote-driver-3.141.59.jar";
        assertEquals(BrowserStackJavaAgent.extractClassPathJarVersion(new JarFile(jar), SELENIUM, SELENIUM, path, ""), "3.141.59");
        // a jar that is neither the dependency nor a pathing jar keeps the earlier result
        assertEquals(BrowserStackJavaAgent.extractClassPathJarVersion(new JarFile(jar), SELENIUM, SELENIUM, jar.getPath(), "1.2"), "1.2");
    }

    @Test
    public void versionFromSurefireBooterManifest() throws Exception {
        File booter = manifestJar("surefirebooter", "file:/m2/org/testng/testng/7.4.0/testng-7.4.0.jar file:/m2/"
                + SELENIUM + "/3.141.59/selenium-remote-driver-3.141.59.jar");
        String classPath = booter.getPath() + File.pathSeparator + "target/test-classes";
        assertEquals(BrowserStackJavaAgent.getDependencyJarVersion(classPath, SELENIUM, SELENIUM), "3.141.59");
        assertEquals(BrowserStackJavaAgent.getDependencyJarVersion(classPath, "io/appium/java-client", "io/appium/java-client"), "");
    }
}
