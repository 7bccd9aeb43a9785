/*
 * Starts network requests for the driver layer and hands each caller an integer handle that can
 * later cancel the request. Each request method builds an HttpChannel or StatisticsHttpRequest,
 * wraps the caller's IHttpListener in an adapter, and starts the task. It then records the task in
 * the shared channels map under its hash code, which is the handle returned and the key
 * cancelHttpChannel looks up. The adapters turn net-layer payloads for event IDs 4, 7 and 11 into
 * DATA_ON_RECV, DATA_ON_FILE and DATA_ON_ERR_STATUS before forwarding; other events keep their
 * payload. The Bundle and Object transact entry points return null.
 */
package com.torbedor.iReader.module.driver.net;

import android.os.Bundle;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.net.IHttpListener;
import com.torbedor.iReader.module.idriver.net.INetBinder;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_ERR_STATUS;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_FILE;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_RECV;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.net.ErrorEventData;
import com.torbedor.net.FileEventData;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;
import com.torbedor.net.DownloadInfo2;
import com.torbedor.net.ResponseCallback;
import com.torbedor.net.StatisticsHttpRequest;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@VersionCode(761)
public class ChannelNetBinder implements INetBinder {
	/**
	 * Holds each task through a weak reference, so this map alone does not keep a task reachable;
	 * a new task whose hash code equals an existing key replaces that entry.
	 */
	private ConcurrentHashMap<Integer,WeakReference<HttpRequestTask>> channels = new ConcurrentHashMap<Integer,WeakReference<HttpRequestTask>>();

	/**
	 * Boolean.FALSE unboxes to false, so the print of the Predicate class never executes; the
	 * listener initializers below use the same guard.
	 */
	public ChannelNetBinder() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public Bundle transact(Bundle data, Callback callback) {
		return null;
	}

	@Override
	public Object transactObject(int code, Object data, Callback callback) {
		return null;
	}

	/**
	 * 网络请求
	 * @param httpUrl 链接
	 * @param postData 需要post的数据
	 * @param resultTypeCode 指定返回数据类型
	 * @param httpListener 回调回去binder
	 * @return channel hashcode
	 */
	@Override
	public int getUrlString(String httpUrl, byte[] postData, int resultTypeCode, IHttpListener httpListener) {
		HttpChannel channel = new HttpChannel();
		HttpEventListener listener = createChannelListener(httpListener);
		channel.setListener(listener);
		// A null postData selects loadWithCache; any non-null array, even an empty one, goes
		// through postWithCache, and both pass the URL through URL.appendURLParam first.
		if (postData == null) {
			channel.loadWithCache(URL.appendURLParam(httpUrl), resultTypeCode, 0);
		} else {
			channel.postWithCache(URL.appendURLParam(httpUrl), postData, resultTypeCode, 0);
		}
		// The task is started before it is recorded, so events fired during the start arrive
		// before the handle is in channels; only this returned hash code lets cancelHttpChannel
		// find the task.
		int hashCode = channel.hashCode();
		channels.put(hashCode, new WeakReference<HttpRequestTask>(channel));
		return hashCode;
	}

	@Override
	public int getUrlString(String httpUrl, Map properties, IHttpListener httpListener) {
		HttpChannel channel = new HttpChannel();
		HttpEventListener listener = createChannelListener(httpListener);
		channel.setListener(listener);
		// Unlike the other request methods, the URL is passed as given, without
		// URL.appendURLParam.
		channel.getUrlStringWithProperties(httpUrl,properties);
		int hashCode = channel.hashCode();
		channels.put(hashCode, new WeakReference<HttpRequestTask>(channel));
		return hashCode;
	}

	@Override
	public int getUrlByteArray(String httpUrl, byte[] postData, IHttpListener httpListener) {
		HttpChannel channel = new HttpChannel();
		HttpEventListener listener = createChannelListener(httpListener);
		channel.setListener(listener);
		channel.getUrlByteArray(URL.appendURLParam(httpUrl), postData);
		int hashCode = channel.hashCode();
		channels.put(hashCode, new WeakReference<HttpRequestTask>(channel));
		return hashCode;
	}

	@Override
	public int getUrlFile(String httpUrl, String filePathName, IHttpListener httpListener) {
		HttpChannel channel = new HttpChannel();
		HttpEventListener listener = createChannelListener(httpListener);
		channel.setListener(listener);
		channel.downloadFile(URL.appendURLParam(httpUrl),filePathName);
		int hashCode = channel.hashCode();
		channels.put(hashCode, new WeakReference<HttpRequestTask>(channel));
		return hashCode;
	}

