package com.torbedor.net;

/** The listener handed to HttpChannel's constructor; the same events as HttpEventListener. */
public interface OnHttpEventListener extends HttpEventListener {
}
