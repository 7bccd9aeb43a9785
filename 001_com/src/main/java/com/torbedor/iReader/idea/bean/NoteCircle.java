/*
 * Parcelable holder of five text fields describing a note's circle: image, type, description, name
 * and code. The getters and setters are plain. writeToParcel and the Parcel constructor move the
 * five strings in one fixed order. Any field may be null, since writeString and readString carry
 * null through.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.Predicate;

public class NoteCircle implements Parcelable{
	private String image;
	private String circle_type;// 图圈类别
	private String circle_desc;
	private String circle_name;
	private String circle_code;

	public NoteCircle() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getCircleType() {
		return circle_type;
	}
	public void setCircleType(String circle_type) {
		this.circle_type = circle_type;
	}
	public String getCircleDesc() {
		return circle_desc;
	}
	public void setCircleDesc(String circle_desc) {
		this.circle_desc = circle_desc;
	}
	public String getCircleName() {
		return circle_name;
	}
	public void setCircleName(String circle_name) {
		this.circle_name = circle_name;
	}
	public String getCircleCode() {
		return circle_code;
	}
	public void setCircleCode(String circle_code) {
		this.circle_code = circle_code;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is image, type, desc, name, code. The Parcel constructor reads in the same
		// order, so a new field must go at the same spot in both.
		dest.writeString(this.image);
		dest.writeString(this.circle_type);
		dest.writeString(this.circle_desc);
		dest.writeString(this.circle_name);
		dest.writeString(this.circle_code);
	}
	protected NoteCircle(Parcel in) {
		this.image = in.readString();
		this.circle_type = in.readString();
		this.circle_desc = in.readString();
		this.circle_name = in.readString();
		this.circle_code = in.readString();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	public static final Parcelable.Creator<NoteCircle> CREATOR = new Parcelable.Creator<NoteCircle>() {
		{
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		// Builds a NoteCircle from a parcel written by writeToParcel; newArray only allocates an
		// array of nulls.
		@Override
		public NoteCircle createFromParcel(Parcel source) {
			return new NoteCircle(source);
		}

		@Override
		public NoteCircle[] newArray(int size) {
			return new NoteCircle[size];
		}
	};
}
