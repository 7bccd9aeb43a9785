/*
 * Runs one fee query for a FeeTask and reports the result to the ClubFeeHelper singleton through
 * onFeeSuccess, onFeeFailure, onFeeCancel, resolveTask or jumpToOrder. run first tries a valid
 * cached asset from the download file manager; otherwise it posts the query whose body
 * FeeUrlBuilder builds, and the async listener hands the response text to handleFeeResponse. That
 * method turns the parsed ClubFeeBean into a saved asset and a success, a cancel, or a follow-up
 * GET of the order page in fetchOrderPage. Both run and handleFeeResponse stop early once the
 * task's running flag is set.
 */
package app.fee;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.logic.DownloadTaskMigrator;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ClubFeeBean;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;
import app.relation.PlayEntryKeys;

import org.json.JSONException;
import org.json.JSONObject;

public class FeeQueryTask implements Runnable {

    public static final int AUTO_BUY_ON = 1;
    public static final int AUTO_BUY_OFF = 0;
    /**
     * 默认打开自动购买
     */
    public static final int AUTO_BUY_DEFAULT = AUTO_BUY_ON;
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_SPECIAL = 1;
    public static final String FROM_TYPE_BATCH = "batch";
    public static final String FROM_TYPE_SINGLE = "single";
    private FeeTask request;

    public FeeQueryTask(FeeTask request) {
        this.request = request;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void run() {
        // A null task, or one already marked running, is ignored, so nothing is reported back for
        // it.
        if (request != null && !request.running) {
            if (!request.immediate) {
                // The cache is checked only for non-immediate tasks whose type is not 0, 7 or 9. A
                // valid stored asset answers the task with its URL, token and quality and skips
                // the network call.
                if (request.type != TYPE_NORMAL && request.type != 7 &&
                        request.type != 9) {
                    //读取有效缓存状态,有效缓存URL继续请求，直接下载,无效继续购买
                    AlbumAssetBean assetBean = DownloadTaskMigrator.getInstance().getFileManager(request.bookId)
                            .loadAsset(request.albumId, request.getChapterId());
                    if (assetBean != null && assetBean.isValid()) {
                        ClubFeeHelper.getInstance().onFeeSuccess(request.key, assetBean.mUrl, assetBean.mToken, assetBean.mTokenType, false, null, assetBean.mQuality);
                        return;
                    }
                }
            }
            HttpChannel ch = new HttpChannel();
            // The listener acts only on events 0 and 5; any other event code is ignored.
            ch.setListener(new HttpEventListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onHttpEvent(HttpRequestTask client, int event, Object msg) {
                    switch (event) {
                        case 0: // 请求出错
                            ClubFeeHelper.getInstance().onFeeFailure(request.key, new NetworkErrorException(APP.getString(R.string.online_net_error_tip)));
                            break;
                        case 5: // 请求完成
                            PlayEntryKeys.getDownloadSize("fee query success");
                            handleFeeResponse(request, (String) msg);
                            break;
                    }
                }
            });
            //构造url
            //自动购买
            int isAutoBuy = FeeManager.isAutoOrderBook(request.albumId) ? AUTO_BUY_ON : AUTO_BUY_OFF;
            if (request.type == 4) {
                isAutoBuy = AUTO_BUY_OFF;
            }
            final StringBuilder sb = new StringBuilder(URL.appendURLParam(URL.URL_VOICE_BATCH_FEE));
            // reqType carries bookId, which FeeUrlBuilder also uses to choose the body fields.
            // fromType is batch for immediate tasks; otherwise it is the task source, or single
            // when the source is empty.
            sb.append("&reqType=").append(request.bookId).append("&id=").append(request.albumId)
                    .append("&action=").append(request.key)
                    .append("&fromType=")
                    .append(request.immediate ? FROM_TYPE_BATCH : TextUtils.isEmpty(request.source) ? FROM_TYPE_SINGLE : request.source)
                    .append("&plug=")
                    .append(PluginManager.getBookStoreVersion());
            // Type 4 tasks send no autoBuy parameter at all.
            if (request.type != 4) {
                sb.append("&autoBuy=").append(isAutoBuy);
            }
            // The task's priority is passed as the redirect chapter id and quality as 0. The body
            // is sent by POST, while the URL carries the other parameters.
            byte[] bs = FeeUrlBuilder.buildQueryString(request.bookId, request.albumId, request.chapterIds, request.immediate, request.priority, 0).getBytes();
            ch.postBytesAsync(sb.toString(), bs);
        }
    }

