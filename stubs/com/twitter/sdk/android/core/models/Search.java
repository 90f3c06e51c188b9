/*
 * Stand-in for Twitter Kit's Search model: the tweets a search answers with.
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Search {
    @SerializedName("statuses")
    public List<Tweet> tweets;
}
