/*
 * Binds a notification message: an icon loaded asynchronously, a title, a time, a divider and a
 * red dot for unread items. The icon URL is written into the image view's tag before the request
 * starts. The load callback draws the bitmap only when the tag still holds the URL it answers.
 * Taps and long presses go to the MessagePresenter with the stored position.
 */
package message.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.cache.CacheUtils;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgNotificationView;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessagePresenter;

public class MsgNotificationHolder extends
		MsgItemHolder<MsgNotificationView, MessagePresenter, MsgItemData> implements
		View.OnClickListener, View.OnLongClickListener {

	private int position;

	public MsgNotificationHolder(Context context, BasePresenter p) {
		super(new MsgNotificationView(context), (MessagePresenter) p);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public void bind(MsgItemData data, int position) {
		super.bind(data, position);

		this.position = position;
		// The tag must be set before the request. A reused view gets a new tag on rebind, so a
		// late response for an older URL fails the equality check below and is dropped.
		view.iconView.setTag(data.getIcon());
		// Clears the previous icon so a recycled row shows nothing until the new image arrives.
		view.iconView.setImageBitmap(null, false);
		ZyImageLoader.getInstance().get(data.getIcon(), new ZyImageLoaderListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onResponse(Bitmap response, String url, boolean isCache) {
				Object bindTag = view.iconView.getTag();
				if (bindTag != null && bindTag instanceof String) {
					if (bindTag.equals(url)) {
						// Empty bitmaps are skipped. A bitmap from the cache is set without the
						// second flag, and a fresh download is set with it.
						if (!CacheUtils.isBitmapEmpty(response)) {
							view.iconView.setImageBitmap(response, isCache ? false : true);
						}
					}
				}
			}

			// Load errors are ignored, so the icon stays cleared.
			@Override
			public void onError(Exception e, String url, Drawable drawable) {
			}
		}, view.getIconSize(), view.getIconSize());
		view.titleText.setText(data.getTitle());
		view.subText.setText(data.getPublishTime());
		// Rows at or after the presenter's visible count hide the divider. Rows before it show it.
		if (position >= presenter.getVisibleCount()) {
			view.dividerView.setVisibility(View.GONE);
		} else {
			view.dividerView.setVisibility(View.VISIBLE);
		}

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
		if (presenter != null) {
			presenter.onItemClick(view, position);
		}
	}

	/**
	 * Returns true to consume the long press after passing the view's touch x and raw y to the
	 * presenter. Without a presenter it returns false.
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
