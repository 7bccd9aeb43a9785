/*
 * Passes a response body through unchanged while counting the bytes read from it. After every
 * non-empty read it tells the task, and the listener if there is one, the total length and the
 * running count. The type and length come straight from the wrapped body.
 */
package com.torbedor.net;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/** Wraps a response body and tells the listener (event 4) how much of it has been read. */
class ProgressResponseBody extends ResponseBody {
    private final ResponseBody body;
    private final HttpEventListener listener;
    private final HttpRequestTask task;
    private BufferedSource source;

    ProgressResponseBody(ResponseBody body, HttpEventListener listener, HttpRequestTask task) {
        this.body = body;
        this.listener = listener;
        this.task = task;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        // The counting source is built once and kept, so repeated calls share one running count
        // instead of restarting it.
        if (source == null) {
            source = Okio.buffer(new ForwardingSource(body.source()) {
                long read = 0;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long n = super.read(sink, byteCount);
                    if (n != -1) {
                        read += n;
                        task.onProgress(contentLength(), read);
                        if (listener != null) {
                            DownloadInfo2 info = new DownloadInfo2();
                            // Both values are cast to int, and an unknown length arrives as -1.
                            // For example, a 1000-byte body read as 600 and then 400 bytes gives
                            // events with counts 600 and 1000.
                            info.contentLength = info.totalSize = (int) contentLength();
                            info.recvSize = info.recvLength = (int) read;
                            listener.onHttpEvent(task, 4, info);
                        }
                    }
                    return n;
                }
            });
        }
        return source;
    }
}
