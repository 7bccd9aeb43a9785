/*
 * Wraps a RequestBodyParser bound to one connection and forwards body reading and multipart upload
 * parsing to it.
 */
package com.torbedor.iReader.wifi.http;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.wifi.liteserver.HttpConnection;

import java.util.HashMap;
import java.util.List;

public class ResponseWriter {

	private RequestBodyParser parser;
	
	/**
	 * The parser is created once here, so every call on this writer reads from the same
	 * connection.
	 */
	public ResponseWriter(HttpConnection connection) {
		parser = new RequestBodyParser(connection);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	public String readBody() throws Exception {
		return parser.readBody();
	}

	public List<UploadPart> parseUpload(UploadHandler f) throws Exception {
		return parser.parseParts(f);
	}
	
	public HashMap<String, String> getParameters() {

		return null;
	}
	
}
