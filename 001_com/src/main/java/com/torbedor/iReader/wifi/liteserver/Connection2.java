/*
 * A single query: whether the client connection is closed.
 */
package com.torbedor.iReader.wifi.liteserver;

/**
 * A client connection of the lite server.
 */
public interface Connection2 {
	boolean isClosed();
}
