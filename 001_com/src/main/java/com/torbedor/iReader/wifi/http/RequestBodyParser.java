/*
 * Reads the request body of an HttpConnection in one of two ways: as a whole string, or as
 * multipart parts. For multipart, FileItemIterator walks the parts, and each part not rejected by
 * the UploadHandler is copied into a stream that the handler supplies.
 */
package com.torbedor.iReader.wifi.http;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.wifi.liteserver.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.internal.Util;

public class RequestBodyParser {

	private HttpConnection request;

	public RequestBodyParser(HttpConnection request) {
		this.request = request;
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public String readBody() throws IOException {
		MediaType mediaType = request.getContentType() != null ? MediaType.parse(request.getContentType()) : null;
		long contentLength = request.getContentLength();
		// The whole body is kept in a byte array, so a length above Integer.MAX_VALUE is refused
		// before any reading starts.
		if (contentLength > Integer.MAX_VALUE) {
			throw new IOException("Cannot buffer entire body for content length: " + contentLength);
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8096];
		int len = 0;
		// With a known length, no read goes past the remaining bytes. For a length of 10000, the
		// reads ask for 8096 and then 1904. With an unknown (negative) length, each read asks for
		// the whole buffer.
		while ((len = request.getInputStream().read(buffer, 0, contentLength >= 0 ? (int) Math.min(buffer.length, contentLength - baos.size()) : buffer.length)) != -1) {
			baos.write(buffer, 0, len);
			// A known length stops the loop once that many bytes are collected; an unknown length
			// stops it at the first short read.
			if (contentLength >= 0 ? baos.size() >= contentLength : len < buffer.length)
				break;
		}

		// The charset comes from the Content-Type, with UTF-8 used when the header has no charset
		// or is missing.
		return new String(baos.toByteArray(), mediaType != null ? mediaType.charset(Util.UTF_8) : Util.UTF_8);
	}

	public List<UploadPart> parseParts(UploadHandler l) throws Exception {
		List<UploadPart> res = new ArrayList<UploadPart>();
		try {
			try {
				FileItemIterator iter = new FileItemIterator(request,l);
				while (iter.hasNext()) {
					FileItemIterator.FileItemStream fis = iter.next();

					FileItemHeaders headers = fis.getHeaders();
					if (l.shouldAbort(headers))
						continue;

					// The part is added to res before its data is copied, so a part whose copy
					// fails is still closed by the cleanup below.
					UploadPart col = new UploadPart(fis.getFieldName(),fis.isFormField(),fis.getContentType(),fis.fileName);
					res.add(col);

					try {
						IoUtils.copy(fis.openStream(),l.openOutputStream(col),true);
					} catch (IOException ex) {
						throw ex;
					}

					col.setHeaders(headers);
				}
			} catch (IOException ex) {
				throw new Exception(ex.getMessage(),ex);
			}
		} catch (Throwable ex) {
			// On any failure, every part created so far is closed, errors from closing are
			// ignored, and the original exception is rethrown.
			for (UploadPart r : res) {
				try {
					r.close();
				} catch (Throwable ig) { }
			}
			throw ex;
		}

		return res;
	}
}
