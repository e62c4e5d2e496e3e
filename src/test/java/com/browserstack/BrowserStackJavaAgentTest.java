/*
 * Tests two BrowserStackJavaAgent helpers: reading a dependency version from a class-path entry,
 * and reusing a cached app-upload id. The cache test points user.home at a temp directory and
 * restores it in finally, so the cache under .browserstack is written there. Cached ids are
 * expected back only while recent and recorded by a newer SDK.
 */
package com.browserstack;

import com.browserstack.config.BrowserStackConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;

public class BrowserStackJavaAgentTest {
    /**
     * A Maven group-and-artifact path, passed as both dependency arguments.
     */
    private static final String SELENIUM = "org/seleniumhq/selenium/selenium-remote-driver";

    private static File manifestJar(String name, String classPath) throws Exception {
        // An empty jar whose manifest holds only a version and a Class-Path, deleted when the JVM
        // exits.
        File jar = File.createTempFile(name, ".jar");
        jar.deleteOnExit();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
        // Closing the stream finishes the jar with the manifest in it.
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        return jar;
    }

    @Test
    public void versionFromDirectClassPathEntry() throws Exception {
        File jar = manifestJar("plain", "");
        // A repository path whose version folder and file name both carry 3.141.59, the version
        // expected back.
        String path = "/m2/" + SELENIUM + "/3.141.59/selenium-remote-driver-3.141.59.jar";
        assertEquals(BrowserStackJavaAgent.extractClassPathJarVersion(new JarFile(jar), SELENIUM, SELENIUM, path, ""), "3.141.59");
        // a jar that is neither the dependency nor a pathing jar keeps the earlier result
        assertEquals(BrowserStackJavaAgent.extractClassPathJarVersion(new JarFile(jar), SELENIUM, SELENIUM, jar.getPath(), "1.2"), "1.2");
    }

    @Test
    public void uploadedAppIsReusedUntilExpiredOrOlderSdk() throws Exception {
        String home = System.getProperty("user.home");
        File dir = Files.createTempDirectory("home").toFile();
        // Redirected so the cache file is read and written under the temp directory.
        System.setProperty("user.home", dir.getPath());
        try {
            // A stored hash returns its id, and an unknown hash returns null.
            BrowserStackJavaAgent.updateMD5Hash("fresh", "bs://fresh");
            assertEquals(BrowserStackJavaAgent.checkMd5Hash("fresh"), "bs://fresh");
            assertNull(BrowserStackJavaAgent.checkMd5Hash("unknown"));

            String sdk = BrowserStackConfig.getInstance().getBrowserstackSDK();
            String now = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
            // 61 days back is 61*24*3600*1000 = 5,270,400,000 ms, above the int maximum of
            // 2,147,483,647, so the long literal 61L keeps the product from overflowing.
            String old = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 61L * 24 * 3600 * 1000));
            // Replaces the cache with three entries: one with the old timestamp, and two current
            // ones whose sdk_version has 1.0.0 replaced by 0.9.0 or by 1.0.1.
            Files.write(new File(dir, ".browserstack/appUploadMD5Hash.json").toPath(), ("{"
                    + "\"expired\":{\"id\":\"bs://e\",\"timestamp\":\"" + old + "\",\"sdk_version\":\"" + sdk + "\"},"
                    + "\"olderSdk\":{\"id\":\"bs://o\",\"timestamp\":\"" + now + "\",\"sdk_version\":\"" + sdk.replace("1.0.0", "0.9.0") + "\"},"
                    + "\"newerSdk\":{\"id\":\"bs://n\",\"timestamp\":\"" + now + "\",\"sdk_version\":\"" + sdk.replace("1.0.0", "1.0.1") + "\"}}").getBytes());
            // The expired and older-SDK entries return null; only the newer-SDK entry is reused.
            assertNull(BrowserStackJavaAgent.checkMd5Hash("expired"));
            assertNull(BrowserStackJavaAgent.checkMd5Hash("olderSdk"));
            assertEquals(BrowserStackJavaAgent.checkMd5Hash("newerSdk"), "bs://n");
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
