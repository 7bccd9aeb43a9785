/*
 * Parsed response envelope; code stays -1 and msg empty until parsed.
 */
package com.torbedor.iReader.message.data;

/**
 * 备注：接口响应
 */
public class ResultBean<T> {
    public int code = -1;
    public String msg = "";
    public T body;
}
