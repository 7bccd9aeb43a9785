/*
 * Shares a MessageReq to QQ or QZone through the Tencent SDK. It picks a builder by request type:
 * book, note and image requests each have their own, and any other request is sent as a link. Each
 * builder fills a Bundle and hands it to the SDK with the shared qqListener, which turns SDK
 * callbacks into share results. isAuthorized also records whether the device is a tablet, and the
 * share paths read that flag, so isAuthorized must run before share for the tablet checks to
 * apply. authorize runs a third-party login and, once a valid authorization exists, continues into
 * shareEditable or share. The hosting screen must pass activity results to onActivityResult so the
 * SDK can deliver its callback.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.AccountBindCallback;
import com.torbedor.iReader.account.PlatformLoginTask;
import com.torbedor.iReader.account.ThirdAuthorLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.thirdAuthor.ThirdAuthManager;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;

public class ShareActionHandler extends ShareBase {
	/**
	 * Created once per handler with the app key registered for "qq"; every share call and
	 * onActivityResult go through it.
	 */
	private Tencent tencent;
	/**
	 * Written only by isAuthorized, true for device type 2 or 4; it stays false until that runs,
	 * and then the tablet-only branches in shareBook, shareImage and shareNote are skipped.
	 */
	private boolean isTablet;
	/**
	 * Shared by every SDK call and by onActivityResult: completion reports success, an error
	 * reports code 2 with the SDK message (empty when there is no UiError), and cancel only
	 * recycles the Share singleton without reporting any result.
	 */
	private IUiListener qqListener = new IUiListener() {
		{
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		@Override
		public void onComplete(Object response) {
			notifyShareSuccess();
		}

		@Override
		public void onError(UiError uiError) {
			notifyShareResult(2, uiError != null ? uiError.errorMessage : "");
		}

		@Override
		public void onCancel() {
			Share.getInstance().recycle();
		}

	};

	public ShareActionHandler(Context context, MessageReq msg) {
		super(context, msg);
		tencent = Tencent.createInstance(ThirdAuthManager.getAppKey(APP.getAppContext(), "qq"), context);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public boolean isAuthorized() {
		int deviceType = Device.getDeviceType(mContext);
		isTablet = deviceType == 2 || deviceType == 4;
		return ThirdAuthManager.isAuthValid(mContext, "qq");
	}

	/**
	 * Book, note and image requests return early into their own builders. A link request supplies
	 * the target and image URLs, and any other request type reaches the generic bundle below with
	 * both left empty.
	 */
	@Override
	public void share() {
		String targetUrl = "";
		String imageUrl = "";
		if (mMessageReq instanceof MessageReqBook) {
			MessageReqBook mb = (MessageReqBook) mMessageReq;
			String book = mb.mLinkURL;
			String img = mb.mImageURL;
			shareBook(mb);
			return;
		}
		if (mMessageReq instanceof MessageReqLink) {
			MessageReqLink ml = (MessageReqLink) mMessageReq;
			targetUrl = ml.mLinkURL;
			imageUrl = ml.mImageURL;
		} else if (mMessageReq instanceof MessageReqNote) {
			MessageReqNote mn = (MessageReqNote) mMessageReq;
			String url = mn.mBookUrl;
			String img = mn.mImageURL;
			shareNote(mn);
			return;
		} else if (mMessageReq instanceof MessageReqImage) {
			MessageReqImage mi = (MessageReqImage) mMessageReq;
			String img = mi.mImageURL;
			shareImage(mi);
			return;
		}
		Bundle params = new Bundle();
		params.putString("appName", mContext.getString(com.torbedor.ad.R.string.app_name));
		// The summary falls back to the content when the summary is empty.
		params.putString("summary", StringUtil.isEmpty(mMessageReq.mSummary) ? mMessageReq.mContent : mMessageReq.mSummary);
		params.putString("title", mMessageReq.mTitle);
		// For QZone an empty target is replaced by the default share URL before the bundle is
		// built; the QQ branch does the same inline where it puts targetUrl.
		if (mMessageReq.mEnum == ShareEnum.QQ_ZONE && StringUtil.isEmptyOrNull(targetUrl)) {
			targetUrl = ShareUtil.getDefaultShareURL();
		}
		if (mMessageReq.mEnum == ShareEnum.QQ_ZONE) {
			// QZone takes a list of images; the list stays empty when no image URL was given.
			ArrayList<String> imgList = new ArrayList<String>();
			if (!StringUtil.isEmpty(imageUrl))
				imgList.add(imageUrl);
			params.putStringArrayList("imageUrl", imgList);
			params.putString("targetUrl", targetUrl);
			params.putInt("req_type", 1);
			tencent.shareToQzone((Activity) mContext, params, qqListener);
		} else {
			// QQ receives the single image only if it starts with "http" in any letter case, or if
			// it is the path of an existing file; otherwise imageUrl is left out of the bundle.
			if (!StringUtil.isEmpty(imageUrl)) {
				if (imageUrl.toLowerCase().startsWith("http"))
					params.putString("imageUrl", imageUrl);
				else if (FILE.isExist(imageUrl))
					params.putString("imageUrl", imageUrl);
			}
			params.putString("targetUrl", StringUtil.isEmpty(targetUrl) ? ShareUtil.getDefaultShareURL() : targetUrl);
			params.putInt("req_type", 1);
			params.putInt("cflag", 2);
			tencent.shareToQQ((Activity) mContext, params, qqListener);
		}

	}

	/**
	 * Fills in a book's cover and link and sends it, changing mb.mImageURL along the way.
	 */
	private void shareBook(MessageReqBook mb) {
		// On tablets a local book gets a remote cover: the default store cover when the id is 0,
		// otherwise the cover download URL with the id appended.
		if (isTablet && mb.isLocal()) {
			if (mb.mBookId == 0)
				mb.mImageURL = ShareUtil.getDefualtCoverStore();
			else if (mb.mBookId != 0)
				mb.mImageURL = URL.URL_COVER_DOWNLOAD + mb.mBookId;
		}
		Bundle params = new Bundle();
		params.putString("title", mMessageReq.mTitle);
		params.putString("summary", StringUtil.isEmpty(mMessageReq.mSummary) ? mMessageReq.mContent : mMessageReq.mSummary);
		params.putString("appName", mContext.getString(com.torbedor.ad.R.string.app_name));
		String url = StringUtil.isEmpty(mb.mLinkURL) ? ShareUtil.getDefaultShareURL() : mb.mLinkURL;
		// Every book link gets "&uique=" plus this handler's hashCode appended, whether the link
		// came from the request or from the default.
		url = url + "&uique=" + hashCode();
		if (mMessageReq.mEnum == ShareEnum.QQ_ZONE) {
			if (!mb.hasImage())
				mb.mImageURL = ShareUtil.getDefaultCoverPath();
			// For a local book the cover is fetched through VolleyLoader, written to the cache
			// directory under the MD5 of its URL, and the bitmap recycled; mImageURL is then
			// replaced by that file path, so QZone receives a local file.
			if (mb.isLocal()) {
				String path = PATH.getCacheDir() + MD5.getMD5(mb.mImageURL);
				Bitmap image = VolleyLoader.getInstance().get(mb.mImageURL, 0, 0);
				BitmapUtil2.saveBitmap(image, path);
				BitmapUtil2.recycle(image);
				mb.mImageURL = path;
			}
			ArrayList<String> imgList = new ArrayList<String>();
			if (!StringUtil.isEmpty(mb.mImageURL))
				imgList.add(mb.mImageURL);
			params.putStringArrayList("imageUrl", imgList);
			params.putString("targetUrl", url);
			params.putInt("req_type", 1);
			tencent.shareToQzone((Activity) mContext, params, qqListener);
		} else {
			if (!mb.hasImage())
				mb.mImageURL = ShareUtil.getDefaultCoverPath();
			// On API 23 and above the image comes from mImageURLTmp instead of mImageURL, so the
			// default cover set just above is used only below that level.
			params.putString("imageUrl", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? mb.mImageURLTmp : mb.mImageURL);
			params.putString("targetUrl", url);
			params.putInt("req_type", 1);
			params.putInt("cflag", 2);
			tencent.shareToQQ((Activity) mContext, params, qqListener);
		}

	}

	private void shareImage(MessageReqImage mi) {
		// A local image on a tablet is rejected with code 2 and the share_qq_wap_fail message,
		// without calling the SDK.
		if (isTablet && mi.isLocal()) {
			notifyShareResult(2, mContext.getString(R.string.share_qq_wap_fail));
		} else {
			Bundle params = new Bundle();
			params.putString("appName", mContext.getString(com.torbedor.ad.R.string.app_name));
			params.putString("summary", StringUtil.isEmpty(mMessageReq.mSummary) ? mMessageReq.mContent : mMessageReq.mSummary);
			params.putString("title", mMessageReq.mTitle);
			String url = mi.mLinkUrl;
			if (StringUtil.isEmptyOrNull(mi.mLinkUrl)) {
				url = ShareUtil.getDefaultShareURL();
			}
			if (mMessageReq.mEnum == ShareEnum.QQ_ZONE) {
				ArrayList<String> imgList = new ArrayList<String>();
				if (!StringUtil.isEmpty(mi.mImageURL))
					imgList.add(mi.mImageURL);
				// QZone uses publishToQzone with req_type 3, passes the link URL under
				// imageLocalUrl and attaches an extra Bundle with two empty entries.
				params.putInt("req_type", 3);
				params.putStringArrayList("imageUrl", imgList);
				params.putString("imageLocalUrl", url);
				Bundle extendInfo = new Bundle();
				extendInfo.putString("hulian_extra_scene", "");
				extendInfo.putString("hulian_call_back", "");
				params.putBundle("", extendInfo);
				tencent.publishToQzone((Activity) mContext, params, qqListener);
			} else {
				// For QQ a local image goes as imageLocalUrl and a network image as imageUrl, both
				// with req_type 5; if the image is neither, no image and no req_type are set.
				if (mi.isLocal()) {
					params.putString("imageLocalUrl", mi.mImageURL);
					params.putInt("req_type", 5);
				} else if (mi.isNet()) {
					params.putString("imageUrl", mi.mImageURL);
					params.putInt("req_type", 5);
				}
				tencent.shareToQQ((Activity) mContext, params, qqListener);
			}
		}
	}

	/**
	 * Follows the same flow as shareImage, using the note's book URL as the link; on the QQ branch
	 * the image is always sent as imageLocalUrl with req_type 5.
	 */
	private void shareNote(MessageReqNote mn) {
		if (isTablet && mn.isLocal()) {
			notifyShareResult(2, mContext.getString(R.string.share_qq_wap_fail));
		} else {
			Bundle params = new Bundle();
			params.putString("appName", mContext.getString(com.torbedor.ad.R.string.app_name));
			params.putString("summary", StringUtil.isEmpty(mMessageReq.mSummary) ? mMessageReq.mContent : mMessageReq.mSummary);
			params.putString("title", mMessageReq.mTitle);
			String url = mn.mBookUrl;
			if (StringUtil.isEmptyOrNull(mn.mBookUrl)) {
				url = ShareUtil.getDefaultShareURL();
			}
			if (mMessageReq.mEnum == ShareEnum.QQ_ZONE) {
				ArrayList<String> imgList = new ArrayList<String>();
				if (!StringUtil.isEmpty(mn.mImageURL))
					imgList.add(mn.mImageURL);
				params.putInt("req_type", 3);
				params.putStringArrayList("imageUrl", imgList);
				params.putString("imageLocalUrl", url);
				Bundle extendInfo = new Bundle();
				extendInfo.putString("hulian_extra_scene", "");
				extendInfo.putString("hulian_call_back", "");
				params.putBundle("", extendInfo);
				tencent.publishToQzone((Activity) mContext, params, qqListener);
			} else {
				params.putString("imageLocalUrl", mn.mImageURL);
				params.putInt("req_type", 5);
				tencent.shareToQQ((Activity) mContext, params, qqListener);
			}
		}
	}

	/**
	 * Starts a QQ login whose outcome arrives in loginListener and whose account switch is checked
	 * by accountChangeCallback.
	 */
	@Override
	public void authorize() {
		PlatformLoginTask task = new PlatformLoginTask();
		task.setListener(loginListener);
		task.setAccountChangeCallback(accountChangeCallback);
		new ThirdAuthorLogin(task).login(mContext, "qq");
	}

	private AccountBindCallback loginListener = new AccountBindCallback() {
		{
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		// Authorization is checked again here instead of trusting success, and that check also
		// refreshes isTablet before share runs. A failure without authorization only shows a
		// toast, while a success without a valid authorization reports code 2.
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
			} else {
				notifyShareResult(2, mContext.getString(R.string.authorize_failure));
			}
		}

		@Override
		public void onBindStart() {

		}

		@Override
		public void onBindEnd() {

		}
	};

	public IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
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

	// 为 false 时跳过一次结果回调
	private boolean resultEnabled = true;

	/**
	 * Passes SDK activity results to qqListener unless skipNextResult was called; in that case
	 * this one result is dropped and passing resumes with the next.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (tencent != null && resultEnabled) {
			Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
		}
		if (!resultEnabled) {
			resultEnabled = true;
		}
	}

	public void skipNextResult() {
		resultEnabled = false;
	}
}
