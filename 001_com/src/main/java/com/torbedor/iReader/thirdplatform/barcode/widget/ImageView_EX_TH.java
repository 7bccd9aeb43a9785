/*
 * ImageView that reads an image and a background resource id from the themeBackGround styleable
 * and applies them through the app's skin system. When the current reader skin is not the default,
 * each id is resolved through APP.mITheme, and the themed drawable is used if one exists.
 * Otherwise, or if the lookup throws, the plain resource is used. Both ids are remembered, so
 * setTheme can reapply them after a skin change.
 */
package com.torbedor.iReader.thirdplatform.barcode.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;

public class ImageView_EX_TH extends ImageView {

	private int backgroundResId;
	private int imageResId;

	public ImageView_EX_TH(Context context) {
		super(context);
		applyThemeAttributes(context, null);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public ImageView_EX_TH(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyThemeAttributes(context, attrs);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public ImageView_EX_TH(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyThemeAttributes(context, attrs);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	private void applyThemeAttributes(Context context,
									  AttributeSet attrs) {	
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.themeBackGround);
		// Indices 3 and 2 of the themeBackGround styleable give the background and the image. A
		// missing attribute leaves the id at 0, which the overridden setters ignore.
		if (a.hasValue(3)) {
			backgroundResId = a.getResourceId(3, 0);
		}
		
		if (a.hasValue(2)) {
			imageResId = a.getResourceId(2, 0);
		}
		setImageResource(imageResId);
		setBackgroundResource(backgroundResId);
	}
	
	@Override
	public void setImageResource(int resId) {
		// Zero means no resource, so returning early keeps both the current image and the stored
		// id.
		if (resId == 0) {
			return;
		}
		
		imageResId = resId;
 
		try {
			if(	!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)){	
					Drawable drawable = APP.mITheme.theme(resId);
					if (drawable != null) {
						super.setImageDrawable(drawable);
					} else {
						super.setImageResource(resId);
					}
			} else{
				super.setImageResource(resId);
			}
		} catch (Exception e) {
			// Any failure during the skin lookup, such as APP.mITheme being null, falls back to
			// the unthemed resource.
			super.setImageResource(resId);
		}
	}
	
	@Override
	public void setBackgroundResource(int resId) {
		if (resId == 0) return;
		
		backgroundResId = resId;
 
		try {
			if(	!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)){	
					Drawable drawable = APP.mITheme.theme(resId);
					if (drawable != null) {
						super.setBackgroundDrawable(drawable);
					} else {
						super.setBackgroundResource(resId);
					}
			} else{
				super.setBackgroundResource(resId);
			}
		} catch (Exception e) {
			super.setBackgroundResource(resId);
		}
	}
	
	/**
	 * Reapplies the stored ids through the themed setters, so a newly chosen skin takes effect.
	 */
	public void setTheme() {
		setBackgroundResource(backgroundResId);
		setImageResource(imageResId);
	}
	

}
