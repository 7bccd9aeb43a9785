/*
 * IOException carrying an integer error code, which is -1 unless a constructor sets it, plus an
 * optional originalCause held in its own field. That cause is not passed to the superclass, so
 * getCause does not return it.
 */
package com.torbedor.net;

import com.android.internal.util.Predicate;

import java.io.IOException;

class NetException extends IOException {

	private int errorCode = -1;

	public Throwable getOriginalCause() {
		return originalCause;
	}

	private Throwable originalCause;

	public NetException() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public NetException(int code) {
		this.errorCode = code;
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public NetException(String msg, int code) {
		super(msg);
		this.errorCode = code;
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public NetException(String msg) {
		super(msg);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * No message is set, so getMessage returns null for this form.
	 */
	public NetException(int code, Throwable origin) {
		this.errorCode = code;
		this.originalCause = origin;
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public int getErrorCode() {
		return errorCode;
	}

}
