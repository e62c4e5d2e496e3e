/*
 * Before or after a lifecycle step; the second half of every "STATE:HOOK" observer key.
 */
package com.browserstack.v2.framework.state;

public enum HookState {
    PRE, POST
}
