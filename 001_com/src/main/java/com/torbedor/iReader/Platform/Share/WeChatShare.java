/*
 * Sends a share to WeChat through the Tencent open SDK, either to a chat session or to the
 * timeline. share checks in order that the network is available, that the client is installed and
 * that it passes isPayV2Supported, plus isPaySupported for timeline shares; each failure reports
 * code 6 with a message and stops. fillRequest then sets the scene, title and description, and
 * picks a builder by request subclass. Each builder sets the media object, a 106-pixel square
 * thumbnail and a transaction string. The request is sent only when its builder returns true, and
 * a timeline share first resets the status held by Share.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.graphics.Bitmap;

import com.vellelor.xincao.likan.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.thirdAuthor.WxApiHelper;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

public class WeChatShare extends ShareBase {

	/**
	 * Thumbnails are scaled to 106 by 106 pixels whatever the source's aspect ratio.
	 */
	private final static int THUMB_SIZE = 106;

	public WeChatShare(Context context, MessageReq req) {
		super(context, req);
	}

	@Override
	public boolean isAuthorized() {
		// WeChat shares need no login step here, so this is always true.
		return true;
	}

	@Override
	public void share() {
		// A net type of -1 is taken as no network; code 6 is the failure code passed on every
		// early exit below.
		if (Device.getNetType() == -1) {
			notifyShareResult(6, mContext.getString(R.string.share_fail));// 分享失败
			return;
		}
		IWXAPI api = WxApiHelper.createWxApi(mContext);
		//是否支持微信支付
		boolean pay=WxApiHelper.isPaySupported(mContext, api);
		// Both support flags are read up front; pay matters only for the timeline check below.
		boolean isSupportPayV2 = WxApiHelper.isPayV2Supported(mContext, api);
		//是否安装了微信
		if (!WxApiHelper.isWxAppInstalled(mContext, api)) {
			notifyShareResult(6, mContext.getString(R.string.WXAppInstalled_noSpace));//未安装客户端
			return;
		}

		if(!isSupportPayV2){
			notifyShareResult(6, mContext.getString(R.string.WXAppInstalled_api_low_friend_fail));//版本过低

			return;
		}

		// A timeline share also needs isPaySupported to pass.
		if(isSupportPayV2 && mMessageReq.mEnum == ShareEnum.WEIXIN_FRIEND && !pay){
			notifyShareResult(6, mContext.getString(R.string.WXAppInstalled_api_low_friend_fail));//版本过低支持微信好友
			return;
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// When a builder returns false, nothing is sent: an exception reports nothing, while an
		// oversized file has already sent status 5 to the listener.
		if (fillRequest(req)) {
			if (mMessageReq.mEnum == ShareEnum.WEIXIN_FRIEND) {
				prepareWeixinFriend();
			}
			api.sendReq(req);
		}
	}

	/** Clears the last WeChat reply, so the status read back is this timeline share's own reply. */
	private void prepareWeixinFriend() {
		Share.getInstance().setSharedStatus(Share.SHARE_STATUS_INIT);
	}

	private boolean fillRequest(SendMessageToWX.Req req) {
		boolean ret = true;
		WXMediaMessage message = new WXMediaMessage();
		req.message = message;
		// WEIXIN_FRIEND goes to the timeline; every other enum value goes to a chat session.
		req.scene = mMessageReq.mEnum == ShareEnum.WEIXIN_FRIEND ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		message.title = mMessageReq.mTitle;

		message.description = mMessageReq.mContent;
		// The first matching subclass decides the builder, so the order of these checks matters.
		if (mMessageReq instanceof MessageReqBook) {
			ret = fillBookMessage(req, message);
		} else if (mMessageReq instanceof MessageReqLink) {
			ret = fillLinkMessage(req, message);
		} else if (mMessageReq instanceof MessageReqNote) {
			ret = fillNoteMessage(req, message);
		} else if (mMessageReq instanceof MessageReqImage) {
			ret = fillImageMessage(req, message);
		} else {
			WXTextObject textObj = new WXTextObject();
			textObj.text = mMessageReq.mContent;
			req.transaction = createTransaction("text");
			message.description = mMessageReq.mSummary;
			message.mediaObject = textObj;
		}

		return ret;
	}

	private boolean fillBookMessage(SendMessageToWX.Req req, WXMediaMessage message) {
		try {
			MessageReqBook bookReq = (MessageReqBook) mMessageReq;
			Bitmap bmp = bookReq.getImage();
			// 无可用图片时使用默认封面
			bmp = Bitmap.createScaledBitmap(BitmapUtil2.isRecycled(bmp)
					? VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0) : bmp, THUMB_SIZE, THUMB_SIZE, true);
			if (bookReq.hasFile() && StringUtil.isEmpty(bookReq.mLinkURL) && mMessageReq.mEnum == ShareEnum.WEIXIN_FRIEND) {//给微信好友分享本地文件而没有链接时，使用默认分享链接
				bookReq.mLinkURL = ShareUtil.getDefaultShareURL();
			}
			// A chat-session share of a local file with no link sends the file itself as app data.
			// Files over 10 * 1024 * 1024 = 10485760 bytes send status 5 to the listener and are
			// not shared.
			if (bookReq.hasFile() && StringUtil.isEmpty(bookReq.mLinkURL) && mMessageReq.mEnum == ShareEnum.WEIXIN) {
				if (FILE.getSize(bookReq.mFilePath) > 10 * 1024 * 1024) {// 文件超过10M时不分享
					listener.onShareStatus(mMessageReq, 5, "");
					return false;
				}
				WXAppExtendObject appObj = new WXAppExtendObject();
				req.transaction = createTransaction("appdata");
				appObj.filePath = bookReq.mFilePath;
				// extInfo carries only the file's name, while filePath carries the full path.
				appObj.extInfo = FILE.getName(bookReq.mFilePath);
				message.setThumbImage(bmp);
				message.mediaObject = appObj;
			} else {
				// Otherwise a webpage card carries the link and the thumbnail as bytes, and the
				// scaled bitmap is recycled once it is encoded.
				WXWebpageObject homePageObj = new WXWebpageObject();
				homePageObj.webpageUrl = bookReq.mLinkURL;
				req.transaction = createTransaction("webpage");
				message.thumbData = BitmapUtil2.bitmapToBytes(bmp,true);
				bmp.recycle();
				message.mediaObject = homePageObj;
				message.title = mMessageReq.mTitle;
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public boolean fillImageMessage(SendMessageToWX.Req req, WXMediaMessage message) {
		try {
			WXImageObject imageObj = new WXImageObject();
			MessageReqImage imgReq = (MessageReqImage) mMessageReq;
			Bitmap bmp = imgReq.getImage();
			bmp = Bitmap.createScaledBitmap(BitmapUtil2.isRecycled(bmp)
					? VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0) : bmp, THUMB_SIZE, THUMB_SIZE, true);
			// Only a local image passes its path to the image object; a remote one contributes the
			// thumbnail alone.
			if (imgReq.isLocal()) {
				imageObj.setImagePath(imgReq.mImageURL);
			}
			message.thumbData = BitmapUtil2.bitmapToBytes(bmp,true);
			req.transaction = createTransaction("img");
			BitmapUtil2.recycle(bmp);
			message.mediaObject = imageObj;
			return true;
		} catch (Exception e) {

			return false;
		}
	}

	public boolean fillLinkMessage(SendMessageToWX.Req req, WXMediaMessage message) {
		try {
			MessageReqLink linkReq = (MessageReqLink) mMessageReq;
			WXWebpageObject homePageObj = new WXWebpageObject();
			homePageObj.webpageUrl = linkReq.mLinkURL;
			req.transaction = createTransaction("webpage");
			Bitmap bmp = linkReq.getImage();
			// A link thumbnail is optional: a missing or recycled image leaves thumbData unset,
			// and no default cover is used.
			if (!BitmapUtil2.isRecycled(bmp)) {
				bmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
				message.thumbData = BitmapUtil2.bitmapToBytes(bmp,true);
			}
			// This recycles the scaled copy, or the original when no scaling happened.
			BitmapUtil2.recycle(bmp);
			message.mediaObject = homePageObj;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Builds the same image message as fillImageMessage, but always sets the image path.
	 */
	public boolean fillNoteMessage(SendMessageToWX.Req req, WXMediaMessage message) {
		try {
			WXImageObject imageObj = new WXImageObject();
			MessageReqImage imgReq = (MessageReqImage) mMessageReq;
			Bitmap bmp = imgReq.getImage();
			bmp = Bitmap.createScaledBitmap(BitmapUtil2.isRecycled(bmp)
					? VolleyLoader.getInstance().get(ShareUtil.getDefaultCoverPath(), 0, 0) : bmp, THUMB_SIZE, THUMB_SIZE, true);
			imageObj.setImagePath(imgReq.mImageURL);
			message.thumbData = BitmapUtil2.bitmapToBytes(bmp,true);
			req.transaction = createTransaction("img");
			BitmapUtil2.recycle(bmp);
			message.mediaObject = imageObj;
			return true;
		} catch (Exception e1) {
		}

		return false;
	}

	@Override
	public void release() {

	}

	/**
	 * A null type gives the bare millis; otherwise, for example, "webpage" at 12345 ms gives
	 * "webpage12345".
	 */
	private String createTransaction(String type) {
		if (type == null) {
			return String.valueOf(System.currentTimeMillis());
		}
		return type + System.currentTimeMillis();
	}
}
