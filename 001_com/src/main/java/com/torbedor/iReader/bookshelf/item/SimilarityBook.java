/*
 * Carries one book's id, name, author, cover path, position and type through Android Parcels, and
 * declares two string keys and two int value-type codes for callers to share. The Parcel
 * constructor reads the fields in the order writeToParcel writes them: int, three strings, int,
 * int.
 */
package com.torbedor.iReader.bookshelf.item;

import android.os.Parcel;
import android.os.Parcelable;

public class SimilarityBook implements Parcelable {

    // 标识值
    public static final String KEY_SIMILARITY_BOOK_SELECT_ID = "key_similarity_book_select_id";
    public static final String KEY_SIMILARITY_BOOK = "key_similarity_book";

    // 值类型
    public static final int VALUE_TYPE_TOTAL = 1;
    public static final int VALUE_TYPE_SELECT = 2;

    public int bookId;
    public String bookName;
    public String bookAuthor;
    public String bookCoverPath;
    public int position;
    public int bookType;

    public SimilarityBook() {

    }

    public static final Creator<SimilarityBook> CREATOR = new Creator<SimilarityBook>() {
        @Override
        public SimilarityBook createFromParcel(Parcel in) {
            return new SimilarityBook(in);
        }

        @Override
        public SimilarityBook[] newArray(int size) {
            return new SimilarityBook[size];
        }
    };

    /**
     * Changing this order without changing writeToParcel the same way makes later fields read the
     * wrong values; position and bookType, both ints, would swap without any error.
     */
    protected SimilarityBook(Parcel in) {
        bookId = in.readInt();
        bookName = in.readString();
        bookAuthor = in.readString();
        bookCoverPath = in.readString();
        position = in.readInt();
        bookType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bookId);
        dest.writeString(bookName);
        dest.writeString(bookAuthor);
        dest.writeString(bookCoverPath);
        dest.writeInt(position);
        dest.writeInt(bookType);
    }

}
