/*
 * Binds a reading message to a MsgReadMsgView. The optional cover image and book name decide
 * whether the footer row is shown and which container padding is used. The title, time and unread
 * dot are then filled in, and taps and long presses go to the MessagePresenter with the stored
 * position.
 */
package message.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgReadMsgView;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessagePresenter;

public class MsgReadHolder extends MsgItemHolder<MsgReadMsgView, MessagePresenter, MsgItemData>
		implements View.OnClickListener, View.OnLongClickListener {

	private int position;
	
	public MsgReadHolder(Context context, BasePresenter p) {
		super(new MsgReadMsgView(context), (MessagePresenter) p);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public void bind(MsgItemData data, int position) {
		super.bind(data, position);
		this.position = position;
		
		// The flag stays true only when neither a cover URL nor a book name is present, which
		// includes a null ext. A true value hides the footer row, so the name is the reverse of
		// its effect.
		boolean hasFooter = true;
		if (data.getExt() != null) {
			if (!TextUtils.isEmpty(data.getExt().picUrl)) {
				view.shadowFrame.setVisibility(View.VISIBLE);
				view.loadCover(data.getExt().picUrl);
				hasFooter = false;
			} else {
				view.shadowFrame.setVisibility(View.GONE);
			}
			
			if (!TextUtils.isEmpty(data.getExt().bookName)) {
				view.timeText.setVisibility(View.VISIBLE);
				view.timeText.setText(data.getExt().bookName);
				hasFooter = false;
			} else {
				view.timeText.setVisibility(View.GONE);
			}
		}
		
		// For example, a book name with no cover shows the footer with padding false, and a cover
		// shows the footer with padding true. When ext is null, the cover frame's visibility is
		// left as it was, but the footer is hidden anyway.
		if (hasFooter) {
			view.footerRow.setVisibility(View.GONE);
			view.setContainerPadding(false);
		} else {
			view.footerRow.setVisibility(View.VISIBLE);
			if (view.shadowFrame.getVisibility() == View.VISIBLE) {
				view.setContainerPadding(true);
			} else {
				view.setContainerPadding(false);
			}
		}
		
		view.titleText.setText(data.getTitle());
		view.subtitleText.setText(data.getPublishTime());
		
		// An isRead value of 0 shows the red dot. Other values make it INVISIBLE, which keeps its
		// space.
		if (data.getIsRead() == 0) {
			view.redDotView.setVisibility(View.VISIBLE);
		} else {
			view.redDotView.setVisibility(View.INVISIBLE);
		}
		
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		presenter.onItemClick(view, position);
	}

	/**
	 * Consumes the long press when a presenter exists, passing the view's touch x and raw y. It
	 * returns false otherwise.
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
