/*
 * Drives a collapsing-header effect from the ListView's own scroll. As the first item scrolls up,
 * a separately supplied head view shifts with parallax, an optional icon shrinks, and a toolbar's
 * background, tint and title fade in. onScrollChanged records the first visible child's position,
 * top and height in a per-position cache. It then turns the scroll offset into a progress from 0
 * to 1, which setTitleProgress applies to the toolbar and title and reports to a listener. Theme
 * colours are read at construction and again in onThemeChanged. Nothing happens until a head view
 * and a toolbar with a background have been supplied.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.FloatRange;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;

import app.statusbar.StatusBarStyler;

/**
 * 自定义顶部视图、顶部栏的 ListView
 */
public class CustomListView extends ListView implements OnThemeChangedListener {

	private OnHeadOffsetChangedListener headOffsetListener;
	private View headView;
	private View headIconView;
	public int statusHeight;
	private View titleView;
	private ZYToolbar toolbar;
	/**
	 * 用来计算列表项的 top、height，方便进行头部视图的滚动动画
	 */
	private ArrayMap<Integer, ChildInfo> childInfoCache = new ArrayMap<>();
	private ChildInfo currentChildInfo;
	/**
	 * Its alpha mirrors scrollProgress*255 wherever the progress changes.
	 */
	private Paint coverPaint;
	/**
	 * 0 while the header is fully shown, 1 once it is scrolled past the cut-off point; exposed
	 * through getProgress.
	 */
	private float scrollProgress = 0;
	private Drawable themeBackground;
	private Bitmap themeBitmap;
	private int themeColor;
	private int headCoverColor;
	private Drawable titleBackground;
	private int titleTextColor;

	private boolean supportFontStatusColor;

	public CustomListView(Context context) {
		super(context);
		initTheme();
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTheme();
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTheme();
	}

	private void initTheme() {
		coverPaint = new Paint();

		// Gives the toolbar its own ColorDrawable, so the alpha changes made in setTitleProgress
		// act on this instance rather than on the drawable ThemeUtil returned; other drawable
		// types are used as returned.
		if( ThemeUtil.getThemeBackground() instanceof ColorDrawable ){
			titleBackground = new ColorDrawable(((ColorDrawable) ThemeUtil.getThemeBackground()).getColor());
		}else {
			titleBackground = ThemeUtil.getThemeBackground();
		}
		headCoverColor = ThemeManager.getInstance().getColor(R.color.theme_statusbar_background_color);
		// Without native light status-bar mode, a fixed translucent black replaces the theme
		// colour.
		headCoverColor = StatusBarStyler.hasNativeLightMode() ? headCoverColor : Color.parseColor("#66000000");
		titleTextColor = ThemeManager.getInstance().getColor(R.color.theme_title_color);
	}
	
	public void setHeadView(View headView) {
		this.headView = headView;
	}
	
	public void setHeadIconView(View headIconView) {
		this.headIconView = headIconView;
	}
	
	public void setTitleView(ZYToolbar toolbar, View titleView) {
		this.toolbar = toolbar;
		this.titleView = titleView;
		if (null != this.toolbar){
			this.toolbar.setBackgroundDrawable(titleBackground);
		}
		// Starts with a transparent toolbar background and an invisible title.
		setTitleProgress(0f);
	}

	public void setStatusHeight(int statusHeight) {
		this.statusHeight = statusHeight;
	}
	
	public void setHeadCoverColor(int color) {
		this.headCoverColor = color;
	}

	public void setSupportFontStatusColor(boolean supportFontColor) {
		this.supportFontStatusColor = supportFontColor;
	}

