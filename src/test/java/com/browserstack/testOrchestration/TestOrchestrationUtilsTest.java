package com.browserstack.testOrchestration;

import com.browserstack.config.TestConfigs;
import com.browserstack.testNgListeners.TestNGOrchestrationHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

public class TestOrchestrationUtilsTest {
    private static final String ORDERING = "userName: u\nbuildName: b\nprojectName: p\ntestObservability: true\n"
            + "testOrchestrationOptions: {runPreviouslyFailedFirst: true}\n";

    /** a fresh TestOrchestrationUtils for the given browserstack.yml */
    private static TestOrchestrationUtils utils(String yml) throws Exception {
        TestConfigs.install(yml);
        Field instance = TestOrchestrationUtils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return TestOrchestrationUtils.getInstance();
    }

    @AfterMethod
    public void reset() throws Exception {
        utils("userName: u\n");
    }

    private static XmlTest test(String name) {
        XmlTest test = new XmlTest(new XmlSuite());
        test.setName(name);
        test.setXmlClasses(Collections.singletonList(new XmlClass("com.x.LoginTest", false)));
        return test;
    }

    @Test
    public void orderingNamesRoundTripWithAndWithoutBrowserStackAutomation() throws Exception {
        utils(ORDERING);
        TestNGOrchestrationHandler onBrowserStack = new TestNGOrchestrationHandler();
        onBrowserStack.setTestOrderingApplied(true);
        String temp = onBrowserStack.getXmlTestTempName(test("login-0"));
        assertEquals(temp, "login-browserstack:com.x.LoginTest-0");
        assertEquals(onBrowserStack.getXmlTestOriginalName(temp), "login-0");

        utils(ORDERING + "browserstackAutomation: false\n");
        TestNGOrchestrationHandler ownGrid = new TestNGOrchestrationHandler();
        ownGrid.setTestOrderingApplied(true);
        assertEquals(ownGrid.getXmlTestTempName(test("login")), "login-browserstack:com.x.LoginTest");
        assertEquals(ownGrid.getXmlTestOriginalName("login-browserstack:com.x.LoginTest"), "login");

        utils("userName: u\n");
        assertEquals(new TestNGOrchestrationHandler().getXmlTestTempName(test("login-0")), "login-0", "no ordering, no renaming");
    }

    @Test
    public void failuresFromChildJvmFilesAbortTheBuild() throws Exception {
        File dir = Files.createTempDirectory("orchestration").toFile();
        TestOrchestrationUtils utils = utils("framework: testng\ntestOrchestrationOptions: {abortBuildOnFailure: {enabled: true, maxFailures: 2}}\n");
        utils.startAbortBuildOnFailureRunner(dir.getPath());
        Thread.sleep(300);
        File failures = new File(dir, "0.json");
        assertTrue(failures.createNewFile(), "an empty file first, as a writer opens it");
        Thread.sleep(300);
        Files.write(failures.toPath(), "{\"tests\":[{\"name\":\"a\"},{\"name\":\"b\"}]}".getBytes());
        for (int i = 0; i < 50 && !new File(dir, "abortBuild").exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(new File(dir, "abortBuild").exists());
    }
}
