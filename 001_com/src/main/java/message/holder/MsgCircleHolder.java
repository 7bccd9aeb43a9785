/*
 * Fills a MsgCircleView with a message's title, time and formatted content, and shows a red point
 * for unread items. Taps and long presses go to the MessagePresenter with the position stored at
 * bind time. Long presses also carry the view's recorded touch coordinates.
 */
package message.holder;

import android.content.Context;
import android.view.View;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgCircleView;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessagePresenter;

public class MsgCircleHolder extends MsgItemHolder<MsgCircleView, MessagePresenter, MsgItemData>
		implements View.OnClickListener, View.OnLongClickListener {

	private int position;
	
	public MsgCircleHolder(Context context, BasePresenter p) {
		super(new MsgCircleView(context), (MessagePresenter) p);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public void bind(MsgItemData data, int position) {
		super.bind(data, position);
		this.position = position;
		view.titleView.setText(data.getTitle());
		view.subtitleView.setText(data.getPublishTime());
		view.contentView.setText(data.getContentFormat());
		// An isRead value of 0 means unread. INVISIBLE, rather than GONE, hides the point but
		// keeps its space, so the row layout does not shift between read and unread items.
		if (data.getIsRead() == 0) {
			view.redPointView.setVisibility(View.VISIBLE);
		} else {
			view.redPointView.setVisibility(View.INVISIBLE);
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
	 * Consumes the long press only when a presenter is present. In that case it passes the view's
	 * own touch x and raw y.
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
