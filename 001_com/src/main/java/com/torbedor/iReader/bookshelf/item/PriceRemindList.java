/*
 * Bundles a list of PriceRemindBook entries with a message string so that both travel together in
 * one Android Parcel.
 */
package com.torbedor.iReader.bookshelf.item;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class PriceRemindList implements Parcelable {

    public List<PriceRemindBook> bookLists;
    public String msg;

    public PriceRemindList() {

    }

    protected PriceRemindList(Parcel in) {
        // Rebuilds each element with PriceRemindBook.CREATOR into a new ArrayList; a list written
        // as null comes back null. Must stay before msg to match writeToParcel.
        bookLists = in.createTypedArrayList(PriceRemindBook.CREATOR);
        msg = in.readString();
    }

    public static final Creator<PriceRemindList> CREATOR = new Creator<PriceRemindList>() {
        @Override
        public PriceRemindList createFromParcel(Parcel in) {
            return new PriceRemindList(in);
        }

        @Override
        public PriceRemindList[] newArray(int size) {
            return new PriceRemindList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(bookLists);
        dest.writeString(msg);
    }
}
