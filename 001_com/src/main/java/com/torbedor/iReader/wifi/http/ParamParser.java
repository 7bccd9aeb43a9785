/*
 * Splits a parameter string such as "a=1; b=\"x;y\"" into a name-to-value map. Every public parse
 * overload ends in the char-array range version, which stores the array, start position and limit
 * in fields that the private token readers then advance. Each parse call resets those fields, so
 * one instance can serve only one parse at a time. A name is read up to '=' or the separator. A
 * value is read up to the separator unless the separator sits inside double quotes. Values are
 * trimmed, stripped of one pair of enclosing quotes and then passed through AuthCallback.decode.
 */
package com.torbedor.iReader.wifi.http;

import com.android.internal.util.Predicate;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 参数解析
 */
public class ParamParser {

	/*
	 * The characters to parse.
	 */
	private char[] input = null;

	/*
	 * An index to the current position in the characters array.
	 */
	private int pos = 0;

	/*
	 * The maximum position in the array to read characters from.
	 */
	private int limit = 0;

	/*
	 * The token start decoration.
	 */
	private int tokenStart = 0;

	/*
	 * The token end decoration.
	 */
	private int tokenEnd = 0;

	/*
	 * When set to true, parameter names are converted to lower case.
	 */
	private boolean ignoreCase = false;

	public ParamParser() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * Determines if there are more characters to read.
	 */
	private boolean hasMore() {
		return (this.pos < this.limit);
	}

	/**
	 * 清除头尾空白字符
	 */
	private String trimToken(boolean unwrapQuotes) {
		// Moves the start forward past leading whitespace; the second loop trims trailing
		// whitespace, so the token shrinks to [tokenStart, tokenEnd).
		while (this.tokenStart < this.tokenEnd
				&& Character.isWhitespace(this.input[this.tokenStart])) {
			this.tokenStart++;
		}

		while (this.tokenEnd > this.tokenStart
				&& Character.isWhitespace(this.input[this.tokenEnd - 1])) {
			this.tokenEnd--;
		}

		// 去引号
		if (unwrapQuotes && (this.tokenEnd - this.tokenStart >= 2)
				&& (this.input[this.tokenStart] == '\"')
				&& (this.input[this.tokenEnd - 1] == '\"')) {
			// Drops exactly one enclosing pair of quotes, so "\"abc\"" becomes abc; backslashes
			// inside are kept as they are.
			this.tokenStart++;
			this.tokenEnd--;
		}

		// An empty or all-blank token gives null rather than "", so "a=" stores a null value.
		return (this.tokenEnd > this.tokenStart) ? 
				new String(this.input, this.tokenStart, this.tokenEnd - this.tokenStart) : null;
	}

	private boolean containsChar(char ch,char[] chars) {
		for (char c : chars) {
			if (ch == c)
				return true;
		}

		return false;
	}

	/**
	 * 读取到数组关键字字符为止
	 */
	private String readToken(char[] keys) {
		this.tokenStart = this.pos;
		this.tokenEnd = this.pos;

		// Stops on the first key char or at limit and leaves pos on that key char, so the caller
		// can check whether it was '=' or the separator.
		while (this.hasMore() && !containsChar(input[pos], keys)) {
			this.tokenEnd++;
			this.pos++;
		}

		return trimToken(false);
	}

	/**
	 * 读取到数组关键字字符为止,支持引号和转义
	 */
	private String readQuotedToken(char[] keys) {
		this.tokenStart = this.pos;
		this.tokenEnd = this.pos;
		boolean quoted = false;
		boolean escaped = false;

		while (this.hasMore()) {
			char ch = this.input[this.pos];
			// A separator only ends the token outside quotes, so for a="x;y";b=2 the value keeps
			// x;y.
			if (!quoted && containsChar(ch, keys))
				break;
			
			if (!escaped && ch == '"')
				quoted = !quoted;
			
			// A backslash marks the next char as escaped, so \" does not toggle quoting; the char
			// after the backslash clears the flag again, which makes "\\\\" count as one escaped
			// pair.
			if (!escaped && ch == '\\') {
				escaped = true;
			} else {
				escaped = false;
			}

			this.tokenEnd++;
			this.pos++;
		}

		return trimToken(true);
	}
	
	/**
	 * 参数名大小写是否敏感,默认敏感
	 */
	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	/**
	 * 设置参数名大小写是否敏感,默认敏感
	 */
	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	/**
	 * 解析参数串（name-value解析用key分割)
	 */
	public Map<String,String> parse(String input,char[] keys) {
		// With no separator candidates, nothing is parsed and an empty map is returned.
		if (keys == null || keys.length == 0) {
			return new HashMap<String, String>();
		}

		// Picks whichever key appears earliest in the input as the separator. For keys {';','&'}
		// and "a=1&b=2;c", '&' is at 3 and ';' is at 7, so '&' wins. If no key occurs, keys[0] is
		// used.
		char escape = keys[0];
		
		if (input != null) {
			int minIndex = input.length();
			int len = keys.length;
			for (int i = 0; i < len; i++) {
				char ch = keys[i];
				int index = input.indexOf(ch);
				if (index != -1 && index < minIndex) {
					minIndex = index;
					escape = ch;
				}
			}
		}

		return parse(input, escape);
	}

	/**
	 * 解析参数串
	 */
	public Map<String,String> parse(String input, char escape) {
		if (input == null) {
			return new HashMap<String, String>();
		}

		return parse(input.toCharArray(), escape);
	}
	
	/**
	 * 解析参数串
	 */
	public Map<String,String> parse(char[] chars, char escape) {
		if (chars == null) {
			return new HashMap<String, String>();
		}

		return parse(chars, 0, chars.length, escape);
	}
	
	/**
	 * 解析参数串
	 */
	public Map<String,String> parse(char[] chars, int offset,int limit, char escape) {
		if (chars == null) {
			return new HashMap<String, String>();
		}

		Map<String,String> params = new HashMap<String, String>();

		this.input = chars;
		this.pos = offset;
		this.limit = limit;

		while (this.hasMore()) {
			String name = this.readToken(new char[] { '=', escape });
			String value = null;
			// Only a name followed by '=' gets a value, so "flag;a=1" maps flag to null.
			if (this.hasMore() && (this.input[this.pos] == '=')) {
				this.pos++; // name-value 分隔符
				value = this.readQuotedToken(new char[] { escape });
				if (value != null) {
					try {
						// If decoding throws UnsupportedEncodingException, the raw value is kept.
						value = AuthCallback.decode(value);
					} catch (UnsupportedEncodingException ignore) {}
				}
			}

			if (this.hasMore() && (this.input[this.pos] == escape)) {
				this.pos++; // 参数间分隔符
			}

			// Empty names are dropped; a repeated name overwrites the earlier entry, because
			// HashMap.put replaces it.
			if (name != null && name.length() > 0) {
				if (this.ignoreCase) {
					// Locale.ENGLISH keeps lower-casing free of locale-specific rules, such as the
					// Turkish dotless i.
					name = name.toLowerCase(Locale.ENGLISH);
				}

				params.put(name,value);
			}
		}

		return params;
	}
}
