/*
 * WebView that shows an HTML snippet inside a bundled template and reports the rendered content
 * size back to Java. The constructor strips in-page anchor links from the snippet, substitutes it
 * into the template, and configures the view; loadHtml must be called to display it. When the page
 * finishes, the page's testResizeWindow function runs, and the page can report its size through
 * the HTMLOUT bridge. That report reaches OnLoadListener on the UI thread, scaled to device
 * pixels. Link taps go to OnClickLinkListener instead of navigating.
 */
package com.torbedor.iReader.read.HighLine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.dns.DnsManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("ViewConstructor")
public class TaggingViewExtended extends WebView {

	public interface OnLoadListener {
		public void onContentSizeChanged(int width, int height);
	}

	public interface OnClickLinkListener {
		public void onLinkClick(String link);
	}

	public int contentWidth;
	public int contentHeight;

	private String html = null;
	private OnLoadListener loadListener = null;
	private OnClickLinkListener linkListener = null;
	private Activity activity = null;
	private int dataIndex;

	@SuppressLint("SetJavaScriptEnabled")
	public TaggingViewExtended(Context context, String text, int designedScreenWidth, int offsetX, int offsetY) {
		super(context);

		// The context must be an Activity, because the listener callbacks are posted through
		// runOnUiThread.
		activity = (Activity) context;

		ArrayList<String> urls = new ArrayList<String>();
		Pattern urlPattern = Pattern.compile("<a.*?href=\"(.*?)\".*?>.*?</a>");
		Matcher matcher = urlPattern.matcher(text);

		while (matcher.find()) {
			String tmpUrl = matcher.group();
			// group() is the whole anchor element, so a link whose href starts with '#', after
			// optional spaces, is removed together with its text.
			Matcher iMatcher = Pattern.compile("<a.*?href=\" *?#(.*?)\".*?>.*?</a>").matcher(tmpUrl);
			if (iMatcher.find()) {
				String url = iMatcher.group();
				urls.add(url);
			}
		}

		// in-page anchor links are removed from the body
		for (int i = 0; i < urls.size(); i++) {
			text = text.replace(urls.get(i), "");
		}

		// The designed screen width is stored in dataIndex; offsetX and offsetY are not kept.
		this.dataIndex = designedScreenWidth;
		html = loadTemplate();
		html = html.replace("${BODYHTML}", text);

		initWebView(context);
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	void initWebView(Context context) {
		getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		getSettings().setJavaScriptEnabled(true);
		setSaveEnabled(true);
		Util.fixWebView(this);

		addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");
		
		setBackgroundColor(Color.TRANSPARENT);
		
		// drop the bridges the system WebView may expose
		removeJavascriptInterface("searchBoxJavaBridge_");
		removeJavascriptInterface("accessibility");
		removeJavascriptInterface("accessibilityTraversal");
		
		getSettings().setSavePassword(false);

		setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The javascript: URL also goes through the loadUrl override below.
				loadUrl("javascript:testResizeWindow()");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (linkListener != null)
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							linkListener.onLinkClick(url);
						}
					});

				// Always true, so the WebView never navigates; the URL is only handed to the
				// listener.
				return true;
			}

		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});

		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				// Consuming the long click stops the WebView's own long-press handling.
				return true;
			}
		});

	}

	public void loadHtml() {
		loadDataWithBaseURL("file:///", html, "text/html", "UTF-8", "");
	}

	public void setOnLoadListener(OnLoadListener l) {
		loadListener = l;
	}

	public void setOnClickLinkListener(OnClickLinkListener l) {
		linkListener = l;
	}

	public String loadTemplate() {
		InputStream inputStream = null;
		try {
			inputStream = APP.getAppContext().getResources().openRawResource(R.raw.tagingview_ex);
			// The whole raw resource is read in one call sized by available(); on failure the
			// method returns null.
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			String tagetString = new String(buffer, "utf-8");
			return tagetString;
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LOG.e(e);
				}
			}
		}
		return null;
	}

	public class JavaScriptInterface {

		@JavascriptInterface
		public void adjustContentRealWidth(double width, double height) {
			// The page reports sizes in CSS pixels, so they are scaled by density: 200 x 50 at
			// density 2 becomes 400 x 100.
			contentWidth = (int) (width * getResources().getDisplayMetrics().density);
			contentHeight = (int) (height * getResources().getDisplayMetrics().density);

			// Bridge calls arrive off the UI thread, so the listener is posted to it.
			if (loadListener != null)
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loadListener.onContentSizeChanged(contentWidth, contentHeight);
					}
				});

		}

		@Override
		@JavascriptInterface
		public String toString() {
			return "HTMLOUT";
		}

	}

	@Override
	public void loadUrl(String url) {
		// Every URL, including javascript: calls, passes through DnsManager.resolveUrl before
		// loading.
		url = DnsManager.getInstance().resolveUrl(url);
		super.loadUrl(url);
	}
}
