/*
 * Parcelable page of notes: a LinkedList of Note plus a rel string, a note count and NotePageInfo
 * paging data. The list is written with writeList, which stores each Note with its class name. It
 * is read back into a fresh LinkedList using Note's class loader, so each element goes through
 * Note.CREATOR.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.Predicate;

import java.util.LinkedList;

public class WonderfulNoteInfo implements Parcelable{

	private LinkedList<Note> list;
	private String rel;
	/**
	 * Set on its own and never checked against the list size.
	 */
	private int noteCount;
	private NotePageInfo pageInfo;

	public WonderfulNoteInfo() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public LinkedList<Note> getList() {
		return list;
	}

	public void setList(LinkedList<Note> list) {
		this.list = list;
	}

	public String getRel() {
		return rel;
	}

	public void setRel(String rel) {
		this.rel = rel;
	}

	public int getNoteCount() {
		return noteCount;
	}

	public void setNoteCount(int noteCount) {
		this.noteCount = noteCount;
	}

	public NotePageInfo getPageInfo() {
		return pageInfo;
	}

	public void setPageInfo(NotePageInfo pageInfo) {
		this.pageInfo = pageInfo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(this.list);
		dest.writeString(this.rel);
		dest.writeInt(this.noteCount);
		dest.writeParcelable(this.pageInfo, flags);
	}

	protected WonderfulNoteInfo(Parcel in) {
		this.list = new LinkedList<Note>();
		// readList appends into the new list, so a null list written by writeToParcel comes back
		// as an empty list, not null.
		in.readList(this.list, Note.class.getClassLoader());
		this.rel = in.readString();
		this.noteCount = in.readInt();
		this.pageInfo = in.readParcelable(NotePageInfo.class.getClassLoader());
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public static final Parcelable.Creator<WonderfulNoteInfo> CREATOR = new Parcelable.Creator<WonderfulNoteInfo>() {
		{
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		@Override
		public WonderfulNoteInfo createFromParcel(Parcel source) {
			return new WonderfulNoteInfo(source);
		}

		@Override
		public WonderfulNoteInfo[] newArray(int size) {
			return new WonderfulNoteInfo[size];
		}
	};
}
