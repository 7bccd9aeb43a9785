/*
 * Gathers network diagnostics: an offline flag from Device.getNetType, the first non-loopback IPv4
 * address, the Wi-Fi address and gateway unpacked by Util.intToInet, DNS servers from system
 * properties, and ping output appended to a caller's buffer. Address lookups return an empty
 * string rather than null when nothing is found, and exceptions are logged through LOG.e.
 */
package com.torbedor.iReader.tools;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.torbedor.iReader.app.Device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 网络诊断: 是否断网, 本机/网关/DNS 地址, ping
 */
public class NetworkUtil2 {

    public static boolean isNetworkUnavailable() {
        // -1 from Device.getNetType is the only value treated as offline; isNetInvalid and
        // isOffline use this same test.
        return Device.getNetType() == -1;
    }

    public static boolean isNetInvalid() {
        return isNetworkUnavailable();
    }

    public static boolean isOffline() {
        return isNetworkUnavailable();
    }

    /** 第一个非回环的 IPv4 地址 */
    public static String getLocalIp() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when no interface exists, which the loop allows
            // for. The first IPv4 match in enumeration order wins, so IPv6 and loopback addresses
            // are skipped.
            while (interfaces != null && interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof java.net.Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return "";
    }

    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static String getWifiIp(Context context) {
        WifiManager wm = wifi(context);
        if (wm == null || wm.getConnectionInfo() == null) return "";
        // WifiManager keeps the address as an int with the first octet in the lowest byte, which
        // intToInet unpacks. A null from intToInet becomes "".
        InetAddress address = Util.intToInet(wm.getConnectionInfo().getIpAddress());
        return address == null ? "" : address.getHostAddress();
    }

    public static String getWifiGateway(Context context) {
        WifiManager wm = wifi(context);
        if (wm == null || wm.getDhcpInfo() == null) return "";
        InetAddress address = Util.intToInet(wm.getDhcpInfo().gateway);
        return address == null ? "" : address.getHostAddress();
    }

    /** 系统属性 net.dns1 / net.dns2 */
    public static String getDns(String name) {
        String value = Util.getSystemProperty("net." + name);
        return value == null ? "" : value;
    }

    /** ping ip count 次, 输出追加到 sb */
    public static void appendPing(String ip, int count, StringBuffer sb) {
        // Only hex digits, dots and colons are accepted, so hostnames and anything else return
        // without output.
        if (ip == null || !ip.matches("[0-9a-fA-F.:]+")) return;
        Process process = null;
        BufferedReader reader = null;
        try {
            // The argument array runs ping without a shell. -c sets the echo count and -w 5 caps
            // the run, after which the output ends and the read loop stops.
            process = Runtime.getRuntime().exec(new String[]{"ping", "-c", String.valueOf(count), "-w", "5", ip});
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(reader);
            if (process != null) process.destroy();
        }
    }
}
