/*
 * Collects the result of parsing editor content: plain text, the books and images found as spans,
 * and a draft extension. addBook and addImg create their lists on first use. The two formatting
 * methods turn those lists into comma-separated strings, and the object moves across a Parcel in a
 * fixed field order.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import editor.span.BookInsertSpan;
import editor.span.ImageInsertSpan;

import java.util.ArrayList;
import java.util.List;

//编辑解析数据
public class ParserResultInfo implements Parcelable {
    //上传的文本数据
    public String content = "";
    //方便拼接字符串
    public StringBuilder contentBuilder = new StringBuilder();
    //保存需要插入的书籍信息
    public List<BookInsertInfo> bookList = null;
    //保存需要插入的图片信息
    public List<ImgInsertInfo> picList = null;
    /**
     * This is written and read last in the Parcel.
     */
    public String draftExt;

    /**
     * Returns "" when there are no books. Otherwise it joins "B" plus each id with commas; for
     * example, ids 12 and 40 give "B12,B40".
     */
    public String getBooksFormated() {
        String books = "";
        if (bookList != null && bookList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (BookInsertInfo b : bookList) {
                // A comma goes before every entry except the first, so no trailing comma is left.
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append("B");
                sb.append(b.bookId);
            }
            books = sb.toString();
        }
        return books;
    }

    /**
     * Joins each image's saveImgurl with commas in insertion order, and returns "" when there are
     * no images.
     */
    public String getImgsFormated() {
        String imgs = "";
        if (picList != null && picList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (ImgInsertInfo b : picList) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(b.saveImgurl);
            }
            imgs = sb.toString();
        }
        return imgs;
    }

    /**
     * Returns the new list size, which is the book's 1-based position, or -1 when the span or its
     * info is null or bookId is not positive. Rejected books are not stored.
     */
    public int addBook(BookInsertSpan bookSpan) {
        if (bookSpan != null && bookSpan.getBookInfo() != null) {
            if (bookSpan.getBookInfo().bookId <= 0) {
                return -1;
            }
            if (bookList == null) {
                bookList = new ArrayList<BookInsertInfo>();
            }
            bookList.add(bookSpan.getBookInfo());
            return bookList.size();
        }
        return -1;
    }

    /**
     * Like addBook but with no id check. Any non-null info is appended, and the new size is
     * returned.
     */
    public int addImg(ImageInsertSpan imgSpan) {
        if (imgSpan != null && imgSpan.getImgInsertInfo() != null) {
            if (picList == null) {
                picList = new ArrayList<ImgInsertInfo>();
            }
            picList.add(imgSpan.getImgInsertInfo());
            return picList.size();
        }
        return -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.content);
        // The StringBuilder goes through Java serialization, because Parcel has no typed writer
        // for it. The read side casts it back.
        dest.writeSerializable(this.contentBuilder);
        dest.writeTypedList(this.bookList);
        dest.writeTypedList(this.picList);
        dest.writeString(this.draftExt);
    }

    public ParserResultInfo() {
    }

    protected ParserResultInfo(Parcel in) {
        this.content = in.readString();
        this.contentBuilder = (StringBuilder) in.readSerializable();
        // A list that was null when written comes back as null, so the lazy creation in addBook
        // and addImg still applies after unparceling.
        this.bookList = in.createTypedArrayList(BookInsertInfo.CREATOR);
        this.picList = in.createTypedArrayList(ImgInsertInfo.CREATOR);
        this.draftExt = in.readString();
    }

    public static final Parcelable.Creator<ParserResultInfo> CREATOR = new Parcelable.Creator<ParserResultInfo>() {
        @Override
        public ParserResultInfo createFromParcel(Parcel source) {
            return new ParserResultInfo(source);
        }

        @Override
        public ParserResultInfo[] newArray(int size) {
            return new ParserResultInfo[size];
        }
    };
}
