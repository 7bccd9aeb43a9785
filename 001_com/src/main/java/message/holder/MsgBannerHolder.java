/*
 * Shows a banner message: a scaled image, a title and a time. The row is inflated from a layout.
 * bind loads the banner image at a size derived from the screen width and records the finger
 * position on each touch. The long-click handler passes that recorded position and the bound
 * position to the MessagePresenter.
 */
package message.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import message.center.MessageViewHelper;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessagePresenter;
import com.torbedor.iReader.ui.view.AnimImageView;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotEditorUtil;

public class MsgBannerHolder extends MsgItemHolder<View, MessagePresenter, MsgItemData>
		implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Position from the latest bind, reported by both click handlers.
	 */
	private int position;
	/**
	 * touchX holds the finger's x within the view, and touchY holds its raw screen y. Both are
	 * updated by the touch listener that bind installs, and long clicks read them.
	 */
	private int touchX;
	private int touchY;

	public MsgBannerHolder(Context context, BasePresenter p) {
		super(createItemView(context), (MessagePresenter) p);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * The layout is inflated with no parent. Its layout params are then set by hand to full width
	 * and wrap-content height, so the RecyclerView gets params of its own type.
	 */
	private static View createItemView(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.list_item_activity,
				null);
		view.setLayoutParams(new RecyclerView.LayoutParams(
				RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
		return view;
	}

	@Override
	public void bind(MsgItemData data, int position) {
		super.bind(data, position);
		this.position = position;
		AnimImageView banner = (AnimImageView) view.findViewById(R.id.message_banner);
		// The banner is 44dp narrower than the screen, and its height follows the fixed
		// height-to-width ratio. For a 1000px width, the height is (int)(1000 * 0.41665542) = 416.
		int width = EmotEditorUtil.getScreenSpan() - Util.dipToPixel2(44);
		int height = (int) (width * 0.41665542f);
		banner.setHWRatio(0.41665542f);
		// The old bitmap is cleared first, so a recycled row shows no stale banner. If ext is
		// null, no load starts and the banner stays empty.
		banner.setImageBitmap(null, false);
		if (data.getExt() != null) {
			MessageViewHelper.loadAnimImage(banner, data.getExt().bannerUrl, width, height);
		}
		View view_layer = view.findViewById(R.id.view_layer);
		ViewGroup.LayoutParams lp = view_layer.getLayoutParams();
		// The layer's height is computed from the item view's current height minus its top and
		// bottom padding. That height comes from the view's existing layout, not from the data
		// just bound.
		lp.height = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
		((TextView) view.findViewById(R.id.common_title)).setText(data.getTitle());
		((TextView) view.findViewById(R.id.common_time)).setText(data.getPublishTime());
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);

		// The listener returns false, so the touch still reaches the click and long-click
		// handling. It only records coordinates, which are in place by the time a long click
		// fires.
		view.setOnTouchListener(new View.OnTouchListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touchX = (int) event.getX();
				touchY = (int) event.getRawY();
				return false;
			}
		});
	}

	@Override
	public void onClick(View view) {
		if (presenter != null) {
			presenter.onItemClick(view, position);
		}
	}

	/**
	 * Returns true to consume the long press when a presenter exists. Otherwise it returns false
	 * and leaves the press unhandled.
	 */
	@Override
	public boolean onLongClick(View view) {
		if (presenter != null) {
			presenter.onItemTouch(view, position, touchX, touchY);
			return true;
		}
		return false;
	}

}
