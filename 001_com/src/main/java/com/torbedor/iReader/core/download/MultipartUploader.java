/*
 * Sends a file as one part of a multipart/form-data POST over an HttpChannel. initUpload records
 * the file, target URL and field name, reads the file size and attaches a channel listener. After
 * that, each uploadChunk call builds a body of header bytes, file bytes and a closing boundary,
 * then posts it. Every channel event is passed to the listener set through setListener. On event
 * 5, the source file is deleted when deleteOnFinish is set and the phase check passes.
 */
package com.torbedor.iReader.core.download;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import java.io.UnsupportedEncodingException;

public class MultipartUploader {
	
	private static final String BOUNDARY = "---------------------------7dc3342271896";
	/**
	 * CRLF, then "--", the boundary and "--", which is the closing delimiter that ends the
	 * multipart body.
	 */
	private static final String BOUNDARY_END = "\r\n-----------------------------7dc3342271896--\r\n";
	private static final int CHUNK_SIZE = 1024;
	
	private String url;
	private String formFieldName;
	private String filePath;
	private boolean deleteOnFinish;
	private HttpChannel channel;
	private DownloadCallback eventListener;
	
	private byte[] buffer;
	private int fileSize;
	private int uploadPhase;
	private int chunksSent;
	private int lastChunkSize;
	
	public MultipartUploader() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	public void initUpload(String filePath, String targetUrl, String fieldName, boolean deleteOnFinish) {
		url = targetUrl;
		
		this.filePath = filePath;
		formFieldName = fieldName;
		this.deleteOnFinish = deleteOnFinish;
		
		// The size decides how many bytes a whole-file body carries, so the file must exist with
		// its final contents before initUpload.
		fileSize = (int) FILE.getSize(this.filePath);
		
		channel = new HttpChannel();
		channel.setListener(new HttpChannelListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onHttpEvent(HttpRequestTask task, int what, Object event) {
				// on finish, remove the source file once the whole upload is done
				if (what == 5) {
					// With uploadPhase at 0 the whole file went in one request, so the first
					// finish event removes the source file.
					if (uploadPhase == 0 || uploadPhase == chunksSent) {
						if (MultipartUploader.this.deleteOnFinish) {
							FILE.delete(MultipartUploader.this.filePath);
						}
					}
				}
				if (eventListener != null) {
					eventListener.onEvent(what, event);
				}	
			}
		});
	}
	
	public void setListener(DownloadCallback listener) {
		eventListener = listener;
	}
	
	public void uploadChunk() {
		// The URL is rebuilt with app parameters on each call; the stored url is left unchanged.
		String url = "" + URL.appendURLParam(this.url);
		
		buildNextChunk();
		// If building fails, nothing is posted and no event reaches the listener.
		if (buffer == null) {
			return;
		}
		
		channel.addHeader("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
		channel.postBytes(url, buffer);
	}
	
	public void cancelUpload() {
		channel.cancelCall();
	}
	
	private void buildNextChunk() {
		buffer = null;
		
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(BOUNDARY).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"" + formFieldName + "\"; filename=\"" 
				+ getUploadFileName() + "\"\r\n");
		sb.append("Content-Type: application/octet-stream\r\n");
		sb.append("\r\n");
		
		byte[] prefix = null;
		try {
			// Encoded as UTF-8, so a non-ASCII field or file name still gives valid bytes.
			prefix = sb.toString().getBytes("UTF-8");
		} catch (Exception e) {
			LOG.E("Upload", "Encoding error 1");
			return;
		}
		final int prefixLen = prefix.length;
		
		int chunkSize = 0;
		// With uploadPhase 0, the body holds the entire file. Example: a 3000-byte file gives
		// chunkSize 3000, read from offset 0 × 1024 = 0 on the first call.
		if (uploadPhase == 0) {
			chunkSize = fileSize;
		} else if (uploadPhase == chunksSent + 1) {
			chunkSize = lastChunkSize;
		} else {
			chunkSize = CHUNK_SIZE;
		}
		
		// Sized exactly for header, file bytes and closing boundary. BOUNDARY_END is ASCII, so its
		// length in chars equals its UTF-8 byte count.
		buffer = new byte[prefixLen + chunkSize + BOUNDARY_END.length()];
		System.arraycopy(prefix, 0, buffer, 0, prefix.length);
		
		int pos = prefix.length;
		// The read offset advances by CHUNK_SIZE per body already built, because chunksSent counts
		// those bodies.
		if (!FILE.readData(filePath, chunksSent * CHUNK_SIZE, chunkSize, buffer, pos)) {
			buffer = null;
			return;
		}
		pos += chunkSize;
		chunksSent++;
		
		byte[] suffix;
		try {
			suffix = BOUNDARY_END.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			buffer = null;
			LOG.E("Upload", "Encoding error 2");
			return;
		}
		
		System.arraycopy(suffix, 0, buffer, pos, suffix.length);
	}
	
	/**
	 * A file without an extension is sent with ".jpg" appended, for example "config" becomes
	 * "config.jpg".
	 */
	private String getUploadFileName() {
		String name = FILE.getName(filePath);
		if (StringUtil.isEmpty(FILE.getExt(filePath))) {
			name += ".jpg";
		}
		
		return name;
	}
}
