/*
 * Stand-in for Twitter Kit's Callback, through which the login stand-in reports its result.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
