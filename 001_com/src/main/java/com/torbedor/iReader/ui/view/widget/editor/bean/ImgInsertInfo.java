/*
 * Carries an image inserted in the editor: its local file path, a circle id, the display and save
 * URLs, and pixel size. The Parcel order is showImgurl, saveImgurl, width, height, mLocalPath,
 * mCircleId, which differs from declaration order, and both sides must keep it.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.tools.StringUtil;

//数据封装图片内容
public class ImgInsertInfo implements Parcelable {
    //文件本地路径
    public String  mLocalPath;
    //圈子id
    public String mCircleId;



    //显示图片
    public String showImgurl;
    //保存图片
    public String saveImgurl;
    //图片的宽
    public int width;
    //图片的高
    public int height;

    public ImgInsertInfo() {
    }

    /**
     * True only when both the display and save URLs are non-empty. A local path alone does not
     * count.
     */
    public boolean hasImageUrls(){
        return !StringUtil.isEmpty(showImgurl) &&!StringUtil.isEmpty(saveImgurl);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.showImgurl);
        dest.writeString(this.saveImgurl);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.mLocalPath);
        dest.writeString(this.mCircleId);
    }

    /**
     * This follows the write order, not the field declaration order. The two local strings come
     * last.
     */
    protected ImgInsertInfo(Parcel in) {
        this.showImgurl = in.readString();
        this.saveImgurl = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.mLocalPath = in.readString();
        this.mCircleId = in.readString();
    }

    public static final Parcelable.Creator<ImgInsertInfo> CREATOR = new Parcelable.Creator<ImgInsertInfo>() {
        @Override
        public ImgInsertInfo createFromParcel(Parcel source) {
            return new ImgInsertInfo(source);
        }

        @Override
        public ImgInsertInfo[] newArray(int size) {
            return new ImgInsertInfo[size];
        }
    };
}
