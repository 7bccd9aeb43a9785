/*
 * Callback for a resend request, with SendBy choosing phone or sms.
 */
package com.torbedor.iReader.account.Login.ui;

public interface OnUiResendListener {

	public static enum SendBy {
		phone, sms
	}

	public void onResend(SendBy sendBy);
}
