/*
 * Wraps a web view in a pull-to-refresh layout whose spinner also serves as the page-loading
 * indicator, and overlays a retry page when loading fails. The constructors call initView, which
 * builds the web view, routes its URL-override checks to this class and passes it
 * innerWebViewEventListener. That listener reacts to numbered events by starting or stopping the
 * spinner, clearing history once when ActivityOnline.shouldClearHistory is set, and adding or
 * scheduling removal of the error page. It then forwards every event to the external listener.
 * Whether the error page is attached is judged by the layout having more than two children.
 */
package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.os.Handler;
import android.support.extend.swipeRefreshLayout.NumbSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.CustomNestWebView;

public class ProgressWebView extends NumbSwipeRefreshLayout implements CustomWebView.WebViewUrlListener, OnThemeChangedListener
{
	protected CustomWebView			webView;
	/**
	 * Inflated once, on the first error, and reused; onMeasure and the removal runnable treat null
	 * as no overlay.
	 */
	protected View					errorPage			= null;
	/**
	 * Gates the spinner on events 1 and 8; initView and a successful back navigation set it to
	 * true.
	 */
	public boolean					shouldShowProgressBar;
	/**
	 * Handed to CustomNestWebView, so it must be set before initView runs, as the third
	 * constructor does.
	 */
	private boolean					useNestWebView		= true;
	private OnWebViewEventListener		webViewEventListener;
	private LoadUrlProcesser			loadUrlProcesser;
	private OnPageLoadFinishListener	onPageLoadFinishListener;
	private Context					context;

	public ProgressWebView(Context context)
	{
		super(context);
		this.context = context;
		initView();
	}

