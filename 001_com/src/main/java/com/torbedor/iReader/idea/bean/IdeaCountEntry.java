/*
 * Mutable public fields and no logic; bookId and chapterId place the row, and num holds its count.
 */
package com.torbedor.iReader.idea.bean;

/**
 * A row of the server idea count table: how many ideas a group (a paragraph id or a percent key)
 * of a chapter holds, and whether the group is a percent one.
 */
public class IdeaCountEntry {
    public int bookId;
    public int chapterId;
    public double groupId;
    public boolean percent;
    public int num;
}
