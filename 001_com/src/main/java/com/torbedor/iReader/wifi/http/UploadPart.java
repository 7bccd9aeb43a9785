/*
 * Describes a part by its field name, form-field flag, content type and file name, all fixed at
 * construction. headers, file and extension are set afterwards by the code that handles the
 * upload. close deletes the file only when one was set and exists, so it can be called on any
 * part.
 */
package com.torbedor.iReader.wifi.http;

import java.io.File;

/**
 * One part of a multipart upload, and the file that its content was written to.
 */
public class UploadPart {
	private final String fieldName;
	private final boolean formField;
	private final String contentType;
	private final String fileName;
	/**
	 * Not final, and null until setHeaders is called.
	 */
	private FileItemHeaders headers;
	/** The file the content is written to (set by the upload handler). */
	public File file;
	/** The extension of the uploaded file's name, with its dot. */
	public String extension;

	public UploadPart(String fieldName, boolean formField, String contentType, String fileName) {
		this.fieldName = fieldName;
		this.formField = formField;
		this.contentType = contentType;
		this.fileName = fileName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean isFormField() {
		return formField;
	}

	public String getContentType() {
		return contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public FileItemHeaders getHeaders() {
		return headers;
	}

	public void setHeaders(FileItemHeaders headers) {
		this.headers = headers;
	}

	/** Drops the part's file when the upload failed. */
	public void close() {
		if (file != null && file.exists()) {
			file.delete();
		}
	}
}
