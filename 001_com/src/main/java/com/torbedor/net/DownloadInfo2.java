/*
 * Plain holder that ProgressResponseBody fills for each chunk, writing each pair of fields with
 * the same value.
 */
package com.torbedor.net;

/**
 * How much of a response body has arrived, sent with event 4 while it is read. Callers read the
 * length as contentLength or totalSize, and the count as recvSize or recvLength.
 */
public class DownloadInfo2 {
    public int contentLength;
    public int totalSize;
    public int recvSize;
    public int recvLength;
}
