/*
 * Binds a community message to a MsgCommunityView. bind picks up to two avatars, then shows or
 * hides the name, tag, message, badge, time and divider according to which fields are present. The
 * presenter's visible count decides whether the divider is drawn, and the stored position is
 * forwarded to the MessagePresenter on taps and long presses.
 */
package message.holder;

import android.content.Context;
import android.view.View;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgCommunityView;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessagePresenter;

public class MsgCommunityHolder extends MsgItemHolder<MsgCommunityView, MessagePresenter, MsgItemData>
		implements View.OnClickListener, View.OnLongClickListener {
	
	private int position;
	
	public MsgCommunityHolder(Context context, BasePresenter p) {
		super(new MsgCommunityView(context), (MessagePresenter) p);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public void bind(MsgItemData data, int position) {
		super.bind(data, position);
		this.position = position;
		
		String icon0 = null;
		String icon1 = null;
		// A non-null avatarList wins. Its first two entries become icon0 and icon1, and missing
		// entries stay null: a one-element list gives icon1 = null. Without a list, the single
		// avatar field is used alone.
		if (data.getExt() != null) {
			if (data.getExt().avatarList != null) {
				icon0 = data.getExt().avatarList.size() > 0 ? data.getExt().avatarList.get(0) : null;
				icon1 = data.getExt().avatarList.size() > 1 ? data.getExt().avatarList.get(1) : null;
			} else {
				icon0 = data.getExt().avatar;
			}
		}
		view.bindAvatars(icon0, icon1);

		// Despite its name, this counts how many of the name and tag labels are shown, from 0 to
		// 2. Only 0 hides the whole name row.
		int margin = 0;
		
		if (data.getExt() != null && (!StringUtil.isEmpty(data.getExt().prefix)) ) {
			view.nameView.setVisibility(View.VISIBLE);
			view.nameView.setText(data.getExt().prefix);
			margin += 1;
		} else {
			view.nameView.setVisibility(View.GONE);
		}

		if (data.getExt() != null && (!StringUtil.isEmpty(data.getExt().suffix)) ) {
			view.tagView.setVisibility(View.VISIBLE);
			view.tagView.setText(data.getExt().suffix);
			margin += 1;
		} else {
			view.tagView.setVisibility(View.GONE);
		}
		
		if (margin == 0) {
			view.nameRow.setVisibility(View.GONE);
		} else {
			view.nameRow.setVisibility(View.VISIBLE);
		}
		
		if (!StringUtil.isEmpty(data.getTitleFormat())) {
			view.messageText.setVisibility(View.VISIBLE);
			view.messageText.setText(data.getTitleFormat());
		} else {
			view.messageText.setVisibility(View.GONE);
		}
		
		// The "general" style never shows a badge. Other styles show the formatted content, fall
		// back to the ext source, and hide the badge when both are empty.
		if ("general".equals(data.getStyle())) {
			view.badgeText.setVisibility(View.GONE);
		} else {
			if (!StringUtil.isEmpty(data.getContentFormat())) {
				view.badgeText.setVisibility(View.VISIBLE);
				view.badgeText.setText(data.getContentFormat());
			} else if (data.getExt() != null && !StringUtil.isEmpty(data.getExt().source)){
				view.badgeText.setVisibility(View.VISIBLE);
				view.badgeText.setText(data.getExt().source);
			} else {
				view.badgeText.setVisibility(View.GONE);
			}
		}
		
		//time
		if (!StringUtil.isEmpty(data.getPublishTime())) {
			view.timeText.setText(data.getPublishTime());
		} else {
			view.timeText.setText("");
		}
		
		// Rows at or after the presenter's visible count get no divider. For example, with a count
		// of 5, positions 0 to 4 show it and position 5 does not.
		if (position >= presenter.getVisibleCount()) {
			view.dividerView.setVisibility(View.GONE);
		} else {
			view.dividerView.setVisibility(View.VISIBLE);
		}
		
		// The checked state marks unread items, where isRead is 0.
		if (data.getIsRead() == 0) {
			view.setChecked(true);
		} else {
			view.setChecked(false);
		}
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		if (presenter != null) {
			presenter.onItemClick(view, position);
		}
	}
	
	/**
	 * Returns true after handing the long press and the view's touch coordinates to the presenter.
	 * It returns false when there is no presenter.
	 */
	@Override
	public boolean onLongClick(View view) {
		if (presenter != null) {
			presenter.onItemTouch(view, position, this.view.getTouchX(), this.view.getTouchRawY());
			return true;
		}
		return false;
	}
}
