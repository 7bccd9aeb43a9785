/*
 * Carries one resource package entry of a book catalog, mapping the JSON keys type, genreName,
 * genreId and orderId onto differently named fields, and parcels them as int, string, int, int.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

// 图书资源类
public class BookCatalogResInfo implements Parcelable {

	@JSONField(name = "type")
	public int resourceType; // 图书资源类型标识
	@JSONField(name = "genreName")
	public String resourceName; // 资源名称
	@JSONField(name = "genreId")
	public int resourceId; // 资源包ID
	@JSONField(name = "orderId")
	public int resourceVersion; // 资源版本号

	/*
	 * 下面实现 Parceable 接口
	 */

	public BookCatalogResInfo() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor reads in exactly this sequence, so adding or moving a field on
		// only one side would misalign every value after it.
		dest.writeInt(resourceType);
		dest.writeString(resourceName);
		dest.writeInt(resourceId);
		dest.writeInt(resourceVersion);
	}

	protected BookCatalogResInfo(Parcel in) {
		this.resourceType = in.readInt();
		this.resourceName = in.readString();
		this.resourceId = in.readInt();
		this.resourceVersion = in.readInt();
	}

	@Override
	public String toString() {
		return "BookCatalogResInfo{" +
				"resourceType=" + resourceType +
				", resourceName='" + resourceName + '\'' +
				", resourceId=" + resourceId +
				", resourceVersion=" + resourceVersion +
				'}';
	}

	/**
	 * readParcelable in BookCatalog finds this CREATOR through the class loader it is given and
	 * uses it to rebuild the object.
	 */
	public static final Creator<BookCatalogResInfo> CREATOR = new Creator<BookCatalogResInfo>() {
		@Override
		public BookCatalogResInfo createFromParcel(Parcel source) {
			return new BookCatalogResInfo(source);
		}

		@Override
		public BookCatalogResInfo[] newArray(int size) {
			return new BookCatalogResInfo[size];
		}
	};
}
