/*
 * Turns the gift JSON into a GiftInfo and decides whether it may be shown. A gift counts as
 * available only when the user has not closed it and its picture file exists.
 */
package gift;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;

import org.json.JSONObject;

public class GiftParser {

	/**
	 * Must hold the same text as GiftInfo.CLOSE_KEY_PREFIX, which GiftDialog writes with.
	 */
	private static final String CLOSE_KEY_PREFIX = "gift_close_";

	public static GiftInfo parseGift(JSONObject json) {
		GiftInfo gift = new GiftInfo();
		gift.jumpUrl = json.optString("goUrl", "");
		gift.isPop = json.optBoolean("isPop", false);
		gift.needLogin = json.optBoolean("isLogin", false);
		gift.time = json.optLong("time", 0);
		gift.imageUrl = json.optString("imgUrl", "");
		// The file name is the MD5 of the image URL, so the same URL always maps to the same saved
		// file.
		gift.imagePath = PATH.getImageSaveDir() + MD5.md5(gift.imageUrl + "");
		return gift;
	}

	public static boolean isGiftAvailable(GiftInfo gift, String userName) {
		if (gift == null) return false;
		if (isGiftClosed(userName)) return false;
		return FILE.isExist(gift.imagePath);
	}

	private static boolean isGiftClosed(String userName) {
		// An empty user name falls back to the current account's name.
		String id = TextUtils.isEmpty(userName) ? Account.getInstance().getUserName() : userName;
		return SPHelper.getInstance().getBoolean(CLOSE_KEY_PREFIX + id, false);
	}

}
