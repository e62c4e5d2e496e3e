package com.browserstack.testNgListeners;

import com.browserstack.config.TestConfigs;
import com.browserstack.utils.UtilityMethods;

import java.util.Collections;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

import static org.testng.Assert.assertEquals;

public class BrowserStackTestNGListenerTest {
    private static XmlSuite suite() {
        UtilityMethods.setBrowserstackEnabled(true);
        XmlSuite suite = new XmlSuite();
        XmlTest test = new XmlTest(suite);
        test.setName("login");
        test.setXmlClasses(Collections.singletonList(new XmlClass("com.example.LoginTest", false)));
        return suite;
    }

    @AfterMethod
    public void resetConfig() throws Exception {
        TestConfigs.install("userName: u\n");
    }

    @Test
    public void withoutPlatformsPlatformZeroAndWithoutAutomationNoCopies() throws Exception {
        TestConfigs.install("userName: u\n");
        XmlSuite suite = suite();
        new BrowserStackTestNGListener().alter(Collections.singletonList(suite));
        assertEquals(suite.getTests().get(0).getName(), "login-0");

        TestConfigs.install("browserstackAutomation: false\n");
        XmlSuite untouched = suite();
        new BrowserStackTestNGListener().alter(Collections.singletonList(untouched));
        assertEquals(untouched.getTests().get(0).getName(), "login");

        TestConfigs.install("userName: u\n");
        XmlSuite withoutAgent = suite();
        UtilityMethods.setBrowserstackEnabled(false);
        new BrowserStackTestNGListener().alter(Collections.singletonList(withoutAgent));
        assertEquals(withoutAgent.getTests().get(0).getName(), "login", "the SDK turned off leaves the suite alone");
    }
}
