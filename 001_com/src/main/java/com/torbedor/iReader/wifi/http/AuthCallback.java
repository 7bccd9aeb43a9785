/*
 * decode walks the text from left to right and finds each charset, encoding and word triple
 * between the =? and ?= markers. It decodes the word as Base64 for B or quoted-printable for Q,
 * then turns the bytes into a String with the named charset. Text before the first word is always
 * kept, but text between two words is kept only if it is not all whitespace, so adjacent encoded
 * words join with no gap.
 */
package com.torbedor.iReader.wifi.http;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Decodes the MIME encoded words (RFC 2047, "=?charset?B|Q?text?=") in a header parameter;
 * text outside them is kept as it is.
 */
final class AuthCallback {
	private AuthCallback() {
	}

	public static String decode(String text) throws UnsupportedEncodingException {
		if (text == null || !text.contains("=?")) {
			return text;
		}
		StringBuilder out = new StringBuilder();
		int pos = 0;
		while (pos < text.length()) {
			int start = text.indexOf("=?", pos);
			int charsetEnd = start < 0 ? -1 : text.indexOf('?', start + 2);
			int encodingEnd = charsetEnd < 0 ? -1 : text.indexOf('?', charsetEnd + 1);
			int end = encodingEnd < 0 ? -1 : text.indexOf("?=", encodingEnd + 1);
			// A start marker without a full closing is not an encoded word, so the rest of the
			// text is copied unchanged and the loop ends.
			if (end < 0) {
				out.append(text.substring(pos));
				break;
			}
			String between = text.substring(pos, start);
			if (pos == 0 || between.trim().length() > 0) {
				out.append(between);
			}
			String charset = text.substring(start + 2, charsetEnd);
			String encoding = text.substring(charsetEnd + 1, encodingEnd);
			String word = text.substring(encodingEnd + 1, end);
			byte[] bytes;
			if ("B".equalsIgnoreCase(encoding)) {
				bytes = Base64.decode(word, Base64.DEFAULT);
			} else if ("Q".equalsIgnoreCase(encoding)) {
				ByteArrayOutputStream decoded = new ByteArrayOutputStream();
				try {
					// The Q text is passed in as ASCII bytes. An I/O failure is rethrown as
					// UnsupportedEncodingException, the only checked exception that decode
					// declares.
					QuotedPrintableDecoder.decode(word.getBytes("US-ASCII"), decoded);
				} catch (IOException e) {
					throw new UnsupportedEncodingException(e.getMessage());
				}
				bytes = decoded.toByteArray();
			} else {
				throw new UnsupportedEncodingException("unknown encoding: " + encoding);
			}
			// An unknown charset name makes this constructor throw UnsupportedEncodingException.
			out.append(new String(bytes, charset));
			pos = end + 2;
		}
		return out.toString();
	}
}
