/*
 * List view with a loading footer that asks a LoadMoreListener for more rows when scrolling stops
 * on the last row, or when the user taps the footer after setNoNet has enabled it. onScroll
 * records the last visible position, onScrollStateChanged checks it when scrolling goes idle, and
 * initTheme forwards to the listener. The footer is built and added once in init. showEndFooter,
 * hideFooter and setNoNet change its text and progress indicator. addFooterView remembers the most
 * recent footer so showEndFooter can swap it out.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.CustomListView;

/**
 * 加载更多View
 *
 */
public class ViewLoadMore extends CustomListView  implements AbsListView.OnScrollListener{
	private LoadMoreListener loadMoreListener;
	private ScrollListener scrollListener;
	private ScrollIdleListener scrollIdleListener;
	protected View footerProgress;
	protected TextView footerText;
	protected View footerView;
	private View lastFooter;
	private int lastVisibleItem;
	public boolean hasAddBooksFootView;	  //添加书籍FootView是否已添加
	
	public ViewLoadMore(Context context) {
		super(context);
		init(context);
	}
	
	public ViewLoadMore(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(context);
	}
	
	
	public ViewLoadMore(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	public void init(Context context) {
		initFooter();
		APP.setPauseOnScrollListener(this, this);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// Touch scrolling and flinging both notify scrollIdleListener, while the idle state
		// triggers the load-more check below.
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		case OnScrollListener.SCROLL_STATE_FLING:
			if(scrollIdleListener != null) scrollIdleListener.onScrollIdle();
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			// With footers present, the list's adapter count includes them: 20 rows plus 1 footer
			// gives a count of 21, so loading fires when position 20 was last visible.
			if (getAdapter() != null && lastVisibleItem == getAdapter().getCount() - 1 && getFooterViewsCount() > 0) {
				initTheme();
			}
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first visible 15 with 6 visible items gives last visible 20.
		lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
		if(scrollListener != null) scrollListener.onScroll2();
	}
	
	public void initTheme() {
		if(loadMoreListener != null) loadMoreListener.onLoadMore();
	}
	
	/** 初始化ListFoot */
	private void initFooter() {
		footerView = View.inflate(getContext(), R.layout.booklist_channel_footerview, null);
		footerProgress = footerView.findViewById(R.id.load_more_progress);
		// The progress view's background is expected to be an AnimationDrawable, which starts once
		// here and keeps running.
		AnimationDrawable animation = (AnimationDrawable)footerProgress.getBackground();
		animation.start();
		footerText = (TextView) footerView.findViewById(R.id.load_more_text);
		// Disabled so taps are ignored until setNoNet enables the footer as a retry button.
		footerView.setEnabled(false);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A retry shows progress and the working text again before asking for more.
				footerProgress.setVisibility(View.VISIBLE);
				footerText.setText(getResources().getString(R.string.dealing_tip));
				initTheme();
			}
		});
		addFooterView(footerView);
	}
	
	/**移除FooterView*/
	protected void removeFooter() {
		removeFooterView(footerView);
	}
	
	// 移除最后添加的footview
	public void removeLastFooter() {
		if (lastFooter != null) {
			super.removeFooterView(lastFooter);
		}
	}
	
	/**记录最后添加的footview*/
	@Override
	public void addFooterView(View footer) {
		super.addFooterView(footer);
		// Every footer added, including footerView in initFooter, becomes the one that
		// removeLastFooter removes.
		lastFooter = footer;
	}

	@SuppressLint("SetTextI18n")
	protected void showEndFooter() {
		footerProgress.setVisibility(View.GONE);
		// If a different footer was added after footerView, that footer is removed and footerView
		// is added again so END shows at the bottom.
		if(lastFooter != null && lastFooter != footerView){
			removeLastFooter();
		 	addFooterView(footerView);
		}
		
		if (!footerText.isShown())
			footerText.setVisibility(View.VISIBLE);
		footerText.setText("END");
	}
	
	protected void hideFooter() {
		// Leaves the footer itself attached and only hides its contents.
		footerProgress.setVisibility(View.GONE);
		footerText.setVisibility(View.GONE);
	}
	
	public void setNoNet() {
		// Enabling the footer turns it into a retry button that calls initTheme.
		footerView.setEnabled(true);
		footerProgress.setVisibility(View.GONE);
		if (!footerText.isShown())
			footerText.setVisibility(View.VISIBLE);
		footerText.setText(getResources().getString(R.string.cloud_note_error));
	}
	
	/**
	 *推荐书籍添加添加书籍之后,设置此标识表明添加书籍FootView已添加 
	 * @param hasAddBooksFootView
	 */
	public void setHasAddBooksFootView(boolean hasAddBooksFootView){
		// Only stores the flag; nothing else in this view reads it.
		this.hasAddBooksFootView = hasAddBooksFootView;
	}

	public void setILoadMoreListener(LoadMoreListener iLoadMoreListener) {
		this.loadMoreListener = iLoadMoreListener;
	}

	interface LoadMoreListener {
		void onLoadMore();
	}

	public void setIOnScrollListener(ScrollListener iOnScrollListener) {
		this.scrollListener = iOnScrollListener;
	}

	interface ScrollListener {
		void onScroll2();
	}
	
	public void setIOnScrollIdleListener(ScrollIdleListener iOnScrollIdleListener) {
		this.scrollIdleListener = iOnScrollIdleListener;
	}

	interface ScrollIdleListener {
		void onScrollIdle();
	}
}
