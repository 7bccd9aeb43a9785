/*
 * Draws a black overlay at 60% opacity over its children in night mode, unless setSwitch(false)
 * turned it off. Errors thrown while drawing children are logged and swallowed. The overlay and
 * the navigation-bar colour update still run after such an error. The navigation bar is adjusted
 * whenever the night flag differs from the last drawn state, and on the first draw.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.ThemeRelativeLayout;

public class NightShadowRelativeLayout extends ThemeRelativeLayout {
	private Paint nightPaint;
	private boolean nightEnabled;
	private Boolean lastNightMode = null;

	public NightShadowRelativeLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public NightShadowRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public NightShadowRelativeLayout(Context context) {
		super(context);
		initView();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	private void initView() {
		lastNightMode = null;
		nightEnabled = true;
		nightPaint = new Paint();
		nightPaint.setAntiAlias(true);
		nightPaint.setColor(Color.argb(Math.round(255 * 0.6F), 0, 0, 0));
	}

	/**
	 * Only hides or shows the overlay; the navigation-bar update does not depend on it.
	 */
	public void setSwitch(boolean isOn) {
		nightEnabled = isOn;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Catching here keeps a failing child from aborting the whole draw.
		try {
			super.dispatchDraw(canvas);
		} catch (Throwable e) {
			LOG.e(e);
		}
		if (nightEnabled) {
			if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
				canvas.drawRect(0, 0, getWidth(), getHeight(), nightPaint);
			}
		}
		// The cached Boolean instances make != a value comparison; the initial null makes the
		// first draw always adjust.
		if (lastNightMode != Boolean.valueOf(ConfigMgr.getInstance().getGeneralConfig().mEnableNight)) {
			SystemBarUtil.adjustNavigationBarColorForDayOrNightMode(this);
			lastNightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
		}
	}

}
