/*
 * Holds one package record and flattens it into a Parcel for the Binder calls in
 * IServiceInterface. writeToParcel, the Parcel constructor and readFromParcel each handle the same
 * eighteen fields in the same order. A field added to one must therefore go into all three at the
 * same position, or every later field is read shifted. CREATOR is what Stub.onTransact uses to
 * rebuild an instance on the receiving side after reading the non-null marker.
 */
package com.evmerel.appstore.openinterface;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 包信息
 */
public class PackageData implements Parcelable {
    public long mId = 0;
    public String mTitleZh = null; // /名称
    public String mTitleEn = null; // /英文名称
    public float mScore = 0; // /评分
    public int mRatersCount = 0; // /评分数
    public String mPackageName = null; // /包名
    public int mVersionCode = -1; // /版本号
    public String mVersionName = null; // /版本号名称
    public String mDownloadUrl = null; // /下载地址
    public long mTotalSize = 0; // /大小
    public String mIconUrl = null; // /图标地址
    public String mPatchStr = null; // /补丁信息
    public int mOffical = -1;
    public String mTarget;
    public int mOriginId;
    public String mModuleId;
    public int mIsUpdate;
    public int mNeedKeepStore;

    /**
     * Leaves each field at its declared default; String fields stay null, which writeString
     * accepts.
     */
    public PackageData() {

    }

    /**
     * Reads in exactly writeToParcel's order; one mismatch shifts every later field.
     */
    public PackageData(Parcel in) {
        mId = in.readLong();
        mTitleZh = in.readString();
        mTitleEn = in.readString();
        mScore = in.readFloat();
        mRatersCount = in.readInt();
        mPackageName = in.readString();
        mVersionCode = in.readInt();
        mVersionName = in.readString();
        mDownloadUrl = in.readString();
        mTotalSize = in.readLong();
        mIconUrl = in.readString();
        mPatchStr = in.readString();
        mOffical = in.readInt();
        mTarget = in.readString();
        mOriginId = in.readInt();
        mModuleId = in.readString();
        mIsUpdate = in.readInt();
        mNeedKeepStore = in.readInt();
    }

    /**
     * flags is not consulted.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mTitleZh);
        dest.writeString(mTitleEn);
        dest.writeFloat(mScore);
        dest.writeInt(mRatersCount);
        dest.writeString(mPackageName);
        dest.writeInt(mVersionCode);
        dest.writeString(mVersionName);
        dest.writeString(mDownloadUrl);
        dest.writeLong(mTotalSize);
        dest.writeString(mIconUrl);
        dest.writeString(mPatchStr);
        dest.writeInt(mOffical);
        dest.writeString(mTarget);
        dest.writeInt(mOriginId);
        dest.writeString(mModuleId);
        dest.writeInt(mIsUpdate);
        dest.writeInt(mNeedKeepStore);
    }

    /**
     * Refills an existing instance using the same read order as the Parcel constructor.
     */
    public void readFromParcel(Parcel src) {
        mId = src.readLong();
        mTitleZh = src.readString();
        mTitleEn = src.readString();
        mScore = src.readFloat();
        mRatersCount = src.readInt();
        mPackageName = src.readString();
        mVersionCode = src.readInt();
        mVersionName = src.readString();
        mDownloadUrl = src.readString();
        mTotalSize = src.readLong();
        mIconUrl = src.readString();
        mPatchStr = src.readString();
        mOffical = src.readInt();
        mTarget = src.readString();
        mOriginId = src.readInt();
        mModuleId = src.readString();
        mIsUpdate = src.readInt();
        mNeedKeepStore = src.readInt();

    }

    public int describeContents() {
        // 0 because no field is a file descriptor.
        return 0;
    }

    /**
     * Parcelable requires this static field; IServiceInterface.Stub calls createFromParcel for
     * goAppDetail, downloadApp and queryPackageStatus.
     */
    public static final Parcelable.Creator<PackageData> CREATOR = new Parcelable.Creator<PackageData>() {
        public PackageData createFromParcel(Parcel in) {
            return new PackageData(in);
        }

        public PackageData[] newArray(int size) {
            // Elements start out null.
            return new PackageData[size];
        }
    };

    public String toString() {
        // Lists every field except mTitleEn, mTarget and mNeedKeepStore, and labels mModuleId as
        // modelId.
        StringBuffer sb = new StringBuffer();
        sb.append(" id ").append(mId).append(" titleZh ").append(mTitleZh).append(" score ").append(mScore).append(" ratersCount ").append(mRatersCount).append(" packageName ").append(mPackageName).append(" versionCode ").append(mVersionCode).append(" versionName ").append(mVersionName).append(" downloadUrl ").append(mDownloadUrl).append(" totalSize ").append(mTotalSize).append(" iconUrl ").append(mIconUrl).append(" patchStr ").append(mPatchStr).append(" offical ").append(mOffical).append(" originId ").append(mOriginId).append(" modelId ").append(mModuleId).append(" isUpdate ").append(mIsUpdate);
        return sb.toString();
    }
}
