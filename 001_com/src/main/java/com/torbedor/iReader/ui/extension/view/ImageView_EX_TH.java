/*
 * Image view whose image and background resource ids come from the themeBackGround styleable
 * (index 2 for the image, index 3 for the background). Each setter swaps the resource for the
 * drawable APP.mITheme.theme returns whenever isCurrDefaultSkin reports that the reader skin is
 * not the default. Both ids are kept so setTheme can apply them again after a skin change.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

public class ImageView_EX_TH extends ImageView {
	public ImageView_EX_TH(Context context) {
		super(context);
		loadThemeAttrs(context, null);
	}

	public ImageView_EX_TH(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadThemeAttrs(context, attrs);
	}

	public ImageView_EX_TH(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadThemeAttrs(context, attrs);
	}

	private int backgroundResId;
	private int imageResId;

	private void loadThemeAttrs(Context context, AttributeSet attrs) {
		try {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.themeBackGround);
			// Only attributes that are present overwrite the ids. The ids stay 0 otherwise, and
			// the setters below ignore 0.
			if (array.hasValue(3)) {
				backgroundResId = array.getResourceId(3, 0);
			}
			if (array.hasValue(2)) {
				imageResId = array.getResourceId(2, 0);
			}
			array.recycle();
		} catch (Exception e) {
			LOG.e(e);
		}
		setImageResource(imageResId);
		setBackgroundResource(backgroundResId);
	}

	@Override
	public void setImageResource(int resId) {
		// An id of 0 is ignored, so 0 cannot be used to clear the image.
		if (resId == 0) {
			return;
		}
		imageResId = resId;
		try {
			// A null themed drawable or any exception falls through to the plain resource.
			// Exceptions are discarded without logging.
			if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
				Drawable drawable = APP.mITheme.theme(resId);
				if (drawable != null) {
					super.setImageDrawable(drawable);
					return;
				}
			}
		} catch (Exception e) {
		}
		super.setImageResource(resId);
	}

	@Override
	public void setBackgroundResource(int resId) {
		// As with the image, 0 is ignored and any failed theme lookup falls back to the plain
		// resource.
		if (resId == 0) {
			return;
		}
		backgroundResId = resId;
		try {
			if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
				Drawable drawable = APP.mITheme.theme(resId);
				if (drawable != null) {
					super.setBackgroundDrawable(drawable);
					return;
				}
			}
		} catch (Exception e) {
		}
		super.setBackgroundResource(resId);
	}
	
	/**
	 * Reruns both setters with the stored ids so the current skin decides again which drawables
	 * appear.
	 */
	public void setTheme() {
		setBackgroundResource(backgroundResId);
		setImageResource(imageResId);
	}

}
