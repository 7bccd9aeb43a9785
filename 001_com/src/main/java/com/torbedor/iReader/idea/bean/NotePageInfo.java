/*
 * Parcelable paging state for a note list: the current page, page size, total pages and total
 * records, each an int. Values are stored as given without range checks, so zero or negative
 * numbers pass through. The four ints cross a parcel in one fixed order.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.Predicate;

public class NotePageInfo implements Parcelable{
	private int current_page;
	private int page_size;
	private int total_page;
	private int total_record;

	public NotePageInfo() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	public int getCurrentPage() {
		return current_page;
	}
	public void setCurrentPage(int current_page) {
		this.current_page = current_page;
	}
	public int getPageSize() {
		return page_size;
	}
	public void setPageSize(int pageSize) {
		// Writes page_size; only the parameter name differs from the field.
		page_size = pageSize;
	}
	public int getTotalPage() {
		return total_page;
	}
	public void setTotalPage(int total_page) {
		this.total_page = total_page;
	}
	public int getTotalRecord() {
		return total_record;
	}
	public void setTotalRecord(int total_record) {
		this.total_record = total_record;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	
	protected NotePageInfo(Parcel in) {
		// Reads current page, page size, total pages and total records in that order, matching
		// writeToParcel. A swapped pair would silently exchange values, such as a page size of 20
		// and a total of 3 pages.
		this.current_page = in.readInt();
		this.page_size = in.readInt();
		this.total_page = in.readInt();
		this.total_record = in.readInt();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.current_page);
		dest.writeInt(this.page_size);
		dest.writeInt(this.total_page);
		dest.writeInt(this.total_record);
	}
	
	public static final Parcelable.Creator<NotePageInfo> CREATOR = new Parcelable.Creator<NotePageInfo>() {
		{
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		@Override
		public NotePageInfo createFromParcel(Parcel source) {
			return new NotePageInfo(source);
		}

		@Override
		public NotePageInfo[] newArray(int size) {
			return new NotePageInfo[size];
		}
	};
}
