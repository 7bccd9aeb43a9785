/*
 * Answers a supported-types request with the extensions in ExtensionFilter.documentTypes, copied
 * into a list and returned as the body with the base code and message; an empty array gives code
 * -1 and a "no supported file types found" message.
 */
package com.torbedor.iReader.wifi.action;

import com.torbedor.iReader.wifi.liteserver.ActionResponse;
import com.torbedor.iReader.wifi.liteserver.HttpConnection;

import app.browser.ExtensionFilter;

import java.util.ArrayList;

public class GetSupportType extends AbsAction {

	@Override
	public ActionResponse handle(String requestUri, HttpConnection connection) throws Exception {
		ActionResponse response = new ActionResponse();
		
		ArrayList<String> fileTypes = new ArrayList<String>();
		for (int i = 0; i < ExtensionFilter.documentTypes.length; i++) {
			fileTypes.add(ExtensionFilter.documentTypes[i]);
		}
		if (fileTypes == null || fileTypes.size() == 0) {
			response.code = -1;
			response.body = null;
			response.msg = "未找到支持的文件类型";
			return response;
		}
		
		response.code = code;
		response.body = fileTypes;
		response.msg = msg;
		return response;
	}

}
