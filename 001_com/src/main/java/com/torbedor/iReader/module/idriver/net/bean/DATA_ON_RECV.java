/*
 * Both counts are ints; recvLength divided by contentLength gives the share received, and that
 * share has no meaning when contentLength is 0.
 */
package com.torbedor.iReader.module.idriver.net.bean;

/**
 * Progress of a response body: bytes expected and bytes received.
 */
public class DATA_ON_RECV {
    public int contentLength;
    public int recvLength;
}
