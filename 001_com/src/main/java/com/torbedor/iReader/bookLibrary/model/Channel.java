/*
 * Holds one channel's id, name, url, picture, flags and ordering values, and passes them between
 * components as a Parcelable. writeToParcel and the Parcel constructor must handle the same fields
 * in the same order and with the same encodings. mFragmentClient is not written, so it is null
 * after unparcelling. equals and hashCode both use id alone, so channels with equal ids match in
 * sets and maps whatever their other fields hold.
 */
package com.torbedor.iReader.bookLibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.ui.fragment.base.FragmentRecord;

public class Channel implements Parcelable, Cloneable {

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String URL = "url";
    public static final String IS_EDIT = "isEdit";
    public static final String SHOW_NEW_ICON = "showNewIcon";
    public static final String EXT = "ext";
    public static final String SORT_INDEX = "sortIndex";
    public static final String PREFERENCE = "preferenceKey";
    public static final String ISNATIVE = "isNative";
    public static final String PIC = "pic";
    
    public String id;
    public String name;
    public String url;
    public boolean isEditable;
    public FragmentRecord mFragmentClient;
    public boolean showNewIcon;
    public int sortIndex;
    public int preference;
    public boolean isNative;
    public String pic;
    public String ext;

    public Channel() {
    }

    protected Channel(Parcel in) {
        id = in.readString();
        name = in.readString();
        url = in.readString();
        // Booleans are read back in the encoding writeToParcel used: a byte for isEditable and
        // showNewIcon, where any nonzero byte means true, and an int for isNative, where only 1
        // means true.
        isEditable = in.readByte() != 0x00;
        showNewIcon = in.readByte() != 0x00;
        sortIndex = in.readInt();
        preference = in.readInt();
        isNative = in.readInt() == 1 ? true : false;
        pic = in.readString();
        ext = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeByte((byte) (isEditable ? 0x01 : 0x00));
        dest.writeByte((byte) (showNewIcon ? 0x01 : 0x00));
        dest.writeInt(sortIndex);
        dest.writeInt(preference);
        dest.writeInt(isNative ? 1 : 0);
        dest.writeString(pic);
        dest.writeString(ext);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (o instanceof Channel) {
            // Only ids are compared, the same field hashCode uses, so two channels with the same
            // id but different names or urls are equal.
            return ((Channel) o).id.equals(this.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares mFragmentClient and the String
        // fields with the original.
        return  (Channel)super.clone();
    }
}
