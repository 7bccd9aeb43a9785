package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import java.util.List;

public class ShareGridAdapter extends BaseAdapter {

	/**
	 * Holds a cell's two child views so a recycled cell can be rebound without searching its
	 * hierarchy; it lives in the cell's tag.
	 */
	class ViewHolder {
		ImageView icon;
		TextView label;
	}

	private List<ShareItem> items;

	private Context context;

	public ShareGridAdapter(List<ShareItem> items, Context context) {
		super();
		this.items = items;
		// Only the application context is kept, so the adapter holds no activity; every view and
		// resource lookup below uses it.
		this.context = context.getApplicationContext();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows no cells instead of failing.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// Only a null list is guarded; a position outside the list still throws from List.get.
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ShareItem item = (ShareItem) getItem(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// FIXME make icon be read from resource
			int picWidth = Util.dipToPixel(context, 50);
			LinearLayout container = new LinearLayout(context);
			convertView = container;
			container.setOrientation(LinearLayout.VERTICAL);
			// Overriding setPressed tints the icon with the pressed colour while it is held, and
			// clears the filter on release; SRC_ATOP applies the tint only where the icon has
			// pixels, so transparent areas stay clear.
			ImageView icon = new ImageView(context)//按下时着色的图标
			{
				@Override
				public void setPressed(boolean pressed) {
					super.setPressed(pressed);
					if (pressed) {
						setColorFilter(getResources().getColor(
								R.color.item_share_pressed),
								PorterDuff.Mode.SRC_ATOP);
					} else {
						setColorFilter(null);
					}
				}

			};
			LayoutParams lpIcon = new LayoutParams(picWidth, picWidth);
			container.addView(icon, lpIcon);
			((LayoutParams) icon.getLayoutParams()).bottomMargin = Util
					.dipToPixel(context, 10);
			TextView label = new TextView(context);
			label.setAlpha(0.65f);
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			label.setTextColor(context.getResources().getColor(
					R.color.item_h1_text_color));
			label.setIncludeFontPadding(false);
			label.setGravity(Gravity.CENTER);
			label.setSingleLine();
			// The label is exactly as wide as the icon, so a long name is cut to one line within
			// 50dp.
			LayoutParams lpText = new LayoutParams(picWidth,
					LayoutParams.WRAP_CONTENT);
			container.addView(label, lpText);
			LayoutParams lpContainer = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			container.setLayoutParams(lpContainer);
			((LayoutParams) container.getLayoutParams()).rightMargin = Util
					.dipToPixel2(context, 15);
			holder.icon = icon;
			holder.label = label;
		} else {
			// A recycled view always has a holder here, because the tag is set on every call
			// below.
			holder = (ViewHolder) convertView.getTag();
		}
		bindView(holder, item);
		// The tag is set on every call, so the holder stays attached for the next reuse of this
		// view.
		convertView.setTag(holder);
		return convertView;
	}

	private void bindView(final ViewHolder holder, ShareItem item) {
		// A null item leaves the cell showing whatever it displayed last.
		if (item == null)
			return;
		// The type drawable is set first as a placeholder and replaces any image left from the
		// cell's previous item.
		holder.icon.setImageDrawable(getIconDrawable(item));
		if (!StringUtil.isEmpty(item.iconUrl)) {
			// The key is the cache directory joined with the MD5 of the URL, so equal URLs in
			// different cells share one cached image.
			String key = PATH.getCacheDir() + MD5.getMD5(item.iconUrl);
			// This tag is the token the callback compares against before it shows the image.
			holder.icon.setTag(R.id.bitmap_str_key, key);
			VolleyLoader.getInstance().get(item.iconUrl, key, new ImageListener() {
				@Override
				public void onResponse(ImageContainer response,
						boolean isImmediate) {
					// A recycled bitmap is ignored and the placeholder stays.
					if (BitmapUtil2.isRecycled(response.mBitmap))
						return;
					// If the cell was rebound to another URL before this response arrived, the
					// keys differ and the bitmap is dropped.
					if (response.mCacheKey.equals(holder.icon
							.getTag(R.id.bitmap_str_key))) {
						holder.icon.setImageBitmap(response.mBitmap);
					}
				}

				@Override
				public void onErrorResponse(ErrorVolley error) {
				}
			});
		}
		holder.label.setText(item.name);
	}

	private Drawable getIconDrawable(ShareItem item) {
		Drawable d = null;
		if (item == null || context == null)
			return null;
		// item.type must be non-null for the string switch; a type matching no case returns null,
		// which leaves the icon blank unless a URL image loads.
		switch (item.type) {
		case "qq":
			d = context.getResources().getDrawable(R.drawable.share_icon_qq);
			break;
		case "qq_zone":
			d = context.getResources()
					.getDrawable(R.drawable.share_icon_qqzone);
			break;
		case "sina":
			d = context.getResources().getDrawable(R.drawable.share_icon_sina);
			break;
		case "weixin":
			d = context.getResources().getDrawable(R.drawable.share_icon_wx);
			break;
		case "other":
			d = context.getResources().getDrawable(R.drawable.share_icon_other);
			break;
		case "weixin_friend":
			d = context.getResources().getDrawable(R.drawable.share_icon_wxf);
			break;
		}
		return d;
	}
}
