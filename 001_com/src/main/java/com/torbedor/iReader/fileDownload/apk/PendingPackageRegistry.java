/*
 * Keeps an in-memory, synchronized map of package names seen in install broadcasts. ApkReceiver
 * marks a name on install and clears it on removal, and isPending reports whether a name is still
 * marked.
 */
package com.torbedor.iReader.fileDownload.apk;

import com.torbedor.iReader.tools.StringUtil;

import java.util.LinkedHashMap;

public class PendingPackageRegistry {

	private static final boolean ENABLED = true;

	/**
	 * 记录安装广播中收到的包名
	 */
	private static final LinkedHashMap<String, Integer> pendingPackages = new LinkedHashMap<String, Integer>();

	public static final synchronized void markPending(String packageName) {
		if (!ENABLED || StringUtil.isEmpty(packageName)) return;
		// Every mark stores 6 and isPending accepts only that value, so a repeated install just
		// overwrites the same entry.
		pendingPackages.put(packageName, 6);
	}

	public static final synchronized void unmarkPending(String packageName) {
		if (!ENABLED || StringUtil.isEmpty(packageName)) return;
		if (pendingPackages.containsKey(packageName)) {
			pendingPackages.remove(packageName);
		}
	}

	public static final synchronized boolean isPending(String packageName) {
		if (!ENABLED || StringUtil.isEmpty(packageName)) return false;
		if (pendingPackages.containsKey(packageName)) {
			Integer mark = pendingPackages.get(packageName);
			if (mark == 6) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
}
