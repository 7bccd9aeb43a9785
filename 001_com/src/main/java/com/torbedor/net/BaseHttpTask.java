/*
 * Subclasses supply the logger and the network-type provider through the two create methods; the
 * protected fields hold them.
 */
package com.torbedor.net;

/** The logger and the network-type source that every http task is built with. */
public abstract class BaseHttpTask {
    protected HttpLogger logger;
    protected NetworkTypeProvider networkState;

    protected abstract HttpLogger createLogger();

    protected abstract NetworkTypeProvider createNetworkState();
}