	@Override
	public int onPost(String httpUrl, Map<String, String> params, IHttpListener httpListener) {
		// A null listener gives a null callback from createPostListener; the form is posted to
		// httpUrl as given, with no URL.appendURLParam.
		StatisticsHttpRequest request = new StatisticsHttpRequest(createPostListener(httpListener));
		request.postFormByChannel(httpUrl,params);
		int hashCode = request.hashCode();
		channels.put(hashCode, new WeakReference<HttpRequestTask>(request));
		return hashCode;
	}

	@Override
	public void cancelHttpChannel(int hashCode) {
		// Removing first drops the handle even when the task was already collected; an unknown
		// handle or a cleared reference makes this a no-op, and cancelling the same handle twice
		// does nothing the second time.
		WeakReference<HttpRequestTask> reference = channels.remove(hashCode);
		if(reference != null && reference.get() != null){
			reference.get().cancelCall();
		}
	}

	private HttpEventListener createChannelListener(final IHttpListener listener){
		// With no caller listener, null is returned and the channel is given null as its listener.
		if(listener != null){
			return new HttpEventListener() {
				{
					if (Boolean.FALSE) {
						System.out.println(Predicate.class);
					}
				}

				@Override
				public void onHttpEvent(HttpRequestTask task, int eventID, Object obj) {
					// 将网络层的事件数据转换为driver层的数据结构
					switch (eventID) {
						// Example: event 4 with a DownloadInfo2 of contentLength 1000 and
						// recvLength 250 reaches the caller as a DATA_ON_RECV holding 1000 and
						// 250; an ID other than 4, 7 or 11 forwards obj unchanged.
						case 4:
							obj = convertRecv(obj);
							break;
						case 7:
							obj = convertFile(obj);
							break;
						case 11:
							obj = convertError(obj);
							break;
					}
					listener.onHttpEvent(eventID,obj);
				}
			};
		}
		return null;
	}

	private ResponseCallback createPostListener(final IHttpListener listener){
		if(listener != null){
			return new ResponseCallback() {
				{
					if (Boolean.FALSE) {
						System.out.println(Predicate.class);
					}
				}

				@Override
				public void onResponse(int eventID, Object obj) {
					// Uses the same event mapping as the channel adapter, so onPost callers get
					// the same payload types as the other request methods.
					switch (eventID) {
						case 4:
							obj = convertRecv(obj);
							break;
						case 7:
							obj = convertFile(obj);
							break;
						case 11:
							obj = convertError(obj);
							break;
					}
					listener.onHttpEvent(eventID,obj);
				}
			};
		}
		return null;
	}

	private DATA_ON_RECV convertRecv(Object obj) {
		DATA_ON_RECV data = new DATA_ON_RECV();
		// The cast throws ClassCastException if an event-4 payload is not a DownloadInfo2, and a
		// null payload fails on the first field read; the other two converters behave the same for
		// their types.
		DownloadInfo2 info = (DownloadInfo2) obj;
		data.contentLength = info.contentLength;
		data.recvLength = info.recvLength;
		return data;
	}

	private DATA_ON_FILE convertFile(Object obj) {
		DATA_ON_FILE data = new DATA_ON_FILE();
		FileEventData info = (FileEventData) obj;
		data.lastModified = info.lastModified;
		data.filePathName = info.filePathName;
		data.fileSize = info.fileSize;
		data.fileWriteLength = info.fileWriteLength;
		return data;
	}

	private DATA_ON_ERR_STATUS convertError(Object obj) {
		DATA_ON_ERR_STATUS data = new DATA_ON_ERR_STATUS();
		ErrorEventData info = (ErrorEventData) obj;
		data.statusCode = info.statusCode;
		data.data = info.data;
		return data;
	}

	/**
	 * Delegates to BaseAccountLogin.signParams, passing the caller's own map rather than a copy.
	 */
	@Override
	public void addSignParam(Map<String, String> map) {
		BaseAccountLogin.signParams(map);
	}

	@Override
	public String appendURLParamNoSign(String httpUrl) {
		return URL.appendURLParamNoSign(httpUrl);
	}

	@Override
	public String getPhpBaseUrl() {
		return URL.URL_BASE_PHP;
	}
}
