/*
 * Stores each header under its name lower-cased, with all its values in arrival order. A repeated
 * header adds to its list, and getHeader returns the first value. LinkedHashMap keeps the names in
 * the order they were first seen.
 */
package com.torbedor.iReader.wifi.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The headers of one part of a multipart body; names are matched without regard to case.
 */
public class FileItemHeaders {
	private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();

	public void addHeader(String name, String value) {
		// Locale.ENGLISH avoids locale-specific case rules, such as the Turkish dotless i, which
		// would break matching.
		String key = name.toLowerCase(Locale.ENGLISH);
		List<String> values = headers.get(key);
		if (values == null) {
			values = new ArrayList<String>();
			headers.put(key, values);
		}
		values.add(value);
	}

	/** The first value of the header, or null. */
	public String getHeader(String name) {
		List<String> values = headers.get(name.toLowerCase(Locale.ENGLISH));
		return values == null || values.isEmpty() ? null : values.get(0);
	}
}
