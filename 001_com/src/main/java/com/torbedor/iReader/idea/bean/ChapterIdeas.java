/*
 * Holds two chapter → group → count maps. The server map is replaced by setCounts, widened by
 * addChapterIdeas and merge, and overwritten per group by update and applyIdeas; the local map is
 * changed only by updateCount. Two ordered chapter sets record what a response covered, and
 * getChapterIds joins them. The getters hand out the live maps and list, so any change made
 * through them shows here.
 */
package com.torbedor.iReader.idea.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Idea counts of a book per chapter and per group (a paragraph id or a percent key), as the
 * server gave them, with the app's own additions and removals kept apart; and the ideas of the
 * last response with the chapters it covered.
 */
public class ChapterIdeas {
    /**
     * Not final because setCounts swaps it; getCountMap and getChapterIdeaMap both return this
     * same map.
     */
    private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> mCountMap =
            new ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>>();
    private final ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> mLocalCountMap =
            new ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>>();
    private ArrayList<TopicIdea> mIdeas = new ArrayList<TopicIdea>();
    /**
     * TreeSets keep chapter ids in ascending order and hold each id once.
     */
    private final TreeSet<Integer> mCountChapters = new TreeSet<Integer>();
    private final TreeSet<Integer> mDataChapters = new TreeSet<Integer>();

    public void setCounts(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> counts) {
        // Null becomes an empty map, so later calls never meet null; a map that is given is kept
        // itself, not copied.
        mCountMap = counts == null ? new ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>>() : counts;
    }

    public void setIdeas(ArrayList<TopicIdea> ideas) {
        mIdeas = ideas == null ? new ArrayList<TopicIdea>() : ideas;
    }

    public ArrayList<TopicIdea> getIdeas() {
        return mIdeas;
    }

    public void addCountChapter(int chapterId) {
        mCountChapters.add(chapterId);
    }

    public void addDataChapter(int chapterId) {
        mDataChapters.add(chapterId);
    }

    /** The chapters that the response counted or sent ideas for, in order. */
    public ArrayList<Integer> getChapterIds() {
        // The union comes out in ascending order: count chapters {3, 5} and data chapters {5, 7}
        // give [3, 5, 7].
        TreeSet<Integer> all = new TreeSet<Integer>(mCountChapters);
        all.addAll(mDataChapters);
        return new ArrayList<Integer>(all);
    }

    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> getChapterIdeaMap() {
        return mCountMap;
    }

    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> getCountMap() {
        return mCountMap;
    }

    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> getLocalCountMap() {
        return mLocalCountMap;
    }

    public boolean hasChapter(int chapterId) {
        // Only the server map is looked at; local counts alone do not make a chapter present.
        return mCountMap.containsKey(chapterId);
    }

    public void addChapterIdeas(Map<Integer, ConcurrentHashMap<Double, Integer>> chapters) {
        if (chapters != null) {
            // putAll replaces a chapter's whole group map, dropping any groups the incoming map
            // lacks.
            mCountMap.putAll(chapters);
        }
    }

    /** Takes the other's chapter counts over this one's. */
    public void merge(ChapterIdeas other) {
        if (other != null) {
            // Chapters found only in this object stay: this {1, 2} merged with other {2, 3} keeps
            // its own 1 and takes other's 2 and 3.
            mCountMap.putAll(other.mCountMap);
        }
    }

    /** Counts one idea of the app's own in or out of a group. */
    public void updateCount(int chapterId, double groupId, boolean add) {
        ConcurrentHashMap<Double, Integer> groups = mLocalCountMap.get(chapterId);
        if (groups == null) {
            groups = new ConcurrentHashMap<Double, Integer>();
            mLocalCountMap.put(chapterId, groups);
        }
        // A removal from a group that was never counted stores -1, because the missing count
        // starts at 0.
        Integer count = groups.get(groupId);
        groups.put(groupId, (count == null ? 0 : count) + (add ? 1 : -1));
    }

    /** Sets a chapter's group counts to the totals that a full page load found. */
    public void update(int chapterId, HashMap<Double, ArrayList<TopicIdea>> groupIdeas, int total) {
        if (groupIdeas == null) {
            return;
        }
        ConcurrentHashMap<Double, Integer> groups = chapterGroups(chapterId);
        for (Map.Entry<Double, ArrayList<TopicIdea>> entry : groupIdeas.entrySet()) {
            List<TopicIdea> ideas = entry.getValue();
            // With exactly one group, that group's count is the given total; otherwise each group
            // gets its page size. One group of 3 ideas with total 12 stores 12, while two groups
            // of 3 and 4 store 3 and 4. A null list counts as 0.
            groups.put(entry.getKey(), groupIdeas.size() == 1 ? total : (ideas == null ? 0 : ideas.size()));
        }
    }

    /** Sets each group's count of a chapter to the number of ideas held for it, plus extra. */
    public void applyIdeas(int chapterId, HashMap<Double, ArrayList<TopicIdea>> groupIdeas, int extra) {
        if (groupIdeas == null) {
            return;
        }
        ConcurrentHashMap<Double, Integer> groups = chapterGroups(chapterId);
        for (Map.Entry<Double, ArrayList<TopicIdea>> entry : groupIdeas.entrySet()) {
            List<TopicIdea> ideas = entry.getValue();
            // For example, 4 ideas with extra 1 store 5, and a null list stores just extra.
            groups.put(entry.getKey(), (ideas == null ? 0 : ideas.size()) + extra);
        }
    }

    /**
     * Creates the chapter's group map on demand, so update and applyIdeas always have a map to
     * write into.
     */
    private ConcurrentHashMap<Double, Integer> chapterGroups(int chapterId) {
        ConcurrentHashMap<Double, Integer> groups = mCountMap.get(chapterId);
        if (groups == null) {
            groups = new ConcurrentHashMap<Double, Integer>();
            mCountMap.put(chapterId, groups);
        }
        return groups;
    }
}
