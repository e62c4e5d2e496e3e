/*
 * Holds orchestration settings bound through Jackson: retry-on-failure and abort-on-failure groups
 * with clamped limits, three ordering flags that exclude each other, and the raw user config map.
 * Each ordering-flag setter calls setTestOrdering, which keeps at most one flag true by a fixed
 * priority and stores the winning strategy's name in the nested TestOrdering. getTestOrderingName
 * exposes that name only while ordering is enabled, and the handler passes it to the reordering
 * request.
 */
package com.browserstack.testOrchestration;

import browserstack.shaded.jackson.annotation.JsonProperty;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.util.HashMap;
import java.util.Map;

public class TestOrchestrationOptions {

    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(TestOrchestrationOptions.class);

    @JsonProperty("retryTestsOnFailure")
    private RetryTestsOnFailure retryTestsOnFailure;
    @JsonProperty("abortBuildOnFailure")
    private AbortBuildOnFailure abortBuildOnFailure;
    private boolean runPreviouslyFailedFirst;
    private boolean rerunPreviouslyFailed;
    private boolean skipFlakyandFailed;
    private TestOrdering testOrdering;

    /**
     * Starts empty; setUserConfig replaces the reference outright.
     */
    private Map<String, Object> userConfig = new HashMap<>();

    /**
     * Defaults are retries off with a maximum of 1, abort off at 5 failures, and no ordering
     * strategy.
     */
    public TestOrchestrationOptions() {
        this.retryTestsOnFailure = new RetryTestsOnFailure();
        this.abortBuildOnFailure = new AbortBuildOnFailure();
        this.runPreviouslyFailedFirst = false;
        this.rerunPreviouslyFailed = false;
        this.skipFlakyandFailed = false;
        this.testOrdering = new TestOrdering();
    }

    public static class RetryTestsOnFailure {
        @JsonProperty("enabled")
        private Boolean enabled;

        @JsonProperty("maxRetries")
        private Integer maxRetries;

        public RetryTestsOnFailure() {
            this.enabled = Boolean.FALSE;
            this.maxRetries = 1;
        }

        public Boolean getEnabled() {
            return this.enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = UtilityMethods.castNullToBoolean(enabled);
        }

        public Integer getMaxRetries() {
            return this.maxRetries;
        }

        public void setMaxRetries(Integer maxRetries) {

            Boolean error = Boolean.FALSE;

            // Clamps into the range 1 to 5 and warns whenever the input was out of range. For
            // example, 8 stores 5, 0 or null stores 1, and 3 stores 3.
            if (null!=maxRetries && maxRetries>0) {
                if(maxRetries>5) {
                    error = Boolean.TRUE;
                    this.maxRetries = 5;
                } else {
                    this.maxRetries = maxRetries;
                }
            } else {
                error = Boolean.TRUE;
                this.maxRetries = 1;
            }

            if (error){
                LOGGER.warn("Invalid value entered for maxRetries. Please enter a number between 1 to 5.");
            }
        }
    }

    public static class AbortBuildOnFailure {
        @JsonProperty("enabled")
        private Boolean enabled;

        @JsonProperty("maxFailures")
        private Integer maxFailures;

        public AbortBuildOnFailure() {
            this.enabled = Boolean.FALSE;
            this.maxFailures = 5;
        }

        public Boolean getEnabled() {
            // Reports enabled only when the flag is set and the failure limit is positive.
            if(this.enabled && this.maxFailures>0){
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = UtilityMethods.castNullToBoolean(enabled);
        }

        public Integer getMaxFailures() {
            return this.maxFailures;
        }

        public void setMaxFailures(Integer maxFailures) {
            // Null or non-positive input warns and resets to the default of 5. For example, -2
            // stores 5 and 10 stores 10.
            if(null!=maxFailures && maxFailures>0){
                this.maxFailures = maxFailures;
            } else {
                LOGGER.warn("Invalid value entered for maxFailures. Please enter a number greater than 0.");
                this.maxFailures = 5;
            }
        }
    }

    public RetryTestsOnFailure getRetryTestsOnFailure() {
        return retryTestsOnFailure;
    }

    public void setRetryTestsOnFailure(RetryTestsOnFailure retryTestsOnFailure) {
        // A null group is ignored, so the defaults from the constructor stay in place and the
        // delegating getters below keep a non-null target.
        if (retryTestsOnFailure!=null) {
            this.retryTestsOnFailure = retryTestsOnFailure;
        }
    }

