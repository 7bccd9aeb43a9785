/*
 * hash creates an RSA KeyFactory and a SHA1WithRSA Signature and passes them, with the UTF-8 bytes
 * of data, to JNISecurity.hash. It returns the result as Base64. Any Throwable, including one from
 * a null data argument, is logged and gives null.
 */
package com.torbedor.iReader.JNI.runtime;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.util.JNISecurity;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;

import java.security.KeyFactory;
import java.security.Signature;

public class Security {
	static final String SIGN_ALGORITHMS = "SHA1WithRSA";

	public static final String ALGORITHM = "RSA";

	public Security() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * 哈希数据
	 */
	public static String hash(String data) {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
			Signature sigFunc = Signature.getInstance(SIGN_ALGORITHMS);
			byte[] src = JNISecurity.hash(sigFunc, keyFactory, data.getBytes("utf-8"));
			return BASE64.encode(src);
		} catch (Throwable e) {
			LOG.e(e);
		}
		return null;
	}
}
