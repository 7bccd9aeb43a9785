/*
 * Carries a book's id, name, publisher, category and author JSON between Android components as a
 * Parcelable. It writes and reads its seven fields in one fixed order.
 */
package com.torbedor.iReader.plugin.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.Predicate;

public class BookExtraInfo implements Parcelable {
    public int bookId;
    public String bookName;
    public int publisherId;
    public String publisher;
    public int categoryId;
    public String categoryName;
    public String authorJson;

    public BookExtraInfo(int bookId, String bookName, int publisherId, String publisher, int categoryId, String categoryName, String authorJson) {
        this.bookId = bookId;
        this.bookName = bookName;
        this.publisherId = publisherId;
        this.publisher = publisher;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.authorJson = authorJson;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Field order here is the wire format, since the Parcel constructor reads the same seven
     * values in the same order. Adding or reordering a field must change both places together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.bookId);
        dest.writeString(this.bookName);
        dest.writeInt(this.publisherId);
        dest.writeString(this.publisher);
        dest.writeInt(this.categoryId);
        dest.writeString(this.categoryName);
        dest.writeString(this.authorJson);
    }

    /**
     * Reads the values back in write order, and a string written as null comes back null.
     */
    protected BookExtraInfo(Parcel in) {
        this.bookId = in.readInt();
        this.bookName = in.readString();
        this.publisherId = in.readInt();
        this.publisher = in.readString();
        this.categoryId = in.readInt();
        this.categoryName = in.readString();
        this.authorJson = in.readString();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Android's Parcel code uses this to rebuild single instances and typed arrays. newArray
     * returns an array of nulls of the requested size.
     */
    public static final Creator<BookExtraInfo> CREATOR = new Creator<BookExtraInfo>() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public BookExtraInfo createFromParcel(Parcel source) {
            return new BookExtraInfo(source);
        }

        @Override
        public BookExtraInfo[] newArray(int size) {
            return new BookExtraInfo[size];
        }
    };
}
