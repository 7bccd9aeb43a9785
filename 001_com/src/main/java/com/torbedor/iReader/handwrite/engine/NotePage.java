/*
 * Models one note page as Parcelable state: its size, a background colour or picture, one content
 * picture, and a list of further pictures. Each picture is a PicInfo with a rectangle, an optional
 * bitmap and optional text styling. Removing or replacing a picture that has a resName puts it on
 * mDeletedPicRes, and re-adding a picture with the same md5 takes it back off. Most mutators set
 * mHasChanged, and nothing but setHasChanged resets it. NotePage, PicInfo and TextInfo each write
 * and read their parcel fields in one fixed order; convertCoord and byteCountOf are standalone
 * helpers over PicInfo.
 */
package com.torbedor.iReader.handwrite.engine;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class NotePage implements Parcelable {


    public int mPageNum;
    public String mPageName;
    public String mResName;
    private int mWidth;
    private int mHeight;
    /**
     * Defaults to white. setBGColor also drops any background picture.
     */
    private int mBGColor = Color.WHITE;
    private PicInfo mBackground;

    private boolean mHasChanged;

    private PicInfo mContent;

    private List<PicInfo> mPics;

    // 已删除的实际资源，包括内容及子内容
    private List<PicInfo> mDeletedPicRes;

    private long mCreateTime;

    public NotePage() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Moving one field in either
     * place shifts every later read.
     */
    protected NotePage(Parcel in) {
        mPageName = in.readString();
        mPageNum = in.readInt();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mBGColor = in.readInt();
        mBackground = in.readParcelable(PicInfo.class.getClassLoader());
        mContent = in.readParcelable(PicInfo.class.getClassLoader());
        mPics = in.createTypedArrayList(PicInfo.CREATOR);
        mDeletedPicRes = in.createTypedArrayList(PicInfo.CREATOR);
        mHasChanged = in.readByte() != 0;
        mResName = in.readString();
        mCreateTime = in.readLong();
    }

    public static final Creator<NotePage> CREATOR = new Creator<NotePage>() {
        @Override
        public NotePage createFromParcel(Parcel in) {
            return new NotePage(in);
        }

        @Override
        public NotePage[] newArray(int size) {
            return new NotePage[size];
        }
    };

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int mWidth) {
        // Only a real change marks the page dirty, so setting the same width twice leaves
        // mHasChanged as it was.
        if (this.mWidth != mWidth) {
            this.mWidth = mWidth;
            mHasChanged = true;
        }
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int mHeight) {
        if (this.mHeight != mHeight) {
            this.mHeight = mHeight;
            mHasChanged = true;
        }
    }

    public int getBGColor() {
        return mBGColor;
    }

    public PicInfo getBackground() {
        return mBackground;
    }

    /**
     * Unlike the size setters, neither this nor setBackground touches mHasChanged.
     */
    public void setBGColor(int bgColor) {
        mBGColor = bgColor;
        mBackground = null;
    }

    public void setBackground(PicInfo bg) {
        mBackground = bg;
    }

    public PicInfo getContent() {
        return mContent;
    }

    /**
     * The replaced content goes onto the deleted list only if its md5 differs from the new one and
     * it has a resName. When content is already set, the new content must be non-null, because its
     * md5 is compared.
     */
    public void setContent(PicInfo content) {
        mHasChanged = true;
        if (mContent != null) {
            if (!mContent.md5.equals(content.md5)) {
                if (!TextUtils.isEmpty(mContent.resName)) {
                    if (mDeletedPicRes == null) {
                        mDeletedPicRes = new ArrayList<>();
                    }
                    mDeletedPicRes.add(mContent);
                }
            }
        }
        mContent = content;
    }

    public void addPic(PicInfo pic) {
        if (pic == null) {
            return;
        }
        if (mPics == null) {
            mPics = new ArrayList<>();
        }
        // PicInfo equality is by id, so this finds an earlier picture with the same id. If its md5
        // differs, the old picture is removed and, when it has a resName, recorded as deleted.
        int index = mPics.indexOf(pic);
        if (index != -1) {
            PicInfo old = mPics.get(index);
            if (!old.md5.equals(pic.md5)) {
                removePic(old);
            }
        }
        // A deleted resource whose md5 matches the new picture is taken back, because the page
        // uses it again.
        Iterator<PicInfo> iterator = mDeletedPicRes == null ? null : mDeletedPicRes.iterator();
        while (iterator != null && iterator.hasNext()) {
            PicInfo res = iterator.next();
            if (res.md5.equals(pic.md5)) {
                iterator.remove();
            }
        }
        // Removing and then adding replaces an instance with an equal id and moves it to the end.
        // For example, [A, B] plus a new A with a different md5 ends as [B, A'], with the old A on
        // the deleted list if it had a resName.
        mPics.remove(pic);
        mPics.add(pic);
        mHasChanged = true;
    }

    public void removePic(PicInfo pic) {
        if (pic == null) {
            return;
        }
        if (mPics != null) {
            mPics.remove(pic);
        }
        // Pictures without a resName are dropped without being recorded.
        if (!TextUtils.isEmpty(pic.resName)) {
            if (mDeletedPicRes == null) {
                mDeletedPicRes = new ArrayList<>();
            }
            mDeletedPicRes.add(pic);
        }
        mHasChanged = true;
    }

    /**
     * 断开pic引用关系
     */
    public List<PicInfo> detachPics() {
        // The caller gets the same list object the page held. Its pictures stay in it even though
        // those with a resName are now also listed as deleted.
        List<PicInfo> pics = mPics;
        if (mPics != null) {
            for (PicInfo info : mPics) {
                if (!TextUtils.isEmpty(info.resName)) {
                    if (mDeletedPicRes == null) {
                        mDeletedPicRes = new ArrayList<>();
                    }
                    mDeletedPicRes.add(info);
                }
            }
            mPics = null;
            // The page is marked changed only when there was a list to detach.
            mHasChanged = true;
        }
        return pics;
    }

    public List<PicInfo> getPics() {
        return mPics;
    }

    public List<PicInfo> getDeletedPicRes() {
        return mDeletedPicRes;
    }

    /**
     * 清除所有内容
     */
    public void clearContent() {
        // The content is recorded first, and then detachPics records the pictures, so one call
        // puts both on the deleted list.
        if (mContent != null && !TextUtils.isEmpty(mContent.resName)) {
            if (mDeletedPicRes == null) {
                mDeletedPicRes = new ArrayList<>();
            }
            mDeletedPicRes.add(mContent);
        }
        mContent = null;
        detachPics();
        mHasChanged = true;
    }

    public boolean isHasChanged() {
        return mHasChanged;
    }

    public void setHasChanged(boolean hasChanged) {
        mHasChanged = hasChanged;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(long createTime) {
        mCreateTime = createTime;
    }

    /**
     * Rewrites the rectangle in place from pic.coordOri to newOri, using the page sizes w and h to
     * mirror axes. With w 100 and h 200, (10,20,30,60) converted from 0 to 1 becomes left 20, top
     * 70, right 60, bottom 90, and converting from 1 back to 0 restores it. Moving between 0 and 1
     * or 2 swaps width and height, while 1 and 2 convert with the same formula and keep them.
     * Values outside 0 to 2 leave the coordinates as they are but still store newOri.
     */
    public static void convertCoord(int w, int h, PicInfo pic, int newOri) {
        if (pic.coordOri == newOri) {
            return;
        }
        int left = pic.left, top = pic.top, right = pic.right, bottom = pic.bottom;
        switch (newOri) {
            case 0:
                if (pic.coordOri == 1) {
                    pic.left = w - bottom;
                    pic.top = left;
                    pic.right = w - top;
                    pic.bottom = right;
                } else if (pic.coordOri == 2) {
                    pic.left = top;
                    pic.top = h - right;
                    pic.right = bottom;
                    pic.bottom = h - left;
                }
                break;
            case 1:
                if (pic.coordOri == 0) {
                    pic.left = top;
                    pic.top = w - right;
                    pic.right = bottom;
                    pic.bottom = w - left;
                } else if (pic.coordOri == 2) {
                    pic.left = h - right;
                    pic.top = w - bottom;
                    pic.right = h - left;
                    pic.bottom = w - top;
                }
                break;
            case 2:
                if (pic.coordOri == 0) {
                    pic.left = h - bottom;
                    pic.top = left;
                    pic.right = h - top;
                    pic.bottom = right;
                } else if (pic.coordOri == 1) {
                    pic.left = h - right;
                    pic.top = w - bottom;
                    pic.right = h - left;
                    pic.bottom = w - top;
                }
                break;
        }
        pic.coordOri = newOri;
    }

    /**
     * 计算占用的内存
     */
    public static int byteCountOf(List<PicInfo> pics) {
        // Sums getByteCount over the bitmaps present and skips pictures without one. Two 100 by
        // 100 ARGB_8888 bitmaps take 40000 bytes each, 80000 in all. The total is an int.
        if (pics == null || pics.isEmpty()) {
            return 0;
        }
        int byteCount = 0;
        for (int i = 0, size = pics.size(); i < size; i++) {
            PicInfo pic = pics.get(i);
            if (pic.bitmap != null) {
                byteCount += pic.bitmap.getByteCount();
            }
        }
        return byteCount;
    }

    /**
     * The rectangle is in the orientation named by coordOri. Identity for equals and hashCode is
     * the id alone, so two pictures with the same id match even with different md5 or bitmap.
     */
    public static class PicInfo implements Parcelable {
        public long id;
        public int left, top, right, bottom;
        public int coordOri;
        public Bitmap bitmap;
        public TextInfo textInfo;
        public int picOri;
        public String md5;
        public String resName;

        public boolean hasTextInfo() {
            return textInfo != null;
        }

        /**
         * A shallow copy: bitmap and textInfo are shared with the source, not duplicated. A null
         * source leaves this object unchanged.
         */
        public void copyFrom(PicInfo pic) {
            if (pic == null) {
                return;
            }
            id = pic.id;
            md5 = pic.md5;
            left = pic.left;
            top = pic.top;
            right = pic.right;
            bottom = pic.bottom;
            bitmap = pic.bitmap;
            textInfo = pic.textInfo;
            resName = pic.resName;
            picOri = pic.picOri;
            coordOri = pic.coordOri;
        }

        public int getWidth() {
            return right - left;
        }

        public int getHeight() {
            return bottom - top;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PicInfo picInfo = (PicInfo) o;
            return id == picInfo.id;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int the same way Long.hashCode does, which keeps it
            // consistent with equals.
            return (int) (id ^ (id >>> 32));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order here must match the Parcel constructor below, field for field.
            dest.writeLong(this.id);
            dest.writeString(this.md5);
            dest.writeInt(this.left);
            dest.writeInt(this.top);
            dest.writeInt(this.right);
            dest.writeInt(this.bottom);
            dest.writeParcelable(this.bitmap, flags);
            dest.writeParcelable(this.textInfo, flags);
            dest.writeString(this.resName);
            dest.writeInt(this.picOri);
            dest.writeInt(this.coordOri);
        }

        public PicInfo() {
        }

        protected PicInfo(Parcel in) {
            this.id = in.readLong();
            this.md5 = in.readString();
            this.left = in.readInt();
            this.top = in.readInt();
            this.right = in.readInt();
            this.bottom = in.readInt();
            this.bitmap = in.readParcelable(Bitmap.class.getClassLoader());
            this.textInfo = in.readParcelable(TextInfo.class.getClassLoader());
            this.resName = in.readString();
            this.picOri = in.readInt();
            this.coordOri = in.readInt();
        }

        public static final Creator<PicInfo> CREATOR = new Creator<PicInfo>() {
            @Override
            public PicInfo createFromParcel(Parcel source) {
                return new PicInfo(source);
            }

            @Override
            public PicInfo[] newArray(int size) {
                return new PicInfo[size];
            }
        };
    }

    /**
     * Text styling carried by a picture. The parcel order puts color before fontSize, and the
     * constructor must read them in that same order.
     */
    public static class TextInfo implements Parcelable {
        public String text;
        public float fontSize;
        public int color;
        public int gravity;
        public float lineHeight;
        public float lineSpacing;
        public float lineSpacingExtra;
        public int paddingLeft;
        public int paddingRight;
        public int paddingTop;
        public int paddingBottom;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.text);
            dest.writeInt(this.color);
            dest.writeFloat(this.fontSize);
            dest.writeFloat(this.lineSpacing);
            dest.writeFloat(this.lineSpacingExtra);
            dest.writeFloat(this.lineHeight);
            dest.writeInt(this.gravity);
            dest.writeInt(this.paddingLeft);
            dest.writeInt(this.paddingRight);
            dest.writeInt(this.paddingTop);
            dest.writeInt(this.paddingBottom);
        }

        public TextInfo() {
        }

        protected TextInfo(Parcel in) {
            this.text = in.readString();
            this.color = in.readInt();
            this.fontSize = in.readFloat();
            this.lineSpacing = in.readFloat();
            this.lineSpacingExtra = in.readFloat();
            this.lineHeight = in.readFloat();
            this.gravity = in.readInt();
            this.paddingLeft = in.readInt();
            this.paddingRight = in.readInt();
            this.paddingTop = in.readInt();
            this.paddingBottom = in.readInt();
        }

        public static final Creator<TextInfo> CREATOR = new Creator<TextInfo>() {
            @Override
            public TextInfo createFromParcel(Parcel source) {
                return new TextInfo(source);
            }

            @Override
            public TextInfo[] newArray(int size) {
                return new TextInfo[size];
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NotePage notePage = (NotePage) o;
        // From KITKAT on, pages match on both number and name. On older releases only an equal,
        // non-null name counts, and hashCode follows the same split so equal pages hash alike.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return mPageNum == notePage.mPageNum &&
                    Objects.equals(mPageName, notePage.mPageName);
        } else {
            return mPageName != null && mPageName.equals(notePage.mPageName);
        }
    }

    @Override
    public int hashCode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Objects.hash(mPageName, mPageNum);
        } else {
            return mPageName.hashCode();
        }
    }

    @Override
    public String toString() {
        // For example, a page named p with number 3 gives p_3.
        return mPageName + "_" + mPageNum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mPageName);
        dest.writeInt(this.mPageNum);
        dest.writeInt(this.mWidth);
        dest.writeInt(this.mHeight);
        dest.writeInt(this.mBGColor);
        dest.writeParcelable(this.mBackground, flags);
        dest.writeParcelable(this.mContent, flags);
        dest.writeTypedList(this.mPics);
        dest.writeTypedList(this.mDeletedPicRes);
        // The changed flag is written as one byte, 1 for true and 0 for false.
        dest.writeByte(this.mHasChanged ? (byte) 1 : (byte) 0);
        dest.writeString(this.mResName);
        dest.writeLong(this.mCreateTime);
    }
}
