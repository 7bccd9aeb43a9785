/*
 * Public-field record filled from the server schedule; the times are longs, and the chapters are
 * kept as the raw string.
 */
package com.torbedor.iReader.dorsalor;

/** One scheduled chapter-end ad of a book, as the server describes it (see ChapterAdvHelper.parseSchedule). */
public class DorsaLorInfo {
    /**
     * The book id is a String, while the other ids are ints.
     */
    public String bookId;
    public int scheduleId;
    public int scheduleVersion;
    /** Lower values win; ties go to the higher weight. */
    public int priority;
    /**
     * Breaks priority ties: between two ads of priority 1, weight 5 beats weight 3.
     */
    public int weight;
    public int adId;
    public String adType;
    public int chapterType;
    public String chapters;
    public int actionType;
    public String actionUrl;
    public long startTime;
    public long endTime;
    public long timestamp;
    /** How often the ad may show in all, and in one session; 0 means no limit. */
    public int showTimes;
    public int sessionNum;
    public String source;
}
