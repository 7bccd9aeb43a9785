/*
 * Describes one downloadable file or chapter returned in an order response, with fastjson mapping
 * capitalised keys onto the fields. skipDrm and source are set locally rather than from JSON.
 * skipDrm is parceled as a trailing byte, but source is not written, so a copy rebuilt from a
 * parcel has source 0 even though toString prints it.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * DownloadInfo节点内容
 */
public class DownloadInfo implements Parcelable {
	@JSONField(name = "ChapterId")
	public int chapterId;
	@JSONField(name = "FeeUnit")
	public int feeUnit;
	@JSONField(name = "Type")
	public int type;
	/**
	 * The JSON key FileId lands in bookId and FileName lands in bookName, so anything reading the
	 * raw server payload must look for those key names, not the field names.
	 */
	@JSONField(name = "FileId")
	public int bookId;
	@JSONField(name = "FileName")
	public String bookName;
	@JSONField(name = "FileSize")
	public int fileSize;
	@JSONField(name = "DownloadUrl")
	public String downloadUrl;
	@JSONField(name = "Ebk3DownloadUrl")
	public String ebk3DownloadUrl;
	@JSONField(name = "Version")
	public int version;
	@JSONField(name = "chapterPreReadUrl")
	public String chapterPreReadUrl;
	public boolean skipDrm; // 是否跳过Drm验证获取权限步骤，非服务端返回json数据
	public int source; // 扩展数据：数据来源


	public DownloadInfo() {
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.chapterId);
		dest.writeInt(this.feeUnit);
		dest.writeInt(this.type);
		dest.writeInt(this.bookId);
		dest.writeString(this.bookName);
		dest.writeInt(this.fileSize);
		dest.writeString(this.downloadUrl);
		dest.writeString(this.ebk3DownloadUrl);
		dest.writeInt(this.version);
		dest.writeString(this.chapterPreReadUrl);
		// Written last, so the constructor reads it last; a nonzero byte becomes true, so writing
		// true gives 1 and reads back as true.
		dest.writeByte(this.skipDrm ? (byte) 1 : (byte) 0);
	}

	protected DownloadInfo(Parcel in) {
		this.chapterId = in.readInt();
		this.feeUnit = in.readInt();
		this.type = in.readInt();
		this.bookId = in.readInt();
		this.bookName = in.readString();
		this.fileSize = in.readInt();
		this.downloadUrl = in.readString();
		this.ebk3DownloadUrl = in.readString();
		this.version = in.readInt();
		this.chapterPreReadUrl = in.readString();
		this.skipDrm = in.readByte() != 0;
	}

	@Override
	public String toString() {
		return "DownloadInfo{" +
				"chapterId=" + chapterId +
				", feeUnit=" + feeUnit +
				", type=" + type +
				", bookId=" + bookId +
				", bookName='" + bookName + '\'' +
				", fileSize=" + fileSize +
				", downloadUrl='" + downloadUrl + '\'' +
				", ebk3DownloadUrl='" + ebk3DownloadUrl + '\'' +
				", version=" + version +
				", chapterPreReadUrl=" + chapterPreReadUrl +
				", skipDrm=" + skipDrm +
				", source=" + source +
				'}';
	}

	public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
		@Override
		public DownloadInfo createFromParcel(Parcel source) {
			return new DownloadInfo(source);
		}

		@Override
		public DownloadInfo[] newArray(int size) {
			return new DownloadInfo[size];
		}
	};
}
