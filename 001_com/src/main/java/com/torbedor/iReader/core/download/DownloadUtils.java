/*
 * Declares a class with no fields or methods beyond its public constructor.
 */
package com.torbedor.iReader.core.download;

import com.android.internal.util.Predicate;

public final class DownloadUtils {
	
	public DownloadUtils() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
}
