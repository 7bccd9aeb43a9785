/*
 * Holds the id, name, author and cover picture of a book inserted into editor text, and moves them
 * across a Parcel. writeToParcel and the Parcel constructor must keep the same field order:
 * bookId, bookName, author, pic.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

//数据封装书籍数据
public class BookInsertInfo implements Parcelable {
    //书籍id
    public int bookId;
    //书名
    public String bookName;
    //作者
    public String author;
    //书籍对应的图片
    public String pic;

    public BookInsertInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bookId);
        dest.writeString(bookName);
        dest.writeString(author);
        dest.writeString(pic);
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Reordering either side would
     * misassign the strings.
     */
    protected BookInsertInfo(Parcel in) {
        bookId = in.readInt();
        bookName = in.readString();
        author = in.readString();
        pic = in.readString();
    }

    /**
     * Android uses this to rebuild instances from a Parcel, for example via createTypedArrayList
     * in ParserResultInfo.
     */
    public static final Parcelable.Creator<BookInsertInfo> CREATOR = new Parcelable.Creator<BookInsertInfo>() {
        @Override
        public BookInsertInfo createFromParcel(Parcel source) {
            return new BookInsertInfo(source);
        }

        @Override
        public BookInsertInfo[] newArray(int size) {
            return new BookInsertInfo[size];
        }
    };
}