    public Boolean retryTestsOnFailureEnabled() {
        return this.retryTestsOnFailure.getEnabled();
    }

    public Integer getMaxRetries() {
        return this.retryTestsOnFailure.getMaxRetries();
    }

    public AbortBuildOnFailure getAbortBuildOnFailure() {
        return abortBuildOnFailure;
    }

    public void setAbortBuildOnFailure(AbortBuildOnFailure abortBuildOnFailure) {
        if (abortBuildOnFailure!=null) {
            this.abortBuildOnFailure = abortBuildOnFailure;
        }
    }

    public Boolean abortBuildOnFailureEnabled() {
        return this.abortBuildOnFailure.getEnabled();
    }

    public Integer getMaxFailures() {
        return this.abortBuildOnFailure.getMaxFailures();
    }

    public boolean getRunPreviouslyFailedFirst() {
        return runPreviouslyFailedFirst;
    }

    /**
     * The parameter name differs, but it sets runPreviouslyFailedFirst and then resolves the
     * ordering again.
     */
    public void setRunPreviouslyFailedFirst(boolean orderRerunPreviouslyFailedFirst) {
        this.runPreviouslyFailedFirst = orderRerunPreviouslyFailedFirst;
        setTestOrdering();
    }

    public boolean getRerunPreviouslyFailed() {
        return rerunPreviouslyFailed;
    }

    public void setRerunPreviouslyFailed(boolean rerunPreviouslyFailed) {
        this.rerunPreviouslyFailed = rerunPreviouslyFailed;
        setTestOrdering();
    }

    public boolean getSkipFlakyandFailed() {
        return skipFlakyandFailed;
    }

    public void setSkipFlakyandFailed(boolean skipFlakyandFailed) {
        this.skipFlakyandFailed = skipFlakyandFailed;
        setTestOrdering();
    }

    /**
     * Priority is runPreviouslyFailedFirst, then rerunPreviouslyFailed, then skipFlakyandFailed,
     * and the winner clears the others. For example, setRerunPreviouslyFailed(true) followed by
     * setRunPreviouslyFailedFirst(true) clears rerun and names the strategy
     * "runPreviouslyFailedFirst". A later setRunPreviouslyFailedFirst(false) then leaves no flag
     * set, so ordering is disabled. Setting a lower flag while a higher one is true clears the
     * lower flag at once.
     */
    public void setTestOrdering() {
        if (this.runPreviouslyFailedFirst) {
            this.rerunPreviouslyFailed = false;
            this.skipFlakyandFailed = false;
            this.testOrdering.enable("runPreviouslyFailedFirst");
            return ;
        }

        if (this.rerunPreviouslyFailed) {
            this.runPreviouslyFailedFirst = false;
            this.skipFlakyandFailed = false;
            this.testOrdering.enable("rerunPreviouslyFailed");
            return ;
        }

        if (this.skipFlakyandFailed) {
            this.runPreviouslyFailedFirst = false;
            this.rerunPreviouslyFailed = false;
            this.testOrdering.enable("skipFlakyandFailed");
            return ;
        }

        // Reached only when no flag is set; it clears the stored name as well.
        this.testOrdering.disable();
    }

    public boolean testOrderingEnabled() {
        return this.testOrdering.getEnabled();
    }

    public TestOrdering getTestOrdering() {
        return this.testOrdering;
    }

    /**
     * Returns null whenever ordering is disabled, even if a name was stored earlier.
     */
    public String getTestOrderingName() {
        return this.testOrdering.getEnabled() ? this.testOrdering.getName() : null;
    }

    /**
     * enable and disable change the flag and the name together. Since enable is called here only
     * with literal names, the name is non-null exactly when ordering is enabled.
     */
    public static class TestOrdering {
        private Boolean enabled;
        private String name;

        public TestOrdering() {
            this.enabled = Boolean.FALSE;
            this.name = null;
        }

        public Boolean getEnabled() {
            return this.enabled;
        }

        public String getName() {
            return this.name;
        }

        public void enable(String name) {
            this.enabled = Boolean.TRUE;
            this.name = name;
        }

        public void disable() {
            this.enabled = Boolean.FALSE;
            this.name = null;
        }
    }

    public void setUserConfig(Map<String, Object> userConfig) {
        this.userConfig = userConfig;
    }

    public Map<String, Object> getUserConfig() {
        return userConfig;
    }
}
