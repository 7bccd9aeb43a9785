/*
 * Holds the JSON envelope for action results. fastjson writes code, body and msg under those keys
 * and leaves httpMsg out.
 */
package com.torbedor.iReader.wifi.liteserver;

import com.alibaba.fastjson.annotation.JSONField;
import com.android.internal.util.Predicate;

import java.io.Serializable;

/**
 * 响应结果
 * 
 */
public class ActionResponse<T extends Serializable> implements Serializable {

	@JSONField(name="code")
	public int code;
	
	@JSONField(name="body")
	public T body;
	
	@JSONField(name="msg")
	public String msg;
	
	/**
	 * serialize = false keeps this builder out of the JSON output.
	 */
	@JSONField(serialize = false)
	public StringBuilder httpMsg;

	public ActionResponse() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
}
