/*
 * Turns order and recharge JSON from the web layer into fee operations: doOrder handles a single
 * book or chapter purchase, recharge starts a payment channel, and orderAlbum handles audio album
 * purchases. Book orders record file and extra parameters on the shared FeeManager, then either
 * apply the fee at once or pick a FeeChannel subclass in startFeeChannel and run it. Album orders
 * route through ClubFeeHelper, the bookshelf and an optional HTTP batch-fee request. Results reach
 * the UI as APP messages, mostly 601 and 602. The payecoReady flag is shared across calls and
 * blocks a second payeco channel until a delayed callback on the current handler resets it.
 */
package app.webbridge;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.core.fee.FeeChannel;
import com.torbedor.iReader.core.fee.FeeHuaFuBao2;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.fee.FeeMMPay;
import com.torbedor.iReader.core.fee.FeePayeco;
import com.torbedor.iReader.core.fee.FeeQQWallet;
import com.torbedor.iReader.core.fee.FeeSMS2;
import com.torbedor.iReader.core.fee.FeeSMS3;
import com.torbedor.iReader.core.fee.FeeSMS4;
import com.torbedor.iReader.core.fee.FeeUnicomWo;
import com.torbedor.iReader.core.fee.FeeUnionPay;
import com.torbedor.iReader.core.fee.FeeWeixin;
import com.torbedor.iReader.core.fee.FeeZhiFuBao3;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ClubFeeBean;
import com.torbedor.iReader.voice.media.VoicePlayer;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import app.readorder.OrderDispatcher;
import app.fee.ClubFeeHelper;
import app.fee.FeeUrlBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装with{@link com.torbedor.iReader.core.fee.FeeManager}操作
 *
 */
public class FeeOrderManager {

    /**
     * Compared with the second underscore-separated part of an album action; "0" there counts as a
     * successful purchase without checking the id list.
     */
    private static final String ZERO = "0";
    /**
     * Cleared when a payeco channel is created and set back by a delayed runnable; while false,
     * payeco requests create no channel and send no failure message.
     */
    private boolean payecoReady = true;
    /**
     * Delay in milliseconds, 10000 being ten seconds, before payecoReady becomes true again.
     */
    private long payecoDelayMs = 10000;

