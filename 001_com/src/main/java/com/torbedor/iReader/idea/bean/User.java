/*
 * Parcelable author of a note: user name, avatar, nickname, level, VIP flag and avatar frame.
 * avatar and nick are public fields and also have getters and setters. level, is_vip and
 * avatarFrame are declared after CREATOR, but they are ordinary instance fields, parcelled after
 * the first three strings.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.Predicate;

public class User implements Parcelable {
	private String name;// 用户名
	public String avatar;// 头像
	public String nick;// 昵称

	public User() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getNick() {
		return nick;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public boolean isVip() {
		return is_vip;
	}
	public void setVip(boolean is_vip) {
		this.is_vip = is_vip;
	}
	public String getAvatarFrame() {
		return avatarFrame;
	}
	public void setAvatarFrame(String avatarFrame) {
		this.avatarFrame = avatarFrame;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.avatar);
		dest.writeString(this.nick);
		dest.writeInt(this.level);
		// is_vip travels as one byte, 1 for true and 0 for false; the constructor treats any
		// non-zero byte as true.
		dest.writeByte((byte) (this.is_vip ? 1 : 0));
		dest.writeString(this.avatarFrame);
	}
	protected User(Parcel in) {
		this.name = in.readString();
		this.avatar = in.readString();
		this.nick = in.readString();
		this.level = in.readInt();
		this.is_vip = in.readByte() != 0;
		this.avatarFrame = in.readString();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		{
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		// Rebuilds a User from a parcel written by writeToParcel; the six fields must be read in
		// the order they were written.
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	private int level;// 等级
	private boolean is_vip;// 书荒用户
	private String avatarFrame;// 头像类别
}
