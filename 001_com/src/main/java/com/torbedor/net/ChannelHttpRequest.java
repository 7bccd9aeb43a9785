package com.torbedor.net;

import com.android.internal.util.Predicate;

import app.dns.DnsManager;

import java.util.Map;

@Deprecated
public abstract class ChannelHttpRequest extends HttpRequestTask {

	private static final String CHANNEL_NAME = "httpschannel";

	private ResponseCallback sink;

	public ChannelHttpRequest(ResponseCallback callback) {
		logger = createLogger();
		bindSink(callback);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * Replaces any earlier listener, so only the latest sink gets the events. The event code
	 * is passed on as the first argument.
	 */
	protected void bindSink(ResponseCallback callback) {
		this.sink = callback;
		// 把HTTP回调转发到sink
		setListener(new HttpEventListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onHttpEvent(HttpRequestTask task, int eventType, Object result) {
				sink.onEvent(eventType, result);
			}
		});
	}

	// Async method
	public void postFormToFileByChannel(String url, String filePath, Map<String, String> params, boolean keepPartialFile) {
		// The last argument is inverted into deleteIfFailed, so true keeps the file on failure.
		String resolvedUrl = DnsManager.getInstance().resolveUrl(url);
		this.postFormToFile(resolvedUrl, params, filePath, !keepPartialFile);
	}

	// Async method
	public void postFormToFileByChannelDefault(String url, String filePath, Map<String, String> params) {
		// Passes true as deleteIfFailed and skips DNS resolution of the URL.
		this.postFormToFile(url, params, filePath, true);
	}

	/**
	 * 通道请求同步数据
	 * 
	 * @param url
	 * @param params
	 */
	public void postFormAsyncByChannel(String url, Map<String, String> params) {
		DnsManager dnsHttpManager = DnsManager.getInstance();
		String resolvedUrl = dnsHttpManager.resolveUrl(url);
		this.postFormAsync(resolvedUrl, params);
	}

	/**
	 * 请求异步数据
	 * @param url
	 * @param names_values
	 */
	public void postFormByChannel(String url, Map<String, String>names_values) {
		DnsManager dnsHttpManager = DnsManager.getInstance();
		String rawUrl = dnsHttpManager.resolveUrl(url);
		
		this.postForm(rawUrl, names_values);
	}
	
	public void postFormByChannelWithHeaders(String url, Map<String, String> headers, Map<String, String> names_values) {
		DnsManager dnsHttpManager = DnsManager.getInstance();
		String rawUrl = dnsHttpManager.resolveUrl(url);

		this.addHeaders(headers);
		this.postForm(rawUrl, names_values);
	}
}
