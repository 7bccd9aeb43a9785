/*
 * TextView for title bars that takes its text colour from the theme's public_title colour when it
 * is built, and again whenever setTheme or setTextColor is called. setColor applies any other
 * theme colour by id. Each of these methods does nothing while APP.mITheme is null.
 */
package com.torbedor.iReader.thirdplatform.barcode.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;

public class TitleTextView extends TextView {

	public TitleTextView(Context context) {
		super(context);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public TitleTextView(Context context, AttributeSet attrs) {
		// This passes -1 as defStyle, and the three-argument constructor then applies the theme
		// colour.
		this(context, attrs, -1);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public TitleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTheme();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	public void setTextColor() {
		if (APP.mITheme != null) {
			super.setTextColor(APP.mITheme.loadColor(R.color.public_title));			
		}
	}
	
	
	public void setTheme() {
		if (APP.mITheme != null) {
			super.setTextColor(APP.mITheme.loadColor(R.color.public_title));					
		}
	}
	
	/**
	 * The id is a colour resource that the theme resolves, so a non-default skin can supply its
	 * own value.
	 */
	public void setColor(int id){
		if (APP.mITheme != null) {
			super.setTextColor(APP.mITheme.loadColor(id));
		}
	}

}
