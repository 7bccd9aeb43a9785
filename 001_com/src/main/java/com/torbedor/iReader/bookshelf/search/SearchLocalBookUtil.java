/*
 * Static helpers for search text: one formats a fraction as a percentage string, the other turns a
 * book name into the lowercase pinyin that search matches on.
 */
package com.torbedor.iReader.bookshelf.search;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SearchLocalBookUtil {
	private static DecimalFormat percentFormat = new DecimalFormat("0.00");
	private static DecimalFormat integerFormat = new DecimalFormat("0");


	/*** 
	 * 
	 * @param percentData  百分比数字
	 * @return 如果构造成功则返回百分比文字，否则为"0.00"
	 */
	public static String toPercentString(Float percentData){
		String percentString = "0.00";
		try {
			// 0.125f gives "12.50", while zero keeps the default. A null argument throws on
			// unboxing, is caught, and also returns "0.00".
			if(percentData != 0.0)
				percentString = percentFormat.format(percentData*100.0f);

		} catch (Exception e) {
			LOG.e(e);
		}

		return percentString;
	}



	public static String getPinYin(String bookName) {
		if (TextUtils.isEmpty(bookName)) {
			return "";
		}
		bookName = PATH.getBookNameNoQuotation(bookName);
		PinyinConverter hp = PinyinConverter.getInstance();
		ArrayList<PinyinConverter.Token> tokens = hp.convert(bookName);
		StringBuilder szPinnyin = new StringBuilder();

		if (tokens != null && tokens.size() > 0) {
			for (PinyinConverter.Token token : tokens) {
				// Type 2 tokens contribute their converted target text, and other tokens their
				// source text unchanged. Characters that are not converted therefore stay in the
				// result before it is lowercased.
				if (2 == token.type) {
					szPinnyin.append(token.target);
				} else {
					szPinnyin.append(token.source);
				}
			}
		}

		return szPinnyin.toString().toLowerCase();
	}
}
