/*
 * Holds in-memory state that the whole app shares through one lazily created instance: the current
 * non-followers, a following map and a user profile. The getters return the live collections, so
 * callers change them in place, and nothing is persisted.
 */
package com.sylaro.socialpyre.util;

import com.twitter.sdk.android.core.models.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VolitileStorage {
    private static VolitileStorage instance = null;

    /* Current non followers */
    private List<User> nonFollowers = new ArrayList<User>();
    private HashMap<Long, Long> following = new HashMap<Long, Long>();

    /**
     * Null until setUserProfile is called; Storage.getMinimumFollowers reads followersCount from
     * it.
     */
    private User userProfile = null;

    private VolitileStorage(){}

    public static VolitileStorage getInstance(){
        if(VolitileStorage.instance == null){
            VolitileStorage.instance = new VolitileStorage();
        }
        return VolitileStorage.instance;
    }

    public List<User> getNonFollowers(){
        return this.nonFollowers;
    }

    public HashMap<Long, Long> getFollowing(){
        return this.following;
    }

    public User getUserProfile(){
        return this.userProfile;
    }

    public void setUserProfile(User user){
        this.userProfile = user;
    }
}
