/*
 * Holds one book's entry in a price-reminder list, including its shelf price, reminder price,
 * entry texts, link and time added, and moves it through Android Parcels. writeToParcel and the
 * Parcel constructor must list the thirteen fields in the same order. Comparable ordering depends
 * on add2ShelfTime alone.
 */
package com.torbedor.iReader.bookshelf.item;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class PriceRemindBook implements Parcelable, Comparable {

    public int bookId;
    public String bookName; // 书名
    public String author; // 作者
    public int bookType;
    public int feeUnit;
    public boolean isAsset;
    public String pic; // 封面
    public float price;
    public float remindPrice;
    public String buyStr; // 购买入口文案
    public String readStr; // 阅读入口文案
    public String url;
    public long add2ShelfTime; // 加入时间


    public PriceRemindBook() {

    }

    /**
     * Strings may be null; Parcel writeString and readString carry null through unchanged.
     */
    protected PriceRemindBook(Parcel in) {
        bookId = in.readInt();
        bookName = in.readString();
        author = in.readString();
        bookType = in.readInt();
        feeUnit = in.readInt();
        // Booleans travel as one byte, 1 for true, and any non-zero byte reads back as true.
        isAsset = in.readByte() != 0;
        pic = in.readString();
        price = in.readFloat();
        remindPrice = in.readFloat();
        buyStr = in.readString();
        readStr = in.readString();
        url = in.readString();
        add2ShelfTime = in.readLong();
    }

    public static final Creator<PriceRemindBook> CREATOR = new Creator<PriceRemindBook>() {
        @Override
        public PriceRemindBook createFromParcel(Parcel in) {
            return new PriceRemindBook(in);
        }

        @Override
        public PriceRemindBook[] newArray(int size) {
            return new PriceRemindBook[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bookId);
        dest.writeString(bookName);
        dest.writeString(author);
        dest.writeInt(bookType);
        dest.writeInt(feeUnit);
        dest.writeByte((byte) (isAsset ? 1 : 0));
        dest.writeString(pic);
        dest.writeFloat(price);
        dest.writeFloat(remindPrice);
        dest.writeString(buyStr);
        dest.writeString(readStr);
        dest.writeString(url);
        dest.writeLong(add2ShelfTime);
    }

    @Override
    public int compareTo(@android.support.annotation.NonNull Object o) {
        // Casts the argument, so comparing with any other type throws ClassCastException.
        return compareByAddTime((PriceRemindBook) o);
    }

    // Newest first; compared as longs so large time gaps do not overflow
    public int compareByAddTime(@NonNull PriceRemindBook o) {
        // The arguments are swapped: with this at 200 and o at 100, Long.compare(100, 200) returns
        // -1, so this sorts first.
        return Long.compare(o.add2ShelfTime, add2ShelfTime);
    }
}
