/*
 * Collects HTTP failure records as JSON and uploads them to a log endpoint. report queues each
 * record onto a private HandlerThread, where it is dropped when offline or missing a host,
 * throttled per host, path and type, and given local IP, gateway and DNS data and, for most types,
 * a ping of the host. upload then wraps the record in an event envelope with signed public
 * parameters and posts it. reportNetError builds a record from a URL and a throwable or error code
 * and uploads it at once on the caller's thread, with none of that filtering or added data. Upload
 * failures are only logged.
 */
package net.belderix;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.DeviceParams;
import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpRequest;
import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpResponse;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.NetworkUtil2;
import com.torbedor.report.ReportManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * http错误日志收集
 */
public class NetworkErrorReporter {
    /**
     * Throttle window per key: 2 min = 120000 ms.
     */
    private static final long UPLOAD_INTERVAL = 2 * 60 * 1000;

    /**
     * Maps host+api+"_"+type to the time of its last upload; only the runnable posted by report
     * touches it, so the single handler thread is its only user.
     */
    private ArrayMap<String, Long> lastReportTimes = new ArrayMap<>();
    private HandlerThread thread;
    private Handler handler;
    private String localIp;
    private String gateway;
    private String dns2;
    private String dns1;
    private String dnsInfo;

    /**
     * The holder defers building the reporter, and so starting its thread, until the first
     * getInstance call; class initialization makes that thread-safe.
     */
    private static class InstanceHolder{
        public static final NetworkErrorReporter INSTANCE = new NetworkErrorReporter();
    }

