/*
 * A fee request for chapter packs whose fail() hook reads the server reply. For OPEN and RESUME it
 * looks for a chapPackDownload result with an accepted charging status and passes on a newly
 * parsed ChapPackFeeInfo; for PRELOAD it fills the held feeInfo from the reply body. Accepted
 * replies call removeTask and notifyResult(true, ...). Other replies and parse errors end through
 * succeed(), and any other mode returns with nothing done.
 */
package app.readorder;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AccountStrings;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import org.json.JSONObject;

/**
 * 章节包下载中的HttpTask。
 */
final class ChapPackFeeTask extends FeeTask {

    private int mode;
    private ChapPackFeeInfo feeInfo;

    public ChapPackFeeTask(String url, int mode, ChapPackFeeInfo feeInfo) {
        super(url);
        this.mode = mode;
        this.feeInfo = feeInfo;
    }

    @Override
    public final String taskKey() {
        // The prefix keeps this key apart from the plain FeeTask key.
        return "ChapPackFeeTask_" + super.taskKey();
    }

    @Override
    protected int getBookId() {
        return super.getBookId();
    }

    @Override
    public void fail() {
        try {
            if (mode == ChapPackDownloadTask.MODE_OPEN || mode == ChapPackDownloadTask.MODE_RESUME) {
                // A missing Result or Data, or a Result other than chapPackDownload, ends the task
                // through succeed().
                JSONObject orderJson = new JSONObject(resultData);
                String result = orderJson.optString("Result");
                String data = orderJson.optString("Data");

                if (StringUtil.isEmpty(result) || StringUtil.isEmpty(data) || (!result.equalsIgnoreCase("chapPackDownload"))) {
                    succeed();
                    return;
                }

                JSONObject body = new JSONObject(data);
                JSONObject charging = body.optJSONObject("Charging");
                if (charging != null) {
                    int orderStatus = charging.optInt("status", -1000);
                    // Charging status 0 and -1 are both accepted. A missing status reads as -1000
                    // and falls through to succeed(), as does an empty DownLoadInfo.
                    if (orderStatus == 0 || orderStatus == -1) {
                        APP.showToast(AccountStrings.chargingSuccessToast);
                        APP.sendEmptyMessage(601);

                        String downloadInfo = body.optString("DownLoadInfo");
                        if (!StringUtil.isEmpty(downloadInfo)) {
                            // A new object parsed from the reply; the held feeInfo is left
                            // untouched on this path.
                            ChapPackFeeInfo feeInfo = JSON.parseObject(downloadInfo, ChapPackFeeInfo.class);

                            removeTask();
                            notifyResult(true, feeInfo);
                            return;
                        }
                    }
                }
            } else if (mode == ChapPackDownloadTask.MODE_PRELOAD) {
                JSONObject orderJson = new JSONObject(resultData);

                int code = orderJson.optInt("code", -1);
                JSONObject body = orderJson.optJSONObject("body");
                // A reply without a body object throws here and is handled by the catch below.
                int maxChapId = body.optInt("maxChapId", 0);
                String bookName = body.optString("fileName", "");
                int type = body.optInt("type", -1);
                String downloadURL = body.optString("downUrl");

                // Only code 0 with a type other than 0 is accepted. The held feeInfo is filled in,
                // with maxChapId becoming its endIndex, and passed on.
                if (code == 0 && type != 0) {
                    String assetInfo = body.optString("assetInfo");
                    this.feeInfo.bookName = bookName;
                    this.feeInfo.downloadURL = downloadURL;
                    this.feeInfo.endIndex = maxChapId;
                    this.feeInfo.assetInfo = assetInfo;

                    removeTask();
                    notifyResult(true, this.feeInfo);
                    return;
                }
            } else {
                // Modes other than OPEN, RESUME and PRELOAD return without calling succeed().
                return;
            }
        } catch (Exception e) {
            if (e != null) {
                CrashHandler.throwCustomCrash(e);
                LOG.e(e);
            }
        }

        succeed();
    }
}
