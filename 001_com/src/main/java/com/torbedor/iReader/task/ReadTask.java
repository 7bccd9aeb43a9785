/*
 * Holds one book's reading seconds for one account on the date passed to TaskRecord, in two forms:
 * the plain readTime and the encoded encryDuration made by TaskHelper.encode. Constructors either
 * set only the book name and path, or go through fill, which stores the task fields and blanks the
 * name and path. getDuration and parseDurationSeconds convert between the two forms, each falling
 * back to an empty string or zero when its input is missing or unreadable.
 */
package com.torbedor.iReader.task;

import android.text.TextUtils;

import app.reader.helper.ReadConfigHelper;

import java.util.Date;

/**
 * Read Task
 */
public class ReadTask extends TaskRecord {
    public String account;
    public String bookId;
    public int readTime;
    public String format;
    /**
     * TaskHelper.encode of the seconds; setReadTime and setEncryDuration change the two forms
     * independently, so a caller changing one must also set the other.
     */
    public String encryDuration;
    public String displayName;

    public String bookName;
    public String bookPath;
    public String resType;

    public ReadTask() {
    }

    public ReadTask(Date date) {
        super(date);
    }

    public ReadTask(Date date, String name, String path) {
        this(date);
        bookName = name;
        bookPath = path;
    }

    public ReadTask(Date date, String account, String bookId, String resType, String bookType,
            int duration) {
        this(date);
        // Encodes the same duration so the plain and encoded forms start out equal.
        fill(account, bookId, resType, bookType, duration, TaskHelper.encode(duration));
    }

    public ReadTask(Date date, String account, String bookId, String resType, String bookType, int duration, String encryDuration) {
        this(date);
        fill(account, bookId, resType, bookType, duration, encryDuration);
    }

    public void fill(String account, String bookId, String resType, String bookType, int duration, String encryDuration) {
        this.account = account;
        this.bookId = bookId;
        this.resType = resType;
        this.readTime = duration;
        // When ReadConfigHelper treats the book id as empty, the format is stored as an empty
        // string whatever was passed.
        if (ReadConfigHelper.isEmptyValue(bookId)) {
            bookType = "";
        }
        this.format = bookType;
        this.bookName = "";
        this.bookPath = "";
        this.encryDuration = encryDuration;
    }

    public String getDisplayName() {
        // A null or empty display name falls back to the inherited defaultDisplayName().
        return TextUtils.isEmpty(this.displayName) ? defaultDisplayName() : this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setEncryDuration(String encryDuration) {
        this.encryDuration = encryDuration;
    }

    public int getReadTime() {
        return readTime;
    }

    public void setReadTime(int duration) {
        this.readTime = duration;
    }

    public String getBookName() {
        return bookName;
    }

    public String getBookPath() {
        return bookPath;
    }

    public String getDuration() {
        if (TextUtils.isEmpty(encryDuration)) {
            // Without an encoded value the plain seconds are encoded on the fly; zero seconds give
            // an empty string rather than an encoded "0".
            return readTime == 0 ? "" : TaskHelper.encode(readTime);
        }
        return encryDuration;
    }

    public int parseDurationSeconds() {
        int result = 0;
        try {
            // A null encryDuration makes decode throw, and non-digit text makes parseInt throw;
            // both are caught and give 0.
            String value = TaskHelper.decode(encryDuration);
            result = Integer.parseInt(value);
        } catch (Throwable ignore) {
        }
        return result;
    }

    // 阅读播放状态
    public String getResType() {
        return resType;
    }

    @Override
    public String toString() {
        // Stays "null" in the output when decoding fails, so toString never throws on a missing
        // duration.
        String d = "null";
        try {
            d = TaskHelper.decode(encryDuration);
        } catch (Throwable ignore) {
        }
        return "ReadTask{" +
                "mAccount='" + account + '\'' +
                ", mBookId='" + bookId + '\'' +
                ", mReadTime=" + readTime +
                ", mFormat='" + format + '\'' +
                ", mEncryDuration='" + encryDuration + '\'' +
                ", Duration='" + d + '\'' +
                ", mBookName='" + bookName + '\'' +
                ", mBookPath='" + bookPath + '\'' +
                ", mResType='" + resType + '\'' +
                '}';
    }
}