    public static NetworkErrorReporter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private NetworkErrorReporter() {
        // One looper thread runs queued reports one after another, so a slow ping or upload delays
        // every later report.
        thread = new HandlerThread("NetworkErrorUploader", HandlerThread.MAX_PRIORITY);
        CrashHandler.getInstance().wrapIgnoreThread(thread);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * @param json 错误数据
     */
    public void report(final String json) {
        if (StringUtil.isEmpty(json)) {
            return;
        }

        // The switch defaults to true, so reporting stays on until the preference is set to false.
        if (!SPHelper.getInstance().getBoolean("httpErrorSwitch", true)) {
            // 开关控制
            return;
        }

        // Parsing and all later work run on the handler thread; a malformed json string ends in
        // the outer catch and is only logged.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Device.getNetType() == -1) {
                        return;
                    }

                    JSONObject jsonObj = new JSONObject(json);
                    int type = jsonObj.optInt("type", -1);
                    String host = jsonObj.optString("host", null);
                    if (StringUtil.isEmpty(host)) {
                        return;
                    }

                    String api = jsonObj.optString("api", "");

                    // upload frequency limit
                    if (lastReportTimes.containsKey(host + api + "_" + type)) {
                        long lastTime = lastReportTimes.get(host + api + "_" + type);
                        // Example: host h, api /a, type 5 give key h/a_5; after an upload at t=0,
                        // a report at t=90000 ms is skipped (90000 < 120000) and one at t=130000
                        // ms goes through.
                        if (System.currentTimeMillis() - lastTime < UPLOAD_INTERVAL) {
                            LOG.d("skip.." + host + api + "_" + type);
                            // already upload one within 2 minute, skip
                            return;
                        }
                    }
                    // 获取本地环境的诊断信息
                    recordLocalNetEnvironment(jsonObj);

                    // Types 2 and 5 upload without a ping; 998 and 999 have no break and fall into
                    // default after the Socket closed filter; any other type, including -1 when
                    // type is absent, pings the host first. The timestamp is stored once upload
                    // returns, whether the server accepted it or not, and records dropped earlier
                    // store none.
                    switch (type) {
                        case 2:
                        case 5:
                            uploadLog(jsonObj);
                            lastReportTimes.put(host + api + "_" + type, System.currentTimeMillis());
                            break;
                        case 998:
                        case 999:
                            try {
                                // 含 Socket closed 的错误不上报
                                String more = jsonObj.optString("more");
                                if (!StringUtil.isEmpty(more) && more.contains("Socket closed")) {
                                    return;
                                }
                            } catch (Throwable e) {
                                LOG.e(e);
                            }
                        default:
                            // 对服务器执行Ping操作，记录Ping的结果
                            appendPingResult(jsonObj);
                            uploadLog(jsonObj);
                            lastReportTimes.put(host + api + "_" + type, System.currentTimeMillis());
                            break;
                    }
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        });
    }

    /**
     * With a throwable the record is type 999 with the stack trace; otherwise a non-zero errCode
     * gives type 4 with that code, and with neither no type is set. Host and path come from
     * java.net.URL, so an unparsable url throws and is only logged. Unlike report, this ignores
     * the switch and throttle, adds no local network or ping data, and uploads synchronously on
     * the calling thread.
     */
    public void reportNetError(String url, Throwable e, int errCode) {
        if (StringUtil.isBlank(url)) return;
        try {
            JSONObject errJsonObj = new JSONObject();
            if (e != null) {
                // try to parse detail info
                errJsonObj.put("type", 999);
                errJsonObj.put("more", "Monitor log net error");
                putErrorDetail(e, errJsonObj);
            } else if (errCode != 0) {
                errJsonObj.put("type", 4);
                errJsonObj.put("code", errCode);
            }
            URL urlObj = new URL(url);
            String host = urlObj.getHost();
            String api = urlObj.getPath();
            errJsonObj.put("host", host);
            errJsonObj.put("api", api);
            uploadLog(errJsonObj);
        } catch (Throwable throwable) {
            if (throwable != null) {
                LOG.e(throwable);
            }
        }
    }

    private void uploadLog(JSONObject jsonObj) {
        upload(jsonObj, "ireader.client.exception");
    }

    /**
     * Exceptions other than the three caught below propagate; report and reportNetError both catch
     * and log them.
     */
    public void upload(JSONObject jsonObj, String topic) {

        if (Device.getNetType() == -1) { // 无网络错误 不上传
            return;
        }

        try {
            String logBody = buildLogBody(jsonObj);
            // 日志上传失败不重试
            HttpRequest request = new HttpRequest(1);
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("data", logBody);                                // 消息体
            params.put("public_params", buildPublicParams());           // 公共参数
            // signature
            params.put("topic", topic);
            params.put("sign_type", "MD5");
            // The signature is computed while the map holds data, public_params, topic and
            // sign_type, before the sign entry itself is added.
            params.put("sign", DeviceParams.buildSignature(params, "topic"));
            request.setParams(params);
            String url = ReportManager.randomDomain() + "log_agent/rlog";
            HttpResponse httpResponse = request.request(url);
            // Success needs both HTTP 200 and a code field of 0 in the JSON body; a missing code
            // reads as -1 and counts as failure.
            if (httpResponse == null || httpResponse.statusCode != 200) {
                LOG.e("upload fail because of HTTP code is not 200");
                return;
            }
            String resultJson = httpResponse.bodyText;
            JSONObject jsonResult = new JSONObject(resultJson);
            int err = jsonResult.optInt("code", -1);
            if (err == 0) {
                LOG.d("upload success");
            } else {
                LOG.e("upload fail because of return code is not zero");
            }
        } catch (IOException e) {
            LOG.e("upload fail because of IOException");
        } catch (JSONException e) {
            LOG.e("upload fail because of JSONException");
        } catch (NullPointerException e) {
            LOG.e("upload fail because of NullPointerException");
        }
    }

    /**
     * network and ts are stored as strings; if building fails, an empty string is sent as
     * public_params.
     */
    private String buildPublicParams() {
        try {
            JSONObject object = new JSONObject();
            object.put("user_id", Account.getInstance().getUserName());
            object.put("device_id", DeviceParams.getUtdid(BEvent.getAppContext()));
            object.put("app_version", Device.APP_UPDATE_VERSION);
            object.put("network", "" + DeviceInfor.getNetAndApnType(BEvent.getAppContext()));
            object.put("channel_id", Device.CHANNEL_ID);
            object.put("app_platform", Device.APP_PLATFORM);
            object.put("ts", "" + System.currentTimeMillis());

            return object.toString();
        } catch (JSONException e) {
            LOG.e("buildPublicParams fail::", e);
        }

        return "";
    }

    /**
     * Writes into the given object: net type 3 adds the Wi-Fi localIP and localGateway, any other
     * type adds only localIP, and both add localDNS in the form "dns1:<x> ,dns2:<y>".
     */
    public void recordLocalNetEnvironment(JSONObject errJsonObj) {
        try {
            if (Device.getNetType() == 3) {
                localIp = NetworkUtil2.getWifiIp(APP.getAppContext());
                gateway = NetworkUtil2.getWifiGateway(APP.getAppContext());
                errJsonObj.put("localIP", localIp);
                errJsonObj.put("localGateway", gateway);
            } else {
                localIp = NetworkUtil2.getLocalIp();
                errJsonObj.put("localIP", localIp);
            }

            dns1 = NetworkUtil2.getDns("dns1");
            dns2 = NetworkUtil2.getDns("dns2");
            dnsInfo = "dns1:" + dns1 + " ,dns2:" + dns2;
            errJsonObj.put("localDNS", dnsInfo);
        } catch (JSONException e) {
            LOG.e("recordLocalNetEnvironmentInfo fail because of JSONException");
        }
    }

    /**
     * 构造日志内容
     * @throws JSONException
     */
    private String buildLogBody(JSONObject errJsonObj) throws JSONException {
        // The error record sits under params.data beside time, device, user, network, model and
        // SDK fields, and the whole is wrapped with a fixed event_id.
        JSONObject paramsJson = new JSONObject();
        paramsJson.put("data", errJsonObj);
        paramsJson.put("time", System.currentTimeMillis());
        paramsJson.put("p3", Device.getDeviceId());
        paramsJson.put("usr", Account.getInstance().getUserName());
        paramsJson.put("net", Device.getNetType());

        paramsJson.put("p16", Build.MODEL);                  // 硬件型号
        paramsJson.put("p26", Build.VERSION.SDK_INT);        // SDK版本

        JSONObject logJson = new JSONObject();
        logJson.put("event_id", "android.ireader.http.error");
        logJson.put("params", paramsJson);
        return logJson.toString();
    }

    private void putErrorDetail(Throwable e, JSONObject jsonObj) {
        if (e == null) {
            return;
        }

        PrintWriter printWriter = null;
        try {
            StringWriter writer = new StringWriter();
            printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            Throwable cause = e.getCause();
            while (cause != null) {
                cause = cause.getCause();
            }
            printWriter.close();
            String errorDetail = writer.toString();
            // Keeps at most the first 2000 chars: a 3500-char trace is cut to 2000, while shorter
            // ones are kept whole.
            if (errorDetail.length() >= 2000) {
                errorDetail = errorDetail.substring(0, 2000);
            }
            jsonObj.put("error_detail", errorDetail);
            jsonObj.put("error_name", e.getClass());
        } catch (Throwable throwable) {
            if (throwable != null) {
                LOG.e(throwable);
            }
        } finally {
            FILE.close(printWriter);
        }
    }

    /**
     * 收集对服务器执行Ping操作,记录Ping的结果
     */
    private void appendPingResult(JSONObject errJsonObj) {
        // Runs 4 pings through PingTool and blocks the handler thread until the ping process
        // exits; the ping key is always set, empty when the record has no host.
        try {
            StringBuilder sb = new StringBuilder(500);
            PingTool pingUtils = new PingTool(4);
            String ipServerHost = errJsonObj.optString("host", null);

            if (!StringUtil.isEmpty(ipServerHost)) {
                // The result reads as "ping HostIP h...  " followed by PingTool's output or its
                // cannot-resolve message.
                sb.append("ping HostIP " + ipServerHost + "...  ");
                sb.append(pingUtils.ping(ipServerHost));
            }

            errJsonObj.put("ping", sb.toString());
        } catch (JSONException e) {
            LOG.e("getPingResult fail because of JSONException");
        }
    }
}
