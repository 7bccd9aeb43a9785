/*
 * Mutable holder for one page; setIdeas keeps the given list itself and accepts null, replacing
 * the empty default list.
 */
package com.torbedor.iReader.idea.bean;

import java.util.ArrayList;

/**
 * One page of a paragraph's ideas and the total that the server holds for it.
 */
public class IdeaPage {
    /**
     * The server's count, which may exceed the number of ideas held on this page.
     */
    private int mTotal;
    private ArrayList<TopicIdea> mIdeas = new ArrayList<TopicIdea>();

    public int getTotal() {
        return mTotal;
    }

    public void setTotal(int total) {
        mTotal = total;
    }

    public ArrayList<TopicIdea> getIdeas() {
        return mIdeas;
    }

    public void setIdeas(ArrayList<TopicIdea> ideas) {
        mIdeas = ideas;
    }
}
