/*
 * Form-posting request that routes listener events through an inner EventForwarder, logs through
 * LOG, reads the network type from Device and rewrites request URLs with HttpsUrlRewriter. When
 * requestWithStats runs with reporting on, it derives a cache key from the URL, extraType and form
 * fields, and replays any cached body as event 12 before posting. The forwarder then saves a later
 * string event 5 into that cache entry, or closes the entry on error event 0.
 */
package com.torbedor.net;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public final class StatisticsHttpRequest extends ChannelHttpRequest {

	private boolean reportEnabled = false;
	private EventForwarder forwarder = new EventForwarder();
	private CacheEntry cacheEntry;

	public StatisticsHttpRequest(ResponseCallback callback) {
		super(callback);

		// HTTP事件转发
		forwarder.setTarget(callback);
		// The superclass constructor first binds the raw callback. This second bindSink replaces
		// that listener, so every event passes through forwarder, which still hands each one to
		// the callback.
		this.bindSink(forwarder);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * Called from the superclass constructors before this class's fields are initialised, so this
	 * and createNetworkState must not read instance fields.
	 */
	@Override
	protected HttpLogger createLogger() {
		return new HttpLogger() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void info(String TAG, String msg) {
				LOG.I(TAG, msg);
			}

			@Override
			public void error(String TAG, String msg) {
				LOG.E(TAG, msg);
			}
		};
	}

	@Override
	protected NetworkTypeProvider createNetworkState() {

		return new NetworkTypeProvider() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public int getNetworkType() {
				return Device.getNetType();
			}
		};
	}


	public void requestWithStats(String url, HashMap<String, String> stringStringHashMap, boolean reportEnabled, int extraType) {

		this.reportEnabled = reportEnabled;

		if (this.reportEnabled) {
			String cacheKey = this.buildCacheKeyUrl(url) + extraType + this.joinMapEntries(stringStringHashMap);
			cacheEntry = new FileCacheEntry(cacheKey);
			if(cacheEntry.isCached()){
				String cacheContent = cacheEntry.getContent();
				if(!TextUtils.isEmpty(cacheContent)){
					// Cached content reaches the callback before the network request starts, so
					// the callback may see event 12 and later event 5.
					forwarder.onEvent(12, cacheContent);
				}
			}
		}

		super.postFormByChannel(url, stringStringHashMap);
	}

	/**
	 * Keys and values are concatenated with no separators, in the map's iteration order; a null or
	 * empty map gives an empty string.
	 */
	private String joinMapEntries(Map<String, String> map){
		if(map != null && map.size() > 0){
			StringBuilder stringBuilder = new StringBuilder();
			for(Map.Entry<String, String> entry : map.entrySet()){
				stringBuilder.append(entry.getKey()).append(entry.getValue());
			}
			return stringBuilder.toString();
		}

		return "";
	}

	@Override
	protected String resolveUrl(String originalUrl){
		return HttpsUrlRewriter.rewriteToHttps(originalUrl);
	}

	// 去掉用户相关参数后拼接账号参数，作为缓存key
	private String buildCacheKeyUrl(String failedUrl) {
		String cleanURL;
		StringBuilder cleanURLBuilder = new StringBuilder();

		try {
			int idx = failedUrl.indexOf("?");
			int len = failedUrl.length();

			// With no '?', idx is -1, so the full URL is kept and the account parameters are still
			// appended.
			cleanURLBuilder.append(idx >= 0 ? failedUrl.substring(0, idx) : failedUrl);
			cleanURLBuilder.append("?");
			// A URL that begins with '?' has idx 0, so its query is not filtered, though the '?'
			// and the auth params are still appended.
			if (idx > 0) {
				String query = failedUrl.substring(idx + 1, len);
				String[] param_pairs = query.split("&");
				for (String pair : param_pairs) {
					// Parameters are dropped by name prefix, so 'usr' also removes longer names
					// such as 'usrname=x'.
					if (!pair.startsWith("usr") && !pair.startsWith("rgt")
							&& !pair.startsWith("zysid") && !pair.startsWith("zyeid")
							&& !pair.startsWith("p1=") && !pair.startsWith("p3=") && !pair.startsWith("p21=")) {
						cleanURLBuilder.append(pair);
						cleanURLBuilder.append("&");
					}
				}
			}
			cleanURLBuilder.append(Account.getInstance().getAuthParams());
		} catch (Exception e) {
			// On any failure, the key falls back to the untouched URL.
			cleanURLBuilder.setLength(0);
			cleanURLBuilder.append(failedUrl);
		}

		cleanURL = cleanURLBuilder.toString();

		return cleanURL;
	}

	class EventForwarder implements ResponseCallback {

		ResponseCallback target;

		EventForwarder() {
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		public void setTarget(ResponseCallback callback){
			this.target = callback;
		}

		@Override
		public void onEvent(int eventId, Object message) {
			if (target != null) {
				target.onEvent(eventId, message);
				// The cache is written only after the target has seen the event. reportEnabled and
				// cacheEntry belong to the instance, so the entry from the latest requestWithStats
				// call is the one saved or closed.
				if (reportEnabled && eventId == 5 && cacheEntry != null && message instanceof String) {
					cacheEntry.save((String) message);
				} else if (reportEnabled && eventId == 0 && cacheEntry != null) {
					cacheEntry.close();
				}
			}
		}
	}

}
