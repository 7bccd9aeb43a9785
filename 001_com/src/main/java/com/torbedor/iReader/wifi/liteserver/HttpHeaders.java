/*
 * Stores HTTP headers in a HashMap keyed by the exact name. Lookups are therefore case-sensitive,
 * and a repeated name keeps only its last value.
 */
package com.torbedor.iReader.wifi.liteserver;

import com.android.internal.util.Predicate;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class HttpHeaders {
	private Map<String, String> map = new HashMap<String, String>();

	public HttpHeaders() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public void setHeader(String name, String value) {
		map.put(name, value);
	}

	public boolean hasHeader(String name) {
		return map.containsKey(name);
	}

	public String getHeader(String name) {
		return map.get(name);
	}

	/**
	 * 获取头得实体Entry的集合。
	 */
	public Collection<Map.Entry<String, String>> getEntries() {
		// Entries, names and values are live views of the map, not copies.
		return map.entrySet();
	}

	/**
	 * 获取头的名称的集合。
	 */
	public Collection<String> getNames() {
		return map.keySet();
	}

	/**
	 * 获取头得值的集合。
	 */
	public Collection<String> getValues() {
		return map.values();
	}

	@Override
	public String toString() {
		// Writes a fixed title line and then one "name: value" line per header, in HashMap order.
		String s = "HttpHeadersCollection...\n";
		for (Map.Entry<String, String> e : map.entrySet()) {
			s += e.getKey() + ": " + e.getValue() + "\n";
		}
		return s;
	}
}
