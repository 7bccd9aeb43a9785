/*
 * The constructor takes the boundary from the Content-Type, builds the delimiter CRLF--boundary
 * with its failure table, and skips the preamble up to the first part. After that, hasNext and
 * next alternate. next reads the part's header lines up to a blank line. hasNext drains any unread
 * content of the previous part and then reads what follows that part's delimiter. All reading goes
 * through readByte, which stops at Content-Length and reports progress. Only one part's stream is
 * live at a time, because every part shares the one input.
 */
package com.torbedor.iReader.wifi.http;

import com.torbedor.iReader.wifi.liteserver.HttpConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Walks the parts of a multipart/form-data request body, read from the connection's stream up to
 * its Content-Length. Each part's content is read through {@link FileItemStream#openStream()};
 * the handler is told how many bytes of the body have been read.
 */
public class FileItemIterator {
	private final UploadHandler handler;
	private final InputStream in;
	/**
	 * A Content-Length of 0 or less means the body is read until the stream ends.
	 */
	private final long totalLength;
	/**
	 * CRLF, two dashes and the boundary, as ISO-8859-1 bytes, so each char maps to exactly one
	 * byte.
	 */
	private final byte[] delimiter;
	/**
	 * failure[i] is the length of the longest proper prefix of delimiter that is also a suffix of
	 * its first i+1 bytes. It lets the matchers fall back without rereading input.
	 */
	private final int[] failure;
	private long readLength;
	/**
	 * The index of the current part: -1 before the first part, and next raises it to 0 for the
	 * first.
	 */
	private int position = -1;
	private boolean finished;
	private FileItemStream current;

