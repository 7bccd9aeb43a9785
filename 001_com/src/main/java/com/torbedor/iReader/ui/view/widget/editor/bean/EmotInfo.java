/*
 * Describes one sticker, whose fields are filled by fastjson from the server or loaded by the DAO,
 * and moves it across a Parcel. pack_id links the sticker to EmotPackInfo.id and is stamped by
 * EmotPackManager.saveStickers, not taken from the server. Reading and writing must follow the
 * same field order.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

//贴图信息
public class EmotInfo implements Parcelable {
    //贴图id
    public int id;
    //贴图名
    public String name;
    //贴图排序
    public int order;
    ///贴图对应的url
    public String sticker_url;
    //贴图样式
    public int style;
    //行
    public int row;
    //贴图的文字表示
    public String sticker_str;
    //贴图更新时间
    public long updated_time;
    //贴图对应主题包id
    public int pack_id;
    //贴图是否有效
    public int valid;


    public EmotInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.order);
        dest.writeString(this.sticker_url);
        dest.writeInt(this.style);
        dest.writeInt(this.row);
        dest.writeString(this.sticker_str);
        dest.writeLong(this.updated_time);
        dest.writeInt(this.pack_id);
        dest.writeInt(this.valid);
    }

    /**
     * The read order must match writeToParcel field for field, including readLong for
     * updated_time. A mismatch would shift every later value.
     */
    protected EmotInfo(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.order = in.readInt();
        this.sticker_url = in.readString();
        this.style = in.readInt();
        this.row = in.readInt();
        this.sticker_str = in.readString();
        this.updated_time = in.readLong();
        this.pack_id = in.readInt();
        this.valid = in.readInt();
    }

    /**
     * EmotPackInfo uses this creator to rebuild its sticker_info list.
     */
    public static final Creator<EmotInfo> CREATOR = new Creator<EmotInfo>() {
        @Override
        public EmotInfo createFromParcel(Parcel source) {
            return new EmotInfo(source);
        }

        @Override
        public EmotInfo[] newArray(int size) {
            return new EmotInfo[size];
        }
    };
}
