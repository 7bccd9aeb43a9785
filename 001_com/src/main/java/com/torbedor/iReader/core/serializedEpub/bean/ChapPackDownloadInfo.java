/*
 * Wraps the chapter-pack download response: a code and msg plus a "body" object holding the book
 * ID, an end flag and a "downInfo" list of chapter ID and URL pairs. The outer class parcels its
 * nested DownloadInfoList through writeParcelable, and that list parcels each ChapDownloadInfo
 * through writeList. All three levels must therefore keep their write and read orders in step.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * 章节包下载信息
 */
public class ChapPackDownloadInfo implements Parcelable {
	public int code;
	public String msg;
	@JSONField(name = "body")
	public DownloadInfoList downloadInfos;


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.code);
		dest.writeString(this.msg);
		dest.writeParcelable(this.downloadInfos, flags);
	}

	public ChapPackDownloadInfo() {
	}

	protected ChapPackDownloadInfo(Parcel in) {
		this.code = in.readInt();
		this.msg = in.readString();
		this.downloadInfos = in.readParcelable(DownloadInfoList.class.getClassLoader());
	}

	public static final Parcelable.Creator<ChapPackDownloadInfo> CREATOR = new Parcelable.Creator<ChapPackDownloadInfo>() {
		@Override
		public ChapPackDownloadInfo createFromParcel(Parcel source) {
			return new ChapPackDownloadInfo(source);
		}

		@Override
		public ChapPackDownloadInfo[] newArray(int size) {
			return new ChapPackDownloadInfo[size];
		}
	};

	@Override
	public String toString() {
		return "ChapPackDownloadInfo{" +
				"code=" + code +
				", msg='" + msg + '\'' +
				", downloadInfos=" + downloadInfos +
				'}';
	}

	public static class DownloadInfoList implements Parcelable {

		@JSONField(name = "downInfo")
		public List<ChapDownloadInfo> chapDownInfoList;
		public boolean end;
		public int bookId;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(this.bookId);
			// The boolean is stored as one byte, 1 for true and 0 for false, and the constructor
			// turns any nonzero byte back into true.
			dest.writeByte(this.end ? (byte) 1 : (byte) 0);
			// writeList writes the element count followed by each element together with its class
			// name, so the reader must resolve ChapDownloadInfo through a class loader that can
			// see that class.
			dest.writeList(this.chapDownInfoList);
		}

		public DownloadInfoList() {
		}

		protected DownloadInfoList(Parcel in) {
			this.bookId = in.readInt();
			this.end = in.readByte() != 0;
			// The list is always allocated before readList fills it, so a list that was written as
			// null comes back empty rather than null.
			this.chapDownInfoList = new ArrayList<ChapDownloadInfo>();
			in.readList(this.chapDownInfoList, ChapDownloadInfo.class.getClassLoader());
		}

		public static final Parcelable.Creator<DownloadInfoList> CREATOR = new Parcelable.Creator<DownloadInfoList>() {
			@Override
			public DownloadInfoList createFromParcel(Parcel source) {
				return new DownloadInfoList(source);
			}

			@Override
			public DownloadInfoList[] newArray(int size) {
				return new DownloadInfoList[size];
			}
		};
	}

	/**
	 * One chapter entry; the id and the url are parceled in that order and read back in the same
	 * order by the constructor below.
	 */
	public static class ChapDownloadInfo implements Parcelable {
		public int chapterId;
		public String url;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(chapterId);
			dest.writeString(url);
		}

		public ChapDownloadInfo() {
		}

		protected ChapDownloadInfo(Parcel in) {
			chapterId = in.readInt();
			url = in.readString();
		}

		public static final Parcelable.Creator<ChapDownloadInfo> CREATOR = new Parcelable.Creator<ChapDownloadInfo>() {
			@Override
			public ChapDownloadInfo createFromParcel(Parcel source) {
				return new ChapDownloadInfo(source);
			}

			@Override
			public ChapDownloadInfo[] newArray(int size) {
				return new ChapDownloadInfo[size];
			}
		};
	}
}