	public FileItemIterator(HttpConnection connection, UploadHandler handler) throws IOException {
		this.handler = handler;
		this.totalLength = connection.getContentLength();
		this.in = new BufferedInputStream(connection.getInputStream());
		String contentType = connection.getContentType();
		ParamParser parser = new ParamParser();
		parser.setIgnoreCase(true);
		Map<String, String> params = parser.parse(contentType, new char[] {';', ','});
		String boundary = params.get("boundary");
		// A type that is missing, is not multipart, or has no boundary is refused with
		// IOException.
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/") || boundary == null) {
			throw new IOException("the request is not multipart: " + contentType);
		}
		delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
		failure = new int[delimiter.length];
		// Prefix function: k is the matched prefix length carried over from i-1. For the bytes a,
		// b, a, b, c the table is 0, 0, 1, 2, 0.
		for (int i = 1, k = 0; i < delimiter.length; i++) {
			while (k > 0 && delimiter[i] != delimiter[k]) {
				k = failure[k - 1];
			}
			if (delimiter[i] == delimiter[k]) {
				k++;
			}
			failure[i] = k;
		}
		// The preamble ends with the first boundary, which has no leading CRLF.
		skipTo(2);
		// Reads what follows the first boundary: CRLF opens the first part, and two dashes mean
		// the body has no parts.
		readBoundaryEnd();
	}

	private int readByte() throws IOException {
		// Stops at Content-Length even if the stream has more, so bytes past the body are not
		// consumed.
		if (totalLength > 0 && readLength >= totalLength) {
			return -1;
		}
		int b = in.read();
		if (b != -1) {
			readLength++;
			// Progress is reported every 8192 bytes and once more on the body's last byte; with
			// totalLength 20000 that is at 8192, 16384 and 20000.
			if (readLength % 8192 == 0 || readLength == totalLength) {
				handler.onProgress(readLength, totalLength, position);
			}
		}
		return b;
	}

	/** Reads past the next delimiter, starting as if {@code matched} bytes of it were read. */
	private void skipTo(int matched) throws IOException {
		int b;
		while ((b = readByte()) != -1) {
			// On a mismatch, falls back through failure until the byte fits or nothing is matched.
			while (matched > 0 && b != (delimiter[matched] & 0xff)) {
				matched = failure[matched - 1];
			}
			if (b == (delimiter[matched] & 0xff) && ++matched == delimiter.length) {
				return;
			}
		}
		// Running out of input without finding a delimiter marks the body finished.
		finished = true;
	}

	/** After a delimiter: "--" ends the body, CRLF starts a part. */
	private void readBoundaryEnd() throws IOException {
		if (finished) {
			return;
		}
		int b1 = readByte();
		int b2 = readByte();
		if (b1 == '-' && b2 == '-') {
			finished = true;
			while (readByte() != -1) {
				// the epilogue is read so that the whole body counts as received
			}
		} else if (b1 != '\r' || b2 != '\n') {
			// Anything other than CRLF or two dashes is taken as a malformed body and ends the
			// walk.
			finished = true;
		}
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = readByte()) != -1) {
			if (b == '\n') {
				break;
			}
			line.write(b);
		}
		byte[] bytes = line.toByteArray();
		// A line ends at LF and a trailing CR is dropped, so both CRLF and bare LF endings work.
		// The end of the input also ends a line.
		int len = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
		return new String(bytes, 0, len, "UTF-8");
	}

	public boolean hasNext() throws IOException {
		if (current != null) {
			// next calls hasNext itself, so the unread rest of a part is skipped whether or not
			// the caller read it. The drain leaves the input just past the delimiter, where
			// readBoundaryEnd expects it.
			current.drain();
			current = null;
			readBoundaryEnd();
		}
		return !finished;
	}

	public FileItemStream next() throws IOException {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		FileItemHeaders headers = new FileItemHeaders();
		String line;
		// Headers end at the first empty line. A line without a colon, or one that starts with a
		// colon, is ignored. At end of input readLine returns an empty string, which also ends the
		// loop.
		while ((line = readLine()).length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
		position++;
		current = new FileItemStream(headers);
		return current;
	}

	/** One part: its headers and a stream over its content. */
	public class FileItemStream {
		private final FileItemHeaders headers;
		private final String fieldName;
		public final String fileName;
		private final PartInputStream stream = new PartInputStream();

		FileItemStream(FileItemHeaders headers) {
			this.headers = headers;
			ParamParser parser = new ParamParser();
			parser.setIgnoreCase(true);
			// Both name and filename come from Content-Disposition; a part with no filename
			// parameter counts as a form field.
			Map<String, String> params = parser.parse(headers.getHeader("Content-Disposition"), ';');
			fieldName = params.get("name");
			fileName = params.get("filename");
		}

		public FileItemHeaders getHeaders() {
			return headers;
		}

		public String getFieldName() {
			return fieldName;
		}

		public boolean isFormField() {
			return fileName == null;
		}

		public String getContentType() {
			return headers.getHeader("Content-Type");
		}

		public InputStream openStream() {
			return stream;
		}

		/**
		 * Reading until -1 also consumes the delimiter.
		 */
		void drain() throws IOException {
			while (stream.read() != -1) {
				// the rest of the part is passed over
			}
		}
	}

	/** The content of a part: the bytes up to the next delimiter. */
	private class PartInputStream extends InputStream {
		/**
		 * Holds bytes released as content after a delimiter match fails. At most it holds the
		 * matched prefix plus the current byte, hence length + 1.
		 */
		private final byte[] pending = new byte[delimiter.length + 1];
		private int pendingStart;
		private int pendingEnd;
		private int matched;
		private boolean ended;

		@Override
		public int read() throws IOException {
			// Loops until a byte can be returned. Bytes that may start the delimiter are counted
			// in matched and held back until a mismatch proves they are content.
			while (pendingStart == pendingEnd) {
				if (ended) {
					return -1;
				}
				pendingStart = pendingEnd = 0;
				int b = readByte();
				if (b == -1) {
					ended = true;
					// The input ended before a delimiter, so the held prefix is content after all
					// and the whole body is finished.
					finished = true;
					for (int i = 0; i < matched; i++) {
						pending[pendingEnd++] = delimiter[i];
					}
					continue;
				}
				// On a mismatch, the prefix bytes that can no longer start a match, matched - back
				// of them, are released from the delimiter's start because they equal it. For
				// example, after CR LF a byte q that is not a dash releases CR and LF, and q
				// itself then becomes content.
				while (matched > 0 && b != (delimiter[matched] & 0xff)) {
					int back = failure[matched - 1];
					for (int i = 0; i < matched - back; i++) {
						pending[pendingEnd++] = delimiter[i];
					}
					matched = back;
				}
				if (b == (delimiter[matched] & 0xff)) {
					if (++matched == delimiter.length) {
						// The full delimiter was seen: none of it is content, and every later read
						// returns -1.
						ended = true;
					}
				} else {
					pending[pendingEnd++] = (byte) b;
				}
			}
			return pending[pendingStart++] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			int n = 0;
			int c;
			while (n < len && (c = read()) != -1) {
				b[off + n++] = (byte) c;
			}
			// Returns -1 only when no byte was read, as the InputStream contract requires.
			return n == 0 ? -1 : n;
		}

		@Override
		public void close() {
			// the connection's stream stays open for the next part
		}
	}
}
