/*
 * Mutable holder. The map keys are percent keys, and each list holds that key's ideas on this
 * page, while the total counts ideas beyond the page too.
 */
package com.torbedor.iReader.idea.bean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One page of percent ideas, grouped by their percent key, and the total that the server holds.
 */
public class IdeaPageBean {
    private int mTotal;
    private HashMap<Double, ArrayList<TopicIdea>> mIdeaMap = new HashMap<Double, ArrayList<TopicIdea>>();

    public int getTotal() {
        return mTotal;
    }

    public void setTotal(int total) {
        mTotal = total;
    }

    public HashMap<Double, ArrayList<TopicIdea>> getIdeaMap() {
        return mIdeaMap;
    }

    public void setIdeaMap(HashMap<Double, ArrayList<TopicIdea>> ideaMap) {
        // Keeps the given map itself; null replaces the empty default.
        mIdeaMap = ideaMap;
    }
}
