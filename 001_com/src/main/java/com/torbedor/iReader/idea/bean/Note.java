/*
 * Parcelable model of one note with its reply and like counts, author flag, author User, circle
 * and ExtendInfo. setContent keeps content and its rendered Spanned remarkFormat in step by
 * converting the HTML text through ZyEditorHelper.fromHtml. The Parcel constructor and
 * writeToParcel must keep the same field order. Nested parcelables are restored with their own
 * class loaders.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

public class Note implements Parcelable, IdeaItem {
	
	/**
	 * Values for type; a new Note starts as NOTE_TYPE_NORMAL.
	 */
	public static final int NOTE_TYPE_NORMAL = 0;
	public static final int NOTE_TYPE_FIRST = 1;
	
	private int id;
	private boolean liked;
	private int reply_num;
	private int like_num;
	/**
	 * Stored as an int; isAuthor treats only 1 as true, so 0, 2 or -1 all read as false.
	 */
	private int is_author;
	private String name;
	private String ts;
	private String content;
	private NoteCircle circle;
	private User user;
	private ExtendInfo ext;
	private String rel;
	private int type = NOTE_TYPE_NORMAL;

	/**
	 * Not written to the parcel. The Parcel constructor assigns content directly, so a restored
	 * Note has a null remarkFormat until setContent runs again.
	 */
	public Spanned remarkFormat;

	public Note() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public boolean isLiked() {
		return liked;
	}
	public void setLiked(boolean liked) {
		this.liked = liked;
	}
	public int getReplyNum() {
		return reply_num;
	}
	public void setReplyNum(int reply_num) {
		this.reply_num = reply_num;
	}
	public int getLikeNum() {
		return like_num;
	}
	public void setLikeNum(int like_num) {
		this.like_num = like_num;
	}
	public boolean isAuthor() {
		return is_author == 1;
	}
	public void setAuthor(int is_author) {
		this.is_author = is_author;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTs() {
		return ts;
	}
	public void setTs(String ts) {
		this.ts = ts;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
		// When StringUtil.isEmpty reports the content empty, remarkFormat becomes null instead of
		// a parsed Spanned; otherwise the HTML is parsed once here.
		this.remarkFormat = StringUtil.isEmpty(content) ? null : ZyEditorHelper.fromHtml(content);
	}
	public NoteCircle getCircle() {
		return circle;
	}
	public void setCircle(NoteCircle circle) {
		this.circle = circle;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public ExtendInfo getExt() {
		return ext;
	}
	public void setExt(ExtendInfo ext) {
		this.ext = ext;
	}
	public String getRel() {
		return rel;
	}
	public void setRel(String rel) {
		this.rel = rel;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	
	protected Note(Parcel in) {
		this.id = in.readInt();
		// Booleans travel as one byte, 1 for true and 0 for false, matching writeToParcel.
		this.liked = in.readByte() != 0;
		this.reply_num = in.readInt();
		this.like_num = in.readInt();
		this.is_author = in.readInt();
		this.name = in.readString();
		this.ts = in.readString();
		this.content = in.readString();
		// Each nested object uses its own class's loader, so the right CREATOR is found when
		// unparcelling.
		this.circle = in.readParcelable(NoteCircle.class.getClassLoader());
		this.user = in.readParcelable(User.class.getClassLoader());
		this.ext = in.readParcelable(ExtendInfo.class.getClassLoader());
		this.rel = in.readString();
		this.type = in.readInt();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the Parcel constructor exactly; reading one field out of
		// order shifts every later value.
		dest.writeInt(this.id);
		dest.writeByte((byte) (this.liked ? 1 : 0));
		dest.writeInt(this.reply_num);
		dest.writeInt(this.like_num);
		dest.writeInt(this.is_author);
		dest.writeString(this.name);
		dest.writeString(this.ts);
		dest.writeString(this.content);
		dest.writeParcelable(this.circle, flags);
		dest.writeParcelable(this.user, flags);
		dest.writeParcelable(this.ext, flags);
		dest.writeString(this.rel);
		dest.writeInt(this.type);
	}
	public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
		{
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		@Override
		public Note createFromParcel(Parcel source) {
			return new Note(source);
		}

		@Override
		public Note[] newArray(int size) {
			return new Note[size];
		}
	};
	@Override
	public int getUIType() {
		return 5;
	}
}
