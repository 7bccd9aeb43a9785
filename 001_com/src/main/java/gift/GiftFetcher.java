/*
 * Requests the user gift over HTTP, parses a response whose code is "0", and then loads the gift
 * picture through VolleyLoader to the gift's imagePath. The listener is called only with a
 * non-null bitmap. Failures are logged or ignored, and no failure callback exists.
 */
package gift;

import android.graphics.Bitmap;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import org.json.JSONObject;

public class GiftFetcher {

	public static void fetchGift(final GiftLoadListener listener) {
		HttpChannel channel = new HttpChannel();
		channel.setListener(new HttpChannelListener() {
			@Override
			public void onHttpEvent(HttpRequestTask task, int event, Object data) {
				// Only event 5 with non-null data is acted on; every other event is ignored.
				switch (event) {
					case 0:
						break;
					case 5:
						if (data == null) return;
						handleResponse(data, listener);
						break;
				}
			}
		});
		channel.get2(URL.appendURLParam(URL.URL_USER_GIFT));
	}

	private static void handleResponse(Object data, GiftLoadListener listener) {
		try {
			// A non-String payload, invalid JSON or a missing code throws, and the catch below
			// logs it.
			JSONObject json = new JSONObject((String) data);
			if ("0".equals(json.getString("code"))) {
				GiftInfo gift = GiftParser.parseGift(json);
				// A popping gift clears the user's closed flag, so a gift closed earlier can be
				// offered again.
				if (gift.isPop) {
					String id = Account.getInstance().getUserName();
					SPHelper.getInstance().setBoolean(GiftInfo.CLOSE_KEY_PREFIX + id, false);
				}
				downloadGiftImage(gift, listener);
			}
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	private static void downloadGiftImage(final GiftInfo gift, final GiftLoadListener listener) {
		if (gift == null || StringUtil.isEmpty(gift.imageUrl)) return;
		// The load is posted to the current handler and so does not run inside the HTTP callback.
		APP.getCurrHandler().post(new Runnable() {
			@Override
			public void run() {
				VolleyLoader.getInstance().get(gift.imageUrl, gift.imagePath, new ImageListener() {
					@Override
					public void onResponse(ImageContainer response, boolean isImmediate) {
						if (response.getBitmap() == null) return;
						if (listener != null) listener.onGiftLoaded(gift, response.getBitmap());
					}

					@Override
					public void onErrorResponse(ErrorVolley error) {
						LOG.e("user gift download error");
					}
				}, Bitmap.Config.ARGB_8888);
			}
		});
	}

}
