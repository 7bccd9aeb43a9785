/*
 * Describes one related resource of a book catalog, mapping the JSON key book_id onto bookId, and
 * is parceled as an element of BookCatalog's typed list.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

public class RelateResource implements Parcelable {

	@JSONField(name = "book_id")
	public int bookId;
	public int status;
	public int type;

	/*
	 * 实现 Parceable 接口
	 */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// status is written before bookId even though bookId is declared first; the constructor
		// reads in the same status, bookId, type order, and that match is what keeps the values
		// aligned.
		dest.writeInt(status);
		dest.writeInt(bookId);
		dest.writeInt(type);
	}

	public RelateResource() {
	}

	protected RelateResource(Parcel in) {
		status = in.readInt();
		bookId = in.readInt();
		type = in.readInt();
	}

	@Override
	public String toString() {
		return "RelateResource{" +
				"status=" + status +
				", bookId=" + bookId +
				", type=" + type +
				'}';
	}

	public static final Creator<RelateResource> CREATOR = new Creator<RelateResource>() {
		public RelateResource createFromParcel(Parcel in) {
			return new RelateResource(in);
		}

		public RelateResource[] newArray(int size) {
			return new RelateResource[size];
		}
	};
}
