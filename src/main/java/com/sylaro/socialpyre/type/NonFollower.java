/*
 * A user who does not follow back, with the date the app first noticed it.
 */
package com.sylaro.socialpyre.type;

import com.twitter.sdk.android.core.models.User;

import java.util.Date;

/**
 * Extends User so a non-follower can go wherever a User is expected while also carrying the date.
 */
public class NonFollower extends User {
    /**
     * Null until setStartedFollowing is called.
     */
    private Date startedFollowing = null;

    /**
     * Copies the listed fields by reference, so entities and status are shared with the source
     * user; any User field not listed keeps its default.
     */
    public NonFollower(User user) {
        this.id = user.id;
        this.name = user.name;
        this.screenName = user.screenName;
        this.location = user.location;
        this.description = user.description;
        this.entities = user.entities;
        this.createdAt = user.createdAt;
        this.profileBannerUrl = user.profileBannerUrl;
        this.profileBackgroundColor = user.profileBackgroundColor;
        this.profileImageUrl = user.profileImageUrl;
        this.statusesCount = user.statusesCount;
        this.friendsCount = user.friendsCount;
        this.followersCount = user.followersCount;
        this.favouritesCount = user.favouritesCount;
        this.status = user.status;
    }

    public Date getStartedFollowing() {
        return startedFollowing;
    }

    public void setStartedFollowing(Date startedFollowing) {
        this.startedFollowing = startedFollowing;
    }
}
