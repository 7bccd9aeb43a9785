/*
 * Describes one sticker pack with its layout, pricing, ownership and stickers, and moves it across
 * a Parcel. EmotPackManager treats is_free of 0 as a paid pack needing an ownership check, sets
 * own from the server or to 1 on purchase, and sends the largest updated_time as the sync
 * timestamp. Fields are written and read in one fixed order, with the sticker list nested via
 * EmotInfo.CREATOR.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

//主题包信息
public class EmotPackInfo implements Parcelable {
    //主题id
    public int id;
    //主题名
    public String name;
    //支持的入口
    public String support_entrace;
    //主题类型
    public int type;
    //主题包路径
    public String pack_url;
    //显示的宽
    public int show_width;
    //显示的高
    public int show_height;
    //编辑的宽
    public int edit_width;
    //编辑的高
    public int edit_height;
    //主题行数
    public int row;
    //主题列数；
    public int col;
    //排序
    public int order;
    //主题图片
    public String icon;
    //主题描述
    public String desc1;
    public String desc2;
    //基础价格
    public String base_price;
    //金额
    public String amount;
    //免费与否

    public int is_free;
    //是否购买
    public int own;
    //贴图信息
    public List<EmotInfo> sticker_info;
    //更新时间
    public long updated_time;

    public EmotPackInfo() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.support_entrace);
        dest.writeInt(this.type);
        dest.writeString(this.pack_url);
        dest.writeInt(this.show_width);
        dest.writeInt(this.show_height);
        dest.writeInt(this.edit_width);
        dest.writeInt(this.edit_height);
        dest.writeInt(this.row);
        dest.writeInt(this.col);
        dest.writeInt(this.order);
        dest.writeString(this.icon);
        dest.writeString(this.desc1);
        dest.writeString(this.desc2);
        dest.writeString(this.base_price);
        dest.writeString(this.amount);
        dest.writeInt(this.is_free);
        dest.writeInt(this.own);
        // The sticker list is written as a typed list. A null list is written so that
        // createTypedArrayList reads it back as null, which EmotPackManager treats as having no
        // stickers.
        dest.writeTypedList(this.sticker_info);
        dest.writeLong(this.updated_time);
    }

    protected EmotPackInfo(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.support_entrace = in.readString();
        this.type = in.readInt();
        this.pack_url = in.readString();
        this.show_width = in.readInt();
        this.show_height = in.readInt();
        this.edit_width = in.readInt();
        this.edit_height = in.readInt();
        this.row = in.readInt();
        this.col = in.readInt();
        this.order = in.readInt();
        this.icon = in.readString();
        this.desc1 = in.readString();
        this.desc2 = in.readString();
        this.base_price = in.readString();
        this.amount = in.readString();
        this.is_free = in.readInt();
        this.own = in.readInt();
        // This must read at the same position that writeTypedList wrote, between own and
        // updated_time.
        this.sticker_info = in.createTypedArrayList(EmotInfo.CREATOR);
        this.updated_time = in.readLong();
    }

    public static final Creator<EmotPackInfo> CREATOR = new Creator<EmotPackInfo>() {
        @Override
        public EmotPackInfo createFromParcel(Parcel source) {
            return new EmotPackInfo(source);
        }

        @Override
        public EmotPackInfo[] newArray(int size) {
            return new EmotPackInfo[size];
        }
    };
}
