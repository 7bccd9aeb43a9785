/*
 * Static helpers for the book list screens: they build the JSON payload used to share a list, cut
 * a date-time string down to its date, open a book's online detail or ISBN page, check
 * connectivity, and join or compare strings. Each opener builds its URL, then routes it through
 * PageRouter when the current activity is an ActivityBase, and otherwise through OnlineNavigator.
 * The MSG_BOOKLIST_ITEM constants are int message codes in two runs of eight consecutive values.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.tools.LOG;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BookListUtils {

	/**
	 * ITEM_1 to ITEM_8 run from 0x79E0 to 0x79E7 and ITEM_9 to ITEM_16 from 0x79ED to 0x79F4, so
	 * the values 0x79E8 to 0x79EC lie outside this set.
	 */
	public final static int MSG_BOOKLIST_ITEM_1 = 0x79E0;// 31200
	public final static int MSG_BOOKLIST_ITEM_2 = 0x79E1;
	public final static int MSG_BOOKLIST_ITEM_3 = 0x79E2;
	public final static int MSG_BOOKLIST_ITEM_4 = 0x79E3;
	public final static int MSG_BOOKLIST_ITEM_5 = 0x79E4;
	public final static int MSG_BOOKLIST_ITEM_6 = 0x79E5;
	public final static int MSG_BOOKLIST_ITEM_7 = 0x79E6;
	public final static int MSG_BOOKLIST_ITEM_8 = 0x79E7;

	public final static int MSG_BOOKLIST_ITEM_9 = 0x79ED;
	public final static int MSG_BOOKLIST_ITEM_10 = 0x79EE;
	public final static int MSG_BOOKLIST_ITEM_11 = 0x79EF;
	public final static int MSG_BOOKLIST_ITEM_12 = 0x79F0;
	public final static int MSG_BOOKLIST_ITEM_13 = 0x79F1;
	public final static int MSG_BOOKLIST_ITEM_14 = 0x79F2;
	public final static int MSG_BOOKLIST_ITEM_15 = 0x79F3;// 31219
	public final static int MSG_BOOKLIST_ITEM_16 = 0x79F4;


	public BookListUtils() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * Share payload with the attract type "activity" and the pos "bookshop".
	 */
	public static JSONObject createBookListShareJson(String title, String summary, String url, String pic) {
		return createBookListJson(title, summary, url, pic, "activity", "bookshop");
	}

	/**
	 * Builds a fixed shape: title, summary, url, picUrl, shareType "none", an empty Speaker,
	 * isEdit false, and attract holding type, pos and attr. On a JSONException the partly filled
	 * object is logged and returned, not null.
	 */
	public static JSONObject createBookListJson(String title, String summary, String url, String pic, String type, String pos) {
		JSONObject jo = null;
		try {
			jo = new JSONObject();
			JSONObject attract = new JSONObject();
			JSONObject attr = new JSONObject();
			attract.put("type", type);
			attract.put("pos", pos);
			attract.put("attr", attr);
			// attr is already inside attract, and attract holds that same object, so sub_type
			// added now still appears in the result.
			attr.put("sub_type", "booklist");

			jo.put("title", title);
			jo.put("summary", summary);
			jo.put("url", url);
			jo.put("picUrl", pic);
			jo.put("shareType", "none");
			jo.put("Speaker", "");
			jo.put("isEdit", false);
			jo.put("attract", attract);
		} catch (JSONException e) {
			LOG.e(e);
		}
		return jo;
	}

	/**
	 * yyyy-MM-dd hh:mm:ss
	 * 
	 * @param dateTime
	 * @return yyyy-MM-dd
	 */
	public static String formatDate(String dateTime) {
		// Fresh formatters are made on each call, so no SimpleDateFormat is shared across threads.
		// The input must begin with a date and a time in the first pattern; a date-only or
		// otherwise unparseable string is logged and returned unchanged.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		Date parse;
		try {
			parse = sdf.parse(dateTime);
			return sdf1.format(parse);
		} catch (ParseException e) {
			LOG.e(e);
		}
		return dateTime;
	}

	/**
	 * The URL is the constant plus bookId, without appendURLParam, unlike the ISBN openers. The
	 * OnlineNavigator fallback passes an empty right string.
	 */
	public static void openBookDetail1(String bookId){
		String url = URL.URL_BOOK_ONLINE_DETAIL1 + bookId;

		if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase)
			PageRouter.startPage((ActivityBase) APP.getCurrActivity(), url, null);
		else
			OnlineNavigator.startOnlineUrlWithRightStr(url,"");
	}

	public static void openBookDetail2(String bookId){
		String url = URL.URL_BOOK_ONLINE_DETAIL2 + bookId;

		if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase)
			PageRouter.startPage((ActivityBase) APP.getCurrActivity(), url, null);
		else
			OnlineNavigator.startOnlineUrlWithRightStr(url,"");
	}

	public static void openBookDetail0(String bookId){
		String url = URL.URL_BOOK_ONLINE_DETAIL0 + bookId;

		if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase)
			PageRouter.startPage((ActivityBase) APP.getCurrActivity(), url, null);
		else
			OnlineNavigator.startOnlineUrlWithRightStr(url,"");
	}
	public static void openIsbnBook0(String isbn){
		// ISBN pages get the common URL params appended; the routing matches the detail openers.
		String url = URL.appendURLParam(URL.URL_BOOKLIST_ISBN_BOOK0 + isbn);

		if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase)
			PageRouter.startPage((ActivityBase) APP.getCurrActivity(), url, null);
		else
			OnlineNavigator.startOnlineUrlWithRightStr(url,"");
	}
	public static void openIsbnBook1(String isbn){
		String url = URL.appendURLParam(URL.URL_BOOKLIST_ISBN_BOOK1 + isbn);

		if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase)
			PageRouter.startPage((ActivityBase) APP.getCurrActivity(), url, null);
		else
			OnlineNavigator.startOnlineUrlWithRightStr(url,"");
	}
	public static void openIsbnBook2(String isbn){
		String url = URL.appendURLParam(URL.URL_BOOKLIST_ISBN_BOOK2 + isbn);

		if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase)
			PageRouter.startPage((ActivityBase) APP.getCurrActivity(), url, null);
		else
			OnlineNavigator.startOnlineUrlWithRightStr(url,"");
	}

	/**
	 * When getNetType reports -1, shows the net-error toast and returns true so callers can stop
	 * early; any other value returns false with no toast.
	 */
	public static boolean showNetErrorIfOffline() {
		int netType = DeviceInfor.getNetType(APP.getAppContext());
		if (netType == -1) {
			APP.showToast(R.string.tip_net_error);
			return true;
		}
		return false;
	}

	/**
	 * A null or empty a is never equal, even to an identical b; a null b gives false through
	 * equals.
	 */
	public static boolean isEqualNonEmpty(String a, String b) {
		return !TextUtils.isEmpty(a) && a.equals(b);
	}

	/**
	 * Each name is followed by a space and the result starts with a newline, so names A and B give
	 * "\nA B ". A null or empty list gives "".
	 */
	public static String joinBookNames(ArrayList<BeanReplenishBook> books){
		if (books != null && books.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (BeanReplenishBook book : books) {
				sb.append(book.mBookName + " ");
			}
			return "\n" + sb.toString();
		}
		return "";
	}

}
