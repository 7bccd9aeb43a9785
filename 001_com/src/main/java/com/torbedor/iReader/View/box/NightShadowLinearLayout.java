/*
 * Draws a black overlay at 60% opacity over its children whenever the general config's night flag
 * is on. setRxRy gives the overlay rounded corners. Each draw also adjusts the navigation bar
 * colour when the night flag differs from the last one seen, and the first draw always adjusts it.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.extension.view.ThemeLinearLayout;

public class NightShadowLinearLayout extends ThemeLinearLayout {
	private Paint shadowPaint;
	private RectF shadowRect;
	private float radiusX;
	private float radiusY;
	private Boolean lastNightMode = null;
	private PaintFlagsDrawFilter drawFilter;

	public NightShadowLinearLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initDrawables();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public NightShadowLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDrawables();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public NightShadowLinearLayout(Context context) {
		super(context);
		initDrawables();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	private void initDrawables() {
		// Clears no flags and adds anti-aliasing and bitmap filtering to every paint drawn through
		// the canvas while the filter is set.
		drawFilter = new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		lastNightMode = null;
		shadowPaint = new Paint();
		shadowPaint.setColor(Color.argb(Math.round(255 * 0.6F), 0, 0, 0));
		shadowRect = new RectF();
	}

	/**
	 * Radii of 0 and 0 keep a plain rectangle in dispatchDraw; any non-zero radius switches to a
	 * rounded rectangle.
	 */
	public void setRxRy(float rx,float ry){
		this.radiusX=rx;
		this.radiusY=ry;
		if(shadowPaint!=null){
			shadowPaint.setAntiAlias(true);
			shadowPaint.setFilterBitmap(true);
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Set after the children are drawn, so it applies to the overlay and later drawing on this
		// canvas.
		canvas.setDrawFilter(drawFilter);
		if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
			shadowRect.set(0, 0, getWidth(), getHeight());
			if (radiusX==0 && radiusY==0) {
				canvas.drawRect(shadowRect, shadowPaint);
			} else {
				canvas.drawRoundRect(shadowRect, radiusX, radiusY, shadowPaint);
			}
		}

		// Boolean.valueOf and autoboxing return cached instances, so != compares values; the
		// initial null forces one adjustment.
		if (lastNightMode != Boolean.valueOf(ConfigMgr.getInstance().getGeneralConfig().mEnableNight)) {
			SystemBarUtil.adjustNavigationBarColorForDayOrNightMode(this);
			lastNightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
		}
	}

}
