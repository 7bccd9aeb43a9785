/*
 * Static helpers over the current reading configuration: vertical text layout, landscape
 * direction, an empty-or-"0" string check, and the mapping from numeric file types to short type
 * names used as labels.
 */
package app.reader.helper;

import android.text.TextUtils;

import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * 阅读设置助手类
 */

public class ReadConfigHelper {

	public ReadConfigHelper() {
	}

	/**
	 * 是否竖排
	 *
	 * @return true 竖排 false 横排
	 */
	public static boolean isVLayout() {
		return ConfigMgr.getInstance().getReadConfig().mIsVLayout;
	}

	public static boolean isLandscapeDirection() {
		// Only a screen direction value of exactly 1 counts as landscape; every other value
		// returns false.
		return ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;
	}

	// 判断是否为空或"0"
	public static boolean isEmptyValue(String value) {
		// True for null, for "", or for the exact string "0"; strings such as "00" or " 0" return
		// false.
		return TextUtils.isEmpty(value) || value.equals("0");
	}

	public static String getFileTypeName(int fileType) {
		// Several codes share a name: 9 and 10 both give "ebk3", 14-16 give "word", 17-18 give
		// "excel" and 20-21 give "ppt". Any code not listed returns "other".
		switch (fileType) {
			case 1:
				return "txt";
			case 2:
				return "umd";
			case 5:
				return "epub";
			case 8:
				return "ebk2";
			case 9:
				return "ebk3";
			case 10:
				return "ebk3";
			case 14:
			case 15:
			case 16:
				return "word";
			case 17:
			case 18:
				return "excel";
			case 20:
			case 21:
				return "ppt";
			case 24:
				return "zyepub";
			case 25:
				return "mobi";
			default:
				return "other";
		}
	}
}
