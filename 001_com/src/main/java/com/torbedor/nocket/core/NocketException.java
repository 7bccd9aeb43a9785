/*
 * Unchecked; SocketThreadManager catches it to retry a connect or to report a lost connection.
 */
package com.torbedor.nocket.core;

/**
 * A failure of the push connection: connecting, reading or writing the socket.
 */
public class NocketException extends RuntimeException {
    public NocketException(String message) {
        super(message);
    }
}
