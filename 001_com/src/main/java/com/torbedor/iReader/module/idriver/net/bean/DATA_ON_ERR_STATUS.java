/*
 * Carries the data of an HTTP error event: public, unchecked fields, with the body as text.
 */
package com.torbedor.iReader.module.idriver.net.bean;

/**
 * An HTTP error: status code and the body sent with it.
 */
public class DATA_ON_ERR_STATUS {
    public int statusCode;
    public String data;
}
