/*
 * Aggregates one order flow: the Action string, the Charging and DownloadInfo nodes and the
 * tplInfo template from JSON, plus catalog, chapter-pack and request fields set locally. Only
 * action, chargingInfo, downloadInfo, bookCatalog and mChapPackInfo travel through a parcel, and
 * each nested object is written and read as a Parcelable in that order.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 标准订购流程结构体
 */
public class ReadOrder implements Parcelable {

	@JSONField(name = "Action")
	public String action;
	@JSONField(name = "Charging")
	public ChargingInfo chargingInfo;
	@JSONField(name = "DownloadInfo")
	public DownloadInfo downloadInfo;
	public BookCatalog bookCatalog;
	// 关闭页面时是否跳转到书架
	public boolean startBookShelfWhenClosed = false;
	public ChapPackFeeInfo mChapPackInfo;
	@JSONField(name = "tplInfo")
	public FeePreInfo mFeePreInfo;      // 章节包计费
	public String mPreReadValue;        // 章节包拼接的预读字段
	public int mRequestBookId;          // 章节包请求的原始书籍ID


	public ReadOrder() {
	}


	/**
	 * startBookShelfWhenClosed, mFeePreInfo, mPreReadValue and mRequestBookId are not restored
	 * here, so after a parcel round trip they hold false, null, null and 0.
	 */
	protected ReadOrder(Parcel in) {
		this.action = in.readString();
		// readParcelable returns null for any nested object that was null when it was written.
		this.chargingInfo = in.readParcelable(ChargingInfo.class.getClassLoader());
		this.downloadInfo = in.readParcelable(DownloadInfo.class.getClassLoader());
		this.bookCatalog = in.readParcelable(BookCatalog.class.getClassLoader());
		this.mChapPackInfo = in.readParcelable(ChapPackFeeInfo.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.action);
		dest.writeParcelable(this.chargingInfo, flags);
		dest.writeParcelable(this.downloadInfo, flags);
		dest.writeParcelable(this.bookCatalog, flags);
		dest.writeParcelable(this.mChapPackInfo, flags);
	}

	@Override
	public String toString() {
		return "ReadOrder{" +
				"action='" + action + '\'' +
				", chargingInfo=" + chargingInfo +
				", downloadInfo=" + downloadInfo +
				", bookCatalog=" + bookCatalog +
				", mChapPackInfo=" + mChapPackInfo +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ReadOrder> CREATOR = new Creator<ReadOrder>() {
		@Override
		public ReadOrder createFromParcel(Parcel source) {
			return new ReadOrder(source);
		}

		@Override
		public ReadOrder[] newArray(int size) {
			return new ReadOrder[size];
		}
	};
}
