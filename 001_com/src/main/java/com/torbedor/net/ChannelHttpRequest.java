package com.torbedor.net;

import com.android.internal.util.Predicate;

import app.dns.DnsManager;

import java.util.Map;

@Deprecated
public abstract class ChannelHttpRequest extends HttpRequestTask {

	private static final String CHANNEL_NAME = "httpschannel";

	private ResponseCallback sink;

	public ChannelHttpRequest(ResponseCallback paramResponseCallback) {
		logger = createLogger();
		bindSink(paramResponseCallback);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * Replaces any earlier listener, so only the latest sink gets the events. The requestId
	 * argument holds the event code.
	 */
	protected void bindSink(ResponseCallback paramResponseCallback) {
		this.sink = paramResponseCallback;
		// 把HTTP回调转发到sink
		setListener(new HttpEventListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onHttpEvent(HttpRequestTask task, int requestId, Object result) {
				sink.onEvent(requestId, result);
			}
		});
	}

	// Async method
	public void postFormToFileByChannel(String paramString, String filePath, Map<String, String> paramMap, boolean keepPartialFile) {
		// The last argument is inverted into deleteIfFailed, so true keeps the file on failure.
		String rewriterUrl = DnsManager.getInstance().resolveUrl(paramString);
		this.postFormToFile(rewriterUrl, paramMap, filePath, !keepPartialFile);
	}

	// Async method
	public void postFormToFileByChannelDefault(String paramString, String filePath, Map<String, String> paramMap) {
		// Passes true as deleteIfFailed and skips DNS resolution of the URL.
		this.postFormToFile(paramString, paramMap, filePath, true);
	}

	/**
	 * 通道请求同步数据
	 * 
	 * @param paramString
	 * @param paramMap
	 */
	public void postFormAsyncByChannel(String paramString, Map<String, String> paramMap) {
		DnsManager dnsHttpManager = DnsManager.getInstance();
		String rawUrl = dnsHttpManager.resolveUrl(paramString);
		this.postFormAsync(rawUrl, paramMap);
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
