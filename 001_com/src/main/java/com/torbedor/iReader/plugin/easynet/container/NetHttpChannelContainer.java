/*
 * Holds a NetChannel so a request can be cancelled later; cancel stops it once and drops the
 * reference, so repeated calls do nothing.
 */
package com.torbedor.iReader.plugin.easynet.container;

import network.NetChannel;

/**
 * Net Channel持有类，方便cancel请求
 */
public class NetHttpChannelContainer {
    public NetChannel mChannel;

    public NetHttpChannelContainer(NetChannel channel) {
        this.mChannel = channel;
    }

    public void cancel() {
        if (mChannel != null) {
            mChannel.cancel();
            mChannel = null;
        }
    }
}
