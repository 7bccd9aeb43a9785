/*
 * Holds a book catalog response parsed by fastjson, where the JSON keys "data" and "relResource"
 * fill the resource info and the related-resource list, and lets it cross Android component or
 * process boundaries as a Parcelable. writeToParcel and the Parcel constructor must touch the same
 * fields in the same order, because a Parcel carries no field names.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

/**
 * 对应图书目录接口JSON数据
 */
public class BookCatalog implements Parcelable {
	public int bookId;            // 图书ID
	public int bookType;          // 图书文本类型
	public int isEpubSerialize;
	public int downloadType;      // 下载类型
	public int relBookId;         // 关联图书ID
	public int type;
	@JSONField(name = "data")
	public BookCatalogResInfo catalogResInfo; // 资源信息
	@JSONField(name = "relResource")
	public ArrayList<RelateResource> relResources;

	/**
	 * isCloudSync, cloudBookPathTmp, curCoverPath and notToast are not written to the parcel, so
	 * an instance rebuilt through CREATOR has false and null in them.
	 */
	public boolean isCloudSync;
	public String cloudBookPathTmp;
	public String curCoverPath;
	public boolean notToast;


	/*
	 * 下面为Parceable实现的方法
	 */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(bookId);
		dest.writeInt(bookType);
		dest.writeInt(isEpubSerialize);
		dest.writeInt(downloadType);
		dest.writeInt(relBookId);
		dest.writeInt(type);

		// A null catalogResInfo or relResources is recorded as a null marker and read back as
		// null, not as an empty object or an empty list.
		dest.writeParcelable(catalogResInfo, flags);
		dest.writeTypedList(relResources);
	}

	public BookCatalog() {
	}

	protected BookCatalog(Parcel in) {
		bookId = in.readInt();
		bookType = in.readInt();
		isEpubSerialize = in.readInt();
		downloadType = in.readInt();
		relBookId = in.readInt();
		type = in.readInt();

		catalogResInfo = in.readParcelable(BookCatalogResInfo.class.getClassLoader());
		relResources = in.createTypedArrayList(RelateResource.CREATOR);
	}

	@Override
	public String toString() {
		return "BookCatalog{" +
				"bookId=" + bookId +
				", bookType=" + bookType +
				", isEpubSerialize=" + isEpubSerialize +
				", downloadType=" + downloadType +
				", relBookId=" + relBookId +
				", type=" + type +
				", catalogResInfo=" + catalogResInfo +
				", relResources=" + relResources +
				'}';
	}

	public static final Creator<BookCatalog> CREATOR = new Creator<BookCatalog>() {
		public BookCatalog createFromParcel(Parcel in) {
			return new BookCatalog(in);
		}

		public BookCatalog[] newArray(int size) {
			return new BookCatalog[size];
		}
	};
}
