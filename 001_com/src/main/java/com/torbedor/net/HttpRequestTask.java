/*
 * Builds and runs OkHttp requests for a caller and reports results to an HttpEventListener as
 * integer event codes: 0 for errors, 5 for a string body, 6 for a byte body, 7 when a file is
 * finished, 8 for file progress, 9 for not modified and 10 for response headers. Each public entry
 * method sets the body fields (bodyBytes, formParams, filePath, binaryUpload, keepPartialFile) and
 * then calls performRequest with a request type and a response mode. performRequest builds the
 * headers and body, attaches a RequestInfo for stats, and either runs the call on the current
 * thread or enqueues it. handleResponse then switches on the mode, and every failure goes to the
 * RetryHandler before notifyError. Fields persist between calls on one instance, so headers,
 * bodyBytes, binaryUpload and the other settings carry over to later requests.
 */
package com.torbedor.net;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import com.torbedor.net.HttpInterceptors.RequestObserver;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;
import okhttp3.internal.http.RealResponseBody;

public abstract class HttpRequestTask extends BaseHttpTask {

	/**
	 * Process-wide count of constructed tasks, guarded by the class lock in initialize; each
	 * task's RequestInfo.requestId is the value after the increment, so the first task gets 1.
	 */
	private static long requestCounter;

	private static final int DEFAULT_BUFFER_SIZE = 32768;
	/**
	 * Used as the body type for raw bytes when no exact 'Content-Type' request header is set.
	 */
	private static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded");

	// 回调
	protected HttpEventListener listener;

	// 原生call
	private Call call;

	// 请求信息
	public RequestInfo requestInfo;

	public String host;
	public String path;
	protected boolean recordStats;
	private String currentUrl;
	/**
	 * Read buffer size for writeResponseToFile; setBufferSize ignores zero or negative values.
	 */
	private int bufferSize = DEFAULT_BUFFER_SIZE;

	private Object tag;

	/**
	 * requestType holds a REQUEST_* value and requestMode a MODE_* value; performRequest sets both
	 * on every call, and buildRequestBody and handleResponse read them afterwards.
	 */
	private int requestType;
	private int requestMode;

	// 最大重试次数;
	private int maxRetry = 3;

	/**
	 * When set, onRetry is asked first on every failure; if it returns true it has taken the
	 * failure over, and no error event or monitor report follows here.
	 */
	private RetryHandler retryHandler;

	/**
	 * Set only by postBytesToFile. In MODE_FILE it makes a POST act like a download: the file is
	 * deleted first and the response is written to it, instead of filePath being uploaded as a
	 * multipart part.
	 */
	private boolean binaryUpload = false;
    private String filePath;

	/**
	 * The last HTTP status seen, written by the redirect observer and by handleResponse;
	 * isRedirect reads it.
	 */
	private int responseCode;

    /**
     * totalLength is the body length cast to int (-1 when OkHttp does not know it), and
     * bytesDownloaded is the running count of written bytes; both are copied into each progress
     * event.
     */
    private int totalLength;
    private int bytesDownloaded = 0;

    //"304" optimize
    private String lastModified;
    /**
     * Set by downloadIfModified; when true, the observer copies the Last-Modified response header
     * into lastModified, which is then carried in FileEventData.
     */
    private boolean useIfModifiedSince;

    /**
     * When false, the file at filePath is deleted before a download starts and again on any error
     * reported by notifyError.
     */
    private boolean keepPartialFile;

	/**
	 * Insertion-ordered, case-sensitive headers sent with every later request; keys are not
	 * normalised.
	 */
	private Map<String, String> requestHeaders;
	/**
	 * Keyed by the lower-cased header name; a repeated header name keeps only its last value.
	 */
	private Map<String, String> responseHeaders;
    /**
     * postForm, postFormAsync and postFormToFile replace this whole map with the caller's map
     * rather than merging, which drops fields added through addFormParam.
     */
    private Map<String, String> formParams;

	//post raw data
	private byte[] bodyBytes;

	//request types
    private static final int REQUEST_GET = 0;
	private static final int REQUEST_POST = 1;
	private static final int REQUEST_HEAD = 2;

