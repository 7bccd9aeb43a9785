/*
 * RelativeLayout whose background comes from the skin system. The resource id is read at index 3
 * of the themeBackGround styleable or set later through setBackgroundResourceId. When a
 * non-default reader skin is active, that id is resolved through APP.mITheme. setTheme reapplies
 * the stored id, and any exception during theming is caught and only logged.
 */
package com.torbedor.iReader.thirdplatform.barcode.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

public class ThemeRelativeLayout extends RelativeLayout {

	private int backgroundResId;
	

	public ThemeRelativeLayout(Context context) {
		// This delegates to the two-argument constructor, so the attributes are still read, with a
		// null set.
		this(context, null);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public ThemeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs, 0);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public ThemeRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(context, attrs, defStyle);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	private void applyAttributes(Context context, AttributeSet attrs,
			int defStyle) {		
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.themeBackGround, defStyle, 0);
		backgroundResId = a.getResourceId(3, 0);
		setTheme();
		a.recycle();
	}
	
	public void setBackgroundResourceId(int resId) {
		backgroundResId = resId;
		setTheme();
	}
	
	
	public void setTheme() {
		
		try {
			// With the default skin or no id, the background is cleared first and then the plain
			// resource is applied. An id of 0 leaves the layout with no background.
			if(	APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) || backgroundResId == 0 ){				
				setBackgroundDrawable(null);
				setBackgroundResource(backgroundResId);
			}
			else{
				Drawable drawable = APP.mITheme.theme(backgroundResId);
				// If the theme has no drawable for this id, the unthemed resource is used instead.
				if(drawable==null){
					setBackgroundResource(backgroundResId);
				}else {					
					setBackgroundDrawable(drawable);
				}
			}
		} catch (Exception e) {
			LOG.E("LOG", "theme RelativeLayout error:" + backgroundResId);
		}
	}
	
}
