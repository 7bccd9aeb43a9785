/*
 * A plain holder of three strings, btnText, encStr and type, with no checks.
 */
package com.torbedor.iReader.voice.entity;

/**
 * 听书转阅读时服务端给出的阅读凭证
 */
public class ReadSecretKey {
    public String btnText;
    public String encStr;
    public String type;
}
