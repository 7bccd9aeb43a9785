/*
 * Opens a book by id and type, choosing between a club player page, the local reader and a server
 * download. Local type 0 first takes its stored type. Types 26 and 27 go to the club player. Books
 * already in the database open in the reader. Any other book is fetched from the server through
 * openBookFromUrl, whose response yields either a command to run directly or an encStr that
 * openBookByCommand exchanges for one. Each failed fetch reports a failed download for the file id
 * through BookStatusNotifier.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.BookBrowserLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;
import app.webbridge.BookStatusNotifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfOpener {

	public static final int LOCAL_BOOK_TYPE = 0;

	/**
	 * For type 0 a found record's mType replaces the given type, so a local id stored as type 26
	 * is routed to the club player; with no record the type stays 0.
	 */
	public static void openBook(int iFileId, int iFileType, String bookSign, boolean startShelf) {
		if (iFileType == LOCAL_BOOK_TYPE) {
			BookItem book = DBAdapter.getInstance().queryBookID(iFileId, iFileType);
			if (book != null) {
				openBookInternal(iFileId, book.mType, bookSign, startShelf);
			} else {
				openBookInternal(iFileId, iFileType, bookSign, startShelf);
			}
		} else {
			openBookInternal(iFileId, iFileType, bookSign, startShelf);
		}

	}
	private static void openBookInternal(int fileId, int iFileType, String bookSign, boolean startShelf) {
		// types 26 and 27 are opened in the club player instead of the reader
		if (iFileType == 26 || iFileType == 27) {
			// Without a network only a toast is shown and nothing opens.
			if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
				APP.showToast(R.string.tip_net_error);
			} else {
				openClubPlayer(fileId, iFileType);
			}
			return;
		}

		// Looked up again with the resolved type: a hit opens in the reader, a miss needs a
		// network to fetch the book.
		BookItem book = DBAdapter.getInstance().queryBookID(fileId, iFileType);
		if (book != null) {
			BookBrowserLauncher.openBookItemWithShelf(book, startShelf);
		} else {
			if(Device.getNetType() == DeviceInfor.NET_UNKNOW){
				APP.showToast(R.string.tip_net_error);
			}else{
				openBookFromUrl(bookSign, fileId, startShelf);
			}
		}

	}

	public static void openBookFromUrl(String bookSign, final int fileId, final boolean startShelf) {
		HttpChannel ch = new HttpChannel();
		ch.setListener(new HttpEventListener() {

			@Override
			public void onHttpEvent(HttpRequestTask task, int eventId, Object obj) {
				switch (eventId) {
				case 0:
					BookStatusNotifier.sendDownloadResult(fileId, false);
					break;
				case 5:
					try {
						if (obj != null) {
							String jsonString = (String) obj;
							JSONObject jsonObj = new JSONObject(jsonString);
							// optString turns a numeric code 0 into "0" too, so both forms pass.
							if ("0".equals(jsonObj.optString("code"))) {
								JSONArray jsonArray = jsonObj.optJSONArray("body");
								if (jsonArray != null) {
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject obj2 = (JSONObject) jsonArray.opt(i);
										// [{"cmd":"","encStr":""}]
										String cmd = obj2.optString("cmd");
										String encStr = obj2.optString("encStr");
										// An empty cmd becomes "{}" so the constructor does not
										// throw; the startShelef key is added either way.
										JSONObject json = new JSONObject(TextUtils.isEmpty(cmd) ? "{}" : cmd);
										json.put("startShelef", startShelf);
										String url = json.toString();
										// The first entry with a cmd wins; encStr is used only
										// from the first entry, e.g. [{"cmd":"","encStr":"x"}]
										// calls openBookByCommand with "x", while the same entry
										// at index 1 is skipped.
										if (!TextUtils.isEmpty(cmd)) {
											// url was captured before this call, so the NoToast
											// flag set inside addBookToShelf reaches the shelf
											// entry but not the command string.
											addBookToShelf(fileId, json);
											PluginRely.invokeJavascriptActionDoCommend(url);
											return;
										} else if (!TextUtils.isEmpty(encStr) && i == 0) {
											openBookByCommand(fileId, encStr, startShelf);
											return;
										}
									}
								}
							}
						}
						// Reached when nothing returned early: null response, non-"0" code,
						// missing body or no usable entry.
						BookStatusNotifier.sendDownloadResult(fileId, false);
					} catch (Exception e) {
						BookStatusNotifier.sendDownloadResult(fileId, false);
					}
					break;
				}
			}
		});
		String appendURLParamNoSign = URL.appendURLParamNoSign(bookSign);
		ch.get2(appendURLParamNoSign);
	}

	public static void openBookByCommand(final int fileId, final String cmd, final boolean startShelef) {
		HttpChannel ch = new HttpChannel();
		ch.setListener(new HttpEventListener() {

			@Override
			public void onHttpEvent(HttpRequestTask task, int eventId, Object obj) {
				switch (eventId) {
				case -1:
				case 0:
					BookStatusNotifier.sendDownloadResult(fileId, false);
					return;
				case 5:
					try {
						JSONObject jsonObj = new JSONObject(String.valueOf(obj));
						// getInt throws when code is missing or not numeric, which falls through
						// to the failure report.
						int code = jsonObj.getInt("code");
						if (code == 0) {
							JSONObject bodyJObj = jsonObj.optJSONObject("body");
							if (bodyJObj != null) {
								bodyJObj.put("startShelef", startShelef);
								String uri = bodyJObj.toString();
								// As in openBookFromUrl, uri is taken before the shelf copy gains
								// NoToast.
								addBookToShelf(fileId, bodyJObj);
								PluginRely.invokeJavascriptActionDoCommend(uri);
								return;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					BookStatusNotifier.sendDownloadResult(fileId, false);
					break;
				}
			}
		});

		// cmd is appended to the dk query as given, without encoding.
		String dkUrl = PluginRely.URL_BASE_PHP + "/webintf/api/cmd?dk=" + cmd;
		String dkUrlAppend = URL.appendURLParamNoSign(dkUrl);
		ch.get2(dkUrlAppend);
	}

	// 加入书架
	private static void addBookToShelf(int fileId, JSONObject boBookData) throws JSONException {

		// A non-positive id or a book already on the shelf skips the add, but callers still run
		// the command.
		if (fileId <= 0 || boBookData == null) {
			return;
		}
		if (PluginRely.isExistInBookshelf(fileId)) {
			return;
		}

		JSONObject data = boBookData.optJSONObject("Data");
		if (data != null) {
			JSONObject download = data.optJSONObject("DownloadInfo");
			if (download != null) {
				// Data.DownloadInfo is changed in place before the object is stored.
				download.put("NoToast", 1);
			}
		}

		PluginRely.addToBookShelf(fileId, boBookData.toString());

	}

	public static void openClubPlayer(int teIngId, int teIngType) {
		try {
			String pluginName = "/ClubPlayerFragment";
			// The page path is the bookstore plugin URL plus "/ClubPlayerFragment"; with no
			// current activity nothing opens, and any exception is only logged.
			String pageName = PageRouter.pluginUrl("pluginwebdiff_bookstore") + pluginName;
			Bundle bundle = new Bundle();
			bundle.putInt("albumId", teIngId);
			bundle.putInt("reqType", teIngType);
			Activity activity = APP.getCurrActivity();
			if (activity != null) {
				PageRouter.startPage(activity, pageName, bundle);
			}
		} catch (Exception e) {
			LOG.e(e);
		}
	}
}