    private void handleFeeResponse(FeeTask task, String response) {
        try {
            // autoPlay is set from isPreview ("Y") before the running check, so it is updated even
            // when the result is then dropped.
            ClubFeeBean bean = PluginRely.jsonToObject(response, ClubFeeBean.class);
            if (bean != null && task != null) {
                task.autoPlay = "Y".equals(bean.isPreview);
            }
            if (task.running) {
                return;
            }
            // For type 7 tasks with a FeeListenerAdapter callback, checkFee may claim the
            // response; if it does not, a valid cached asset is reported in place of the server
            // data.
            if (task.callback instanceof FeeListenerAdapter && task.type == 7) {
                if (((FeeListenerAdapter) task.callback).checkFee(bean)) {
                    return;
                }
                AlbumAssetBean assetBean = DownloadTaskMigrator.getInstance().getFileManager(task.bookId)
                        .loadAsset(task.albumId, task.getChapterId());
                if (assetBean != null && assetBean.isValid()) {
                    ClubFeeHelper.getInstance().onFeeSuccess(task.key, assetBean.mUrl, assetBean.mToken, assetBean.mTokenType, false, null, true
                            , assetBean.mStatus, assetBean.mQuality);
                    return;
                }
            }
            // Any status other than 3 either reports success directly or builds an asset from
            // mDownloadInfo.
            if (bean.mStatus != 3) {
                /*
                 * key 包含 buy 直接回调成功
                 * 否则构建 albumAsset data
                 */
                if (task.key.contains("buy")) {
                    // The success carries an empty URL, token and token type, and passes only the
                    // quality flag.
                    ClubFeeHelper.getInstance().onFeeSuccess(task.key, "", "",
                            "", true, null,bean.mDownloadInfo.isHighQuality);
                } else {
                    // The asset takes its ids from the task and its download details from
                    // mDownloadInfo; mType receives bookId.
                    AlbumAssetBean albumAsset = new AlbumAssetBean();
                    albumAsset.mAlbumId = task.albumId;
                    albumAsset.mAudioId = task.getChapterId();
                    albumAsset.mType = task.bookId;
                    albumAsset.mToken = bean.mDownloadInfo.mToken;
                    albumAsset.mUrl = bean.mDownloadInfo.mDownloadUrl;
                    albumAsset.mQuality = bean.mDownloadInfo.isHighQuality;
                    albumAsset.mStatus = bean.mStatus;
                    albumAsset.mTokenType = bean.mDownloadInfo.mType;
                    albumAsset.mVipCode = bean.mDownloadInfo.mVipCode;
                    albumAsset.mDrmStatus = bean.mDownloadInfo.mDrmStatus;
                    // Immediate tasks get the server URL straight away, and their asset is never
                    // validated or saved.
                    if (task.immediate) {
                        ClubFeeHelper.getInstance().onFeeSuccess(
                                task.key,
                                bean.mDownloadInfo.mDownloadUrl,
                                bean.mDownloadInfo.mToken,
                                albumAsset.mTokenType,
                                false, null, albumAsset.mQuality);
                    } else {
                        // Non-immediate tasks store the asset only when isValid passes, so the
                        // cache lookup in run can reuse it later; otherwise the task fails.
                        if (!albumAsset.isValid()) {
                            ClubFeeHelper.getInstance().onFeeFailure(task.key,
                                    new Exception("数据缺失关键属性"));
                        } else {
                            DownloadTaskMigrator.getInstance().getFileManager(task.bookId).saveAsset(albumAsset);
                            ClubFeeHelper.getInstance().onFeeSuccess(
                                    task.key,
                                    bean.mDownloadInfo.mDownloadUrl,
                                    bean.mDownloadInfo.mToken, albumAsset.mTokenType, false, null,
                                    false, albumAsset.mStatus,albumAsset.mQuality);
                        }
                    }
                }
            } else {
                // With status 3, types 2, 6 and 9 are cancelled, and every other type goes on to
                // load the order page.
                if (task.type == 2 || task.type == 6 || task.type == 9) {
                    ClubFeeHelper.getInstance().onFeeCancel(task.key);
                } else {
                    fetchOrderPage(task, bean);
                }
            }
        } catch (final JSONCodeException json) {
            // A JSONCodeException for a type 7 adapter task becomes a status 3 bean built from the
            // preview fields of the raw body, so checkFee can still decide. A body that cannot be
            // parsed leaves those fields at their defaults and logs the original exception.
            if (task.callback instanceof FeeListenerAdapter && task.type == 7) {
                ClubFeeBean bean = new ClubFeeBean();
                bean.mStatus = 3;
                try {
                    JSONObject bodyJSONObject = new JSONObject(response).optJSONObject("body");
                    bean.preAudioUrl = bodyJSONObject.optString("preAudioUrl");
                    bean.isPreview = bodyJSONObject.optString("isPreview");
                    bean.audioDuration = bodyJSONObject.optInt("audioDuration");
                    bean.preAudioDuration = bodyJSONObject.optInt("preAudioDuration");
                } catch (Exception e) {
                    LOG.e(json);
                }

                if (((FeeListenerAdapter) task.callback).checkFee(bean)) {
                    return;
                }
                AlbumAssetBean assetBean = DownloadTaskMigrator.getInstance().getFileManager(task.bookId)
                        .loadAsset(task.albumId, task.getChapterId());
                if (assetBean != null && assetBean.isValid()) {
                    ClubFeeHelper.getInstance().onFeeSuccess(task.key, assetBean.mUrl, assetBean.mToken, assetBean.mTokenType, false, null, assetBean.mQuality);
                    return;
                }
            }
            LOG.e(json);
            // Code 50000 hands the task back through resolveTask unless its type is 2, 6 or 9;
            // those types, and every other code, cancel the task.
            if (json.mCode == 50000 && task.type != 2 && task.type != 9 && task.type != 6) {
                ClubFeeHelper.getInstance().resolveTask(task);
            } else {
                ClubFeeHelper.getInstance().onFeeCancel(task.key);
            }
        } catch (JSONException e) {
            // Other JSON errors fail the task with the parse exception.
            LOG.e(e);
            ClubFeeHelper.getInstance().onFeeFailure(task.key, e);
        }
    }

    /**
     * 获取订购页面的内容
     */
    private void fetchOrderPage(final FeeTask task, ClubFeeBean bean) {
        // The order URL comes from the bean's order info and is extended without a signature. It
        // is kept final so that jumpToOrder receives it together with the page body.
        final String url = URL.appendURLParamNoSign(bean.mOrderInfo.mUrl);
        HttpChannel ch = new HttpChannel();
        ch.setListener(new HttpEventListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onHttpEvent(HttpRequestTask client, int event, Object msg) {
                switch (event) {
                    case 0: // 请求出错
                        ClubFeeHelper.getInstance().onFeeFailure(task.key, new NetworkErrorException(APP.getString(R.string.online_net_error_tip)));
                        break;
                    case 5: // 请求完成
                        ClubFeeHelper.getInstance().jumpToOrder(task, url, (String) msg);
                        break;
                }
            }
        });
        // Unlike the fee query, the order page is fetched by GET.
        ch.getAsync(url);
    }

}
