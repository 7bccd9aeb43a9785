package com.torbedor.iReader.tools;

import com.torbedor.iReader.app.Device;

/**
 * 本机地址与网络类型 (上报用)
 */
public class IpAddressProvider {

    public static String getIpAddress() {
        return NetworkUtil2.getLocalIp();
    }

    public static int getNetworkType() {
        return Device.getNetType();
    }
}
