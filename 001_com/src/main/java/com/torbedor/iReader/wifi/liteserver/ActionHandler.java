/*
 * Serves requests whose URL carries doAction=Name. It loads the class Name from ACTION_PACKAGE by
 * reflection, runs it as an AbsAction and writes the result as JSON in a fixed 200 response that
 * closes the connection.
 */
package com.torbedor.iReader.wifi.liteserver;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.wifi.action.AbsAction;

import java.io.PrintStream;

/**
 * 系统调用处理
 * 
 */
public class ActionHandler implements RequestHandler {

	public static final String ACTION_PARAM = "doAction";
	
	public static final String ACTION_PACKAGE = "com.torbedor.iReader.wifi.action";

	public ActionHandler() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	@Override
	public boolean canHandle(String request) {
		// The match is a plain substring test, so doAction= may appear anywhere in the request
		// string.
		return (!TextUtils.isEmpty(request) && request.contains(ACTION_PARAM + "="));
	}

	@Override
	public void handle(String request, HttpConnection connection) throws Exception {
		try {
			Uri uri = Uri.parse(request);
			String doAction = uri.getQueryParameter(ACTION_PARAM);

			// 调用
			Class<?> actionClass = Class.forName(ACTION_PACKAGE + "." + doAction);
			// The named class must have a no-argument constructor and extend AbsAction. Any
			// failure, including an unknown name, is caught below and only logged, and no response
			// is written.
			AbsAction action = (AbsAction) actionClass.newInstance();
			Object response = action.handle(request, connection);
			
			// 响应
			byte[] body = JSON.toJSONString(response).getBytes();
		
			PrintStream ps = new PrintStream(connection.getOutputStream());
	        ps.print("HTTP/1.1 200 OK" + "\r\n");
	        ps.print("Accept-Ranges:none" + "\r\n");
	        ps.print("Connection:close" + "\r\n");
	        // Content-Length counts the encoded body bytes, not characters.
	        ps.print("Content-Length:" + body.length + "\r\n");
	        ps.print("Content-Type:text/json" + "\r\n");
	        ps.print("Server:liteserver" + "\r\n");
	        ps.print("\r\n");
			ps.write(body);
		} catch (Exception e) {
			LOG.e(e);
		}
	}

}
