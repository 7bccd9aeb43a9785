/*
 * Parcelable record of a quoted passage: chapter and book numbers, chapter name, summary text and
 * a make-time string. ExtendInfo carries one as its note. The fields have plain getters and
 * setters with no checks. writeToParcel and the Parcel constructor move two ints, then three
 * strings, in the same order.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.Predicate;

public class Quotation implements Parcelable{
	private int chapter;// 引用章节
	private int book;
	private String chapterName;
	private String summary;
	private String makeTime;

	public Quotation() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	public int getChapter() {
		return chapter;
	}
	public void setChapter(int chapter) {
		this.chapter = chapter;
	}
	public int getBook() {
		return book;
	}
	public void setBook(int book) {
		this.book = book;
	}
	public String getChapterName() {
		return chapterName;
	}
	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getMakeTime() {
		return makeTime;
	}
	/**
	 * makeTime is kept as raw text and is never parsed here.
	 */
	public void setMakeTime(String makeTime) {
		this.makeTime = makeTime;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The two ints must come before the three strings, both here and in the Parcel
		// constructor. Reading a string where an int was written misreads every later field.
		dest.writeInt(this.chapter);
		dest.writeInt(this.book);
		dest.writeString(this.chapterName);
		dest.writeString(this.summary);
		dest.writeString(this.makeTime);
	}
	protected Quotation(Parcel in) {
		this.chapter = in.readInt();
		this.book = in.readInt();
		this.chapterName = in.readString();
		this.summary = in.readString();
		this.makeTime = in.readString();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	public static final Parcelable.Creator<Quotation> CREATOR = new Parcelable.Creator<Quotation>() {
		{
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		@Override
		public Quotation createFromParcel(Parcel source) {
			return new Quotation(source);
		}

		@Override
		public Quotation[] newArray(int size) {
			return new Quotation[size];
		}
	};
}
