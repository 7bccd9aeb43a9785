/*
 * A plain data holder with public fields that the book-list views fill and read; it has no
 * behaviour of its own.
 */
package com.torbedor.iReader.online.ui.booklist;

/**
 * One book list as the book-list screens and the add-to-list dialog show it: name, author, cover,
 * counts, tags, and (in the channel list) the class it is listed under.
 */
public class BookListItem {
    /**
     * Kept as a string, unlike the int id that BookListActionListener.onSuccess passes.
     */
    public String id;
    public String name;
    public String description;
    public String cover;
    public String type;
    public String createTime;
    public String updateTime;
    public String createBy;
    public String userNick;
    public String userName;
    public int userLevel;
    public int commentNum;
    public int count;
    public int favNum;
    public int likeCount;
    /**
     * Starts empty rather than null, so views can show it without a null check.
     */
    public String tagText = "";
    /** The list already holds the book being added. */
    public boolean isContain;
    /** In "my book lists": when it was collected, and "public"/"private". */
    public String favoriteTime;
    /**
     * Kept as the string that was received, not as a boolean.
     */
    public String isPublic;
    public String classId;
    public String className;
    public String hasMore;
    public int total;
    public int size;
}
