/*
 * Loads the offset once, when the class is first used; a server clock 2,500 ms ahead of the device
 * gives 2500.
 */
package com.torbedor.net;

import com.torbedor.iReader.DB.SPHelperTemp;

/**
 * Network settings shared by the requests: the offset of the server's clock from this device's
 * (server time minus local time, in ms). It is set when a reply carries the server time, kept in
 * the preferences under "ServerDateLen", and read back from there at start.
 */
public class NetConfig {

    public static volatile long serverTimeOffset = SPHelperTemp.getInstance().getLong("ServerDateLen", 0L);
}
