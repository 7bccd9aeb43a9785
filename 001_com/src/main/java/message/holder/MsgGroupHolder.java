/*
 * Binds a message group row: avatar, title, content, unread point and divider. Taps go to the
 * MessagePresenter. The unread state is not read from the data. isUnread computes it from the
 * publish time and the push manager's last-read time for that type, then writes it back into the
 * data object. The row handles clicks only; it sets no long-click listener.
 */
package message.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgGroupView;
import com.torbedor.iReader.thirdplatform.push.PushManager2;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessagePresenter;

public class MsgGroupHolder extends MsgItemHolder<MsgGroupView, MessagePresenter, MsgItemData>
		implements View.OnClickListener {

	private int position;

	public MsgGroupHolder(Context context, BasePresenter p) {
		super(new MsgGroupView(context), (MessagePresenter) p);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public void bind(MsgItemData data, int position) {
		super.bind(data, position);
		this.position = position;
		view.bindAvatar(data.getIcon());
		view.titleText.setText(data.getTitle());

		// A content value that is the literal text "null" is treated like an empty one, and the
		// row shows an empty string.
		if (!TextUtils.isEmpty(data.getContent()) && !"null".equals(data.getContent())) {
			view.contentText.setText(data.getContent());
		} else {
			view.contentText.setText("");
		}

		// The computed state is stored back through setIsRead, 0 for unread and 1 for read. This
		// overrides whatever the data held before.
		if (isUnread(data)) {
			data.setIsRead(0);
			view.avatarView.setShowPoint(true);
		} else {
			data.setIsRead(1);
			view.avatarView.setShowPoint(false);
		}

		// The divider is hidden, but keeps its space, only at the position equal to the
		// presenter's leading group count. With no presenter, it is always visible.
		if (presenter != null && presenter.getLeadingGroupCount() == position) {
			view.dividerView.setVisibility(View.INVISIBLE);
		} else {
			view.dividerView.setVisibility(View.VISIBLE);
		}

		view.setOnClickListener(this);
	}

	/**
	 * The publish time must be a numeric string. Long.parseLong throws NumberFormatException for
	 * anything else, including an empty value. A time strictly greater than the stored last-read
	 * time for the message type counts as unread; an equal time counts as read.
	 */
	private boolean isUnread(MsgItemData data) {
		return Long.parseLong(data.getPublishTime()) > PushManager2.getInstance().getLastReadTime((data.getType()));
	}

	@Override
	public void onClick(View view) {
		if (presenter != null) {
			presenter.onItemClick(view, position);
		}
	}

}
