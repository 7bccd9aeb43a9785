/*
 * Holds request parameters as a map that is filled only through setParams, since parse and merge
 * neither read nor change any map.
 */
package com.torbedor.iReader.wifi.liteserver;

import com.android.internal.util.Predicate;

import java.util.Map;

public class RequestParams {
	private Map<String, String> params;

	public RequestParams() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * 解析查询字符串；当前未实现，始终返回 null。
	 */
	public static RequestParams parse(String queryString){
		return null;
	}
	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}
	/**
	 * 合并参数；当前为空实现。
	 */
	public void merge(RequestParams src){
	}
	
}
