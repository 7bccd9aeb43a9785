/*
 * Holds the charging node of an order response: fee type, cache limit, price, order URL and
 * discount text come from JSON, while res, msg and status are plain fields. Its parcel form
 * carries every field except discountInfo, in the order feeType, nextCacheMaxNum, price, orderUrl,
 * res, msg, status.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Charging节点内容
 */
public class ChargingInfo implements Parcelable {
	@JSONField(name = "FeeType")
	public int feeType;         // 扣费类型
	/**
	 * fastjson only assigns keys that are present, so a response without NextCacheMaxNum keeps
	 * this -1, and the value then survives a parcel round trip because it is written as is.
	 */
	@JSONField(name = "NextCacheMaxNum")
	public int nextCacheMaxNum = -1; // 可提前缓存的最大数量,初始值为-1
	@JSONField(name = "Price")
	public float price;         // 价格
	@JSONField(name = "OrderUrl")
	public String orderUrl;
	@JSONField(name = "DiscountInfo")
	public String discountInfo;
	public String res;          // 对应会员节点res
	public String msg;          // 对应会员节点msg
	public int status;

	public ChargingInfo() {
	}

	protected ChargingInfo(Parcel in) {
		feeType = in.readInt();
		nextCacheMaxNum = in.readInt();
		price = in.readFloat();
		orderUrl = in.readString();
		res = in.readString();
		msg = in.readString();
		status = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(feeType);
		dest.writeInt(nextCacheMaxNum);
		dest.writeFloat(price);
		dest.writeString(orderUrl);
		dest.writeString(res);
		dest.writeString(msg);
		dest.writeInt(status);
	}

	@Override
	public int describeContents() {
		return 0;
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

	public static final Creator<ChargingInfo> CREATOR = new Creator<ChargingInfo>() {
		@Override
		public ChargingInfo createFromParcel(Parcel in) {
			return new ChargingInfo(in);
		}

		@Override
		public ChargingInfo[] newArray(int size) {
			return new ChargingInfo[size];
		}
	};
}
