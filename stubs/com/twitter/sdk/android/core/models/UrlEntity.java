/*
 * Stand-in for Twitter Kit's UrlEntity: a link and the text shown for it.
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class UrlEntity {
    @SerializedName("url")
    public String url;

    @SerializedName("display_url")
    public String displayUrl;
}
