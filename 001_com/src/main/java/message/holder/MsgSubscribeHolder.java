/*
 * Binds a subscription message: the author's avatar, nickname, source, an author tag, a summary,
 * content and time. It also sets the divider by the presenter's visible count and the unread point
 * on the avatar. Taps and long presses go to the MessagePresenter with the position stored in
 * bind.
 */
package message.holder;

import android.content.Context;
import android.view.View;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgSubscribeView;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessagePresenter;

public class MsgSubscribeHolder extends MsgItemHolder<MsgSubscribeView, MessagePresenter, MsgItemData>
		implements View.OnClickListener, View.OnLongClickListener {

	private int position;
	
	public MsgSubscribeHolder(Context context, BasePresenter p) {
		super(new MsgSubscribeView(context), (MessagePresenter) p);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public void bind(MsgItemData data, int position) {
		super.bind(data, position);
		this.position = position;
		if (data.getExt() != null) {
			view.loadAvatar(data.getExt().avatar);
			view.title.setText(data.getExt().nick);
			view.sourceView.setText(data.getExt().source);
			// The tag, with its fixed label, shows only for author messages. Otherwise it is GONE,
			// so a recycled row never keeps it.
			if (data.getExt().isAuthor) {
				view.tag.setVisibility(View.VISIBLE);
				view.tag.setText("作者推送");
			} else {
				view.tag.setVisibility(View.GONE);
			}
		} else {
			// loadAvatar skips an empty url, so the previous avatar and its pending load are
			// cleared here.
			view.avatar.setImageBitmap(null);
			view.avatar.setTag(null);
			view.title.setText("");
			view.sourceView.setText("");
			view.tag.setVisibility(View.GONE);
		}
		// The message title fills the summary field, while the content goes to its own view.
		view.summary.setText(data.getTitle());
		view.contentView.setText(data.getContent());
		view.timeView.setText(data.getPublishTime());
		
		//divider
		if (position >= presenter.getVisibleCount()) {
			view.divider.setVisibility(View.GONE);
		} else {
			view.divider.setVisibility(View.VISIBLE);
		}
		
		// An isRead value of 0 shows the point on the avatar. Any other value clears it.
		if (data.getIsRead() == 0) {
			view.avatar.setShowPoint(true);
		} else {
			view.avatar.setShowPoint(false);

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
	 * Passes the view's touch x and its getTouchY value to the presenter, then returns true to
	 * consume the long press. Without a presenter it returns false.
	 */
	@Override
	public boolean onLongClick(View view) {
		if (presenter != null) {
			presenter.onItemTouch(view, position, this.view.getTouchX(), this.view.getTouchY());
			return true;
		}
		return false;
	}
}