    /**
     * Any missing required key, bad FeeType or other exception falls into the single catch at the
     * end, which only logs, so a failed order sends no message from here.
     */
    public void doOrder(JSONObject body) {
        final int FEE_CONFIRM = 1;
        final int FEE_RESULT = 1;
        JSONObject downloadInfo = null;
        JSONObject charing = null;
        int fileId = 0;
        int fileType = 0;
        String url = null;
        String newUrl = null;
        String FilePath = null;
        try {
            JSONObject data = body.getJSONObject("Data");
            JSONObject bookCatalog = data.optJSONObject("bookCatalog");
            downloadInfo = data.getJSONObject("DownloadInfo");
            int resourceType = downloadInfo.getInt("Type");
            // A catalog with bookType 1 and a DownloadInfo Type of 2 is handed whole to
            // OrderDispatcher, and nothing else in this method runs.
            if (bookCatalog != null && bookCatalog.optInt("bookType") == 1 && resourceType == 2) {
                OrderDispatcher.getInstance().handleOrderJson(body);
                return;
            }
            url = URL.appendURLParam(downloadInfo.getString("DownloadUrl"));
            newUrl = downloadInfo.getString("Ebk3DownloadUrl");
            String bookName = downloadInfo.getString("FileName");
            FilePath = PATH.getBookDir() + Util.getLegalFileName(bookName);
            fileId = downloadInfo.getInt("FileId");
            fileType = downloadInfo.getInt("FeeUnit");
            // File info is set only for chapter orders: a non-empty Ebk3DownloadUrl is used first,
            // otherwise the plain DownloadUrl is used only when the target path ends in ".epub";
            // other chapter files set nothing.
            if (downloadInfo.has("ChapterId")) {
                if (newUrl.length() > 0) {
                    FeeManager.resetFileId().setFileInfo(fileId, FilePath, URL.appendURLParam(newUrl));
                } else if (FilePath != null && FilePath.endsWith(".epub")) {
                    FeeManager.resetFileId().setFileInfo(fileId, FilePath, URL.appendURLParam(url));
                }
            }
            // Extra parameters default to "" and 0 when bookCatalog or its "data" object is
            // absent, so all four keys are always put.
            HashMap<String, Object> extraParams = new HashMap<>();
            int productType = 0;
            String genreName = "";
            int genreId = 0;
            int orderId = 0;
            if (bookCatalog != null) {
                JSONObject bcData = bookCatalog.optJSONObject("data");
                productType = bookCatalog.optInt("type");
                if (bcData != null) {
                    genreName = bcData.optString("genreName");
                    genreId = bcData.optInt("genreId");
                    orderId = bcData.optInt("orderId");
                }
            }
            extraParams.put("resourceName", genreName);
            extraParams.put("resourceId", genreId);
            extraParams.put("resourceType", productType);
            extraParams.put("resourceVersion", orderId);
            FeeManager.resetFileId().addExtraParams(extraParams);

            charing = data.getJSONObject("Charging");

            // FeeType arrives as a string; a non-numeric value throws NumberFormatException and
            // ends in the outer catch.
            int FeeType = Integer.parseInt(charing.getString("FeeType"));
            switch (FeeType) {
                case -1:
                case 2:
                    // settled by balance or auto-buy: the paid file starts (a pay channel's order waits)
                    FeeManager.resetFileId().applyCurrentFee(url);
                    // IsWarn is optional; when present it sets the auto-order flag for this
                    // fileId.
                    if (charing.has("IsWarn")) {
                        boolean warn = charing.getBoolean("IsWarn");
                        FeeManager.resetFileId().setAutoOrder(fileId, warn);
                    }
                    // For product types other than 2, FeeUnit 10 sends 1 as the last message
                    // argument and any other FeeUnit sends 0.
                    if (productType != 2) {
                        boolean isBonus = (fileType == 10);
                        APP.sendMessage(601, FEE_CONFIRM, isBonus ? 1 : 0);
                    } else {
                        // Here ChapterId is required, read with getInt; a missing key throws
                        // before message 601 is sent. The page is recorded only for FeeType 2 with
                        // a non-empty cache directory, not for -1.
                        int chapterId = downloadInfo.getInt("ChapterId");
                        String cacheDirPath = CartoonHeadManager.getInstance().bindPage(url, String.valueOf(fileId), chapterId, true);
                        if (FeeType == 2 && !TextUtils.isEmpty(cacheDirPath)) {
                            CartoonHeadManager.getInstance().recordPage(cacheDirPath);
                        }
                        APP.sendMessage(601, Integer.valueOf(FEE_CONFIRM));
                    }
                    break;
                // FeeType 1 reads ChargingType and SmsInfo from Data, not from Charging, and
                // starts the matching pay channel with purpose FEE_RESULT.
                case 1:
                    String ChargingType = data.getString("ChargingType");
                    JSONObject SmsInfo = data.getJSONObject("SmsInfo");
                    startFeeChannel(ChargingType, SmsInfo, FEE_RESULT);
                    break;
                default:
                    LOG.E("json", "do_order:FeeType" + FeeType);
                    break;
            }
        } catch (Exception e) {
            LOG.E("json", "do_order");
        }
    }

