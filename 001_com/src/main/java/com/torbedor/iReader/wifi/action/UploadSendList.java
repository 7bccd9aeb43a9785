/*
 * Reads the request body as a JSON array of strings and rebroadcasts it, together with the client
 * address, as ACTION_WIFI_RECEIVE_FILELIST on the main thread; the reply always carries the base
 * code and message.
 */
package com.torbedor.iReader.wifi.action;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.wifi.liteserver.ActionResponse;
import com.torbedor.iReader.wifi.liteserver.HttpConnection;

import java.util.ArrayList;

public class UploadSendList extends AbsAction {
	public final static String TAG = "UploadSendList";
	
	@Override
	public ActionResponse handle(String requestUri, HttpConnection connection) throws Exception {
		long begin = System.currentTimeMillis();
		String data = connection.getResponder().readBody();
		// Logs how many milliseconds reading the body took.
		LOG.I(TAG, "read " + (System.currentTimeMillis() - begin));
		String clientAddress = connection.getSocket().getInetAddress().toString();
		// The cast is needed because putStringArrayListExtra accepts only an ArrayList.
		broadcastFileList(clientAddress, (ArrayList<String>)JSON.parseArray(data, String.class));
		

		ActionResponse response = new ActionResponse();
		response.code = code;
		response.msg = msg;
		return response;
	}
	
	private void broadcastFileList(final String device, final ArrayList<String> list) {
		handler.post(new Runnable() {
			public void run() {
				Intent intent = new Intent("ACTION_WIFI_RECEIVE_FILELIST");
				intent.putExtra("device", device);
				intent.putStringArrayListExtra("list", list);
				ActionManager.sendBroadcast(intent);
			}
		});
	}

}
