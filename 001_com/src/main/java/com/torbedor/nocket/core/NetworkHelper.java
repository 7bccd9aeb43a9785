/*
 * Tracks whether the device has a usable network and of which kind, caching Wi-Fi availability,
 * the mobile APN and the default proxy in a lazily created singleton. init() runs the first
 * refresh, and onConnChange(), driven by a connectivity Intent, runs later ones. Each refresh
 * re-reads ConnectivityManager: updateConnStatus() fills the fields from one NetworkInfo, and
 * resetState() clears them. After init, a refresh compares the old and new connected flag, type
 * and type name, and calls SocketThreadManager.onConnectionChanged() on any difference. The
 * ConnectivityManager comes from NocketHub's Context on first use, so that Context must exist
 * before a refresh can do anything.
 */
package com.torbedor.nocket.core;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Proxy;
import android.text.TextUtils;

import app.util.AppLog;

public class NetworkHelper {


    private static final String TAG = "NetworkHelper";

    private static NetworkHelper instance = null;

    private NetworkHelper() {

    }

    /**
     * Lazily creates the single instance; synchronized so that concurrent first callers get the
     * same object.
     */
    public synchronized static NetworkHelper getInstance() {
        if (instance == null) {
            instance = new NetworkHelper();
        }
        return instance;
    }

    public static final String WIFI_TYPE = "wifi";

    public static final String MOBILE_TYPE = "mobile";

    public static final int CONN_TYPE_DEFAULT = 1;

    private boolean isConnected = false;

    private boolean isWifiAvailable = false;

    private String apn = null;

    private boolean isProxyEnabled = false;

    private String proxyHost = null;

    private int proxyPort = 0;

    /**
     * Starts as TYPE_WIFI, the same value resetState() restores, so isWifiType() reports true
     * before any refresh and after every reset, even while isConnected is false.
     */
    private int connType = ConnectivityManager.TYPE_WIFI;

    private String connTypeName;

    /**
     * Set only after the first refresh in init(), so that refresh fills the fields without sending
     * a change notification.
     */
    boolean mInitialized = false;

    public void init() {
        AppLog.debug("init");
        // Only the first call refreshes; later calls do nothing. mInitialized is set even when the
        // refresh returned early because there was no Context.
        if (!mInitialized) {
            refreshConnStatus();
            mInitialized = true;
        }
    }

    /**
     * 获取网络的状态信息
     */
    private void refreshConnStatus() {
        // The manager is fetched once and kept; while NocketHub has no Context the whole refresh
        // is skipped and the fields keep their values.
        if (connectivityManager == null && NocketHub.getInstance().getContext() != null)
            connectivityManager = (ConnectivityManager) NocketHub.getInstance().getContext().
                    getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) return;
        // Snapshot of the previous state, compared at the end to decide whether to notify.
        boolean oldIsConnected = isConnected;
        int oldConnType = connType;
        String oldConnTypeName = connTypeName;

