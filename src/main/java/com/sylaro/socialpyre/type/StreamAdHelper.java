/*
 * Marks the item at offset 25 of each full block of 50 as an ad slot. For 120 items adCount is 2,
 * so indices 25 and 75 are chosen and the last 20 items get none.
 */
package com.sylaro.socialpyre.type;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class create to determine the views within a stream list that should display advertisments
 * @param <T> Feed entry
 */
public class StreamAdHelper<T> {
    private ArrayList<T> entries = new ArrayList<T>();

    public StreamAdHelper(List<T> items){
        int showPer = 50;
        int adCount = items.size() / showPer;
        for(int i = 0; i < adCount; i++){
            this.entries.add(items.get((i * showPer) + (showPer / 2)));
        }
    }

    /**
     * @param currentItem Feed entry to check
     * @return true if this is an ad feed
     */
    public boolean shouldDisplay(T currentItem){
        // The check uses equals, so any item equal to a chosen one also matches.
        return this.entries.contains(currentItem);
    }
}
