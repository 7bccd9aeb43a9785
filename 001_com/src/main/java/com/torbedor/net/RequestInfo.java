package com.torbedor.net;

import com.torbedor.net.HttpInterceptors.RequestObserver;

public final class RequestInfo {
	
	public static final String UNKNOWN_VALUE = "UNKNOWN";

	public long requestId;
	
	public String traceId;

	public String host;

	public String ip;
	
	public long createdAt;
	public long sentAt;
	public long receivedAt;
	public long parsedAt;
	public long finishedAt;
	public long elapsedNanos;
	
	public String originalUrl;
	
	public int httpStatus;
	public int flags;
	
	public String errorType;
	/** The failure's message (with the exception text) of the last failed attempt. */
	public String errorDetail;
	/** The class name of the last failure's exception, kept when the channel records stats. */
	public String errorName;
	public Object tag;

	public String sourceType;
	public boolean enabled;

	public long contentLength;
	
	public int maxRetry;
	
	public String networkType;

	public String extraInfo;
	public String extraInfo2;

	public RequestObserver responseCallback;
	

	/**
	 * Bit flags combined with OR into flags.
	 */
	public static final int FLAG_NETWORK_TYPE_3 =  0x1;
	public static final int FLAG_ERROR = 0x1 << 1;	
	public static final int FLAG_EXTRA_8 = 0x1 << 3;
	public static final int FLAG_EXTRA_16 = 0x1 << 4;	

	public RequestInfo() {
		this.sourceType = UNKNOWN_VALUE;
		this.enabled = true;
		this.maxRetry = 3;
	}

	public void reset() {
		this.enabled = true;
		// Keeps only FLAG_NETWORK_TYPE_3. FLAG_ERROR and the extra flags are cleared.
		this.flags = this.flags & ((0x1));
	}

}
