package com.torbedor.iReader.read.ui;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.HighLine.TaggingLayout;
import com.torbedor.iReader.read.HighLine.TaggingView;
import com.torbedor.iReader.read.HighLine.TaggingViewExtended;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.window.WindowSite;
import java.lang.reflect.Field;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback
{
	class CallbackKeys
	{
		/** 回调key */
		static final String CALLBACK_KEY     = "callback";
		/** 数据key */
		static final String DATA_KEY         = "data";
		static final String BEFORE_CLOSE_KEY = "before_close";
		static final String LOCATION_KEY     = "location";

		CallbackKeys()
		{
			if (Boolean.FALSE)
			{
				System.out.println(Predicate.class);
			}
		}
	}

	public static boolean          sStateFlag;
	private TtsController          ttsController;
	private ChapterLinkHandler     linkHandler;
	public BookView                bookView;
	public BaseBook                book;
	
	/**
	 * Shows a tagging bubble whose content loads asynchronously. The view is first added invisibly
	 * so it can lay itself out, then moved into a popup positioned over the region.
	 */
	private final void showTaggingBubble(final String text, final Rect region)
	{
		final int padding = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
		final int paddingV = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
		// Width leaves four paddings of margin, e.g. 1080px display, 45px padding gives 900px.
		final int wrapWidth = DeviceInfor.DisplayWidth(getActivity()) - (padding << 2);
		final TaggingViewExtended tagView = new TaggingViewExtended(getActivity(), text, wrapWidth, padding, paddingV);
		tagView.setOnClickLinkListener(new TaggingViewExtended.OnClickLinkListener()
		{
			{
				if (Boolean.FALSE)
				{
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onLinkClick(String url)
			{
				// 允许点击标注中的链接
				mControl.dissmiss(900000002);
				linkHandler.openLink(getActivity(), book, url);
			}
		});
		tagView.setOnLoadListener(new TaggingViewExtended.OnLoadListener()
		{
			{
				if (Boolean.FALSE)
				{
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onContentSizeChanged(int width, int height)
			{
				((ViewGroup) tagView.getParent()).removeView(tagView);
				tagView.setVisibility(View.VISIBLE);
				// Measured content never exceeds the wrap width used when it was laid out.
				if (width > wrapWidth)
				{
					width = wrapWidth;
				}
				final int bvw = bookView.getMeasuredWidth();
				final int bvh = bookView.getMeasuredHeight();
				TaggingLayout triangleLayout = new TaggingLayout(getActivity());
				int w = 2 * padding + width;
				int h = 2 * paddingV + height + triangleLayout.getTriangleHeight();
				// Centres the popup on the region's midpoint, e.g. region 100..300 and w 400 gives
				// x = 0.
				int x = region.left + (region.right - region.left) / 2 - w / 2;
				// Sits 5px above the region, leaving room for the triangle.
				int y = region.top - h - 5;
				// 三角型大小
				int tw = triangleLayout.getTriangleWidth();
				// Keeps the popup inside the book view horizontally, with padding at the edge it
				// was pushed from.
				if (x < 0)
				{
					x = padding;
				}
				else if (x + w > bvw)
				{
					x = bvw - w - padding;
				}
				// Triangle offset is relative to the popup's left edge, so it still points at the
				// region midpoint after clamping.
				int tx = region.left + (region.right - region.left) / 2 - (tw / 2 + x);
				float pivotY = 1.0f;
				triangleLayout.setTriangle(tx, true);
				// There is no room above, so the popup goes on the side with more space and is
				// clipped to it. The ScrollView then scrolls whatever is cut off.
				if (y < 0)
				{
					int top = region.top - 5;
					int bottom = bvh - region.bottom - 5;
					if (top < bottom)
					{
						y = region.bottom;
						h = (bottom > h) ? h : bottom;
						// Below the region the triangle points up and the window grows from its
						// top edge.
						triangleLayout.setTriangle(tx, false);
						pivotY = 0.0f;
					}
					else
					{
						h = (top > h) ? h : top;
						y = region.top - h;
					}
				}
				ScrollView sv = new ScrollView(getActivity());
				sv.setLayoutParams(new WindowManager.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
				sv.addView(tagView);
				sv.setVerticalScrollBarEnabled(false);
				triangleLayout.addView(sv);
				triangleLayout.setBackgroundColor(Color.TRANSPARENT);
				triangleLayout.setPadding(padding, paddingV, padding, paddingV);
				WindowSite window = new WindowSite(getActivity().getApplicationContext(), x, y, w, h);
				// Pivot X is the region midpoint as a fraction of the popup width, so the window
				// scales from the triangle's tip.
				window.setWindowPivotY(pivotY, (region.left + (region.right - region.left) / 2 - x) * 1.0f / w);
				window.setBodyView(triangleLayout);
				mControl.show(900000002, window);
			}
		});
		if (this != null && getActivity().getWindow() != null)
		{
			getActivity().addContentView(tagView, new LinearLayout.LayoutParams(wrapWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		tagView.setVisibility(View.INVISIBLE);
		tagView.load();
	}

	/**
	 * Synchronous variant: the text is measured on construction, so positioning needs no load
	 * callback. It uses the same rules and window id as the bubble.
	 */
	private final void showTaggingView(String text, Rect region, View.OnClickListener l)
	{
		final int bvw = bookView.getMeasuredWidth();
		final int bvh = bookView.getMeasuredHeight();
		final int padding = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
		final int paddingV = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
		final int wrapWidth = DeviceInfor.DisplayWidth(getActivity()) - (padding << 2);
		TaggingLayout triangleLayout = new TaggingLayout(getActivity());
		TaggingView tagView = new TaggingView(getActivity().getApplicationContext(), text, wrapWidth);
		int w = tagView.mWidth + 2 * padding;
		int h = tagView.mHeight + 2 * paddingV + triangleLayout.getTriangleHeight();
		int x = region.left + (region.right - region.left) / 2 - w / 2;
		int y = region.top - h - 5;
		int tw = triangleLayout.getTriangleWidth();
		if (x < 0)
		{
			x = padding;
		}
		else if (x + w > bvw)
		{
			x = bvw - w - padding;
		}
		int pivotX = region.left + (region.right - region.left) / 2 - x;
		int tx = pivotX - tw / 2;
		float pivotY = 1.0f;
		triangleLayout.setTriangle(tx, true);
		if (y < 0)
		{
			int top = region.top - 5;
			int bottom = bvh - region.bottom - 5;
			if (top < bottom)
			{
				y = region.bottom;
				h = (bottom > h) ? h : bottom;
				triangleLayout.setTriangle(tx, false);
				pivotY = 0.0f;
			}
			else
			{
				h = (top > h) ? h : top;
				y = region.top - h;
			}
		}
		ScrollView sv = new ScrollView(getActivity());
		sv.setLayoutParams(new WindowManager.LayoutParams(wrapWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		sv.addView(tagView);
		sv.setVerticalScrollBarEnabled(false);
		triangleLayout.addView(sv);
		triangleLayout.setBackgroundColor(Color.TRANSPARENT);
		triangleLayout.setPadding(padding, paddingV, padding, paddingV);
		if (l != null)
		{
			tagView.setOnClickListener(l);
		}
		WindowSite window = new WindowSite(getActivity().getApplicationContext(), x, y, w, h);
		window.setWindowPivotY(pivotY, pivotX * 1.0f / w);
		window.setBodyView(triangleLayout);
		mControl.show(900000002, window);
	}

	// Sets the hidden WindowManager.LayoutParams.buttonBrightness field through reflection
	static class ButtonBrightnessHelper
	{
		private static Field	buttonBrightnessField;

		ButtonBrightnessHelper() {
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		/**
		 * Looks up the field once and caches it. Returns false, after logging, when the platform
		 * lacks it.
		 */
		static boolean initButtonBrightnessField() {
			if (buttonBrightnessField != null) {
				return true;
			}
			
			try {
				Class clazz = Class.forName("android.view.WindowManager$LayoutParams");
				buttonBrightnessField = clazz.getField("buttonBrightness");
				return true;
			} catch (ClassNotFoundException e) {
				LOG.e(e);
			} catch (NoSuchFieldException e) {
				LOG.e(e);
			}
			
			return false;
		}
		
		/**
		 * Does nothing until the field has been found. Failures are logged, not thrown.
		 */
		static void setButtonBrightness(WindowManager.LayoutParams attrs, float buttonBrightness) {
			if (buttonBrightnessField == null) {
				return;
			}
			
			try {
				buttonBrightnessField.setFloat(attrs, buttonBrightness);
			} catch (IllegalArgumentException e) {
				LOG.e(e);
			} catch (IllegalAccessException e) {
				LOG.e(e);
			}
		}		
	}
	
}
