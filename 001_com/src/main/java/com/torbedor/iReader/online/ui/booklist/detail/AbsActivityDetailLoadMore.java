/*
 * Generic paged list screen. onCreate first calls the subclass's initView to set the layout, then
 * onCommentDeleted finds the list, adds the footer, creates the adapter and requests page one, and
 * then the scroll listener is installed. replyToComment clears hasMore before each request, so
 * hasMore also works as the in-flight guard. The subclass's onDataLoaded parses the reply and
 * calls addItems and onItemsLoaded; onItemsLoaded sets hasMore again or shows the end text. A
 * failed request makes the footer tappable for a retry.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.net.ResponseCallback;

import java.util.ArrayList;

public abstract class AbsActivityDetailLoadMore<T> extends ActivityBase {

	protected ListView listView;
	protected int pageNo = 1;// 页码从1开始
	protected boolean hasMore = true;
	protected int loadedCount = 0;
	protected int totalCount;
	
	protected BaseListAdapter<T> adapter;
	/**
	 * Holds only the most recent page passed to addItems, not the whole list.
	 */
	protected ArrayList<T> items;
	
	protected String bookListId;

	/**
	 * Type 0 is a failed request: the footer becomes clickable, shows the error text and stops its
	 * progress, and hasMore stays false so scrolling cannot retry by itself. Type 5 passes the
	 * payload to the subclass's onDataLoaded.
	 */
	private ResponseCallback loadCallback = new ResponseCallback() {

		@Override
		public void onResult(int requestType, Object obj) {
			if (requestType == 0) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						footerView.setEnabled(true);
						hasMore = false;
						footerProgress.setVisibility(View.GONE);
						footerText.setText(getResources().getString(R.string.cloud_note_error));
					}
				});
			} else if (requestType == 5) {
				onDataLoaded(obj);
			}
		}

	};
	
	
	protected void initListeners() {
		APP.setPauseOnScrollListener(listView, new AbsListView.OnScrollListener() {
			private int lastVisibleItem;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				LOG.I("LOG", "onScrollStateChanged:" + scrollState);
				// Loads the next page when scrolling stops with the last adapter item visible and
				// the footer still attached.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& lastVisibleItem == adapter.getCount() - 1
						&& listView.getFooterViewsCount() > 0) {
					replyToComment();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Subtracts one extra position for the footer. For example, the first visible
				// position 10 with 6 visible gives 14; with 15 items (0 to 14) and the footer at
				// position 15, 14 equals getCount() - 1, so a load starts.
				lastVisibleItem = firstVisibleItem + visibleItemCount - 1 - 1;
			}
		});
		// Item clicks on the list are switched off.
		listView.setOnItemClickListener(null);

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initView must run first, so that the layout holding R.id.booklist_lv is set before
		// onCommentDeleted looks it up.
		initView();
		onCommentDeleted();
		initListeners();
	}

	protected View footerView;
	protected View footerProgress;
	protected TextView footerText;
	protected View placeholderView;
	protected PlayTrendsView trendsView;
	/**
	 * The footer is added before setAdapter, the order ListView needs on older Android versions;
	 * the first page is requested as soon as the adapter is in place.
	 */
	private void onCommentDeleted() {
		listView = (ListView) findViewById(R.id.booklist_lv);
		listView.setDrawingCacheEnabled(true);
		updateEmptyState();
		adapter = createAdapter();
		listView.setAdapter(adapter);
		replyToComment();
	}

	/**
	 * The footer starts disabled, with its progress animation running, so it can only be tapped
	 * once a failure enables it.
	 */
	private void updateEmptyState() {
		footerView = View.inflate(this, R.layout.booklist_channel_footerview, null);
		footerProgress = footerView.findViewById(R.id.load_more_progress);
		((AnimationDrawable) footerProgress.getBackground()).start();
		footerText = (TextView) footerView.findViewById(R.id.load_more_text);
		
		footerView.setEnabled(false);
		// Retry: disables the footer again, restores hasMore so replyToComment will send, and
		// shows the progress and the working text.
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				footerView.setEnabled(false);
				hasMore = true;
				footerProgress.setVisibility(View.VISIBLE);
                footerText.setText(getResources().getString(R.string.dealing_tip));
				replyToComment();

			}
		});
		listView.addFooterView(footerView);

	}

	/**
	 * Does nothing while hasMore is false; hasMore is cleared before sending, so a second scroll
	 * event cannot request the same page twice.
	 */
	private void replyToComment() {
		if (hasMore) {
			hasMore = false;
			requestPage(pageNo, loadCallback);
		}
	}
	
	protected abstract BaseListAdapter<T> createAdapter();

	@SuppressLint("SetTextI18n")
	protected void showEnd() {
		hasMore = false;
		footerProgress.setVisibility(View.GONE);
		footerText.setText("END");
	} 
	

	protected void addItems(final ArrayList<T> newItems) {
		// Posted through the handler; the adapter appends the page and pageNo advances only when
		// the post runs.
		getHandler().post(new Runnable() {

			@Override
			public void run() {
				items = newItems;
				adapter.addItems(items);
				adapter.notifyDataSetChanged();
				pageNo++;
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Configuration changes reach the adapter only in multi-window mode.
		if (APP.isInMultiWindowMode && adapter != null) {
			adapter.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void finish() {
		super.finish();
		Util.overridePendingTransition(this,
				R.anim.push_right_in, R.anim.push_right_out);
	}
	
	/**
	 * Runs on the UI thread. Example: with totalCount 25 and pages of 10, after 10 and 20 hasMore
	 * is true; after 30 the end footer is shown. If a subclass never calls this after a load,
	 * hasMore stays false and no more pages are requested.
	 */
	protected void onItemsLoaded(final int count) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				loadedCount += count;
				if (loadedCount < totalCount) {
					hasMore = true;
				} else {
					hasMore = false;
					showEnd();
				}
			}
		});
	}
	
	/**
	 * requestPage must deliver its result to the given callback; onDataLoaded receives the type-5
	 * payload and is expected to call addItems and onItemsLoaded.
	 */
	protected abstract void requestPage(int pageNo, ResponseCallback callback);
	protected abstract void onDataLoaded(Object obj);

	protected abstract void initView();
}
