/*
 * Sends two startup reports over HttpChannel: a once-a-day init request whose URL carries the
 * package name and, when one is available, an RSA-encrypted phone number, and a launch datapoint
 * posted two seconds after it is scheduled. Both return without sending when Device reports
 * NET_UNKNOW. The init request stores the current date in SPHelperTemp only when its listener sees
 * event 5, so if that event never arrives the date stays unset and the next call sends again. The
 * launch listener inspects event 0 responses for SSL handshake failures, turns off the DNS
 * config's HTTPS flag and, for certificate time errors, shows the phone-time tip.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.globalDialog.PhoneTimeTipHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaUtil;
import com.torbedor.iReader.tools.SimUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import app.dns.DnsManager;
import app.dns.model.DnsConfig;

import java.util.HashMap;

import org.json.JSONObject;

public class StartupReporter {

    /**
     * Holds the date of the last init request that reached event 5, written as an int from
     * Util.getCurrDate and read back with default 0.
     */
    private static final String INIT_DATE_KEY = "SYS_INIT_DATE";
    private static final String PROTOCOL_DATE_KEY = "zy_protocol_date";

    /**
     * Passed to RsaUtil.encrypt for the mobile_phone parameter; it is public, so other classes can
     * reach it as well.
     */
    public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyfydO3AeznV8gJlS14todEm+tOoXwCK/Nc9zTLHWWgIzfp2L3etUCoBw6CGn4asgR1Das1WpG6Z9rVvYlQ4IyKcTsa+eDXmRdEj0tYuIeH7X1uDQ9O7i15QaJEGovP6hfHOGvNnUj2EdTVu8hWLPBkFmZchZdfQfZZWaF4XkOsQIDAQAB";

    public static void requestInitData(String url) {
        // A stored value of 0 means no request has been recorded yet; when Util.isToday accepts
        // the stored date, the method returns before any network or SIM access.
        int time = SPHelperTemp.getInstance().getInt(INIT_DATE_KEY, 0);
        if (Util.isToday(time)) {
            return;
        }
        // 无网络不请求
        if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
            return;
        }

        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpChannelListener() {
            @Override
            public void onHttpEvent(HttpRequestTask mTask, int event, Object Param) {
                switch (event) {
                    case 5:
                        // Only event 5 stores the date; every other event leaves it unchanged, so
                        // the request is not marked as done for the day.
                        SPHelperTemp.getInstance().setInt(INIT_DATE_KEY, Util.getCurrDate());
                        break;

                }
            }
        });
        // The "&" parameters below are appended directly to whatever appendURLParam returns,
        // without URL-encoding.
        url = URL.appendURLParam(url);
        url += "&package=" + IreaderApplication.getInstance().getPackageName();
        String phoneNumber = SimUtil.getPhoneNumber(IreaderApplication.getInstance());
        if (!TextUtils.isEmpty(phoneNumber)) {
            // The number is sent only in encrypted form; if it is empty or encryption returns
            // empty, the parameter is left out and the request is still sent.
            String encryptedString = RsaUtil.encrypt(phoneNumber, StartupReporter.PUBLIC_KEY);
            if (!TextUtils.isEmpty(encryptedString)) {
                url += "&mobile_phone=" + encryptedString;
            }
        }
        channel.get2(url);
    }

    public static void scheduleLaunchStats(final String url) {
        // 无网络不请求
        if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
            return;
        }

        // The network check runs when the task is scheduled, not when the 2000 ms delay ends on
        // the application handler.
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendLaunchStats(url);
            }
        }, 2000);
    }

    private static void sendLaunchStats(final String url) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpChannelListener() {
            @Override
            public void onHttpEvent(final HttpRequestTask mTask, int event, final Object Param) {
                switch (event) {
                    case 0:
                        try {
                            // Param is cast to String; any other type throws, and the catch only
                            // logs the value.
                            String response = (String) Param;
                            if (!TextUtils.isEmpty(response) && response.contains("SSLHandshakeException")) {
                                DnsConfig config = DnsManager.getInstance().getDnsConfig();
                                if (config != null && config.httpsConf != null) {
                                    // Turns off httpsConf on the config object DnsManager returns,
                                    // guarded against a null config or httpsConf.
                                    config.httpsConf.enabled = false;
                                }
                                // The && group binds tighter than ||: the tip shows if the
                                // response names ExtCertPathValidatorException, or if the task's
                                // errorDetail names a not-yet-valid or expired certificate.
                                if (response.contains("ExtCertPathValidatorException") || mTask != null && mTask.requestInfo != null && !TextUtils.isEmpty(mTask.requestInfo.errorDetail)
                                        && (mTask.requestInfo.errorDetail.contains("CertificateNotYetValidException")
                                        || mTask.requestInfo.errorDetail.contains("CertificateExpiredException"))) {
                                    PhoneTimeTipHelper.canShow = true;
                                    PhoneTimeTipHelper.show(null);
                                }

                            }

                        } catch (Throwable e) {
                            LOG.W("StatisticsAppStart", (Param == null ? "" : Param.toString()));
                        }
                        break;
                    case 5:
                        // On event 5 the phone_time_tip_never preference is reset to false.
                        SPHelperTemp.getInstance().setBoolean("phone_time_tip_never", false);
                        break;

                }
            }
        });
        String signedUrl = URL.appendURLParam(url);
        HashMap<String, String> params = new HashMap<>();
        // json stays empty if building the object throws; then no datapoint field is added, but
        // the form is still posted.
        String json = "";
        try {
            JSONObject reportData = new JSONObject();
            reportData.put("action_type", "launch");
            json = reportData.toString();
        } catch (Exception ignored) {
        }
        if (!TextUtils.isEmpty(json)) {
            params.put("datapoint", json);
        }
        channel.postForm(signedUrl, params);
    }
}
