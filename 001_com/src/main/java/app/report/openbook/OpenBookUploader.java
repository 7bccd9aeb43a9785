/*
 * Uploads failed book-open records on a dedicated background HandlerThread through a single shared
 * instance. Callers can build a text log with appendLog and clearLog; both change logBuilder only
 * from Runnables posted to the UI thread. upload() queues a job that, while a network type is
 * present, wraps the params and any buffered log into an event JSON, signs the form and posts it
 * to a randomly chosen report domain. The buffered log is read and then cleared each time a
 * payload is built, so each log line goes out at most once.
 */
package app.report.openbook;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.repair.DeviceParams;
import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpRequest;
import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpResponse;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.report.ReportManager;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开书错误上传器
 */
public class OpenBookUploader {

    /**
     * Priority 10 is Android's background thread priority.
     */
    private HandlerThread uploadThread = new HandlerThread("OpenBookSlientUploader",
            10);
    private Handler uploadHandler;

    private StringBuilder logBuilder;

    private OpenBookUploader() {
        // The thread must be started before getLooper(), which returns null for a thread that has
        // not started.
        CrashHandler.getInstance().wrapIgnoreThread(uploadThread);
        uploadThread.start();
        uploadHandler = new Handler(uploadThread.getLooper());
    }

    public static OpenBookUploader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void clearLog() {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The reset is posted to the UI thread, so it happens later rather than before
                // this method returns.
                logBuilder = null;
            }
        });
    }

    public void appendLog(final String log) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The first entry has no prefix, and later entries are separated by "\r\n## ".
                // Each entry reads as the log text, then ", time=" with a yyyyMMdd HH:mm:ss SSS
                // timestamp, then ")".
                if (logBuilder == null) {
                    logBuilder = new StringBuilder();
                } else {
                    logBuilder.append("\r\n## ");
                }
                logBuilder.append(log);
                logBuilder.append(", time=");
                logBuilder.append(Util.getTimeFormatStr(
                        System.currentTimeMillis(), "yyyyMMdd HH:mm:ss SSS"));
                logBuilder.append(")");
            }
        });
    }

    /**
     * 异步上传
     *
     * @param params 阅读过程记录参数
     */
    public void upload(final Map<String, String> params) {
        // The network check runs when the job executes on the upload thread. Jobs run one at a
        // time in posting order, and each is dropped without retry when the network type is -1 or
        // params is null.
        uploadHandler.post(new Runnable() {

            @Override
            public void run() {
                if (Device.getNetType() != -1 && params != null) { // 联网状态下才上传
                    doUpload(params);
                }
            }
        });
    }

    private void doUpload(Map<String, String> params) {
        if (Device.getNetType() != -1) {
            try {
                // 上传开书静默失败阅读过程记录参数
                JSONObject localParams = new JSONObject(params);
                String data = buildPayload(localParams);
                HttpRequest httpRequest = new HttpRequest(1);
                ArrayMap<String, String> formData = new ArrayMap<String, String>();
                formData.put("data", data);
                formData.put("public_params", buildPublicParams());
                formData.put("topic", "android.ireader.failed.slient");
                formData.put("sign_type", "MD5");
                // The signature can only cover what formData holds at this call, so the four puts
                // above must stay before it.
                formData.put("sign", DeviceParams.buildSignature(formData, "topic"));
                httpRequest.setParams(formData);
                String serverUrl = ReportManager.randomDomain() + "log_agent/rlog";
                HttpResponse response = httpRequest.request(serverUrl);
                // Success requires HTTP 200 and a JSON body whose "code" is 0; a missing code
                // counts as -1. Every other outcome, including all exceptions caught below, is
                // only logged.
                if (response != null && response.statusCode == 200) {
                    String bodyText = response.bodyText;
                    JSONObject jsonObject = new JSONObject(bodyText);
                    int code = jsonObject.optInt("code", -1);

                    if (code == 0) {
                        LOG.d("OpenBookSlientUploader : upload success");
                    } else {
                        LOG.e("OpenBookSlientUploader : upload fail because of return code is not zero");
                    }
                } else {
                    LOG.e("OpenBookSlientUploader : upload fail because of HTTP code is not 200");
                }
            } catch (IOException e) {
                LOG.e("OpenBookSlientUploader : upload fail because of IOException");
            } catch (JSONException e) {
                LOG.e("OpenBookSlientUploader : upload fail because of JSONException");
            } catch (NullPointerException e) {
                LOG.e("OpenBookSlientUploader : upload fail because of NullPointerException");
            } catch (Exception e) {
                LOG.e("OpenBookSlientUploader : upload fail because of Exception");
            }
        }
    }

    /**
     * Same fields as BaseReport's common params, without scene and book_id. Returns an empty
     * string if JSON building fails.
     */
    private String buildPublicParams() {
        try {
            JSONObject publicObject = new JSONObject();
            publicObject.put("user_id", Account.getInstance().getUserName());
            publicObject.put("device_id",
                    DeviceParams.getUtdid(APP.getAppContext()));
            publicObject.put("app_version", Device.APP_UPDATE_VERSION);
            publicObject.put("network", DeviceInfor
                    .getNetAndApnType(APP.getAppContext()) + "");
            publicObject.put("channel_id", Device.CHANNEL_ID);
            publicObject.put("app_platform", Device.PLATFORM);
            publicObject.put("model_number", DeviceInfor.mModelNumber + "");
            publicObject
                    .put("android_release", android.os.Build.VERSION.RELEASE + "");
            publicObject.put("ts", System.currentTimeMillis() + "");
            return publicObject.toString();
        } catch (JSONException e) {
            LOG.e("OpenBookSlientUploader : buildPublicParams fail::", e);
        }
        return "";
    }

    /**
     * Produces {"event_id":..., "params":{"data":report, "error_record":log text or "",
     * "p26":SDK_INT}}.
     */
    private String buildPayload(JSONObject reportInfo) throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("data", reportInfo);

        String logInfo = "";
        if (logBuilder != null) { // 此为静默上传时的日志补充
            logInfo = logBuilder.toString();
            clearLog();
        }
        jsonObj.put("error_record", logInfo);
        jsonObj.put("p26", android.os.Build.VERSION.SDK_INT);

        JSONObject event = new JSONObject();
        event.put("event_id", "android.ireader.openbook.fail");
        event.put("params", jsonObj);

        return event.toString();
    }

    /**
     * Holder class: INSTANCE is created, and the upload thread started, on the first getInstance()
     * call, with the JVM's class initialization making that creation happen once.
     */
    private static class SingletonHolder {
        public static final OpenBookUploader INSTANCE = new OpenBookUploader();

        private SingletonHolder() {
        }
    }

}
