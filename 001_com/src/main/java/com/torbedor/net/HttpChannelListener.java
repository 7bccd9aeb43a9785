package com.torbedor.net;

/**
 * The listener of an HttpChannel; the same events as HttpEventListener, under the name the channel's
 * callers use.
 */
public interface HttpChannelListener extends HttpEventListener {
}