        NetworkInfo wifiNetInfo = null;
        NetworkInfo infos[] = null;
        try {
            wifiNetInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (wifiNetInfo != null) {
            AppLog.debug("wifiNetInfo.getState()" + wifiNetInfo.getState());
        } else {
            AppLog.debug("wifiNetInfo is NULL");
        }

        // A connected Wi-Fi network wins outright; only otherwise are all networks scanned for a
        // connected mobile one.
        if (wifiNetInfo != null
                && wifiNetInfo.getState() == State.CONNECTED) {
            updateConnStatus(wifiNetInfo);
        } else {
            try {
                infos = connectivityManager.getAllNetworkInfo();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            boolean has3G = false;
            if (infos != null) {
                // Takes the first connected network whose type name equals "mobile", ignoring
                // case; connected networks of other types are passed over.
                for (int i = 0, size = infos.length; i < size; ++i) {
                    AppLog.debug("state:" + infos[i].getState() + " type name:"
                            + infos[i].getTypeName() + " apn:"
                            + infos[i].getExtraInfo());
                    if (infos[i].getState() == State.CONNECTED) {
                        if (MOBILE_TYPE.equalsIgnoreCase(infos[i].getTypeName())) {
                            has3G = true;
                            updateConnStatus(infos[i]);
                            break;

                        }
                    }
                }

                // 此时需要检查状态是否真的改变了,如果之前是断开状态，而此时没有获取到可用的网络，则任然是断开状态
                if (oldIsConnected && !has3G) {
                    // Previously on Wi-Fi, and Wi-Fi now reports DISCONNECTED: drop to the
                    // disconnected state. Other Wi-Fi states fall through to the APN check.
                    if (isWifiAvailable && wifiNetInfo != null && wifiNetInfo.getState() == State.DISCONNECTED) {
                        resetState();
                    } else {
                        // Previously on mobile: the remembered APN decides. If an entry with that
                        // extra info is still listed, the state is cleared only when that entry
                        // reports DISCONNECTED, and any other state keeps the old connection. If
                        // it is not listed, or no APN was recorded, the state is cleared.
                        if (!TextUtils.isEmpty(apn)) {
                            boolean apnFound = false;
                            for (int i = 0, size = infos.length; i < size; ++i) {
                                if (apn.equalsIgnoreCase(infos[i].getExtraInfo())) {
                                    if (infos[i].getState() == State.DISCONNECTED) {
                                        resetState();
                                    }
                                    // 找到了上一次的接入点，以它的状态为准
                                    apnFound = true;
                                    break;
                                }
                            }
                            if (!apnFound) {
                                resetState();
                            }
                        } else {
                            resetState();
                        }
                    }
                }
            }
        }

        AppLog.debug("[[refreshConnStatus]] oldIsConnected = " + oldIsConnected + " isConnected = " + isConnected);
        // push一NETWORK_STATE_CHANGED事件
        if (mInitialized) {
            // A change in the connected flag or the type always notifies. For example, two
            // refreshes that both find Wi-Fi connected notify nothing.
            if (oldIsConnected != isConnected || oldConnType != connType) {
                SocketThreadManager.getInstance().onConnectionChanged(isConnected());
            } else {
                // With the same flag and type, a changed type name notifies. A null name on either
                // side also notifies, so refreshes after init that never found a named network
                // notify every time.
                if (oldConnTypeName == null || connTypeName == null || !oldConnTypeName.equals(connTypeName)) {
                    SocketThreadManager.getInstance().onConnectionChanged(isConnected());
                }
            }
        }

        dumpLog();
    }

    /**
     * Clears everything except connTypeName, which keeps the last named type across disconnects.
     */
    private void resetState() {
        isConnected = false;
        isWifiAvailable = false;
        apn = null;
        isProxyEnabled = false;
        proxyHost = null;
        proxyPort = 0;
        connType = ConnectivityManager.TYPE_WIFI;
    }

    private void dumpLog() {
        AppLog.debug("[[dumpLog]] isConnected: " + isConnected + " connType:" + connType + " wifiAvailable:"
                + isWifiAvailable + " apn:" + apn + " proxyHost:" + proxyHost + " proxyPort:" + proxyPort);
    }

    private ConnectivityManager connectivityManager = null;

    public void onConnChange(Intent intent) {
        AppLog.debug("onConnChage");
        refreshConnStatus();
    }

    private void updateConnStatus(NetworkInfo info) {
        AppLog.debug("updateConnStatus");
        if (info == null) return;

        // Only CONNECTED and DISCONNECTED change isConnected. Any other state keeps the previous
        // value, which then decides whether the fields are refilled or cleared.
        if (info.getState() == State.CONNECTED) {
            isConnected = true;
        } else if (info.getState() == State.DISCONNECTED) {
            isConnected = false;
        }
        if (isConnected) {
            String typeName = info.getTypeName();
            if (typeName != null) {
                if (typeName.equalsIgnoreCase(WIFI_TYPE)) {
                    // The fields are cleared first so that the APN and proxy of an earlier mobile
                    // connection do not survive. isConnected is then set again because
                    // resetState() clears it.
                    resetState();
                    isWifiAvailable = true;
                    isConnected = true;
                    connTypeName = WIFI_TYPE;
                } else if (typeName.equalsIgnoreCase(MOBILE_TYPE)) {
                    resetState();
                    isConnected = true;
                    apn = info.getExtraInfo();
                    // The default proxy is read from the system; isProxyEnabled is true whenever a
                    // host is returned.
                    proxyHost = Proxy.getDefaultHost();
                    proxyPort = Proxy.getDefaultPort();
                    isProxyEnabled = (proxyHost != null) ? true : false;
                    connTypeName = MOBILE_TYPE;
                }
            }

            // Recomputed from the fields just set. A connected type named neither wifi nor mobile
            // leaves the previous field values to decide it.
            connType = getConnType();
        } else {
            resetState();
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public String getApn() {
        return apn;
    }

    public boolean isProxyEnabled() {
        return isProxyEnabled;
    }

    /**
     * Returns -1 when there is neither Wi-Fi nor a non-empty APN, for example a mobile network
     * whose NetworkInfo carries no extra info.
     */
    public int getConnType() {
        if (isWifiAvailable) {
            return ConnectivityManager.TYPE_WIFI;
        } else if (apn != null && apn.length() > 0) {
            return ConnectivityManager.TYPE_MOBILE;
        } else {
            return -1;
        }
    }

    /**
     * Reads the stored connType, not live state, so it reflects the last refresh.
     */
    public boolean isWifiType() {
        return connType == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isWifiAvailable() {
        return isWifiAvailable;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

}