    /**
     * The listed types are matched case-insensitively and use the "Charging" object as channel
     * data; "UnionPay" is handled separately, and any other type does nothing and sends no
     * message.
     */
    public void recharge(JSONObject body) {
        final int FEE_RECHARGE_RESULT = 2;
        final int UNKNOWN = 602;
        String type = null;
        JSONObject charing = null;
        try {
            type = body.getString("ChargingType");
            if (type == null) {
                return;
            }
            if (type.equalsIgnoreCase("sms2") ||
                    type.equalsIgnoreCase("sms3") ||
                    type.equalsIgnoreCase("sms4") ||
                    type.equalsIgnoreCase("sms5") ||
                    type.equalsIgnoreCase("alipay") ||
                    type.equalsIgnoreCase("mm") ||
                    type.equalsIgnoreCase("unicom_wo") ||
                    type.equalsIgnoreCase("weixin") ||
                    type.equalsIgnoreCase("qqwallet") ||
                    type.equalsIgnoreCase("payeco")) {
                charing = body.getJSONObject("Charging");
                startFeeChannel(type, charing, FEE_RECHARGE_RESULT);
            } else if (type.equalsIgnoreCase("UnionPay")) {
                // When the UnionPay data cannot be parsed or initialised, message 602 is sent with
                // FEE_RECHARGE_RESULT and 0.
                FeeUnionPay channel = parseChargingChannel(body);
                if (channel != null) {
                    final String dealing_tip = APP.getString(R.string.dealing_tip);
                    channel.showSMSProgressDialog(dealing_tip);
                    channel.exec();
                } else {
                    APP.sendMessage(UNKNOWN, FEE_RECHARGE_RESULT, 0);
                }
            }
        } catch (Exception e) {
            LOG.E("json", "recharge error");
        }
    }


    /*
     * 获取通用支付通道的json数据，并解析生成FeeUnionPay
     *
     * */
    private FeeUnionPay parseChargingChannel(JSONObject Json) {
        // A missing ChargingChannel makes the optString call throw, which is caught, so the method
        // returns null; it also returns null when initFormJson rejects ChannelData.
        FeeUnionPay fee = null;
        try {
            JSONObject ChargingChannel = Json.optJSONObject("ChargingChannel");
            String channel = ChargingChannel.optString("Channel", "");
            JSONObject ChannelData = ChargingChannel.optJSONObject("ChannelData");
            fee = new FeeUnionPay(channel);
            if (fee.initFormJson(ChannelData)) {
                return fee;
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Picks a FeeChannel by case-insensitive type, initialises it from the given JSON, tags it
     * with the purpose (1 for orders, 2 for recharges) and executes it; an unknown type leaves fee
     * null and takes the failure branch.
     */
    private void startFeeChannel(String ChargingType, JSONObject SmsInfo, int feePyrpose) {
        FeeChannel fee = null;
        if (ChargingType.equalsIgnoreCase("sms2")) {
            fee = new FeeSMS2();
        } else if (ChargingType.equalsIgnoreCase("sms3")) {
            fee = new FeeSMS3();
        } else if (ChargingType.equalsIgnoreCase("sms4")) {
            fee = new FeeSMS4();
        } else if (ChargingType.equalsIgnoreCase("sms5")) {
            fee = new FeeHuaFuBao2();
        } else if (ChargingType.equalsIgnoreCase("alipay")) {
            fee = new FeeZhiFuBao3();
        } else if (ChargingType.equalsIgnoreCase("mm")) {
            fee = new FeeMMPay();
        } else if (ChargingType.equalsIgnoreCase("unicom_wo")) {
            fee = new FeeUnicomWo();
        } else if (ChargingType.equalsIgnoreCase("weixin")) {
            fee = new FeeWeixin();
        } else if (ChargingType.equalsIgnoreCase("qqwallet")) {
            fee = new FeeQQWallet();
        } else if (ChargingType.equalsIgnoreCase("payeco") && payecoReady) {
            // payeco may only be started again after the delay has passed
            payecoReady = false;
            fee = new FeePayeco();
            // The reset runs on the current handler after payecoDelayMs, so a second payeco
            // request within that time finds payecoReady false and gets no channel.
            APP.getCurrHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    payecoReady = true;
                }

            }, payecoDelayMs);
        }

        // mFeePurpose is set before exec so the channel carries it when it reports its result.
        if (fee != null && fee.initFormJson(SmsInfo)) {
            fee.mFeePurpose = feePyrpose;
            // Every channel except sms4 shows the dealing progress dialog before executing.
            if (!ChargingType.equalsIgnoreCase("sms4")) {
                final String dealing_tip = APP.getString(R.string.dealing_tip);
                fee.showSMSProgressDialog(dealing_tip);
            }
            fee.exec();
        } else {
            // The failure message is skipped while payecoReady is false, so neither a payeco
            // request blocked by the delay nor a payeco channel whose init failed during its own
            // delay sends 602.
            if (payecoReady) {
                APP.sendMessage(602, feePyrpose, 0);
            }
            return;
        }
    }

