/*
 * Gives a linear layout a skinnable background: a resource id read from XML, or set later, is
 * passed to the app-wide theme object, which may supply a replacement drawable for the current
 * reader skin. When there is no theme object, the default skin is active, or the theme returns
 * null, the plain resource is applied instead. Any exception during the lookup is only logged, and
 * the previous background stays.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

public class ThemeLinearLayout extends LinearLayout {
	private int backgroundResId;

    public ThemeLinearLayout(Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public ThemeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public ThemeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
    
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Instances created in code have no attributes, so they get no themed background until
		// setBackgroundID is called.
		if (attrs == null)
			return;

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.themeBackGround, defStyle, 0);
		backgroundResId = array.getResourceId(3, 0);
		// Zero means the attribute was absent, so the background inflated from XML is left
		// untouched.
		if (backgroundResId != 0) {
			setTheme();
		}
		array.recycle();
	}

	
	public void setTheme(){
		try {
			if (APP.mITheme != null && !APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
			Drawable canv = APP.mITheme.theme(backgroundResId);
			if(canv == null){
				setBackgroundResource(backgroundResId);
			}else{
				this.setBackgroundDrawable(canv);
			}
			}else{
				setBackgroundResource(backgroundResId);
			}
		} catch (Exception e) {
			LOG.E("LOG", "themelinearLayout theme error:"+backgroundResId);
		}
		
	}
	
	/**
	 * Applies the new id at once and stores it, so every later setTheme call reuses it.
	 */
	public void setBackgroundID(int backgroundId) {
		this.backgroundResId = backgroundId;
		setTheme();
	}

}
