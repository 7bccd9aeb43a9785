/*
 * Two steps for each request: canHandle chooses by URI, then handle writes the answer and may
 * throw any exception.
 */
package com.torbedor.iReader.wifi.liteserver;

/**
 * A handler that LiteServer offers each request to: the first line's URI is passed to
 * canHandle, and each handler that accepts it answers on the connection.
 */
public interface RequestHandler {
	boolean canHandle(String request);

	void handle(String request, HttpConnection connection) throws Exception;
}
