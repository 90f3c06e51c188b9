/*
 * Stand-in for Twitter Kit's UserEntities: the links of a profile's URL field.
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserEntities {
    @SerializedName("url")
    public UrlEntities url;

    public static class UrlEntities {
        @SerializedName("urls")
        public List<UrlEntity> urls;
    }
}