    /**
     * Splits the comma list and looks for an exact string match; isInList("101,102", "102")
     * returns true, while an empty list splits to a single "" and never matches a non-empty id.
     */
    private boolean isInList(String list, String id) {
        String[] whiteList = splitByComma(list);
        if (whiteList == null) {
            return false;
        }
        if (id == null) {
            return false;
        }
        for (int i = 0; i < whiteList.length; i++) {
            if (id.equals(whiteList[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Data must hold albumId and action; a missing one throws out of this method. Shared success
     * work runs first, then the action's parts choose between a direct result and an HTTP
     * batch-fee request.
     */
    public void orderAlbum(JSONObject body) throws Exception {
        JSONObject data = body.getJSONObject("Data");
        final int albumId = data.getInt("albumId"); // 有声书id(or专辑id)
        String audioId = data.optString("audioId");
        final int reqType = data.optInt("reqType");
        String fromType = data.optString("fromType");
        final boolean isBatch = "batch".equals(fromType);
        final String action = data.getString("action");

        // Applies IsWarn, when present, to the album's auto-order flag; a bad IsWarn value is
        // logged and false is used.
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                if (data.has("IsWarn")) {
                    boolean warn = false;
                    try {
                        warn = data.getBoolean("IsWarn");
                    } catch (JSONException e) {
                        LOG.e(e);
                    }
                    FeeManager.resetFileId().updateAutoOrder(albumId, warn);
                }
            }
        };

        ClubFeeHelper.getInstance().notifyUiSuccess(albumId, action, "", "", "", true, runnable);
        // The runnable is posted to the UI thread here, and addAlbumToBookshelf runs it again on
        // the batch and cancel paths, so updateAutoOrder can be called more than once with the
        // same values.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
        // A task is queued only when VoicePlayer does not take the album and the action contains
        // "down"; the queued task gets an empty id list.
        if (!VoicePlayer.getInstance().handleBookRequest(albumId) && action.contains("down")) {
            ClubFeeHelper.getInstance().enqueueTask(reqType, albumId, new ArrayList<Integer>(), null, 0, isBatch, 0, null);
        }

        // Message 619 goes out only while the current activity is an ActivityFee.
        boolean bootstore = APP.getCurrActivity() instanceof ActivityFee;
        if (bootstore) {
            APP.sendEmptyMessage(619);
        }

        if (isBatch) {
            addAlbumToBookshelf(data, runnable);
            APP.sendEmptyMessage(601, 3000L);
        } else {

            // For "buy_0" the parts are ["buy", "0"]; an action without an underscore, such as
            // "down", yields one part and only sends a delayed 601.
            String[] actionData = splitByUnderscore(action);
            if (actionData == null || (actionData != null && actionData.length < 2)) {
                APP.sendEmptyMessage(601, 3000L);
                return;
            }
            // Any action containing "buy" is settled locally; all others ask the server for a
            // batch fee.
            if (action.contains("buy")) {
                downloadWithFee(actionData, audioId, data, runnable, albumId, action, 0);
            } else {
                requestBatchFee(actionData, audioId, data, runnable, albumId, action, reqType, fromType);
            }
        }

    }

    /**
     * Succeeds when the id part is "0" or appears in the comma-separated audioId list; otherwise
     * the album is added to the bookshelf and the fee is cancelled. Message 601 follows after 3000
     * ms in both cases.
     */
    private void downloadWithFee(String[] actionData, String audioId, JSONObject data, Runnable runnable,
                                 int albumId, String action, int resultCode) {
        if (ZERO.equals(actionData[1]) || isInList(audioId, actionData[1])) {
            ClubFeeHelper.getInstance().onFeeSuccess(action, "", "", "", true, runnable, resultCode);
        } else {
            addAlbumToBookshelf(data, runnable);
            ClubFeeHelper.getInstance().onFeeCancel(action);
        }
        APP.sendEmptyMessage(601, 3000L);
    }

    /**
     * Only an id found in audioId triggers the request; the id is then parsed as an int, and a
     * non-numeric one throws NumberFormatException out of orderAlbum.
     */
    private void requestBatchFee(String[] actionData, String audioId, JSONObject data, final Runnable runnable,
                                 int albumId, final String action, int reqType, String fromType) {
        if (isInList(audioId, actionData[1])) {
            int chapterId = Integer.valueOf(actionData[1]);
            HttpChannel hc = new HttpChannel();
            hc.setListener(new HttpChannelListener() {

                @Override
                public void onHttpEvent(HttpRequestTask task, int event, Object jsonData) {
                    // Event 0 fails the fee with a network error and sends 601 at once; event 5
                    // parses the reply; any other event is ignored.
                    if (event == 0) {
                        ClubFeeHelper.getInstance().onFeeFailure(action, new NetworkErrorException(APP.getString(R.string.online_net_error_tip)));
                        APP.sendEmptyMessage(601);
                    } else if (event == 5) {
                        // 结构体跟ClubFeeBean一样
                        try {
                            // The reply is parsed as ClubFeeBean; a parse error or missing
                            // download info is reported as a fee failure, and 601 is still sent
                            // after 3000 ms.
                            ClubFeeBean feeBean = JsonUtil.fromJson((String) jsonData, ClubFeeBean.class);
                            ClubFeeHelper.getInstance().onFeeSuccess(action, feeBean.mDownloadInfo.mDownloadUrl,
                                    feeBean.mDownloadInfo.mToken, feeBean.mDownloadInfo.mType, true, runnable,
                                    feeBean.mDownloadInfo.isHighQuality);
                        } catch (Exception e) {
                            LOG.e(e);
                            ClubFeeHelper.getInstance().onFeeFailure(action, e);
                        }
                        APP.sendEmptyMessage(601, 3000L);

                    }
                }

            });
            // Album, request type, source and plugin version go in the URL query, while the
            // single-chapter query built from reqType, albumId and chapterId is sent as the POST
            // body.
            hc.postBytesAsync(
                    new StringBuilder(URL.appendURLParam(URL.URL_VOICE_BATCH_FEE))
                            .append("&reqType=").append(reqType)
                            .append("&id=").append(albumId)
                            .append("&fromType=").append(fromType)
                            .append("&plug=").append(PluginManager.getBookStoreVersion()).toString(),
                    FeeUrlBuilder.buildSingleQuery(reqType, albumId, chapterId, 0).getBytes());
        } else {
            addAlbumToBookshelf(data, runnable);
            ClubFeeHelper.getInstance().onFeeCancel(action);
            APP.sendEmptyMessage(601, 3000L);
        }
    }

    /**
     * Missing keys become "" through optString; "type" is taken from reqType. The runnable runs
     * right after the add, on the calling thread.
     */
    private void addAlbumToBookshelf(JSONObject data, final Runnable runnable) {
        HashMap<String, String> hash = new HashMap<>();
        hash.put("type", data.optString("reqType"));
        hash.put("albumId", data.optString("albumId")); // 有声书id(or专辑id)
        hash.put("player", data.optString("player"));
        hash.put("albumName", data.optString("albumName"));
        hash.put("pic", data.optString("pic"));
        PluginRely.add2Bookshelf(hash);
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Returns null only for null input; a string with no commas yields a single-element array.
     */
    private String[] splitByComma(String ids) {
        return ids != null ? ids.split(",") : null;
    }

    /**
     * Returns null only for null input, so the null test in orderAlbum only matters for a null
     * action; "abc" yields ["abc"].
     */
    private String[] splitByUnderscore(String ids) {
        return ids != null ? ids.split("_") : null;
    }

}
