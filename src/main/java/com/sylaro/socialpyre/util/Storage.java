/*
 * Keeps one process-wide copy of user settings read from the default SharedPreferences: tags, an
 * inactivity threshold, a minimum-follower rule and a non-follower threshold. Each getter loads
 * its value from preferences the first time it finds the field unset, then serves the cached
 * value. Setters without a local flag also raise settingsChanged, which callers can read and
 * clear; the local variants only update the cache. The Profile rule reads a follower count from
 * VolitileStorage, so a user profile must be set there first.
 */
package com.sylaro.socialpyre.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Temporary in memory and volilte storage
 */
public class Storage {

    public enum InactiveThreshold{
        Hour,
        Day,
        Week,
        Month,
        Year
    }

    public enum MinimumFollowers{
        None,
        Profile,
        Custom
    }

    /**
     * Created on the first getInstance call.
     */
    private static Storage instance = null;
    private List<String> tags = new ArrayList<String>();
    /**
     * Null here, null for minimumFollowers and -1 for nonFollowersThreshold mark values not yet
     * read from preferences.
     */
    private InactiveThreshold inactivityThreshold = null;
    private MinimumFollowers minimumFollowers = null;
    private int nonFollowersThreshold = -1;
    private boolean settingsChanged = false;

    private Storage(){}

    public static Storage getInstance(){
        if(Storage.instance == null){
            Storage.instance = new Storage();
        }
        return Storage.instance;
    }

    public boolean getSettingsChanged(){
        return this.settingsChanged;
    }

    public void setSettingsChanged(boolean changed){
        this.settingsChanged = changed;
    }

    public List<String> getTags(Context context){
        // An empty cache counts as not loaded, so with no saved tags the preference is read on
        // every call.
        if(this.tags.size() == 0){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            Set<String> tagsSet = preferences.getStringSet("tags_list", new HashSet<String>());
            this.tags = new ArrayList<String>(tagsSet);
        }
        // Sorts the cached list in place by natural string order on every call, and the list
        // returned is the cache itself.
        Collections.sort(this.tags, new Comparator<String>() {
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });
        return this.tags;
    }

    public Date getInactivityThreshold(Context context){
        if(this.inactivityThreshold == null){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String threshold = preferences.getString("inactive_accounts_threshold", "Month");
            // Loaded with local set to true, so reading the preference does not raise
            // settingsChanged. valueOf throws IllegalArgumentException if the stored string is not
            // a constant name.
            this.setInactivityThreshold(InactiveThreshold.valueOf(threshold), true);
        }
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        // Steps back one unit from now. Calendar clamps day overflow, so Month on March 31 gives
        // the last day of February.
        switch(this.inactivityThreshold){
            case Hour:{
                c.add(Calendar.HOUR, -1);
                break;
            }
            case Day:{
                // Adding to DAY_OF_WEEK moves the date by whole days, so this goes one day back.
                c.add(Calendar.DAY_OF_WEEK, -1);
                break;
            }
            case Week:{
                // Adding to WEEK_OF_MONTH moves the date by seven days.
                c.add(Calendar.WEEK_OF_MONTH, -1);
                break;
            }
            case Month:{
                c.add(Calendar.MONTH, -1);
                break;
            }
            case Year:{
                c.add(Calendar.YEAR, -1);
                break;
            }
        }
        return c.getTime();
    }

    public void setInactivityThreshold(InactiveThreshold inactivityThreshold){
        this.inactivityThreshold = inactivityThreshold;
        this.setSettingsChanged(true);
    }

    /**
     * With local set to true, only the cached field changes and settingsChanged keeps its value.
     */
    public void setInactivityThreshold(InactiveThreshold inactivityThreshold, boolean local){
        if(local){
            this.inactivityThreshold = inactivityThreshold;
        }
        else{
            this.setInactivityThreshold(inactivityThreshold);
        }
    }

    public void setInactivityThreshold(String inactivityThreshold){
        this.inactivityThreshold = InactiveThreshold.valueOf(inactivityThreshold);
        this.setSettingsChanged(true);
    }

    public int getMinimumFollowers(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if(this.minimumFollowers == null){
            // Loaded with local set to true, so reading the preference does not raise
            // settingsChanged.
            this.setMinimumFollowers(preferences.getString("suggested_people_minimum_followers", "Custom"), true);
        }
        int minimumCount = 0;
        // None matches no case and returns 0.
        switch(this.minimumFollowers){
            case Profile:{
                minimumCount =  VolitileStorage.getInstance().getUserProfile().followersCount;
                break;
            }
            case Custom:{
                // Unlike the rule itself, this value is re-read from preferences on every call.
                // parseInt throws NumberFormatException on non-numeric text.
                String custom = preferences.getString("suggested_people_custom_minimum_followers", "700");
                minimumCount = Integer.parseInt(custom);
                break;
            }
        }
        return minimumCount;
    }

    public void setMinimumFollowers(MinimumFollowers minimumFollowers){
        this.minimumFollowers = minimumFollowers;
        this.setSettingsChanged(true);
    }

    public void setMinimumFollowers(String minimumFollowers){
        this.minimumFollowers = MinimumFollowers.valueOf(minimumFollowers);
        this.setSettingsChanged(true);
    }

    public void setMinimumFollowers(String minimumFollowers, boolean local){
        if(local){
            this.minimumFollowers = MinimumFollowers.valueOf(minimumFollowers);
        }
        else{
            this.setMinimumFollowers(minimumFollowers);
        }
    }

    public void setNonFollowersThreshold(int threshold){
        this.nonFollowersThreshold = threshold;
        this.setSettingsChanged(true);
    }

    public void setNonFollowersThreshold(int threshold, boolean local){
        if(local){
            this.nonFollowersThreshold = threshold;
        }
        else{
            this.setNonFollowersThreshold(threshold);
        }
    }

    public int getNonFollowersThreshold(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored value of -1 matches the sentinel, so it is re-read on every call.
        if(this.nonFollowersThreshold == -1){
            int i = Integer.parseInt(preferences.getString("non_followers_threshold", "0"));
            this.setNonFollowersThreshold(i, true);
        }

        return this.nonFollowersThreshold;
    }
}
