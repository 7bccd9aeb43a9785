/*
 * A single-method interface that requests call to learn the network type.
 */
package com.torbedor.net;

/** Tells a request the current network type; -1 means no network. */
public interface NetworkTypeProvider {
    int getNetworkType();
}
