/*
 * Holds the charging details for a serialized book download. Fastjson fills it from JSON through
 * the JSONField names, and it travels between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor share one fixed field order, so a field added to one must go at the
 * same position in the other.
 */
package com.torbedor.ReadComponent.CommonLayer.Download.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

public class ChargingInfo implements Parcelable {

    @JSONField(name = "FeeType")
    public int feeType;

    @JSONField(name = "NextCacheMaxNum") //次cache最大可下载章数，默认-1
    public int nextCacheMaxNum = -1;

    @JSONField(name = "Price")  //原始价格
    public float price;

    @JSONField(name = "DiscountInfo")    // 打折信息
    public String discountInfo;

    @JSONField(name = "OrderUrl")
    public String orderUrl;

    public String res;
    public String msg;
    public int status;


    public ChargingInfo() {

    }

    @Override
    public String toString() {
        return "ChargingInfo{" +
                "feeType=" + feeType +
                ", nextCacheMaxNum=" + nextCacheMaxNum +
                ", price=" + price +
                ", orderUrl='" + orderUrl + '\'' +
                ", res='" + res + '\'' +
                ", msg='" + msg + '\'' +
                ", status=" + status +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor reads the values back in this exact order (int, int, float, three
        // strings, int). Moving one write shifts every later value on the reading side.
        out.writeInt(feeType);
        out.writeInt(nextCacheMaxNum);
        out.writeFloat(price);
        out.writeString(orderUrl);
        out.writeString(res);
        out.writeString(msg);
        out.writeInt(status);
    }

    /**
     * Android needs this static CREATOR to rebuild instances from a Parcel. newArray returns an
     * array whose slots are all null.
     */
    public static final Parcelable.Creator<ChargingInfo> CREATOR = new Parcelable.Creator<ChargingInfo>() {
        @Override
        public ChargingInfo createFromParcel(Parcel in) {
            return new ChargingInfo(in);
        }

        @Override
        public ChargingInfo[] newArray(int size) {
            return new ChargingInfo[size];
        }
    };

    /**
     * Mirrors writeToParcel step for step, with each read consuming the next value in the order it
     * was written.
     */
    public ChargingInfo(Parcel in) {
        feeType = in.readInt();
        nextCacheMaxNum = in.readInt();
        price = in.readFloat();
        orderUrl = in.readString();
        res = in.readString();
        msg = in.readString();
        status = in.readInt();
    }

}
