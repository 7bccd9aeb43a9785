/*
 * Carries one book's shelf-add details (id, price, fee unit, asset flag, time, current price and
 * reminder-tag flag) as an Android Parcelable, so it can travel in an Intent or across Binder.
 * Values go in through the constructors or the two setters and go out through writeToParcel.
 * CREATOR rebuilds the object by calling the Parcel constructor, so that constructor and
 * writeToParcel must keep the same field order.
 */
package com.torbedor.iReader.bookshelf.item;

import android.os.Parcel;
import android.os.Parcelable;

public class AddShelfBookInfo implements Parcelable {
    public int bookId;
    public float price;
    public int feeUnit;
    public long time;
    public boolean isAsset;
    public float curPrice;
    /**
     * Defaults to true, so objects built by the no-arg or five-argument constructor, or updated
     * only through setBookInfo, keep the tag allowed; curPrice likewise stays 0 on a fresh object.
     */
    public boolean isCanShowRemindTag = true;

    public AddShelfBookInfo() {
    }

    public AddShelfBookInfo(int bookId, float price, int feeUnit, boolean isAsset, long time) {
        this.bookId = bookId;
        this.price = price;
        this.feeUnit = feeUnit;
        this.isAsset = isAsset;
        this.time = time;
    }

    public AddShelfBookInfo(int bookId, float price, int feeUnit, boolean isAsset, long time, float curPrice, boolean isCanShowRemindTag) {
        this.bookId = bookId;
        this.price = price;
        this.feeUnit = feeUnit;
        this.isAsset = isAsset;
        this.time = time;
        this.curPrice = curPrice;
        this.isCanShowRemindTag = isCanShowRemindTag;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: int, float, int, byte, long,
     * float, byte. Reordering either side shifts every later value. Any non-zero byte becomes
     * true.
     */
    protected AddShelfBookInfo(Parcel in) {
        bookId = in.readInt();
        price = in.readFloat();
        feeUnit = in.readInt();
        isAsset = in.readByte() != 0;
        time = in.readLong();
        curPrice = in.readFloat();
        isCanShowRemindTag = in.readByte() != 0;
    }

    /**
     * Leaves curPrice and isCanShowRemindTag at their current values.
     */
    public void setBookInfo(int bookId, float price, int feeUnit, boolean isAsset, long time) {
        this.bookId = bookId;
        this.price = price;
        this.feeUnit = feeUnit;
        this.isAsset = isAsset;
        this.time = time;
    }

    public void setBookInfoWithCurPrice(int bookId, float price, int feeUnit, boolean isAsset, long time, float curPrice, boolean isCanShowRemindTag) {
        this.bookId = bookId;
        this.price = price;
        this.feeUnit = feeUnit;
        this.isAsset = isAsset;
        this.time = time;
        this.curPrice = curPrice;
        this.isCanShowRemindTag = isCanShowRemindTag;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bookId);
        dest.writeFloat(price);
        dest.writeInt(feeUnit);
        dest.writeByte((byte) (isAsset ? 1 : 0));
        dest.writeLong(time);
        dest.writeFloat(curPrice);
        dest.writeByte((byte) (isCanShowRemindTag ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AddShelfBookInfo> CREATOR = new Parcelable.Creator<AddShelfBookInfo>() {
        @Override
        public AddShelfBookInfo createFromParcel(Parcel in) {
            return new AddShelfBookInfo(in);
        }

        @Override
        public AddShelfBookInfo[] newArray(int size) {
            return new AddShelfBookInfo[size];
        }
    };

}
