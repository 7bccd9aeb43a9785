package com.torbedor.net;

/** The callback of the requests that carry the user's zyeid; the same events as ResponseCallback. */
public interface ZyeidCallback extends ResponseCallback {
}
