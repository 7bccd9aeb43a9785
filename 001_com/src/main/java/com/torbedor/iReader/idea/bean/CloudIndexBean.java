/*
 * Subclass of BookHighLight with no members of its own, so it carries exactly BookHighLight's
 * state.
 */
package com.torbedor.iReader.idea.bean;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.runtime.BookHighLight;

public class CloudIndexBean extends BookHighLight {
	public CloudIndexBean() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
}
