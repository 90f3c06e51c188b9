/*
 * Stand-in for Twitter Kit's User model: the fields the app reads, under Twitter's JSON names.
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson fills these public fields by their JSON names; a key missing from the answer leaves null,
 * or 0 for numbers.
 */
public class User {
    @SerializedName("id")
    public long id;

    @SerializedName("name")
    public String name;

    @SerializedName("screen_name")
    public String screenName;

    @SerializedName("location")
    public String location;

    @SerializedName("description")
    public String description;

    @SerializedName("entities")
    public UserEntities entities;

    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("profile_banner_url")
    public String profileBannerUrl;

    @SerializedName("profile_background_color")
    public String profileBackgroundColor;

    @SerializedName("profile_image_url")
    public String profileImageUrl;

    @SerializedName("statuses_count")
    public int statusesCount;

    @SerializedName("friends_count")
    public int friendsCount;

    @SerializedName("followers_count")
    public int followersCount;

    @SerializedName("favourites_count")
    public int favouritesCount;

    /** The user's newest tweet. */
    @SerializedName("status")
    public Tweet status;
}
