/*
 * Stand-in for Twitter Kit's DefaultLogger: the log level the app asks for.
 */
package com.twitter.sdk.android.core;

public class DefaultLogger {
    private final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }
}
