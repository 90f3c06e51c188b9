/*
 * Stand-in for Twitter Kit's Twitter entry point (no registry serves Twitter Kit): initialize keeps
 * the configuration the app builds at start.
 */
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig config = null;

    public static void initialize(TwitterConfig config) {
        Twitter.config = config;
    }
}
