/*
 * Stand-in for Twitter Kit's Tweet model: the fields the app and the TweetView stand-in read.
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class Tweet {
    @SerializedName("id")
    public long id;

    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("text")
    public String text;

    @SerializedName("user")
    public User user;
}
