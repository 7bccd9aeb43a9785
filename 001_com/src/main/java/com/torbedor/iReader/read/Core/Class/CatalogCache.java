/*
 * Two public fields that the reader fills and reads directly.
 */
package com.torbedor.iReader.read.Core.Class;

/**
 * What the reader keeps of a failed opening: the code (0 for none) and the message.
 */
public class CatalogCache {
    public int failCode;
    public String failMessage;
}
