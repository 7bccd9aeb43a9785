/*
 * Base for wifi-server actions: subclasses build an ActionResponse in handle, reuse the default
 * code 0 and "success", and post main-thread work through handler.
 */
package com.torbedor.iReader.wifi.action;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.wifi.liteserver.ActionResponse;
import com.torbedor.iReader.wifi.liteserver.HttpConnection;

public abstract class AbsAction {
	protected int code = 0;
	protected String msg = "success";
	protected Handler handler = new Handler(Looper.getMainLooper());
	public abstract ActionResponse handle(String requestUri, HttpConnection connection) throws Exception;
}
