/*
 * Resolves a set of URLs to local files in the cache directory, downloading any not yet cached. It
 * reports a URL-to-path map once every URL has an entry.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import java.util.HashSet;
import java.util.Map;

public class ResourceLoader {

	public static void loadResources(Context mContext, ResourceCallback callback, HashSet<String> urls) {
		// A null or empty set calls back at once with null rather than an empty map.
		if (urls == null || urls.isEmpty()) {
			if (callback != null) {
				callback.onResourcesLoaded(null);
			}
			return;
		}

		final ArrayMap<String, String> resources = new ArrayMap<String, String>();
		final int size = urls.size();
		loop:
		for (final String url : urls) {
			// The file name is the MD5 of the raw URL, so the same URL always maps to the same
			// cached file. The download itself uses the URL with extra parameters appended.
			final String path = PATH.getCacheDir() + MD5.getMD5(url);
			if (FILE.isExist(path)) {
				// 已下载
				synchronized (ResourceLoader.class) {
					resources.put(url, path); // 放入资源表中
					// The class lock guards the map shared by this loop and the download
					// listeners. The callback runs on whichever thread adds the last entry, and is
					// never called if some download does not report event 7.
					if (resources.size() == size) {
						// 所有资源已下载完成
						if (callback != null) {
							callback.onResourcesLoaded(resources);
						}
					}
				}
				continue loop;
			}
			// 没下载，开始下载
			HttpChannel channel = new HttpChannel();
			channel.setListener(new HttpChannelListener() {
				@Override
				public void onHttpEvent(HttpRequestTask mTask, int event, Object obj) {
					// 7: 文件下载完成
					if (event == 7) {
						synchronized (ResourceLoader.class) {
							resources.put(url, path); // 放入资源表中
							if (resources.size() == size) {
								// 所有资源已下载完成
								if (callback != null) {
									callback.onResourcesLoaded(resources);
								}
							}
						}
					}
				}
			});
			channel.downloadFile(URL.appendURLParam(url), path);
		}
	}

	public interface ResourceCallback {
		/**
		 * 资源加载完成
		 *
		 * @param resources 资源列表。格式为 < 源URL， 本地路径 >
		 */
		public void onResourcesLoaded(Map<String, String> resources);
	}
}