	//response processing mode
    //file mode operation for RequestGet(0) and RequestPost(1) : download or upload
	private static final int MODE_STRING = 0;
	/**
	 * MODE_RAW below has the same value 1, so getRaw and postBytesRaw take this byte[] branch of
	 * handleResponse and deliver event 6.
	 */
	private static final int MODE_BYTES = 1;
	private static final int MODE_FILE = 2;

	//response processing mode
	private static final int MODE_RAW = 1;
	/**
	 * handleResponse's switch has no case for MODE_HEAD, so a successful HEAD sends no body event;
	 * its headers arrive only through event 10.
	 */
	private static final int MODE_HEAD = 3;

	public HttpRequestTask(){
		this.initialize(createNetworkState());
	}

	public HttpRequestTask(NetworkTypeProvider networkState){
		this.initialize(networkState);
	}

	/**
	 * Both constructors share this setup. createLogger and createNetworkState may be overridden,
	 * and such overrides run before any subclass field initialisers.
	 */
	private void initialize(NetworkTypeProvider state) {
		requestHeaders = new LinkedHashMap<>();
		responseHeaders = new LinkedHashMap<>();
        formParams = new HashMap<>();

		logger = createLogger();
		HttpUtils.initLogger(logger);

		networkState = state;

		// The class lock makes reading the counter, logging for the first task and incrementing
		// one atomic step across threads.
		synchronized (HttpRequestTask.class) {

			if (requestInfo == null) {
				requestInfo = new RequestInfo();
			}

			if (requestCounter == 0) {
				HttpUtils.logToHttpLog(1, false, "===ApplicationFirstChannel===");
			}

			requestCounter++;
			requestInfo.requestId = requestCounter;

		}
	}

	public void setRequestTag(Object tag) {
		if (requestInfo == null) {
			requestInfo = new RequestInfo();
		}
		// This tag is separate from the tag field used by getTag and setTag.
		requestInfo.tag = tag;
	}

	/**
	 * Headers are kept on the instance and sent with every later request; a repeated key replaces
	 * the earlier value.
	 */
	public void addHeader(String key, String value){
		requestHeaders.put(key, value);
	}

	public void addHeaders(Map<String, String> headers){
		if (headers != null){
			for (Entry<String, String> ent : headers.entrySet()) {
			    requestHeaders.put(ent.getKey(), ent.getValue());
			}
		}
	}

	public void addFormParam(String key, String value){
		formParams.put(key, value);
	}

    public void addFormParams(HashMap<String, String> name_values){
        if (name_values != null){
            for (Entry<String, String> ent : name_values.entrySet()) {
                formParams.put(ent.getKey(), ent.getValue());
            }
        }
    }

