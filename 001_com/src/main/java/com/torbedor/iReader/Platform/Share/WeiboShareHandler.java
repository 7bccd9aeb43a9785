/*
 * Shares a MessageReq to Weibo by composing a status of speaker tag, title, content and link,
 * capped near 140 characters, and handing it to WeiboShareActivity. share picks the link by
 * request type and then calls composeAndShare. responseListener reruns composeAndShare when a
 * short-URL reply succeeds, and clears the stored Weibo authorization on one specific error code.
 * authorize and the login callback continue into shareEditable or share once authorization is
 * valid, and onShareResult maps an outcome code to the share-result notifications.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.AccountBindCallback;
import com.torbedor.iReader.account.PlatformLoginTask;
import com.torbedor.iReader.account.ThirdAuthorLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.thirdAuthor.ThirdAuthManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.ErrorEventData;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.OnHttpEventListener;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboShareHandler extends ShareBase {
	public static final String STATUS_KEY = "status";
	public static final String EMPTY_TEXT = "";
	/**
	 * The status length limit used by truncate; the characters reserved for the link are
	 * subtracted from it.
	 */
	private static final int MAX_LENGTH = 140;
	private static final String ACCESS_TOKEN_KEY = "access_token";
	private static final String WEIBO_SHORTEN_URL = "https://api.weibo.com/2/short_url/shorten.json";
	/**
	 * The link appended to the status. share sets it by request type, and it is replaced by the
	 * shortened URL when a shorten reply succeeds.
	 */
	private String shortUrl;
	private static final String EMPTY_SUFFIX = "";

	public WeiboShareHandler(Context context, MessageReq req) {
		super(context, req);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public boolean isAuthorized() {
		return ThirdAuthManager.isAuthValid(mContext, "weibo");
	}

	@Override
	public void share() {
		// Both share and authorize stop with code 2 and the tip_no_weibo message when the Weibo
		// app is not installed.
		if (!isWeiboInstalled(mContext)) {
			notifyShareResult(2, APP.getString(R.string.tip_no_weibo));
			return;
		}
		// Only book requests fall back to the default share URL; for the other types an empty link
		// leaves the status without one.
		if (mMessageReq instanceof MessageReqBook) {
			MessageReqBook mb = (MessageReqBook) mMessageReq;
			shortUrl = mb.mLinkURL;
			if (StringUtil.isEmpty(shortUrl))
				shortUrl = ShareUtil.getDefaultShareURL();
		} else if (mMessageReq instanceof MessageReqLink)
			shortUrl = ((MessageReqLink) mMessageReq).mLinkURL;
		else if (mMessageReq instanceof MessageReqNote) {
			shortUrl = ((MessageReqNote) mMessageReq).mBookUrl;
		} else if (mMessageReq instanceof MessageReqImage)
			shortUrl = ((MessageReqImage) mMessageReq).mLinkUrl;
		composeAndShare();
	}

	private HttpEventListener responseListener = new OnHttpEventListener() {
		// Kept by the listener, so once an auth error is seen, later network-error reports from
		// this listener are suppressed too.
		boolean authExpired = false;

		{
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		@Override
		public void onHttpEvent(int type, Object arg1) {
			switch (type) {
				// Type 0, and a shorten reply with no usable short URL, both break out to the
				// network-error report below.
				case 0:
					break;
				case 5:
					String shorUrl = parseShortUrl((String) arg1);
					if (!StringUtil.isEmpty(shorUrl)) {
						shortUrl = shorUrl;
						// A usable short URL replaces shortUrl, and the status is composed again
						// with it.
						composeAndShare();
						return;
					}
					break;
				case 11:
					// The error case never reports a share result; a body that is not JSON is only
					// logged.
					try {
						ErrorEventData requestError = (ErrorEventData) arg1;
						JSONObject errorInfo = new JSONObject(requestError.data);
						int errorCode = errorInfo.optInt("error_code");
						if (errorCode == 10006) {
							// 授权信息有误，直接清除老的授权信息
							authExpired = true;
							APP.showToast("");
							ThirdAuthManager.clearAccount(mContext, "weibo");
						}
					} catch (Throwable e) {
						LOG.e(e);
					}
					return;
				default:
					return;
			}
			if (!authExpired) {
				String content;
				// Uses the application's string when the handler has no context.
				if (mContext == null) {
					content = APP.getString(R.string.tip_net_error);
				} else {
					content = mContext.getString(R.string.tip_net_error);
				}
				notifyShareResult(2, content);
			}
		}
	};

	/**
	 * Builds the access token and status pair in insertion order; the token is read through
	 * mContext.
	 */
	private LinkedHashMap<String, String> buildParams(Context context, String shareMsg) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put(ACCESS_TOKEN_KEY, ThirdAuthManager.getAccessToken(mContext, "weibo"));
		params.put(STATUS_KEY, shareMsg);
		return params;

	}

	/**
	 * Posts the long URL with the access token to Weibo's shorten endpoint; responseListener
	 * handles the reply.
	 */
	private void shortenUrl(String url) {
		String urls[] = { url };
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put(ACCESS_TOKEN_KEY, ThirdAuthManager.getAccessToken(mContext, "weibo"));
		params.put("url_long", urls[0]);
		HttpChannel requestor = new HttpChannel(responseListener);
		requestor.post(WEIBO_SHORTEN_URL, params);
	}

	/**
	 * Maps a reply to 0 when it has no error_code, 1 when error_code is "20019", and 2 for any
	 * other code or for text that is not JSON.
	 */
	private int parseSendResult(final String result) {
		int res = 2;
		try {
			JSONObject jsonObj = new JSONObject(result);
			if (jsonObj.has("error_code")) {
				String errCode = jsonObj.getString("error_code");
				if (errCode.equals("20019")) {
					res = 1;
				}
			} else {
				res = 0;
			}
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Keeps content within MAX_LENGTH minus the reserved count, and longer text is cut so that it
	 * plus "..." fits exactly. With 10 reserved the limit is 130, so 150 chars become the first
	 * 127 plus "...", while 130 chars pass unchanged. content must be non-null.
	 */
	private String truncate(final String content, int reservedForShortenUrl) {
		int length = content.length();
		StringBuilder sb = new StringBuilder();
		int charNum = MAX_LENGTH - reservedForShortenUrl;
		if (length > charNum) {
			charNum -= 3;
			sb.append(content.substring(0, charNum));
			sb.append("...");
		} else {
			sb.append(content);
		}
		return sb.toString();
	}

	/**
	 * Reads urls[0] and returns url_short when its result is "true", or null for any other result.
	 * It returns an empty string when a key is missing, the array is empty or the text is not
	 * JSON.
	 */
	private String parseShortUrl(final String urlJsonArray) {
		String shortUrl = null;
		try {
			JSONObject jsonObj = new JSONObject(urlJsonArray);
			JSONArray urls = jsonObj.getJSONArray("urls");
			JSONObject shortUrlObj = urls.getJSONObject(0);
			String result = shortUrlObj.getString("result");
			if ("true".equals(result)) {
				shortUrl = shortUrlObj.getString("url_short");
			}

		} catch (JSONException e) {
			shortUrl = EMPTY_TEXT;
			LOG.e(e);
		}
		return shortUrl;
	}

	private IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
		{
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		// Allows the change when there was no previous user or the user stays the same; switching
		// to a different named account returns false.
		@Override
		public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
			return StringUtil.isEmptyOrNull(oldUserName) || (!StringUtil.isEmptyOrNull(oldUserName)) && oldUserName.equals(newUserName) ? true : false;
		}

		@Override
		public boolean onAfterAccountChange(String oldUserName, String newUserName) {
			return true;
		}
	};

	@Override
	public void authorize() {
		if (!isWeiboInstalled(mContext)) {
			notifyShareResult(2, APP.getString(R.string.tip_no_weibo));
			return;
		}
		PlatformLoginTask task = new PlatformLoginTask();
		task.setListener(loginListener);
		task.setAccountChangeCallback(accountChangeCallback);
		new ThirdAuthorLogin(task).login(mContext, "weibo");
	}

	private AccountBindCallback loginListener = new AccountBindCallback() {
		{
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		// Works like the QQ handler, except that a successful login with authorization still
		// invalid does nothing and reports no failure.
		@Override
		public void onBindResult(boolean success, int type) {
			if (!isAuthorized() && !success) {
				APP.showToast(R.string.authorize_failure);
				return;
			}
			if (isAuthorized()) {
				if (!mMessageReq.isHideEdit) {
					shareEditable();
				} else {
					share();
				}
			}
		}

		@Override
		public void onBindStart() {
		}

		@Override
		public void onBindEnd() {
		}
	};

	/**
	 * A null link becomes empty, and a non-empty link reserves 10 characters, so the text before
	 * it is truncated to 130.
	 */
	private void composeAndShare() {
		if (shortUrl == null)
			shortUrl = EMPTY_SUFFIX;
		int length = StringUtil.isEmpty(shortUrl) ? 0 : 10; // 链接按10字计数
		// The tag is empty for the default web speaker, the read_share_content string when the
		// speaker is empty, and otherwise the speaker itself.
		StringBuilder sb = new StringBuilder();
		// 标签
		sb.append(ShareUtil.isDefaultWebSpeaker(mMessageReq.mSpeaker) ? EMPTY_SUFFIX : StringUtil.isEmpty(mMessageReq.mSpeaker) ? mContext.getString(R.string.read_share_content) : mMessageReq.mSpeaker);
		// 添加标题
		if(mMessageReq.mTitle.contains("")) {
			sb.append(mMessageReq.mTitle);
			sb.append("");
		}
		// When the content is empty, the summary is copied into the request first, so the status
		// carries the summary instead.
		if(mMessageReq.mTitle.contains("") && TextUtils.isEmpty(mMessageReq.mContent)) {
			mMessageReq.mContent = mMessageReq.mSummary;
		}
		// 添加正文
		sb.append(mMessageReq.mContent);
		// The composed text is written back into mMessageReq.mContent, and the link is appended
		// only after truncation, so the link is never cut.
		mMessageReq.mContent = truncate(sb.toString(), length + EMPTY_SUFFIX.length());
		// 添加网页地址
		mMessageReq.mContent = mMessageReq.mContent + EMPTY_SUFFIX + shortUrl;
		
		//封面
		String coverPath = EMPTY_TEXT;
		// Only image requests pass a cover path to the share activity.
		if(mMessageReq instanceof MessageReqImage)
			coverPath = ((MessageReqImage)mMessageReq).mImageURL;
		launchWeiboShare(mMessageReq.mContent, coverPath);
	}

	/**
	 * Starts WeiboShareActivity from mContext, adding the status and cover extras only when they
	 * are non-empty.
	 */
	private void launchWeiboShare(String content, String coverPath) {
		Intent intent = new Intent();
		intent.setClass(mContext, WeiboShareActivity.class);
		if (!TextUtils.isEmpty(content)) {
			intent.putExtra(STATUS_KEY, content);
		}
		if (!TextUtils.isEmpty(coverPath)) {
			intent.putExtra("", coverPath);
		}
		mContext.startActivity(intent);
	}
	/**
	 * @param result
	 *            0:成功，1:取消，2:失败
	 */
	public void onShareResult(int result) {
		// Cancel and error both report code 2 and differ only in message; any other code reports
		// nothing.
		switch (result) {
		case 0:// SUCCESS
			notifyShareSuccess();
			break;
		case 1:// CANCELED
			notifyShareResult(2,
					mContext != null ? mContext.getString(R.string.user_cancel) : "");
			break;
		case 2: // ERROR
			notifyShareResult(2,
					mContext != null ? mContext.getString(R.string.share_fail) : "");
			break;
		}
	}

	@Override
	protected void release() {
		super.release();
	}

	/**
	 * Scans every installed package for com.sina.weibo, comparing lowercased names; a null
	 * PackageManager or any thrown error yields false.
	 */
	public static boolean isWeiboInstalled(Context context) {

		try {
			PackageManager pm = context.getApplicationContext().getPackageManager();

			if (pm == null) {
				return false;
			}

			List<PackageInfo> packages = pm.getInstalledPackages(0);

			for (PackageInfo p : packages) {
				if ("com.sina.weibo".equals(p.packageName.toLowerCase(Locale.ENGLISH))) {
					return true;
				}
			}

			return false;
		} catch (Throwable e) {

		}

		return false;
	}
}
