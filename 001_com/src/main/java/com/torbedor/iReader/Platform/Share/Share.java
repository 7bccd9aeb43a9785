/*
 * Keeps one shared instance that loads the list of share targets and runs each share through a
 * per-target handler. The target list comes from BackupStore key "11" or, when that is empty, from
 * the asset share.cfg, and is sorted by each entry's sort value. shareBook asks the server for
 * share data and runs the returned body as a JavascriptAction command. shareWeb builds a
 * MessageReq from web JSON, downloading an image to the cache first when needed, then calls
 * onShare. onShare picks a ShareBase for the ShareEnum on the UI thread, stores it in handler and
 * starts it through recordShareEvent. onEditedShare, onShareWxSuccess and onShareWeiboCallback all
 * act on that stored handler, so they only reach a handler after an onShare has set one.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.msg.channel.BackupStore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.ActivityHelper;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.SdkInitializer;

public class Share {
    public static class ShareResult {
        public static final int SUCCESS = 1;
        public static final int CANCEL = 0;
        public static final int FAILURE = -1;
    }

    /**
     * Marks that no status has been recorded yet; getSharedStatus returns it until setSharedStatus
     * is called.
     */
    public static final int SHARE_STATUS_INIT = Integer.MIN_VALUE;
    private int sharedStatus = SHARE_STATUS_INIT;

    /**
     * Set in init's finally block, so a failed load still counts as done and later init calls
     * return at once, possibly leaving shareTypes null.
     */
    private boolean initialized = false;
    private static Share instance;
    /**
     * The handler built by the most recent onShare; it stays in place until the next onShare
     * replaces it or sets it to null.
     */
    private ShareBase handler;
    /**
     * Null until init parses a non-empty config; once filled, it holds items in ascending sort
     * order.
     */
    private List<ShareItem> shareTypes;

    /**
     * Loads the config with the application context when the single instance is first created.
     */
    private Share() {
        if (!initialized) {
            init(IreaderApplication.getInstance());
        }
    }

    public ShareBase getmBase() {
        return handler;
    }

    /**
     * Creates the instance lazily and locks on Share.class so that only one thread runs the
     * constructor.
     */
    public static final Share getInstance() {
        if (instance == null) {
            synchronized (Share.class) {
                if (instance == null) {
                    instance = new Share();
                }
            }
        }
        return instance;
    }

    /**
     * Throws nothing to callers: any read or parse error is logged and loading stops. Each entry
     * must have "type" and "sort", because getString and getInt throw when they are missing. If
     * entry 3 of 5 lacks "sort", shareTypes keeps entries 0–2, unsorted, since the sort step is
     * skipped.
     */
    public synchronized void init(Context context) {
        if (initialized) {
            return;
        }

        String jsonString = BackupStore.getInstance().getData(String.valueOf(11));
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            if (StringUtil.isEmpty(jsonString)) {
                inputStream = context.getAssets().open("share.cfg");
                outputStream = new ByteArrayOutputStream();
                byte[] bs = new byte[4096];
                int length = 0;
                // Copies the asset in 4 KB chunks until read returns -1 at the end of the stream.
                while ((length = inputStream.read(bs, 0, 4096)) > 0) {
                    outputStream.write(bs, 0, length);
                }
                byte[] jsonData = outputStream.toByteArray();
                // An empty asset leaves jsonString empty, so no list is created and shareTypes
                // stays null.
                if (outputStream.size() > 0) {
                    jsonString = new String(jsonData, "UTF-8");
                }
            }

            if (!StringUtil.isEmpty(jsonString)) {
                JSONArray jsonArray = new JSONArray(jsonString);
                int len = jsonArray == null ? 0 : jsonArray.length();
                this.shareTypes = new ArrayList<ShareItem>(len);
                LOG.E("TEST", jsonArray.toString());

                for (int i = 0; i < len; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    String text = jsonObject.optString("name", "");
                    String type = jsonObject.getString("type");
                    int sort = jsonObject.getInt("sort");
                    String icon = jsonObject.optString("iconUrl", "");

                    ShareItem item = new ShareItem();
                    // Stored lower-cased, so "WEIXIN" in the config becomes "weixin".
                    item.type = type.toLowerCase();
                    item.sort = sort;
                    item.iconUrl = icon;
                    item.name = text;
                    shareTypes.add(item);
                }
                if (shareTypes.size() > 0) {
                    // Orders ascending by sort; entries with sorts 3, 1, 2 end up as 1, 2, 3, and
                    // equal sorts keep their config order because Collections.sort is stable.
                    Collections.sort(shareTypes, sortComparator);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            // Runs on success and on failure, so the streams are closed and the loaded flag is set
            // either way.
            FILE.close(inputStream);
            FILE.close(outputStream);
            initialized = true;
        }
    }

    public void shareBook(Context mContext, String mBookId, OnShareSuccessListener listener) {
        // Sends an empty pos value.
        shareBook(mContext, mBookId, "", listener);
    }

    public void shareBook(Context mContext, String mBookId, String mFrom, OnShareSuccessListener listener) {
        // Always shares as a book, so the chapter id is empty and unused.
        shareBook(mContext, mBookId, "", ShareUtil.getTypeBook(), mFrom, listener);
    }

    /**
     * Builds the request query; an empty type means book. For a non-book type "x" with book 100,
     * chapter 5 and pos "shelf", the query is "type=x&bid=100&cid=5&pos=shelf".
     */
    public void shareBook(Context mContext, String mBookId, String mChapterId, String mType, String mFrom, OnShareSuccessListener listener) {
        if (TextUtils.isEmpty(mType)) {
            mType = ShareUtil.getTypeBook();
        }
        String request;
        if (ShareUtil.getTypeBook().equals(mType)) {
            // 分享书,不需要章节ID
            request = "type=" + mType + "&bid=" + mBookId + "&pos=" + mFrom;
        } else {
            request = "type=" + mType + "&bid=" + mBookId + "&cid=" + mChapterId + "&pos=" + mFrom;
        }
        // The dialog is hidden only on event 5 or 0; other events leave it showing.
        APP.showProgressDialog("");
        ShareUtil.fetchShareBookInfo(request, new HttpChannelListener() {
            @Override
            public void onHttpEvent(HttpRequestTask channel, int eventType, Object data) {
                // Event 5 carries the response text: a non-zero "code" shows "msg" as a toast,
                // while code 0 with a non-empty "body" runs that body as a command. Event 0 shows
                // a network-check toast.
                switch (eventType) {
                    case 5:
                        APP.hideProgressDialog();
                        if (data != null) {
                            try {
                                JSONObject obj = new JSONObject(String.valueOf(data));
                                int code = obj.optInt("code");
                                String msg = obj.optString("msg");
                                String body = obj.optString("body");
                                if (code != 0) {
                                    APP.showToast(msg);
                                } else {
                                    if (!TextUtils.isEmpty(body)) {
                                        JavascriptAction action = new JavascriptAction();
                                        action.do_command(body);
                                    }
                                }
                            } catch (JSONException e) {
                                LOG.e(e);
                            }
                        }
                        break;
                    case 0:
                        APP.hideProgressDialog();
                        APP.showToast("请检查网络连接");
                        break;
                    default:
                        break;

                }
            }
        });
        // 回调
        if (mContext instanceof ActivityBase) {
            ((ActivityBase) mContext).setOnShareListener(listener);
        }
    }

    /** 第三方分享接口 */
    public final synchronized void onShare(final Activity mActivity, final ShareEnum mEnum, final MessageReq msg,
                                           final IShareStatus status) {
        // Leaves the title unchanged for WEIXIN_FRIEND.
        onShare(mActivity, mEnum, msg, status, false);
    }

    /**
     * Returns silently when the activity or message is null. The lock only covers the handler
     * choice when the caller is already on the UI thread, because runOnUiThread runs the Runnable
     * at once only there and posts it otherwise.
     */
    public final synchronized void onShare(final Activity mActivity, final ShareEnum mEnum, final MessageReq msg,
                                           final IShareStatus status, final boolean titleIsSummary) {
        if (mActivity == null || msg == null) {
            return;
        }
        msg.mEnum = mEnum;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // NONE reports status 7 with a "choose a share type" message and leaves the
                // previous handler in place.
                if (msg.mEnum == ShareEnum.NONE) {
                    if (status != null) {
                        status.onShareStatus(msg, 7, "请选择分享的类型");
                    }
                    return;
                }
                switch (msg.mEnum) {
                    case WEIBO:
                        // Weibo gets a handler only when SdkInitializer reports it is ready;
                        // otherwise handler becomes null and the share stops with no status
                        // callback.
                        ActivityHelper.getInstance().init("group_id_weibo_sdk_init");
                        if (SdkInitializer.isInitialized()) {
                            handler = new WeiboShareHandler(mActivity, msg);
                        } else {
                            handler = null;
                        }
                        break;
                    case QQ:
                    case QQ_ZONE:
                        // QQ and QQ_ZONE share one handler class; msg.mEnum tells them apart.
                        handler = new ShareActionHandler(mActivity, msg);
                        break;
                    case WEIXIN:
                        handler = new WeChatShare(mActivity, msg);
                        break;
                    case WEIXIN_FRIEND:
                        // For WEIXIN_FRIEND the summary can replace the title before the handler
                        // reads the message.
                        if (titleIsSummary) {
                            msg.setTitle(msg.mSummary);
                        }
                        handler = new WeChatShare(mActivity, msg);
                        break;
                    case NOTE:
                        handler = new NoteShare(mActivity, msg);
                        break;
                    case OTHER:
                        handler = new OtherShare(mActivity, msg);
                        break;
                    default:
                        // Any other enum value leaves the previous handler untouched and shares
                        // nothing.
                        return;
                }

                if (handler != null) {
                    handler.setShareStatus(status);
                    // A note message sent to a non-NOTE target is marked to hide editing, so
                    // recordShareEvent calls shareEditable instead of editNote.
                    if (msg instanceof MessageReqNote && msg.mEnum != ShareEnum.NOTE) {
                        msg.isHideEdit = true;
                    }
                    recordShareEvent();
                }
            }
        });
    }

    /**
     * Swaps the edited message into the handler set by the last onShare, then shares it directly
     * or through the editable path.
     */
    public final synchronized void onEditedShare(Activity mActivity, MessageReq eidtMsg, IShareStatus status) {
        handler.mMessageReq = eidtMsg;
        handler.setShareStatus(status);
        if (!handler.isEditable()) {
            handler.share();
        } else {
            if (handler.isEditable()) {
                handler.shareEditable();
            }
        }
    }

    public synchronized void onShareWxSuccess() {
        // 如果不是微信就不回调
        if (handler == null)
            return;
        if (handler.mMessageReq == null)
            return;
        // Reports success only when the last message targeted WEIXIN or WEIXIN_FRIEND.
        if (handler.mMessageReq.mEnum == ShareEnum.WEIXIN || handler.mMessageReq.mEnum == ShareEnum.WEIXIN_FRIEND) {
            handler.notifyShareSuccess();
        }
    }

    /**
     * "title" and "shareType" are required; if either is missing, getString throws, the exception
     * is caught and nothing is shared or reported.
     */
    public void shareWeb(Activity mActivity, final JSONObject obj, final IShareStatus status) {

        try {
            String mTitle = obj.getString("title");
            String mSummary = obj.optString("summary", "");
            String mUrl = obj.optString("url", "");
            String mPicUrl = obj.optString("picUrl", "");
            String mShareType = obj.getString("shareType");
            obj.optBoolean("isEdit", false);
            // A "Speaker" key that is present but empty gets the default web speaker; without the
            // key, mSpeaker is not set here.
            boolean hasSpeakerKey = obj.has("Speaker");
            String mSpeaker = obj.optString("Speaker", "");
            JSONObject mAttract = obj.optJSONObject("attract");
            String mType = mAttract == null ? "" : mAttract.optString("type", "");
            String mPos = mAttract == null ? "" : mAttract.optString("pos", "");

            // Logs the "attract" JSON, or an empty string when it is missing, before any share
            // runs.
            BEvent.event("storeShare", mAttract == null ? "" : mAttract.toString());

            MessageReq reqMsg = null;

            // Picks the message class from attract.type: book, image, link when a url is given, or
            // a plain message otherwise. The summary fills two constructor arguments.
            if (mType.equalsIgnoreCase(ShareUtil.getTypeBook())) {
                reqMsg = new MessageReqBook(mTitle, mSummary, mSummary, mPos, mType, mUrl, mPicUrl, "");
            } else if (mType.equalsIgnoreCase(ShareUtil.getTypeImage())) {
                reqMsg = new MessageReqImage(mTitle, mSummary, mSummary, mPos, mType, mPicUrl);
            } else {
                if (!StringUtil.isEmpty(mUrl)) {
                    reqMsg = new MessageReqLink(mTitle, mSummary, mSummary, mPos, mType, mUrl, mPicUrl);
                } else {
                    reqMsg = new MessageReq(mTitle, mSummary, mSummary, mPos, mType);
                }
            }
            if (hasSpeakerKey) {
                reqMsg.mSpeaker = StringUtil.isEmpty(mSpeaker) ? ShareUtil.defaultWebSpeaker() : mSpeaker;
            }

            JSONObject tParamObj = mAttract == null ? null : mAttract.optJSONObject("attr");
            if (tParamObj != null) {
                reqMsg.add(tParamObj.toString());
            }

            // Matches case-insensitively; an unknown shareType stays NONE, which onShare reports
            // with status 7.
            ShareEnum type = ShareEnum.NONE;
            if (mShareType.equalsIgnoreCase("sina")) {
                type = ShareEnum.WEIBO;
            } else if (mShareType.equalsIgnoreCase("qq")) {
                type = ShareEnum.QQ;
            } else if (mShareType.equalsIgnoreCase("qq_zone")) {
                type = ShareEnum.QQ_ZONE;
            } else if (mShareType.equalsIgnoreCase("weixin")) {
                type = ShareEnum.WEIXIN;
            } else if (mShareType.equalsIgnoreCase("weixin_friend")) {
                type = ShareEnum.WEIXIN_FRIEND;
            } else if (mShareType.equalsIgnoreCase("other")) {
                type = ShareEnum.OTHER;
            }
            reqMsg.mEnum = type;

            // The local copy's name is the cache directory plus the image URL's hashCode, so a URL
            // hashing to 12345 maps to cacheDir + "12345". If that file already exists, the
            // message is shared from it without downloading.
            if (!StringUtil.isEmpty(mPicUrl) && reqMsg instanceof MessageReqImage) {
                MessageReqImage msgReqImage = (MessageReqImage) reqMsg;
                String localPath = PATH.getCacheDir() + msgReqImage.mImageURL.hashCode();
                if (FILE.isExist(localPath)) {
                    msgReqImage.mImageURL = localPath;
                    onShare(mActivity, type, reqMsg, status);
                    return;
                }
                HttpChannel channel = new HttpChannel();
                channel.setListener(new HttpChannelListener() {
                    @Override
                    public void onHttpEvent(HttpRequestTask channel, int eventType, Object data) {

                        switch (eventType) {
                            // Event 7 shares from the downloaded file if it is now on disk; if
                            // not, it shows a failure toast.
                            case 7:

                                APP.hideProgressDialog();
                                if (FILE.isExist(localPath)) {
                                    msgReqImage.mImageURL = localPath;
                                    onShare(mActivity, msgReqImage.mEnum, msgReqImage, status);
                                } else {
                                    APP.showToast(R.string.share_fail);
                                }

                                break;
                            case 0:
                                APP.hideProgressDialog();
                                APP.showToast(R.string.share_fail);

                                // Only ShareStatusCallback receivers are told of the failure, with
                                // result 2.
                                if (status instanceof ShareStatusCallback) {
                                    ((ShareStatusCallback) status).onResult(2);
                                }
                                break;

                            default:
                                break;

                        }

                    }

                });
                APP.showProgressDialog(APP.getString(R.string.tip_loading), new APP.ProgressCancelListener() {

                    @Override
                    public void onCancel(Object tag) {

                        // Cancelling the loading dialog cancels the download.
                        channel.cancel();

                    }

                }, null);
                // Writes to localPath, the same path that event 7 checks.
                channel.download(msgReqImage.mImageURL, localPath);
            } else {
                onShare(mActivity, type, reqMsg, status);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Logs "share01" with pos, message type and target name. Logging errors are ignored so the
     * share still runs. A non-editable handler shares at once; an editable one opens note editing
     * for a visible-edit note and otherwise uses shareEditable.
     */
    private void recordShareEvent() {
        // 分享内置统计
        try {
            final String mPos = handler.mMessageReq.mPos;
            final String mMsgType = handler.mMessageReq.mMsgType;
            final String way = String.valueOf(handler.mMessageReq.mEnum);

            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("pos", mPos);
            params.put("type", mMsgType);
            params.put("way", way);

            BEvent.event("share01", params);
        } catch (Exception e) {
        }

        // 检测是否为编辑状态
        if (!handler.isEditable()) {
            handler.share();
        } else {
            if (handler.isEditable()) {
                if (handler.mMessageReq instanceof MessageReqNote && !handler.mMessageReq.isHideEdit) {
                    handler.editNote();
                } else {
                    handler.shareEditable();
                }
            }
        }
    }

    /** 获取添加分享平台配置表 */
    public synchronized List<ShareItem> getShareTypes() {
        // May be null when no config could be loaded.
        return this.shareTypes;
    }

    public final synchronized void recycle() {
    }

    /**
     * Returns SHARE_STATUS_INIT until a caller sets a status.
     */
    public int getSharedStatus() {
        return sharedStatus;
    }

    public void setSharedStatus(int sharedStatus) {
        this.sharedStatus = sharedStatus;
    }

    public void onShareWeiboCallback(int TYPE) {
        // The result is dropped unless the current handler is a WeiboShareHandler.
        if (handler instanceof WeiboShareHandler)
            ((WeiboShareHandler) handler).onShareResult(TYPE);
    }


    /**
     * Orders ascending by sort with comparisons instead of subtraction, which could overflow for
     * far-apart values such as Integer.MIN_VALUE and 1.
     */
    private Comparator<ShareItem> sortComparator = new Comparator<ShareItem>() {
        @Override
        public int compare(ShareItem lhs, ShareItem rhs) {
            return lhs.sort > rhs.sort ? 1 : lhs.sort < rhs.sort ? -1 : 0;
        }
    };
}