	// 返回响应头
	public String getResponseHeader(String requestHeader) {
		// The name is lower-cased to match storeResponseHeaders, so lookups ignore case.
		return responseHeaders.get(requestHeader.toLowerCase());
	} 

	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	} 

	public void setListener(HttpEventListener listener) {
		this.listener = listener;
	}

	public void setRetryHandler(RetryHandler retryHandler) {
		this.retryHandler = retryHandler;
	}

	protected boolean isHostTrusted(String checkHost) {
		return HttpUtils.isWhitelistedHost(checkHost);
	}

    public void get2(String url){
        this.performRequest(false, url, REQUEST_GET, MODE_STRING);
    }

    public void postBytes(String url, byte[] bytes){
        this.bodyBytes = bytes;
        this.performRequest(false, url, REQUEST_POST, MODE_STRING);
    }

    public void postForm(String url, Map<String, String> name_values){
		this.formParams = name_values;

        this.performRequest(false, url, REQUEST_POST, MODE_STRING);
    }

	public void getAsync(String url){
    	this.performRequest(true, url, REQUEST_GET, MODE_STRING);
	}

    public void postBytesAsync(String url, byte[] bytes){
        this.bodyBytes = bytes;
        this.performRequest(true, url, REQUEST_POST, MODE_STRING);
    }

    public void postFormAsync(String url, Map<String, String> name_values){
		this.formParams = name_values;

        this.performRequest(true, url, REQUEST_POST, MODE_STRING);
    }

    @Deprecated
    public void getIdentity(String url){
		// The header stays in requestHeaders, so later requests on this task send it too.
		this.addHeader("Accept-Encoding", "identity");
        this.performRequest(false, url, REQUEST_GET, MODE_RAW);
    }
	public void getRaw(String url){
		this.performRequest(false, url, REQUEST_GET, MODE_RAW);
	}

    @Deprecated
	public void postBytesIdentity(String url, byte[] bytes){
        this.bodyBytes = bytes;
    	this.addHeader("Accept-Encoding", "identity");
        this.performRequest(false, url, REQUEST_POST, MODE_RAW);
    }

    public void postBytesRaw(String url, byte[] bytes){
        this.bodyBytes = bytes;
        this.performRequest(false, url, REQUEST_POST, MODE_RAW);
    }

    public void head(String url){
        this.performRequest(false, url, REQUEST_HEAD, MODE_HEAD);
    }
    /**
     * 下载文件，当文件下载失败时，删除已经下载的part文件
     * @param url
     * @param filePath
     */
    public void download(String url, String filePath) {
		this.filePath = filePath;
		// A failed download deletes the file, and any existing file is removed before the request
		// starts.
		this.keepPartialFile = false;

		performRequest(false, url, REQUEST_GET, MODE_FILE);
    }

    /**
     * 根据需要下载文件，当文件下载失败时，删除已经下载的part文件
     * @param url
     * @param filePath
     */
    public void downloadIfModified(String url, String filePath, String lastModified) {
		this.filePath = filePath;
		this.keepPartialFile = false;
        // Makes the observer record Last-Modified. A null or empty lastModified sends no
        // If-Modified-Since header, so the server answers with a normal response rather than 304.
        this.useIfModifiedSince = true;

        if (lastModified != null && lastModified.length() > 0){
        	addHeader("If-Modified-Since", lastModified);
        }

		performRequest(false, url, REQUEST_GET, MODE_FILE);
    }

    /**
     * 下载文件，即使下载失败也不删除已下载的part文件
     * @param url
     * @param filePath
	 */
    public void downloadRetained(String url, String filePath) {
		this.filePath = filePath;
		// The existing file is kept; writeResponseToFile opens it in append mode, so new bytes go
		// after what it already holds.
		this.keepPartialFile = true;

		performRequest(false, url, REQUEST_GET, MODE_FILE);
	}

	public void postBytesToFile(String url, byte[] bodyBytes, String filePath) {
		this.bodyBytes = bodyBytes;
		this.filePath = filePath;
		this.keepPartialFile = false;
		// Marks this POST as a download into filePath rather than an upload of it; see
		// buildRequestBody and handleResponse.
		this.binaryUpload = true;
		performRequest(false, url, REQUEST_POST, MODE_FILE);
	}

    public void postFormToFile(String url, Map<String, String> name_values, String filePath, boolean deleteIfFailed){
		this.formParams = name_values;
        this.filePath = filePath;
		// deleteIfFailed is stored inverted. With no bodyBytes and no binaryUpload, filePath is
		// the file uploaded as part 'pic', and the reply is delivered as string event 5.
		this.keepPartialFile = !deleteIfFailed;
        performRequest(false, url, REQUEST_POST, MODE_FILE);
	}

    /**
     * 取消当前请求
     */
    public void cancelCall() {
    	// isCanceled is true when no call exists, so calling this before any request, or a second
    	// time, does nothing. Once call is null, every later isCanceled check suppresses listener
    	// events.
    	if (!isCanceled()) {
	        call.cancel();
	        call = null;
			HttpUtils.logToHttpLog(requestInfo.requestId, false, "cancel ");
		}
    }

	public int getContentLength() {
		// Reads the lower-cased key stored by storeResponseHeaders. Returns 0 when the header is
		// missing, empty or not a valid int, and logs parse failures.
		String rst = responseHeaders.get("content-length");
		int length = 0;
		try{
		    if(!TextUtils.isEmpty(rst)){
				length = Integer.parseInt(rst);
			}
		}catch (Exception e){
			HttpUtils.logToHttpLog(requestInfo.requestId, true, "parse content-length err:" + e.getMessage());
		}
		return length;
	}

	public boolean isRedirect() {
		// Only 301, 302 and 303 count; 307 and 308 do not.
		return responseCode == 301 || responseCode == 302 || responseCode == 303;
	}

	public void deleteDownloadFile() {
		// 下载失败删文件
		if (filePath == null || filePath.length() == 0) {
			return;
		}
		FileHelper.deleteFile(filePath);
	}
	
	public String getUrl() {
		return currentUrl;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
	public void setBufferSize(int bufferSize) {
		if(bufferSize <=0){
			return;
		}
		this.bufferSize = bufferSize;
	}

	/**
	 * Single path for every public request method. The early exits for no network (type -1) and an
	 * empty URL send event 0 and never create a call; the listener is invoked there without a null
	 * check, so it must be set before any request. Any exception thrown while building or running
	 * the call ends in the catch blocks below, which give the RetryHandler the first chance.
	 */
	private void performRequest(boolean async, String requestUrl, int requestType, int requestMode) {
		try {
			if (networkState != null && networkState.getNetworkType() == -1) {
				this.listener.onHttpEvent(this, 0, "net invalid");
				return;
			}
			if (FileHelper.isEmpty(requestUrl)) {
				this.listener.onHttpEvent(this, 0, "url is null");
				return;
			}

			// resolveUrl is the subclass hook; currentUrl holds the resolved form, while
			// requestInfo.originalUrl keeps the caller's URL.
			currentUrl = this.resolveUrl(requestUrl);

			//reset status vars.
			this.requestType = requestType;
			this.requestMode = requestMode;
			
			// Deletes a stale file before a download (a GET, or a POST with binaryUpload) unless
			// keepPartialFile is set. A form POST in MODE_FILE is excluded because filePath is
			// then the file being uploaded.
			if ((this.requestType != REQUEST_POST || binaryUpload) && requestMode == MODE_FILE && !keepPartialFile) {
				// 下载文件情况下，如果文件存在，删除part文件
				deleteDownloadFile();
			}

			// Using requestInfo as the OkHttp tag lets any code holding the Request reach this
			// task's stats object.
			Request.Builder builder = new Request.Builder()
					.url(currentUrl)
					.tag(requestInfo);

			// Copied on every call, so setMaxRetry takes effect on the next request.
			requestInfo.maxRetry = maxRetry;
			requestInfo.originalUrl = requestUrl;
			// The flag is OR'd in and never cleared in this class, so it stays set for later
			// requests on this task.
			if(networkState!=null && networkState.getNetworkType() == 3){
				requestInfo.flags = requestInfo.flags | RequestInfo.FLAG_NETWORK_TYPE_3;
			}
			Headers headers = this.buildHeaders();
			if (headers != null) {
				builder.headers(headers);
			}

			// The request type alone picks the HTTP method; the mode only affects the body builder
			// and how the response is handled.
			switch (this.requestType) {
				case REQUEST_GET:
					builder = builder.get();
					break;
				case REQUEST_POST:
					builder = builder.post(buildRequestBody());
					break;
				case REQUEST_HEAD:
					builder = builder.head();
					break;
			}

			// When given the response, the observer records the status and follows a 301/302/303
			// Location by updating currentUrl, so getUrl reports the redirect target. It then
			// stores the headers and sends event 10 with the response-header map. onRequest does
			// nothing.
			requestInfo.responseCallback = new RequestObserver() {

				@Override
				public void onRequest(Request request) {}

				@Override
				public void onResponse(Response response) {
					if (response != null) {
						responseCode = response.code();
						// 处理302跳转
						if (isRedirect() && response.body() != null) {
							try {
								RealResponseBody realResponseBody = (RealResponseBody) response.body();
								// Reads the private headers field of OkHttp's RealResponseBody by
								// reflection. Any failure, including a body of another class, is
								// caught and leaves currentUrl unchanged.
								Headers resHeaders = (Headers) getFieldValue(realResponseBody, "headers");
								String url = resHeaders.get("location");
								// 更换url重定向
								if (!TextUtils.isEmpty(url)) {
									currentUrl = url;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// 回调response headers
						if (listener != null) {
							// Headers are stored only when a listener exists; without one,
							// getResponseHeader finds nothing from this response.
							storeResponseHeaders(response.headers());

							if (useIfModifiedSince){
								lastModified = responseHeaders.get("last-modified");
							}

							listener.onHttpEvent(HttpRequestTask.this, 10, responseHeaders);
						}
					}

				}
			};

			Request request = builder.build();

			HttpUrl url = request.url();
			// host and path come from the built request, so they reflect resolveUrl's output; the
			// error reports below use them.
			host = url.host();
			path = url.encodedPath();

			OkHttpClient httpClient = HttpUtils.buildClient(requestInfo);

			call = httpClient.newCall(request);

			// The true branch blocks on execute and handles the response before returning. The
			// false branch enqueues the call, and its callbacks run on OkHttp's dispatcher thread.
			if (async) {
				Response response = call.execute();
				handleResponse(response);
			}
			else {
				call.enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						recordError(e);
						// If onRetry returns false and the call was not canceled, the error is
						// sent, monitored under code 999, flagged and reported.
						if (!(retryHandler != null && retryHandler.onRetry(HttpRequestTask.this, e))) {
							if (!isCanceled()) {
								notifyError("call error:" + e);
								HttpUtils.reportMonitor(999, requestInfo.sourceType, e.toString(), host, path, e);
								requestInfo.flags = requestInfo.flags | RequestInfo.FLAG_ERROR;
								HttpUtils.reportNetStatus(requestInfo);
							}
						}
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						handleResponse(response);
					}
				});
			}
		} catch (SocketTimeoutException e) {
			// Timeouts are monitored under code 2 rather than 999; otherwise they are handled like
			// the other failure paths.
			recordError(e);
			if (!(retryHandler != null && retryHandler.onRetry(this, e))) {
				if (!isCanceled()) {
					notifyError("performRequest error:" + e);
					// 超时
					HttpUtils.reportMonitor(2, host, requestInfo.sourceType, path, e.getMessage());
					requestInfo.flags = requestInfo.flags | RequestInfo.FLAG_ERROR;
					HttpUtils.reportNetStatus(requestInfo);
				}
			}
		} catch (Throwable th) {
			recordError(th);
			if (!(retryHandler != null && retryHandler.onRetry(this, th))) {
				if (!isCanceled()) {
					notifyError("performRequest error:" + th);
					HttpUtils.reportMonitor(999, requestInfo.sourceType, th.toString(), host, path, th);
					requestInfo.flags = requestInfo.flags | RequestInfo.FLAG_ERROR;
					HttpUtils.reportNetStatus(requestInfo);
				}
			}
		}
	}

	/**
	 * Lower-cases each name; when a header repeats within one response, each value overwrites the
	 * previous one, leaving the last.
	 */
	private void storeResponseHeaders(Headers headers) {
		for (int i = 0; i < headers.size(); ++i) {
			responseHeaders.put(headers.name(i).toLowerCase(), headers.value(i));
		}
	}
	
	/**
	 * A missing call, or any failure while asking OkHttp, counts as canceled; most listener
	 * callbacks are gated on this.
	 */
	private boolean isCanceled() {
		try {
			return call == null || call.isCanceled();
		} catch (Throwable th) {
			return true;
		}
	}

			
	/**
	 * Runs on both execution paths, and only 2xx responses deliver content. The finally block
	 * closes the response and reports net status whatever happened, including cancellation.
	 */
	private void handleResponse(Response response) {
		try {

			if (!isCanceled()) {

				responseCode = response.code();
				requestInfo.httpStatus = responseCode;

				if (response.isSuccessful()) {
					switch (requestMode) {
					case MODE_STRING:
						if (!isCanceled() && listener != null) {
							// The whole body is read into memory; contentLength records the char
							// count, not bytes, so "é" counts as 1 even though it is 2 bytes in
							// UTF-8.
							String content = response.body().string();
							if(content != null){
								requestInfo.contentLength = content.length();
							}
 							listener.onHttpEvent(this, 5, content);
						}
						break;
					case MODE_BYTES:
						if (!isCanceled() && listener != null) {
							byte[] body = response.body().bytes();
							if(body != null){
								requestInfo.contentLength = body.length;
							}
							listener.onHttpEvent(this, 6, body);
						}
						break;
					case MODE_FILE:
						// 文件接收模式
						if (binaryUpload || requestType != REQUEST_POST || requestMode != MODE_FILE) {
							try {
								if (!isCanceled()) {
									requestInfo.contentLength = response.body().contentLength();
									// Event 7 is sent only when the copy ran to the end without
									// cancellation.
									if (writeResponseToFile(response)) {
										notifyProgress(7);
									}
								}
							} catch (IOException e) {
								//下载失败删除文件
								if (!keepPartialFile) {
									deleteDownloadFile();
								}

								if (!(retryHandler != null && retryHandler.onRetry(this, e))) {

									if (!isCanceled()) {
										notifyError("file write error");
										if (!isCanceled()) {
											HttpUtils.reportMonitor(999, requestInfo.sourceType, e.toString(), host, path, e);
										}
									}
								}
							}
						} else {
							if (!isCanceled() && listener != null) {
								listener.onHttpEvent(this, 5, response.body().string());
							}
						}
						break;
					}
				} else {
					// isSuccessful covers only 2xx, so 304 lands here and is sent as event 9 with
					// no payload; other codes below 400 produce no event.
					if (responseCode == 304 && !isCanceled() && listener != null) {
						// "304"
						listener.onHttpEvent(this, 9, null);
					}
					// Every code of 400 or above becomes an error event, but 699 is left out of
					// the monitor report.
					if (responseCode >= 400) {
						if (responseCode != 699) {
							HttpUtils.reportMonitor(4, responseCode, path, requestInfo.sourceType, host);
						}
						notifyError("status error:" + responseCode);
					}
				}
			} else {
				notifyError("call is canceled");
			}
		} catch (Exception e) {
			// Unlike the other failure paths, the error flag is set before the RetryHandler is
			// asked, so it stays set even when a retry takes over.
			requestInfo.flags = requestInfo.flags | RequestInfo.FLAG_ERROR;
			if (!(retryHandler != null && retryHandler.onRetry(this, e))) {
				if (!isCanceled()) {
					notifyError("handleResponse error:" + e);
					if (!isCanceled()) {
						HttpUtils.reportMonitor(999, requestInfo.sourceType, e.toString(), host, path, e);
					}
				}
			}
		} finally {
			// Closing here covers every branch, including those that already consumed the body.
			Util.closeQuietly(response);
			HttpUtils.reportNetStatus(requestInfo);
		}
	}

	/**
	 * Headers.Builder throws on an invalid name or value; the error is reported, and the request
	 * still goes ahead with the headers added before it.
	 */
	private Headers buildHeaders() {
		Headers.Builder rst = new Headers.Builder();
		try {
			Set<Entry<String, String>> headerSet = requestHeaders.entrySet();
			for (Entry<String, String> ent : headerSet) {
				rst.add(ent.getKey(), ent.getValue());
			}
		} catch (Exception e) {
			notifyError("getHeaders error:" + e);
		}

		return rst.build();
	}

	
	/**
	 * Raw bodyBytes take priority. Next comes a multipart upload for form POSTs in MODE_FILE
	 * without binaryUpload; anything else becomes a URL-encoded form.
	 */
	private RequestBody buildRequestBody() {
		if(bodyBytes != null){

			//binary buffers, 1. raw post data, 2. binary file upload

			String strContentType = requestHeaders.get("Content-Type");

			if(FileHelper.isEmpty(strContentType)){
				return RequestBody.create(FORM_MEDIA_TYPE, bodyBytes);
			}else{
				return RequestBody.create(MediaType.parse(strContentType), bodyBytes);
			}
		}

		//form data
		if(!binaryUpload && requestType == REQUEST_POST && requestMode == MODE_FILE){
			MultipartBody.Builder fileBuider = new MultipartBody.Builder().setType(MultipartBody.FORM);

			if(formParams != null && formParams.size() > 0){
				Iterator entries = formParams.entrySet().iterator();

				while (entries.hasNext()) {
					Entry entry = (Entry) entries.next();
					// Each form field becomes its own part with a null media type.
					fileBuider.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + (String)entry.getKey() + "\""),
							RequestBody.create(null, (String)entry.getValue()));
				}
			}


			// The file is attached as part 'pic', with its full path as the filename and a type
			// from FileHelper.getMimeType; a missing file is left out with no error.
			File f = new File(filePath);
			if (f.exists()) {
				RequestBody fileBody = RequestBody.create(MediaType.parse(FileHelper.getMimeType(filePath)),f);
				fileBuider.addFormDataPart("pic", filePath, fileBody);
			}
			return fileBuider.build();

		}
		
		FormBody.Builder builder = new FormBody.Builder();
		
		try {
			
			for (Entry<String, String> entry : formParams.entrySet()) {
				// Entries with a null key or value are skipped rather than failing the request.
				if (entry == null || null == entry.getKey() || null == entry.getValue()) {
					continue;
				}
				builder.add(entry.getKey(), entry.getValue());
			}
			
			return builder.build();
		} catch (Exception e) {
			notifyError("getRequestBody error:" + e);
		}

		return null;
	}

	/**
	 * Returns false when a cancel stops the copy part way, and true when the stream reaches its
	 * end.
	 */
	private boolean writeResponseToFile(Response response) throws IOException {
		boolean down_result = true;

		// The body is wrapped in ProgressResponseBody with the listener and this task, and all
		// reads go through the wrapper.
		Response responseWrapperByProgress = response.newBuilder().body(new ProgressResponseBody(response.body(), listener, this)).build();
		
		byte[] buf = new byte[bufferSize];
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = responseWrapperByProgress.body().byteStream();
			totalLength = (int)responseWrapperByProgress.body().contentLength();
			// Parent directories are created only when the target file does not yet exist.
			if (!FileHelper.exists(filePath)) {
				FileHelper.createParentDirs(filePath);
			}

			// Append mode: when keepPartialFile left the file in place, its old bytes stay in
			// front of the new data.
			fos = new FileOutputStream(filePath, true);
			int len = 0;
			while ((len = is.read(buf)) != -1) {
				// Checked after each read, so at most one buffer is read after a cancel, and that
				// buffer is not written.
				if (isCanceled()) {
					down_result = false;
					break;
				}
				bytesDownloaded += len;
				fos.write(buf, 0, len);

				// Event 8 fires after every buffer. For example, a 100000-byte body with the
				// default 32768-byte buffer gives at least four events, since a read may return
				// fewer bytes.
				notifyProgress(8);
			}
			fos.flush();

		} finally {

			Util.closeQuietly(is);
			Util.closeQuietly(fos);
			Util.closeQuietly(responseWrapperByProgress);

		}

		return down_result;
	}

	private void notifyProgress(int eventType) {
		if (listener != null) {

			// Each event gets a fresh FileEventData, so a listener may keep it.
			FileEventData fileEvent = new FileEventData();

			fileEvent.filePathName = filePath; 
			fileEvent.fileSize = totalLength;
			fileEvent.fileWriteLength = bytesDownloaded;
			fileEvent.lastModified = lastModified;
			listener.onHttpEvent(this, eventType, fileEvent);
		}
	}
	
	private void recordError(Throwable e) {
		if (recordStats) {
			// The exception class name is stored only when recordStats is set.
			requestInfo.errorName = e.getClass().getName();
		}
	}

	private void notifyError(String msg) {
		// The message is always recorded on requestInfo. After cancellation, logging and event 0
		// are skipped, but the file is still deleted when keepPartialFile is false.
		requestInfo.errorDetail = msg;
		if (!isCanceled()) {
			HttpUtils.logToHttpLog(requestInfo.requestId, true, msg);
		}
		if (!keepPartialFile) {
			// 下载文件删除part文件
			deleteDownloadFile();
		}
		if (!isCanceled() && listener != null) {
			listener.onHttpEvent(this, 0, msg);
		}
	}

	public void setMaxRetry(int i) {
		// Clamped to at least 1: setMaxRetry(0) or any negative value stores 1.
		maxRetry = Math.max(i, 1);
	}

	/**
	 * Searches the runtime class, then each superclass, for a declared field with that name, makes
	 * it accessible and reads it. Returns null for a null instance, a missing field or a failed
	 * read.
	 */
	public static Object getFieldValue(Object instance, String fieldName) {
		if (instance == null) {
			return null;
		}
		Object result = null;
		java.lang.reflect.Field field = null;
		Class cls = instance.getClass();
		while (field == null && cls != null) {
			try {
				field = cls.getDeclaredField(fieldName);
			} catch (Exception e) {
				cls = cls.getSuperclass();
				continue;
			}
			if (field != null) {
				try {
					field.setAccessible(true);
				} catch (Exception e) {
				}
				break;
			}
			cls = cls.getSuperclass();
		}
		if (field != null) {
			try {
				result = field.get(instance);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Deprecated
	public void onProgress(long total, long current) {
	}

	/**
	 * Hook applied to every request URL before the request is built; the base version returns the
	 * URL unchanged.
	 */
	protected String resolveUrl(String originalUrl) {
		return originalUrl;
	}

	@Deprecated
	public void onFinish() {
	}

	
}
