package com.browserstack.it.suite;

import java.util.concurrent.atomic.AtomicInteger;

import org.testng.Assert;
import org.testng.Reporter;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

/** Suites for the test orchestration options: three classes to order, tests to retry, a failure that aborts the build. */
public class Orchestrated {
    static void ran(String name) {
        System.out.println("ran " + name + " on " + Reporter.getCurrentTestResult().getTestContext()
                .getCurrentXmlTest().getParameter("platformIndex"));
    }

    public static class A {
        @Test
        public void a() {
            ran("A");
        }
    }

    /** a data-driven test: each row is a result of its own */
    public static class Rows {
        @DataProvider
        public Object[][] rows() {
            return new Object[][]{{1}, {2}};
        }

        @Test(dataProvider = "rows")
        public void row(int row) {
        }
    }

    public static class B extends Rows {
        @Test
        public void b() {
            ran("B");
        }
    }

    public static class C extends Rows {
        @Test
        public void c() {
            ran("C");
        }
    }

    public static class Retried {
        static final AtomicInteger flakyRuns = new AtomicInteger();
        static final AtomicInteger failingRuns = new AtomicInteger();

        @Test
        public void flaky() {
            Assert.assertTrue(flakyRuns.incrementAndGet() > 1, "fails on its first run only");
        }

        @Test
        public void alwaysFails() {
            System.out.println("alwaysFails run " + failingRuns.incrementAndGet());
            Assert.fail("always");
        }
    }

    /** fails first, except on platform 1 of a child JVM run, which passes later; the next test is skipped once aborted */
    public static class Aborted {
        @Test(priority = 1)
        public void first() throws Exception {
            if ("1".equals(System.getenv("platformIndex"))) {
                Thread.sleep(4000);
                return;
            }
            Assert.fail("first failure");
        }

        @Test(priority = 2)
        public void second() {
            System.out.println("second ran");
        }
    }
}
