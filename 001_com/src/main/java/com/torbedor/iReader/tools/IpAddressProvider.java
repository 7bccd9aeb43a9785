/*
 * Thin wrappers that return the local IP from NetworkUtil2 and the network type name from
 * NetworkUtil, using the application context.
 */
package com.torbedor.iReader.tools;

import com.torbedor.iReader.app.APP;

/**
 * 本机地址与网络类型 (上报用)
 */
public class IpAddressProvider {

    public static String getIpAddress() {
        return NetworkUtil2.getLocalIp();
    }

    /** "wifi", "mobile" 或 "none" */
    public static String getNetworkType() {
        return NetworkUtil.getNetTypeName(APP.getAppContext());
    }
}
