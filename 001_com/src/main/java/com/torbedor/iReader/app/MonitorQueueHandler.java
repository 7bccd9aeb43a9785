/*
 * Hashes a device id with MD5 for report parameters; null or empty input gives an empty string
 * instead of a hash.
 */
package com.torbedor.iReader.app;

import android.text.TextUtils;

import com.torbedor.iReader.tools.MD5;

/**
 * 上报参数里的设备号: 原始设备号的 MD5, 不直接上传原值
 */
public class MonitorQueueHandler {

    public static String encodeDeviceId(String deviceId) {
        return TextUtils.isEmpty(deviceId) ? "" : MD5.getMD5(deviceId);
    }
}
