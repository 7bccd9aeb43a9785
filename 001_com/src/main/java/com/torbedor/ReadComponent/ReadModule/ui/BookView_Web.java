/*
 * A WebView for book pages that reads and restores its scroll position as a fraction of the scroll
 * range and routes each URL before loading it. loadUrl shows the URL itself as a centred bold page
 * when it is null, empty or equal to the controller's base URL. It hands a URL that StringUtil
 * accepts to an outside ACTION_VIEW activity when the URL contains "b10/app" or lies outside the
 * base URL, and loads any other URL in the view. A scale set through setPendingInitialScale is
 * applied once, on the next load in the view, and later loads carry over the current zoom.
 */
package com.torbedor.ReadComponent.ReadModule.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.torbedor.iReader.tools.Util;

import ka.UrlProcessor;

import mg.UrlController;

import yd.StringUtil;

public class BookView_Web extends WebView {

	/**
	 * A negative value means no scale is pending. The field starts at 0, so the first load in the
	 * view applies 0 unless a scale was set first.
	 */
	public int		initialScale;

	public BookView_Web(Context context) {
		super(context);
		Util.disableAccessibility(context);
	}

	public BookView_Web(Context context, AttributeSet attrs) {
		super(context, attrs);
		Util.disableAccessibility(context);
	}

	public BookView_Web(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		Util.disableAccessibility(context);
	}

	// 获取横向滚动比例
	public float getHorizontalScrollFraction() {
		int range = computeHorizontalScrollRange();
		int scrollX = getScrollX();
		// Returns 0 unless both values are positive, so an unmeasured page gives 0; scrollX 500
		// over a range of 2000 gives 0.25.
		if (range > 0 && scrollX > 0) {
			return (float) scrollX / range;
		}
		return 0;
	}

	// 获取竖向滚动比例
	public float getVerticalScrollFraction() {
		int scrollY = getScrollY();
		int range = computeVerticalScrollRange();
		if (scrollY > 0 && range > 0) {
			return (float) scrollY / range;
		}
		return 0;
	}

	public void reloadContent() {
	}

	/**
	 * The inverse of the fraction getters: y 0.25 with a vertical range of 2000 scrolls to 500,
	 * with each product truncated to int.
	 */
	public void scrollToFraction(float x, float y) {
		int rangeX = computeHorizontalScrollRange();
		int rangeY = computeVerticalScrollRange();
		scrollTo((int) (rangeX * x), (int) (rangeY * y));
		invalidate();
	}

	public void setPendingInitialScale(int scale) {
		initialScale = scale;
	}

	@Override
	public void loadUrl(String url) {
		UrlController controler = UrlController.getInstance();
		// String.format turns a null url into the text "null", so that word is what the page
		// shows.
		if(url == null || url.length() < 1 || controler.getBaseUrl().equalsIgnoreCase(url)){
			String data = "<html><body><table width='100%25' height='100%25' border=0>" +
					"<tr><td align=center valign=middle><b><br><br>" + String.format("%s", url) + "</b></td></tr></table></body></html>";
			this.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
			return;
		}

		if(StringUtil.isUrl(url) &&
				(url.toLowerCase().contains("b10/app") ||
						!url.toLowerCase().contains(controler.getBaseUrl()))){
            // Any exception, such as no activity being able to handle the URI, is only printed,
            // and the method returns without loading.
            try{
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
            }catch(Exception e){
                e.printStackTrace();
            }
			return;
		}
		if (initialScale >= 0) {
			this.setInitialScale(initialScale);
			initialScale = -1;
		} else {
			// getScale gives a factor, such as 1.5, which is saved as the percent 150 so the next
			// page opens at the same zoom.
			int scale = (int) (getScale() * 100);
			this.setInitialScale(scale);
		}
		// Only this path loads the page in the view itself, with the URL first rewritten by
		// UrlProcessor.
		super.loadUrl(UrlProcessor.getInstance().process(url));
	}
}
