/*
 * Abstract base for one idea entry. It keeps the shared like, author, circle, topic, level and VIP
 * state as public fields. It leaves every content, identity, position and flag getter to
 * subclasses, so callers can read any kind of idea through this one type.
 */
package com.torbedor.iReader.idea.bean;

import android.text.Spanned;

import com.android.internal.util.Predicate;

public abstract class BaseIdea {

	public boolean liked;

	public int likeNum;

	// 是否为作者
	public boolean isAuthor;

	// 圈子ID
	public String circle_id;

	public String topic_id;

	// 用户等级
	public int level;

	// 是否vip
	public boolean is_vip;

	// 书荒用户状态
	public String userVipStatus;

	public BaseIdea() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public abstract String getRemark();

	public abstract Spanned getRemarkFormat();

	public abstract String getSummary();

	public abstract String getUserIcon();

	public abstract String getUserAvatarUrl();

	public abstract long getIdeaTime();

	public abstract String getId();

	public abstract String getUserId();

	public abstract String getNickName();

	public abstract String getUnique();

	public abstract double getGroupId();

	public abstract boolean isOrthersIdea();

	public abstract boolean isPercent();

	public abstract boolean isPrivate();

	public abstract int getIdeaType();

	public abstract int getFloor();

	/**
	 * Topic and circle ids are plain public fields, so these two getters return whatever was last
	 * assigned, or null if nothing was.
	 */
	public String getTopicId() {
		return topic_id;
	}

	public String getCycleId() {
		return circle_id;
	}

}
