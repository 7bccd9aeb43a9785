/*
 * Parcelable wrapper around one optional Quotation, so a Note's extra info can cross intent or
 * process boundaries with its quoted passage intact.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.Predicate;

public class ExtendInfo implements Parcelable {

	private Quotation note;

	public ExtendInfo() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public Quotation getNote() {
		return note;
	}

	public void setNote(Quotation note) {
		this.note = note;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeParcelable records the Quotation's class name before its fields. A null note is
		// written as a null marker, which the Parcel constructor reads back as null.
		dest.writeParcelable(this.note, flags);
	}

	protected ExtendInfo(Parcel in) {
		this.note = in.readParcelable(Quotation.class.getClassLoader());
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public static final Parcelable.Creator<ExtendInfo> CREATOR = new Parcelable.Creator<ExtendInfo>() {
		{
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		@Override
		public ExtendInfo createFromParcel(Parcel source) {
			return new ExtendInfo(source);
		}

		@Override
		public ExtendInfo[] newArray(int size) {
			return new ExtendInfo[size];
		}
	};
}
