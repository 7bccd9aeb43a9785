/*
 * Holds one entry of an image picker, either an album or a single photo, and passes between
 * Android components as a Parcelable. Each constructor fills a different set of fields. mImageType
 * picks the style that getItemWidth and getItemHeight use to size grid cells from the display
 * width. Only some fields survive parceling, and equality keys on mAlbumId, falling back to the
 * cover URL when that id is 0.
 */
package com.torbedor.iReader.uploadicon;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.StringUtil;

/** 相册 **/
public class Album implements Parcelable {

    public static final int SHOW_ALUME_STYLE = 0;
    public static final int SHOW_PHOTO_STYLE = 1;
    public final static String Object = Album.class.getSimpleName();

    /**
     * Rebuilds an Album by reading the same nine values in the same order that writeToParcel
     * writes them, so changing either side alone shifts every later field. Fields that are not
     * written, such as mPhotoWidth, mPhotoHeight and mMimeType, come back with their defaults.
     */
    public static final Parcelable.Creator<Album> CREATOR = new Creator() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public Object[] newArray(int size) {
            return newAlbumArray(size);
        }

        public Album[] newAlbumArray(int size) {
            return new Album[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        public Album readFromParcel(Parcel in) {
            Album album = new Album();
            album.mId = in.readString();
            album.mAlbumName = in.readString();
            album.mNamePic = in.readString();
            album.mCoverUrl = in.readString();
            album.mNum = in.readInt();
            album.mImageType = in.readInt();
            // The flag and both Uris go through readValue and writeValue, which tag each value
            // with its type, so a null Uri comes back as null.
            album.hasThum = (boolean) in.readValue(getClass().getClassLoader());
            album.uri = (Uri) in.readValue(getClass().getClassLoader());
            album.uri_Thum = (Uri) in.readValue(getClass().getClassLoader());
            return album;
        }
    };
    /**
     * id
     */
    public String mId;
    /**
     * hashCode and equals depend on this id; without one, equals compares mCoverUrl.
     */
    public int mAlbumId;
    public String mAlbumName = "";
    /**
     * 需要渲染的图片张数
     */
    public int mNum = 1;
    /**
     * 需要渲染的图片的width
     */
    public int mPhotoWidth;
    /**
     * 需要渲染的图片的height
     */
    public int mPhotoHeight;
    public int mOrientation = 0;
    public String mCoverUrl;
    public String mNamePic;
    public String mMimeType;
    /**
     * SHOW_ALUME_STYLE 或 SHOW_PHOTO_STYLE
     */
    public int mImageType = 0;
    public boolean hasThum;
    public int mPosition = 0;
    private Uri uri;
    private Uri uri_Thum;
    private int mWidth;
    private int mHeight;

    public Album() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Builds a photo entry from a file, where the cover URL is the picture's address and
     * mAlbumName keeps its default empty string.
     */
    public Album(String imgUrl, String mime_type, String path) {
        this.mCoverUrl = imgUrl;
        this.mMimeType = mime_type;
        this.mNamePic = path;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }


    /**
     * Names that StringUtil.isEmpty rejects are stored as "", so callers can show mAlbumName
     * without a null check. The two constructors below follow the same rule.
     */
    public Album(String albumId, int mAlbumId, String mAlbumName, String mCoverUrl, int mImageType) {
        this.mId = albumId;
        this.mAlbumId = mAlbumId;
        this.mAlbumName = StringUtil.isEmpty(mAlbumName) ? "" : mAlbumName;
        this.mCoverUrl = mCoverUrl;
        this.mImageType = mImageType;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public Album(String mId, String mCoverUrl, String mAlbumName, String mNamePic, int mImageType) {
        this.mId = mId;
        this.mCoverUrl = mCoverUrl;
        this.mAlbumName = StringUtil.isEmpty(mAlbumName) ? "" : mAlbumName;
        this.mNamePic = mNamePic;
        this.mImageType = mImageType;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }


    public Album(String mId, String mCoverUrl, String mAlbumName, String mNamePic, int mImageType, int mPhotoWidth, int mPhotoHeight, String mMimeType) {
        this.mId = mId;
        this.mCoverUrl = mCoverUrl;
        this.mAlbumName = StringUtil.isEmpty(mAlbumName) ? "" : mAlbumName;
        this.mNamePic = mNamePic;
        this.mImageType = mImageType;
        this.mPhotoWidth = mPhotoWidth;
        this.mPhotoHeight = mPhotoHeight;
        this.mMimeType = mMimeType;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Parses mCoverUrl again on each call and stores the result. The uri written to a parcel is
     * therefore whatever this method last produced, or the value read from a parcel, or null.
     */
    public Uri getUri() {
        uri = Uri.parse(mCoverUrl);
        return uri;
    }

    public Uri getUriThum() {
        return uri_Thum;
    }

    public void setUriThum(Uri thum) {
        this.uri_Thum = thum;
    }

    public boolean isPhotoStyle() {
        return mImageType == SHOW_PHOTO_STYLE;
    }

    /**
     * Album cells take a third of the display width and photo cells six twenty-sixths of it. On a
     * 1080-pixel display that is 360 and 6480 / 26 = 249 after integer division. Any mImageType
     * other than SHOW_ALUME_STYLE gets the photo width.
     */
    public int getItemWidth() {
        if (mImageType == SHOW_ALUME_STYLE) {
            return DeviceInfor.DisplayWidth() / 3;
        } else {
            return DeviceInfor.DisplayWidth() * 6 / 26;
        }
    }

    /**
     * On a 1080-pixel display an album cell is 360 × 270 and a photo cell is 249 × 249.
     */
    public int getItemHeight() {
        if (mImageType == SHOW_ALUME_STYLE) {
            // Album cells are 4:3 and photo cells are square, both scaled from the item width.
            return getItemWidth() * 3 / 4;
        } else {
            return getItemWidth();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mId);
        dest.writeString(this.mAlbumName);
        dest.writeString(this.mNamePic);
        dest.writeString(this.mCoverUrl);
        dest.writeInt(this.mNum);
        dest.writeInt(this.mImageType);
        dest.writeValue(hasThum);
        dest.writeValue(uri);
        dest.writeValue(uri_Thum);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        // Equal albums share mAlbumId. Photos and parcel copies carry none, so they share 0 and
        // equals tells them apart by their picture path.
        return mAlbumId;
    }

    /**
     * Albums with ids 5 and 5 are equal whatever their covers. Albums with ids 0 and 0 are equal
     * only when TextUtils.equals matches their cover URLs, and it treats two nulls as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Album))
            return false;
        Album album = (Album) o;
        return mAlbumId == album.mAlbumId && (mAlbumId != 0 || TextUtils.equals(mCoverUrl, album.mCoverUrl));
    }
}
