/*
 * Shows a bottom-sheet share dialog. The constructor builds the view tree through create(), and
 * onCreate fills a horizontal row with the targets from Share.getInstance().getShareTypes().
 * Tapping a target reports its index to the ShareListener, then passes its ShareEnum to the
 * ShareSelectListener that setShareData installs, then dismisses. setShareData can also place a
 * preview view above the row. If the request is an image request with no URL, that view is saved
 * as a PNG and the file becomes the image URL before Share.onShare runs. init() must come before
 * show() for its sizes to apply.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.NightShadowRelativeLayout;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.ReboundScrollViewHorizontal;

public class UIShare extends Dialog
{
	/**
	 * Window gravity: BOTTOM from the constructor unless init changes it. show() also uses it to
	 * pick the default width.
	 */
	private int gravity;
	/**
	 * Zero for width or height means "not set", so show() falls back to its defaults.
	 */
	private int width;
	private int height;
	/**
	 * Set through setOnShareListener. It gets the tapped index and the cancel event, both before
	 * the dialog dismisses.
	 */
	public ShareListener mListener;
	private AdapterLinearLayout shareLayout;
	/**
	 * Built in onCreate. The item-click handler reads the tapped ShareItem back from it by index.
	 */
	private BaseAdapter adapter;
	/**
	 * Holds the optional preview view from setShareData. It stays GONE together with scrollView
	 * until a view is supplied.
	 */
	private FrameLayout contentLayout;
	private ScrollView scrollView;
	// 当前Activity
	private Activity activity;
	private int animStyle = R.style.Animation_menuAnim;
	/**
	 * Replaced on every setShareData call, so only the latest request is shared.
	 */
	private ShareSelectListener uiListener;

	/**
	 * The constructor calls create() itself so the fields exist before setShareData. The override
	 * never calls super.create(), so Dialog still runs onCreate (which fills the share row) on the
	 * first show().
	 */
	public UIShare(Activity activity)
	{
		super(activity, R.style.DialogYesDimEnabled);
		this.activity = activity;
		gravity = Gravity.BOTTOM;
		create();
	}

	/**
	 * Only takes effect if called before show(), because show() reads these values only when the
	 * dialog is not yet showing.
	 */
	public void init(int gravity, int width, int height)
	{
		this.gravity = gravity;
		this.width = width;
		this.height = height;
	}

	public void setUIListenerShare(ShareSelectListener uiLis)
	{
		uiListener = uiLis;
	}

	@Override
	public void create()
	{
		// A touch that reaches the root layout's own listener dismisses the dialog. Returning
		// false leaves the event unconsumed.
		NightShadowRelativeLayout layout = new NightShadowRelativeLayout(activity);
		layout.setClipChildren(false);
		layout.setClipToPadding(false);
		layout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return false;
			}
		});
		setContentView(layout);
		// Upper area for the optional preview, padded 15dp at the sides and 20dp at top and
		// bottom.
		scrollView = new ScrollView(activity);
		scrollView.setFillViewport(true);
		scrollView.setVerticalScrollBarEnabled(false);
		int pixel15 = Util.dipToPixel2(activity, 15);
		int pixel20 = Util.dipToPixel2(activity, 20);
		scrollView.setPadding(pixel15, pixel20, pixel15, pixel20);
		scrollView.setSmoothScrollingEnabled(true);
		scrollView.setClipChildren(false);
		scrollView.setClipToPadding(false);

		contentLayout = new FrameLayout(activity);
		scrollView.addView(contentLayout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The 180dp bottom margin keeps the preview area clear of the share panel pinned to the
		// bottom.
		layoutParams.bottomMargin = Util.dipToPixel(getContext(), 180);
		layout.addView(scrollView, layoutParams);
		scrollView.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);

		LinearLayout mainLayout = new LinearLayout(activity);
		// The id lets the slide bar below be positioned ABOVE this panel.
		mainLayout.setId(R.id.id_layout_share);
		mainLayout.setBackgroundColor(Color.WHITE);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setClipToPadding(false);
		mainLayout.setClipChildren(false);
		LayoutParams layoutParams2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		layout.addView(mainLayout, layoutParams2);

		// view 1
		ReboundScrollViewHorizontal scrollView = new ReboundScrollViewHorizontal(activity);
		scrollView.setFillViewport(true);
		scrollView.setVerticalScrollBarEnabled(false);
		int pixel152 = Util.dipToPixel2(activity, 20);
		int pixel153 = Util.dipToPixel2(activity, 24);
		scrollView.setSmoothScrollingEnabled(true);
		scrollView.setClipChildren(false);
		scrollView.setClipToPadding(false);

		shareLayout = new AdapterLinearLayout(activity);
		// Padding is 20dp left, 24dp top and bottom, and 20 − 15 = 5dp right.
		shareLayout.setPadding(pixel152, pixel153, pixel152 - Util.dipToPixel2(activity, 15), pixel153);
		shareLayout.setHorizontalScrollBarEnabled(false);
		scrollView.setHorizontalScrollBarEnabled(false);
		shareLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The row is as wide as the screen when its items fit, and AdapterLinearLayout.onLayout
		// then spreads them out.
		scrollView.addView(shareLayout, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		mainLayout.addView(scrollView, layoutParams3);

		// view 2
		View lineView = new View(activity);
		lineView.setBackgroundColor(activity.getResources().getColor(R.color.item_h4_text_color));
		// The divider is 1 raw pixel high, not 1dp.
		mainLayout.addView(lineView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));

		// The cancel label drops to half opacity while pressed, as touch feedback.
		TextView cancleView = new TextView(activity)
		{
			@Override
			public void setPressed(boolean pressed)
			{
				super.setPressed(pressed);
				setAlpha(pressed ? 0.5f : 1f);
			}
		};
		cancleView.setTextColor(activity.getResources().getColor(R.color.item_h1_text_color));
		cancleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		cancleView.setGravity(Gravity.CENTER);
		int pixel18 = Util.dipToPixel(activity, 18.0f);
		cancleView.setPadding(0, pixel18, 0, pixel18);
		cancleView.setText(activity.getString(R.string.cancel));
		cancleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// mListener hears about the cancel before the dialog closes. The isShowing check
				// avoids dismissing an already closed dialog.
				if (mListener != null)
				{
					mListener.onCancel();
				}
				if(isShowing())
					dismiss();
			}
		});
		mainLayout.addView(cancleView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		View slidebarView = new View(activity);
		slidebarView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bottom_slide_bar));
		// The ABOVE rule is added to the params after addView. It works because getLayoutParams
		// returns the same object the layout already holds.
		layout.addView(slidebarView,new LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel(activity, 6)));
		LayoutParams slidebarViewLayoutParams = (LayoutParams) slidebarView.getLayoutParams();
		slidebarViewLayoutParams.addRule(RelativeLayout.ABOVE, mainLayout.getId());
		// A touch outside the window cancels the dialog, which reaches the OnCancelListener set in
		// show().
		setCanceledOnTouchOutside(true);
	}
	
	// 设置分享数据
		public void setShareData(MessageReq reqContent){
			// Shares with no preview: the preview area is hidden.
			setShareData(null, reqContent, null);
		}
		
		public void setShareData(View view,MessageReq reqContent){
			setShareData(view, reqContent, null);
		}
		
		/**
		 * A view can have only one parent, so it is detached from any previous parent before being
		 * added to contentLayout. A null view hides the preview area instead.
		 */
		public void setShareData(final View view,final MessageReq reqContent,OnShareSuccessListener successListener){
			if(view != null){
				if(view.getParent() instanceof ViewGroup){
					((ViewGroup)view.getParent()).removeView(view);
				}
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER;
				contentLayout.addView(view,layoutParams);
				scrollView.setVisibility(View.VISIBLE);
				contentLayout.setVisibility(View.VISIBLE);
			}else{
				scrollView.setVisibility(View.GONE);
				contentLayout.setVisibility(View.GONE);
			}
			setUIListenerShare(new ShareSelectListener() {
				
				@Override
				public void onSelect(final ShareEnum shareEnum) {
					// A snapshot is taken only when there is a preview view, the request is a
					// MessageReqImage and its URL is empty. The file name uses the request's
					// hashCode. Once mImageURL is set, later selections reuse that file instead of
					// saving again.
					if(view != null && reqContent instanceof MessageReqImage && TextUtils.isEmpty(((MessageReqImage)reqContent).mImageURL)){
						String filePath = PATH.getCacheDir() + "screen_" + reqContent.hashCode() + ".png";
						BitmapUtil2.saveBitmap(BitmapUtil2.getViewBitmap(view), filePath);
						((MessageReqImage)reqContent).mImageURL = filePath;
					}
					// Every selection is handed to the Share singleton with a fresh ShareStatus.
					Share.getInstance().onShare(activity, shareEnum , reqContent, new ShareStatus(),false);
				}
			});
			
			// The success listener is registered only when the host is an ActivityBase and the
			// listener is non-null. Otherwise it is dropped.
			if(activity instanceof ActivityBase){
				if(successListener != null){
					((ActivityBase)activity).setOnShareListener(successListener);
				}
			}
		}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs on the first show(). Every share target gets its item view right away, since
		// AdapterLinearLayout does not recycle views.
		adapter = new ShareGridAdapter(Share.getInstance().getShareTypes(), activity.getApplicationContext());
		shareLayout.setAdapter(adapter);
		shareLayout.setOnItemClickListener(new ItemClickListener() {

			@Override
			public void onItemClick(View v, int index)
			{
				if (mListener != null)
				{
					mListener.onShare(index);
				}
				ShareItem shareItem = (ShareItem) adapter.getItem(index);
				if(uiListener != null){
					uiListener.onSelect(shareItem.getShareEnum());
				}
				dismiss();
			}
		});
	}

	public void setOnShareListener(ShareListener listener)
	{
		mListener = listener;
	}
	
	@Override
	public void show() {		
		// When init gave no width, CENTER gravity wraps the content and any other gravity fills
		// the width. With no height, the height wraps the content.
		if (!isShowing()) {
			WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
			if (width != 0) {
				layoutParams.width = width;
			} else {
				layoutParams.width = gravity == Gravity.CENTER ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
			}

			if (height != 0) {
				layoutParams.height = height;
			} else {
				layoutParams.height = LayoutParams.WRAP_CONTENT;
			}

			layoutParams.gravity = gravity;
			getWindow().setAttributes(layoutParams);

			if (animStyle != 0) {
				getWindow().setWindowAnimations(animStyle);
			}
		}
		
		// Both listeners are reinstalled on every show(). In the TXT reader, cancelling or
		// dismissing hides the navigation bar again.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
					SystemBarUtil.closeNavigationBar(activity);
				}
			}
		});
		
	setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
					SystemBarUtil.closeNavigationBar(activity);
				}
			}
		});

		super.show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Input inside the dialog goes to the dialog's window, so it is forwarded so the
		// activity's onUserInteraction still sees it.
		notifyUserInteraction();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		notifyUserInteraction();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev)
	{
		notifyUserInteraction();
		return super.dispatchTrackballEvent(ev);
	}

	/**
	 * 通知Activity有用户交互
	 */
	private void notifyUserInteraction()
	{
		activity.onUserInteraction();
	}

	public interface ItemClickListener
	{
		void onItemClick(View v, int position);
	}

	public interface ShareListener
	{
		public void onShare(int position);

		public void onCancel();
	}

	/**
	 * Inner (non-static) class. It turns every adapter item into a child view up front and reports
	 * clicks with the item's position.
	 */
	public class AdapterLinearLayout extends LinearLayout
	{

		private ItemClickListener itemClickListener;

		public AdapterLinearLayout(Context context)
		{
			super(context);
		}

		public AdapterLinearLayout(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public AdapterLinearLayout(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
		}

		public void setAdapter(BaseAdapter adapter)
		{
			// Existing children are cleared first, so each call replaces the row. A null adapter
			// leaves the row empty.
			removeAllViews();
			if (adapter == null)
				return;
			int count = adapter.getCount();
			for (int i = 0; i < count; i++)
			{
				final View itemView = adapter.getView(i, null, null);
				final int position = i;
				// Each click listener captures its own position, so the reported index matches the
				// adapter index.
				itemView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v)
					{
						if (itemClickListener != null)
						{
							itemClickListener.onItemClick(itemView, position);
						}
					}
				});
				addView(itemView, i);
			}
		}

		/**
		 * Redistribution runs only when the last child ends before the parent's width minus this
		 * layout's right padding, that is, when the items don't fill the row. It assumes all
		 * children are as wide as the current one. Example: width 1080, padding 60/15, four 200px
		 * items give margin (1080−75−800)/3 = 68. Lefts are then 60, 328 and 596, and the last
		 * item is placed at 1080−60−200 = 820.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			super.onLayout(changed, l, t, r, b);
			if (getChildCount() > 0)
			{
				View view = getChildAt(getChildCount() - 1);
				View parentView = (View) getParent();
				if (parentView != null)
				{
					if (view.getRight() < parentView.getMeasuredWidth() - getPaddingRight())
					{
						for (int i = 0; i < getChildCount(); i++)
						{
							View child = getChildAt(i);
							int margin = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()
									- child.getMeasuredWidth() * 2 - (getChildCount() - 2) * child.getMeasuredWidth())
									/ (getChildCount() - 1);

							int left = 0;
							if (i == getChildCount() - 1)
								left = getMeasuredWidth() - getPaddingLeft() - child.getMeasuredWidth();
							else
								left = getPaddingLeft() + (child.getMeasuredWidth() + margin) * i;
							int right = left + child.getMeasuredWidth();
							// Only the horizontal position changes. Top and bottom stay as the
							// standard LinearLayout pass set them.
							child.layout(left, child.getTop(), right, child.getBottom());
						}
					}
				}
			}
		}

		public void setOnItemClickListener(ItemClickListener itemClickListener)
		{
			this.itemClickListener = itemClickListener;
		}

	}

}