	/**
	 * 缓存第一个可见项的 top、height等信息
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// The effect needs the toolbar, its background and the head view; until then scroll
		// changes are ignored.
		if (toolbar == null || toolbar.getBackground() == null || headView == null) {
			return;
		}
		if (getChildCount() == 0) {
			return;
		}

		int position = getFirstVisiblePosition();
		ChildInfo childInfo;
	// ------------ 走到这里来，都是第一个子项可见

		final View child = getChildAt(0);
		if (child == null) {
			return;
		}
		if (currentChildInfo != null && position == currentChildInfo.position) {
			int offset = child.getTop() - currentChildInfo.top;
		}

		// One entry per adapter position; an existing entry is updated in place, and the cache is
		// never cleared.
		childInfo = childInfoCache.get(position);
		if (childInfo == null) {
			childInfo = new ChildInfo();
			childInfoCache.put(position, childInfo);
		}
		childInfo.position = position;
		childInfo.height = child.getMeasuredHeight();
		childInfo.top = child.getTop();
		
		// The first qualifying event only records a baseline and resets the title, without moving
		// the header.
		if( null == currentChildInfo ){
			setTitleProgress(0f);
			currentChildInfo = childInfo;
			return;
		}else if( position != currentChildInfo.position ){
			computeOffset(childInfo, currentChildInfo);
			// currentChildInfo follows the first visible position, so later events compare against
			// the new item.
			currentChildInfo = childInfo;
		}
		
		// Any first visible position past 0 means the header is off screen, so progress is pinned
		// at 1 and the cover is opaque.
		if (position != 0) {
			scrollProgress = 1f;
			coverPaint.setAlpha(255);
			setTitleProgress(1f);
			return;
		}
		
		// How far item 0's top is above the list top, e.g. top -150 gives offset 150.
		int offset = -childInfo.top;
	//--------滑动距离超过头部高度-----------
		if ( offset >= headView.getMeasuredHeight()){
			scrollProgress = 1f;
			coverPaint.setAlpha(255);
			setTitleProgress(1f);
			return;
		}
		int hHeight = headView.getMeasuredHeight();
		float progress = (float)Math.abs(offset)/hHeight;
		// Translation is 90% of the scroll distance, e.g. top -150 sets translationY to 135.
		headView.setTranslationY((int)(-childInfo.top * 0.9f));
		if( null != headIconView ){
			// With header height 300 and offset 150, progress is 0.5, so the icon is scaled to 0.5
			// and translated by -150/2 = -75.
			headIconView.setScaleX(1.0f-progress);
			headIconView.setScaleY(1f-progress);
			headIconView.setTranslationY(childInfo.top/2);
		}
		
		//头部高度为截止点
		scrollProgress = Math.min((float)offset/(headView.getMeasuredHeight()-toolbar.getMeasuredHeight()), 1f);
		coverPaint.setAlpha((int)(scrollProgress*255));
		setTitleProgress(scrollProgress);
	}

	public float getProgress(){
		return scrollProgress;
	}
	
	/**
	 * 根据滚动距离，重画 toolbar
	 */
	public void setTitleProgress(@FloatRange(from = 0.0, to = 1.0) float progress) {
		LOG.I("resetTitle", " progress" + progress);
		if (toolbar != null && toolbar.getBackground() != null) {
			toolbar.getBackground().setAlpha((int)(progress*255));
			// Passes progress with white and the theme title colour to Util.getColor to obtain the
			// toolbar's colour filter.
			toolbar.setColorFilter(Util.getColor(progress,Color.WHITE, titleTextColor));
			// The head-offset state and the listener report true for any progress above 0.
			toolbar.setHeadOffsetState(progress > 0f ? true : false);
			if (headOffsetListener != null) {
				headOffsetListener.onHeadOffsetChanged(progress > 0f ? true : false);
			}
		}
		if( null != titleView ){
			// Title opacity equals progress, so the title is hidden at 0 and fully shown at 1.
			titleView.setAlpha(progress);
		}
	}

	public void setOnHeadOffsetChangedListener(OnHeadOffsetChangedListener headOffsetListener) {
		this.headOffsetListener = headOffsetListener;
	}

	public interface OnHeadOffsetChangedListener {
		void onHeadOffsetChanged(boolean hasHeadOffset);
	}
	
	@Override
	public void onThemeChanged(boolean showAnimation) {
		themeBackground = ThemeUtil.getThemeBackground();
		if( themeBackground instanceof BitmapDrawable ){
			themeBitmap = ((BitmapDrawable)themeBackground).getBitmap();
		}else{
			themeColor = ThemeManager.getInstance().getColor(R.color.theme_color);
		}
		if(null != coverPaint){
			coverPaint.setAlpha((int)(scrollProgress*255));
		}
		titleTextColor = ThemeManager.getInstance().getColor(R.color.theme_title_color);
	}

	private static class ChildInfo {
		int position;
		int top;
		int height;
	}

	/**
	 * 计算前个可见项目和之前 item 与当前第一个可见项目的距离
	 */
	private int computeOffset(ChildInfo childInfo, ChildInfo currentInfo) {
		int startIndex;
		int endIndex;
		int sign;
		if (childInfo.position > currentInfo.position) {
			startIndex = currentInfo.position;
			endIndex = childInfo.position;
			sign = -1;
		} else {// 说明是向上滑动
			startIndex = childInfo.position;
			endIndex = currentInfo.position;
			sign = 1;
		}
		ChildInfo begin = childInfoCache.get(startIndex);
		ChildInfo end = childInfoCache.get(endIndex);
		int offset = begin.top + begin.height - end.top + getDividerHeight();

		for(int i = startIndex+1; i<endIndex; i++) {

			ChildInfo info = childInfoCache.get(i);
			if (info != null){
				offset += info.height + getDividerHeight();
			}
		}
		return offset * sign;
	
	}

	/**
	 * Reruns the scroll logic with unchanged coordinates, e.g. after the header or toolbar is set.
	 */
	public void refreshScroll() {
		
		int x = getScrollX();
		int y = getScrollY();
		onScrollChanged(x, y, x, y);
	}

}
