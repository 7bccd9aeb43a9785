package com.torbedor.iReader.wifi.http;

import com.android.internal.util.Predicate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {

	/** 给缓存的默认大小,8k */
	private static final int BUFFER_SIZE = 8192;

	private IoUtils() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * 流拷贝
	 */
	public static long copy(InputStream i,OutputStream out,boolean close) throws IOException {
		return copy(i,out,close,new byte[BUFFER_SIZE]);
	}

	/**
	 * 流拷贝
	 */
	public static long copy(InputStream in, OutputStream out, boolean close,byte[] b) throws IOException {
		long count = 0;
		int len = 0;
		try {
			while ((len = in.read(b)) != -1) {
				if (len > 0) {
					count += len;
					if (out != null) {
						out.write(b, 0, len);
					}
				}
			}

			if (out != null) {
				if (close) {
					out.close();
				} else {
					out.flush();
				}

				// already handled, skip it in finally.
				out = null;
			}

			in.close();

			// already closed, skip it in finally.
			in = null;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException ig) { }

			if (close && out != null) {
				try {
					out.close();
				} catch (IOException ig) { }
			}
		}

		return count;
	}

	/**
	 * 读取数据流
	 */
	public static String readString(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		copy(in, baos, true);
		return baos.toString();
	}
	
	/**
	 * 读取数据流
	 */
	public static String readString(InputStream in,String charset) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		copy(in, baos, true);
		return baos.toString(charset);
	}

	public static String escapeNulls(String source) {
		if (source == null || source.indexOf('\u0000') == -1) {
			return source;
		}

		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < source.length(); i++) {
			char ch = source.charAt(i);
			if (ch == '\u0000') {
				buf.append("\\0");
			} else {
				buf.append(ch);
			}
		}
		return buf.toString();
	}

}
