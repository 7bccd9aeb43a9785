/*
 * Abstract log sink: subclasses supply info and error, and debug falls back to info unless a
 * subclass overrides it.
 */
package com.torbedor.net;

/** Where the http layer writes its log lines. */
public abstract class HttpLogger {
    public abstract void info(String tag, String msg);

    public abstract void error(String tag, String msg);

    public void debug(String tag, String msg) {
        info(tag, msg);
    }
}
