/*
 * Plain data for one gift, plus the preference key names shared with GiftDialog.
 */
package gift;

public class GiftInfo {

	public static final String CLOSE_KEY_PREFIX = "gift_close_";
	public static final String REQUEST_TIME_KEY = "gift_request_time";

	public boolean isPop;
	public long time;
	public String imageUrl;
	public String jumpUrl;
	public boolean needLogin;
	public String imagePath;

	public String buildGetGiftUrl() {
		// Joins with an ampersand, so jumpUrl must already contain a query.
		return jumpUrl + "&pk=get_gift";
		}

}
