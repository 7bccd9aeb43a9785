/*
 * Abstract base for ideas stored on the device for the signed-in account. It keeps position, text
 * and time as public fields and answers the BaseIdea getters from them. User identity comes from
 * the current Account instead of from the bean. Subclasses must supply the chapter id, privacy,
 * grouping, idea type and whatever IdeaItem and JsonConvertible require.
 */
package com.torbedor.iReader.idea.bean;

import android.text.Spanned;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.account.Account;

import java.io.Serializable;

public abstract class LocalIdeaBean extends BaseIdea implements IdeaItem, JsonConvertible, Serializable {
	private static final long serialVersionUID = -9112877215493961620L;

	public LocalIdeaBean() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public long id;

	public long bookId;

	public String remark;

	public Spanned remarkFormat;

	public String unique;

	public String summary;

	public String positionS;

	public String positionE;

	// 标注时间
	public long style;

	public String chapterName;

	// 章节内 楼层
	public int floor;

	public boolean mIsRemarkSpread;
	public boolean mIsSummarySpread;


	/**
	 * 对应服务器notesType属性
	 */
	@Override
	public abstract boolean isPrivate();

	@Override
	public String getSummary() {
		return summary;
	}

	/**
	 * 转码后的适合UI展示的remark（去除html标签）
	 */
	public String remarkSimpleFormat;

	@Override
	public String getId() {
		// Returns the numeric id as a decimal string; for example, 42 becomes "42".
		return String.valueOf(id);
	}

	@Override
	public String getRemark() {
		return remark;
	}

	@Override
	public Spanned getRemarkFormat() {
		return remarkFormat;
	}

	@Override
	public String getUserIcon() {
		return null;
	}

	@Override
	public String getUserAvatarUrl() {
		return null;
	}

	@Override
	public boolean isOrthersIdea() {
		return false;
	}

	@Override
	public long getIdeaTime() {

		// Reports the mark time kept in style as the idea's time.
		return style;
	}

	public abstract int getChapterId();

	@Override
	public String getNickName() {
		// TextUtils.isEmpty treats null and "" alike, so an account with no nickname shows its
		// user name instead.
		return TextUtils.isEmpty(Account.getInstance().getNickname()) ? Account.getInstance().getUserName() : Account.getInstance().getNickname();
	}

	@Override
	public String getUserId() {
		return Account.getInstance().getUserName();
	}

	@Override
	public int getFloor()
	{
		return floor;
	}

	@Override
	public String getUnique() {
		return unique;
	}
}
