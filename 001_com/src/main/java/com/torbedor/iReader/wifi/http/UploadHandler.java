package com.torbedor.iReader.wifi.http;

import java.io.OutputStream;

/**
 * Receives the parts of a multipart upload: where each part is written, whether the upload
 * stops at a part's headers, and how far the body has been read.
 */
public interface UploadHandler {
	/** The stream that the part's content is copied to; null drops the content. */
	OutputStream openOutputStream(UploadPart part) throws Exception;

	/** True stops the upload at the part with these headers. */
	boolean shouldAbort(FileItemHeaders headers);

	/** Bytes of the body read so far, the body's length, and the index of the current part. */
	void onProgress(long readNum, long totalNum, int position);
}
