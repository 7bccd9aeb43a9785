/*
 * Fetches DRM material for one cartoon chapter and blocks the calling thread until an asynchronous
 * callback posts an outcome into a shared DrmSyncState. download() asks DRMHelper for a timestamp.
 * requestDrmToken() posts signed book, chapter, device and user parameters. On a code 0 reply it
 * writes the Base64-decoded token to one per-chapter file, and the token, type and vipCode as JSON
 * to a second file. readDrmMsgType reads that second file back on the next request. The caller
 * must supply a DrmSyncState whose result is -1, or waitForResult returns immediately.
 */
package com.torbedor.iReader.cartoon;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.drm.DrmFilePath;
import com.torbedor.iReader.core.drm.DrmTimeStampListener;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.ResponseCallback;
import com.torbedor.net.StatisticsHttpRequest;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class CartoonDrmTask {
	public static final int TYPE_DEFAULT = 1;
	public static final String TOKEN_KEY = "token";
	public static final String MSG_TYPE_KEY = "msgtype";
	private static final String BOOK_ID_KEY = "bookId";
	private static final String USR_NAME_KEY = "usrName";
	private static final String CHAPTER_ID_KEY = "chapterId";
	private static final String TYPE_KEY = "type";

	private static final String DEV_ID_KEY = "devId";
	private static final String FID_KEY = "fid";
	private static final String VIP_CODE_KEY = "vipCode";

	/**
	 * Same text as VIP_CODE_KEY. This field names the key in stored and response JSON, while the
	 * constant names the request parameter.
	 */
	private final String vipCodeKey = "vipCode";
	private boolean autoDownload;
	private int chapterId;
	private String bookId;
	/**
	 * Serves as both the monitor and the result holder shared by the waiting caller and the
	 * callback thread.
	 */
	public DrmSyncState syncState;
	protected String vipCode;
	private StatisticsHttpRequest httpChannel;

	private int msgType;

	/**
	 * code, status and msg are filled by parseTokenResponse and then read by the request callback
	 * when it reports a non-token outcome.
	 */
	private int code;
	private int status;
	private String msg;

	public CartoonDrmTask(String bookId, int chapterId, boolean autoDownload, DrmSyncState syncState) {
		this.bookId = bookId;
		this.chapterId = chapterId;
		this.autoDownload = autoDownload;
		this.syncState = syncState;
	}

	public void download() {
		DRMHelper drmHelper = new DRMHelper();
		drmHelper.setListener(new DrmTimeStampListener() {
			@Override
			public void onSuccess(String timeStamp) {
				notifyResult(DrmSyncState.RESULT_RETRY, 4352, "");
			}

			@Override
			public void onFailure(String timeStamp) {
				notifyResult(DrmSyncState.RESULT_ERROR, 0, "");
			}
		});
		// The fetch starts before the wait. If the listener fires first, result is no longer -1,
		// so waitForResult returns without waiting and the notify is not lost.
		drmHelper.fetchTimeStamp();
		waitForResult();
	}

	public void requestDrmToken() {
		// Besides building the map, this reloads msgType and vipCode from the saved per-chapter
		// JSON file.
		Map<String, String> map = buildParams();
		httpChannel = new StatisticsHttpRequest(new ResponseCallback() {
			@Override
			public void onEvent(int evt, Object obj) {
				switch (evt) {
				case 0:
					// Event 0 forwards the event object as the message, or null when there is
					// none.
					notifyResult(DrmSyncState.RESULT_CANCEL, -1, obj == null ? null : (String) obj);
					break;
				case 5:
					// Parsing also writes the DRM files and sets code, status and msg before the
					// branch below reads them.
					String token = parseTokenResponse((String) obj);
					if (!TextUtils.isEmpty(token)) {
						notifyResult(DrmSyncState.RESULT_FAIL, 0, "");
					} else {
						// The server's stored msgType is delivered through syncState.errorCode.
						notifyResultFull(DrmSyncState.RESULT_CANCEL, code, msg, msgType, status);
					}
					break;

				default:
					break;
				}
			}
		});
		httpChannel.postFormByChannel(URL.appendURLParamNoSign(URL.URL_DRM_TOKEN_CARTOON_DOWNLOAD), map);
		waitForResult();
	}

	private Map<String, String> buildParams() {
		Map<String, String> map = new ArrayMap<String, String>();
		map.put(BOOK_ID_KEY, bookId);
		map.put(CHAPTER_ID_KEY, String.valueOf(chapterId));
		map.put(DEV_ID_KEY, Util.urlEncode(DeviceInfor.getDeviceId()));
		map.put(USR_NAME_KEY, Account.getInstance().getUserName());
		// Signing runs over the book, chapter, device and user entries only. Type, fid and vipCode
		// are added after it.
		BaseAccountLogin.signParams(map);
		readDrmMsgType();
		map.put(TYPE_KEY, String.valueOf(msgType));
		map.put(FID_KEY, String.valueOf(76));
		if (!StringUtil.isEmpty(vipCode)) {
			map.put(VIP_CODE_KEY, vipCode);
		}
		return map;
	}

	private void readDrmMsgType() {
		// Reset to 0 so that a missing or unreadable file sends type 0. vipCode is only
		// overwritten when the file parses.
		msgType = 0;
		String content = null;
		// bookId must be a decimal integer: parseInt throws here, outside the try block.
		String path = DrmFilePath.getZyesnextPartFile(Integer.parseInt(bookId), chapterId);
		if (FILE.isExist(path)) {
			content = FILE.read(path);
			try {
				// Content that is not a JSON object fails the cast, and is logged like a parse
				// error.
				JSONObject jsonObject = (JSONObject) new JSONTokener(content).nextValue();
				msgType = jsonObject.optInt(MSG_TYPE_KEY);
				vipCode = jsonObject.optString(vipCodeKey);
			} catch (Exception e) {
				LOG.E("CartoonDRM", "getDrmMsgTypeAndVipCode");
			}
		}
	}

	private String parseTokenResponse(String resp) {
		String token = null;
		try {
			JSONObject jsonObject = new JSONObject(resp);
			code = jsonObject.getInt("code");
			// On a non-zero code, token stays null and only status and msg are recorded.
			if (code == 0) {
				token = jsonObject.getJSONObject("body").getString(TOKEN_KEY);
				saveDrmFile(token, jsonObject.optInt("type"), jsonObject.optString(vipCodeKey));
			} else {
				status = jsonObject.optInt("status");
				msg = jsonObject.optString("msg");
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.E("CartoonDRM", "parseDRMTokenType");
		}
		return token;
	}

	/**
	 * Returns false on any failure. The token file is written first, so a later failure can leave
	 * only that file updated.
	 */
	private boolean saveDrmFile(String token, int type, String vipCode) {
		try {
			byte[] tokenByte = BASE64.decode(token);
			FILE.writeFile(tokenByte, DrmFilePath.getZyesnPartFile(Integer.parseInt(bookId), chapterId));
			JSONObject jsonObject = new JSONObject();
			jsonObject.putOpt(TOKEN_KEY, token);
			jsonObject.putOpt(MSG_TYPE_KEY, type);
			jsonObject.putOpt(vipCodeKey, vipCode);
			String path = DrmFilePath.getZyesnextPartFile(Integer.parseInt(bookId), chapterId);
			ensureDir(path);
			FILE.writeFile(jsonObject.toString().getBytes(), path);
		} catch (Exception e) {
			LOG.e(e);
			LOG.E("CartoonDRM", "writeDrmFile");
			return false;
		}
		return true;
	}

	private void ensureDir(String path) {
		// The path must contain a separator: a result of -1 makes substring throw, which
		// saveDrmFile catches.
		int indexOf = path.lastIndexOf(File.separator);
		FILE.createDir(path.substring(0, indexOf));
	}

	private void notifyResult(int result, int code, String message) {
		// Fields are written and notify is called under the same lock that waitForResult holds, so
		// the woken caller sees all values.
		synchronized (syncState) {
			syncState.result = result;
			syncState.code = code;
			syncState.message = message;
			syncState.notify();
		}
	}

	private void notifyResultFull(int result, int code, String message, int msgType, int status) {
		synchronized (syncState) {
			syncState.result = result;
			syncState.code = code;
			syncState.message = message;
			syncState.status = status;
			syncState.errorCode = msgType;
			syncState.notify();
		}
	}

	private void waitForResult() {
		synchronized (syncState) {
			try {
				// -1 means no result has been delivered yet
				if (syncState.result == -1) {
					// Waits only once. An interrupt is logged and the method returns, with result
					// possibly still -1.
					syncState.wait();
				}
			} catch (InterruptedException e) {
				LOG.e(e);
			}
		}
	}

	public static class DrmSyncState {
		public static final int RESULT_SUCCESS = 1;
		public static final int RESULT_FAIL = 2;
		public static final int RESULT_ERROR = 3;
		public static final int RESULT_CANCEL = 4;
		public static final int RESULT_RETRY = 5;

		/**
		 * -1 marks "no outcome yet"; waitForResult checks for this value.
		 */
		public int result = -1;
		public int code;
		public String message;
		public int status;
		public int errorCode;

		/**
		 * Restores the -1 sentinels so the same state object can be reused for another request.
		 */
		protected void reset() {
			result = -1;
			code = -1;
			message = "";
			status = -1;
			errorCode = -1;
		}
	}
}
