/*
 * Stand-in for Twitter Kit's session manager: holds the signed-in session in memory, set by the
 * login stand-in (identity.TwitterLoginButton).
 */
package com.twitter.sdk.android.core;

public class SessionManager {
    private TwitterSession activeSession = null;

    public TwitterSession getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(TwitterSession session) {
        this.activeSession = session;
    }
}
