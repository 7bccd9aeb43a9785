/*
 * Holds the purchase details for a chapter pack, with fastjson filling most fields from
 * capitalised JSON keys such as BookId, Price and PayURL, and parcels all nine fields. The parcel
 * order differs from the declaration order: assetInfo is written last, after payURL and
 * downloadURL, and the constructor reads it in that same final position.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 章节包购买信息
 */
public class ChapPackFeeInfo implements Parcelable {
	// 订单号
	public String orderId;
	@JSONField(name = "BookId")
	public int bookId;
	/**
	 * The price is a float, so it is parceled with writeFloat and printed by toString in float
	 * form; for example 2 appears as 2.0 and 0.5 as 0.5.
	 */
	@JSONField(name = "Price")
	public float price;
	@JSONField(name = "FileName")
	public String bookName;
	@JSONField(name = "StartIndex")
	public int startIndex;
	@JSONField(name = "EndIndex")
	public int endIndex;
	@JSONField(name = "assetInfo")
	public String assetInfo;
	@JSONField(name= "PayURL")
	public String payURL;
	@JSONField(name= "DownloadURL")
	public String downloadURL;


	public ChapPackFeeInfo() {
	}

	@Override
	public String toString() {
		return "ChapPackFeeInfo{" +
				"orderId='" + orderId + '\'' +
				", bookId=" + bookId +
				", price=" + price +
				", bookName='" + bookName + '\'' +
				", startIndex=" + startIndex +
				", endIndex=" + endIndex +
				", assetInfo=" + assetInfo +
				", payURL='" + payURL + '\'' +
				", downloadURL='" + downloadURL + '\'' +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null orderId still takes its slot as a null string marker, so the bookId int that
		// follows is read from the right position.
		dest.writeString(this.orderId);
		dest.writeInt(this.bookId);
		dest.writeFloat(this.price);
		dest.writeString(this.bookName);
		dest.writeInt(this.startIndex);
		dest.writeInt(this.endIndex);

		dest.writeString(this.payURL);
		dest.writeString(this.downloadURL);
		dest.writeString(this.assetInfo);
	}

	protected ChapPackFeeInfo(Parcel in) {
		this.orderId = in.readString();
		this.bookId = in.readInt();
		this.price = in.readFloat();
		this.bookName = in.readString();
		this.startIndex = in.readInt();
		this.endIndex = in.readInt();

		this.payURL = in.readString();
		this.downloadURL = in.readString();
		this.assetInfo = in.readString();
	}

	public static final Creator<ChapPackFeeInfo> CREATOR = new Creator<ChapPackFeeInfo>() {
		@Override
		public ChapPackFeeInfo createFromParcel(Parcel source) {
			return new ChapPackFeeInfo(source);
		}

		@Override
		public ChapPackFeeInfo[] newArray(int size) {
			return new ChapPackFeeInfo[size];
		}
	};
}