	public ProgressWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initView();
	}

	public ProgressWebView(Context context, boolean useNestWebView)
	{
		super(context);
		this.context = context;
		this.useNestWebView = useNestWebView;
		initView();
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i)
	{
		// Caps the index the superclass returns at childCount - 1; with three children, any value
		// of 3 or more becomes 2, so the index always names an existing child.
		return Math.min(super.getChildDrawingOrder(childCount, i), childCount - 1);
	}

	protected void initWebView()
	{
		setColorSchemeResources(R.color.color_common_text_accent);
		// A failed first construction is retried once with the same arguments; a second failure
		// propagates out of the constructor.
		try
		{
			webView = new CustomNestWebView(context, useNestWebView);
		}
		catch (Throwable e)// webview初始化
		{
			webView = new CustomNestWebView(context, useNestWebView);
		}
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		addView(webView, fl);
		// This class is the web view's URL listener, and shouldOverrideUrlLoading delegates each
		// check to loadUrlProcesser.
		webView.setLoadUrlProcesser(this);
	}

	private void initView()
	{
		initWebView();
		shouldShowProgressBar = true;
		setSwipeableChildren(webView);
		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setShowImage(true);
		// Must come after initWebView, because webView is null until then.
		webView.init(innerWebViewEventListener);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (errorPage != null)
		{
			// The error page is not laid out by the superclass, so here it is measured with the
			// same specs and stretched over the whole area, covering the web view.
			errorPage.measure(widthMeasureSpec, heightMeasureSpec);
			errorPage.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		}
	}

	public boolean handleBackPress()
	{
		// Back presses are consumed in order: a showing spinner is dismissed first, then the web
		// history steps back. False tells the caller to handle the press itself.
		if (isRefreshing())
		{
			setRefreshing(false);
			return true;
		}
		else if (!webView.isRemoveCurrPage() && webView.back())
		{
			// Re-enables the spinner so the page reached by going back shows loading progress.
			setShouldShowProgressBar(true);
			return true;
		}
		return false;
	}

	public void setWebListener(OnWebViewEventListener webEventListener)
	{
		this.webViewEventListener = webEventListener;
	}

	public CustomWebView getWebView()
	{
		return webView;
	}

	protected void showErrorPage()
	{
		Handler handler = getHandler();
		if (handler != null)
		{
			// Cancels a pending delayed removal so it cannot take away the error page that is
			// about to be shown.
			handler.removeCallbacks(removeErrorPageRunnable);
		}
		// More than two children means the error page is already attached, so nothing is added
		// again.
		if (getChildCount() > 2)
		{
			return;
		}
		inflateErrorPage();
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// A view can have only one parent, so the page is detached from any previous one before it
		// is added here.
		if (errorPage.getParent() != null)
		{
			((ViewGroup) errorPage.getParent()).removeView(errorPage);
		}
		addView(errorPage, fl);
	}

	protected void showErrorPageDelayed()
	{
		Handler handler = getHandler();
		if (handler != null)
		{
			// Schedules removeErrorPageRunnable after 200 ms; showErrorPage cancels it if an error
			// arrives first.
			handler.postDelayed(removeErrorPageRunnable, 200);
		}
	}

	protected void inflateErrorPage()
	{
		if (errorPage == null)
		{
			// Both the retry image and the retry button stop the current load and reload. If
			// either lookup fails, the error is logged and the page is shown without click
			// handlers.
			errorPage = View.inflate(context, R.layout.online_error, null);
			View.OnClickListener listener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					webView.stopLoading();
					webView.reload();
				}
			};
			try
			{
				View errorTips = errorPage.findViewById(R.id.online_error_img_retry);
				View errorPageBtn = errorPage.findViewById(R.id.online_error_btn_retry);
				errorPageBtn.setOnClickListener(listener);
				errorTips.setOnClickListener(listener);
			}
			catch (Throwable e)
			{
				LOG.e("initErrorPage", e);
			}
		}
	}

	public void clearWebView()
	{
		webView.stopLoading();
		webView.clearView();
	}

	public void loadUrl(final String url)
	{
		webView.loadUrl(url);
	}

	public void setCacheMode(int cacheMode)
	{
		webView.setCacheMode(cacheMode);
	}

	public void setShouldShowProgressBar(boolean shouldShowProgressBar)
	{
		this.shouldShowProgressBar = shouldShowProgressBar;
	}

	public boolean stopLoadingAndRefresh()
	{
		// Returns true only when a showing spinner was dismissed. Any exception from stopping the
		// load is swallowed and yields false.
		if (webView == null)
		{
			return false;
		}
		try
		{
			webView.stopLoading();
			if (isRefreshing())
			{
				setRefreshing(false);
				return true;
			}
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	@Override
	public boolean shouldOverrideUrlLoading(CustomWebView view, String url)
	{
		// With no processor set, the answer is false.
		return loadUrlProcesser != null ? loadUrlProcesser.shouldOverrideUrlLoading(this, url) : false;
	}

	public void setLoadUrlProcesser(LoadUrlProcesser loadUrlProcesser)
	{
		this.loadUrlProcesser = loadUrlProcesser;
	}

	public static interface LoadUrlProcesser
	{
		boolean shouldOverrideUrlLoading(ProgressWebView progressWebView, String url);
	}

	@Override
	public void onThemeChanged(boolean isNight)
	{
		// The spinner takes its colour from the current theme, whatever the value of isNight.
		setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));
	}

	public void disableRefresh()
	{
		// Disabling the layout turns off the pull-to-refresh gesture; the web view itself stays
		// usable.
		setEnabled(false);
	}

	public void enableRefresh()
	{
		setEnabled(true);
	}

	public void setOnWebPageLoadFinishListener(OnPageLoadFinishListener listener)
	{
		this.onPageLoadFinishListener = listener;
	}

	public static interface OnPageLoadFinishListener
	{
		void onPageLoadFinish();
	}

	/**
	 * One shared instance hides the spinner. Events 0, 3 and 5 post it, and event 7 posts it 500
	 * ms later.
	 */
	private Runnable					stopRefreshRunnable		= new Runnable()
																{
																	@Override
																	public void run()
																	{
																		setRefreshing(false);
																	}
																};

	private Runnable					removeErrorPageRunnable	= new Runnable()
																{
																	@Override
																	public void run()
																	{
																		// The web view's parent is this layout; a null
																		// parent means the view is detached and nothing is
																		// removed.
																		ViewGroup parent = (ViewGroup) webView.getParent();
																		if (parent == null)
																		{
																			return;
																		}
																		// Removes the overlay only when it is attached (more
																		// than two children), then redraws.
																		if (parent.getChildCount() > 2)
																		{
																			parent.removeView(errorPage);
																		}
																		parent.postInvalidate();
																	}
																};

	private OnWebViewEventListener		innerWebViewEventListener	= new OnWebViewEventListener()
																{
																	@Override
																	public void onWebViewEvent(CustomWebView customWebView, int type, Object data)
																	{
																		switch (type)
																		{
																			case 0:
																				// The flag is static and cleared before the history
																				// is cleared, so only the first event 0 or 3 to see
																				// it, in any instance, clears the history.
																				if (ActivityOnline.shouldClearHistory)
																				{
																					ActivityOnline.shouldClearHistory = false;
																					webView.clearHistory();
																				}
																				if (isRefreshing())
																				{
																					post(stopRefreshRunnable);
																				}
																				// Event 0 stops the spinner and shows the error
																				// page.
																				showErrorPage();
																				break;
																			case 1:
																				// Events 1 and 8 start the spinner only if it is
																				// allowed and not already showing.
																				if (shouldShowProgressBar && !isRefreshing())
																				{
																					setRefreshing(true);
																				}
																				break;
																			case 3:
																				if (ActivityOnline.shouldClearHistory)
																				{
																					ActivityOnline.shouldClearHistory = false;
																					webView.clearHistory();
																				}
																				if (isRefreshing())
																				{
																					post(stopRefreshRunnable);
																				}
																				// Event 3 also tells the page-finish listener, after
																				// the spinner stop has been queued.
																				if (onPageLoadFinishListener != null)
																				{
																					onPageLoadFinishListener.onPageLoadFinish();
																				}
																				break;
																			case 5:
																				if (isRefreshing())
																				{
																					post(stopRefreshRunnable);
																				}
																				break;
																			case 6:
																				// Event 6 schedules removal of the error page.
																				showErrorPageDelayed();
																				break;
																			case 7:
																				// data carries the loading progress in percent
																				if ((Integer) data >= 100)
																				{
																					// With progress at 100 or more, the spinner stops
																					// half a second later.
																					postDelayed(stopRefreshRunnable, 500);
																				}
																				break;
																			case 8:
																				if (shouldShowProgressBar && !isRefreshing())
																				{
																					setRefreshing(true);
																				}
																				break;
																			default:
																				break;
																		}
																		// Every event type, including unhandled ones,
																		// reaches the external listener, after the internal
																		// handling.
																		if (webViewEventListener != null)
																		{
																			webViewEventListener.onWebViewEvent(customWebView, type, data);
																		}
																	}

																};

	public OnWebViewEventListener getInnerWebViewEventListener()
	{
		// Gives callers the same handler, so events they feed in update the spinner and error page
		// too.
		return innerWebViewEventListener;
	}

	public SwipeRefreshLayout getSwipeRefreshLayout()
	{
		// The layout itself is the refresh layout.
		return this;
	}
}
