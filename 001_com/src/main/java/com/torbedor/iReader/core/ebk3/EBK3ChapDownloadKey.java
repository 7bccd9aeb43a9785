/*
 * Fetches the key data of an EBK3 book in packs and unpacks the chapter files they hold into the
 * chapter directory. startKeyDownload records a ChapKeyInfo in chapKeys and asks the server for
 * key details. onKeyResponse checks the reply and starts the first pack through ChapKeyDownload.
 * Each finished pack is unzipped and the ChapKeyInfo's nextChapIndex and maxChapIndex are moved
 * on. The next pack is then requested until an end marker or the last chapter is reached, with the
 * listener told after each unpacked pack. cancelKey and the failure paths drop the key from
 * chapKeys.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class EBK3ChapDownloadKey {
	private static EBK3ChapDownloadKey instance;
	private HttpChannel httpChannel;
	private ChapKeyDownload chapKeyDownload;
	private EBK3ChapKeyListener listener;
	/**
	 * Names of keys whose pack unzipped at least once; this class only adds to it, so
	 * isKeyFinished stays true after cancelKey.
	 */
	private ArrayList<String> finishedKeys = new ArrayList<String>();

	private EBK3ChapDownloadKey() {
	}

	public static EBK3ChapDownloadKey getInstance() {
		if (instance == null) {
			synchronized (EBK3ChapDownloadKey.class) {
				instance = new EBK3ChapDownloadKey();
			}
			return instance;
		}
		return instance;
	}

	/**
	 * Keys in progress by name; startKeyDownload clears it before adding, and hasKey checks it to
	 * refuse a second start of the same key.
	 */
	public LinkedHashMap<String, ChapKeyInfo> chapKeys = new LinkedHashMap<String, ChapKeyInfo>();

	public synchronized void setListener(EBK3ChapKeyListener listener) {
		this.listener = listener;
	}

	public synchronized void startKeyDownload(int bookId, int startChapIndex,
			String key, int chapCount) {
		if (hasKey(key)) {
			APP.showToast(AppStrings.keyDownloading);
			return;
		}
		// Stops any running request or pack download, then empties chapKeys so only the new key is
		// tracked.
		cancelKey(key);
		chapKeys.clear();
		ChapKeyInfo keyInfo = createKey(bookId, key, startChapIndex, 0, 0, "");
		httpChannel = new HttpChannel();
		// The request callback and the dialog's cancel listener get the same ChapKeyInfo.
		httpChannel.setOnHttpEventListener(new ChapKeyRequestCallback(this, keyInfo));
		// 显示下载密钥
		APP.showProgressDialog(AppStrings.keyDownloadProgress,
				new ChapKeyCancelListener(this, keyInfo), key);
		httpChannel.getUrlString(URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD
				+ keyInfo.bookId));
	}

	public synchronized void cancelKey(String key) {
		if (httpChannel != null)
			httpChannel.cancel();
		if (chapKeyDownload != null) {
			chapKeyDownload.cancel();
		}
		chapKeys.remove(key);
		if (chapKeyDownload != null) {
			chapKeyDownload.cancel();
		}
	}

	public boolean hasKey(String key) {
		return chapKeys.containsKey(key);
	}

	public boolean isKeyFinished(String key) {
		return finishedKeys.contains(key);
	}

	/**
	 * key下载响应执行下载
	 * 
	 * @param response
	 * @param keyInfo
	 */
	final void onKeyResponse(String response, ChapKeyInfo keyInfo) {
		// Expected reply:
		// {"code",…,"body":{"maxChapId","type","downUrl","assetInfo","fileName","downloadCount"}}.
		// A missing required field or a missing body throws, and all such errors end in the catch
		// below.
		APP.hideProgressDialog();
		JSONObject rootObject = null;
		try {
			rootObject = new JSONObject(response);
			int code = rootObject.getInt("code");
			String msg = rootObject.optString("msg", "");
			JSONObject bodyObject = rootObject.optJSONObject("body");
			int maxChapIndex = bodyObject.optInt("maxChapId", 0);
			int hasKey = bodyObject.getInt("type");
			String downloadUrl = bodyObject.getString("downUrl");
			String sigin = bodyObject.getString("assetInfo");
			String key = bodyObject.getString("fileName");
			int keylenth = 0;

			keylenth = bodyObject.optInt("downloadCount", 0);
			keyInfo.maxChapIndex = maxChapIndex;
			keyInfo.downloadUrl = downloadUrl;
			keyInfo.downloadCount = keylenth;
			// A pack is fetched only for code 0, a nonzero type, and a start chapter below
			// maxChapId; any other reply is thrown into the failure path, which drops the key and
			// shows a toast.
			if (code == 0 && keyInfo.startChapIndex < keyInfo.maxChapIndex && hasKey != 0) { // 有key就下载章节
				downloadKeyPack(keyInfo);
			} else {
				throw new Exception();
			}
		} catch (Exception e) {
			chapKeys.remove(keyInfo.keyName);
			APP.showToast(AppStrings.keyDownloadFailed);
		}
	}

	private void downloadKeyPack(ChapKeyInfo keyInfo) {
		chapKeyDownload = new ChapKeyDownload(keyInfo);
		// Book 123 uses "<cache dir>123.pack"; a leftover pack is deleted first.
		String packpath = PATH.getCacheDir() + keyInfo.bookId + ".pack";
		FILE.delete(packpath);
		// The server is told where to resume: with nextChapIndex 5 the URL gets "&startChapID=5".
		String path = keyInfo.downloadUrl + "&startChapID=" + keyInfo.nextChapIndex;
		chapKeyDownload.init(URL.appendURLParam(path), packpath, 0, true);
		chapKeyDownload.start();
	}

	/**
	 * 创建key
	 * 
	 * @param bookId
	 * @param keyName
	 * @param startChapIndex
	 * @param maxChapIndex
	 * @param lenth
	 * @param string
	 * @return
	 */
	private ChapKeyInfo createKey(int bookId, String keyName,
			int startChapIndex, int maxChapIndex, int lenth, String string) {
		ChapKeyInfo keyInfo = new ChapKeyInfo();
		keyInfo.bookId = bookId;
		keyInfo.keyName = keyName;
		keyInfo.downloadCount = lenth;
		keyInfo.downloadUrl = string;
		keyInfo.maxChapIndex = maxChapIndex;
		keyInfo.startChapIndex = startChapIndex;
		// nextChapIndex starts at the requested chapter and moves forward as packs are unzipped.
		keyInfo.nextChapIndex = startChapIndex;
		chapKeys.put(keyName, keyInfo);
		return keyInfo;
	}

	/**
	 * 下载key
	 */
	private class ChapKeyDownload extends Download {
		/**
		 * Set by cancel so onFinish stops the chain instead of requesting another pack.
		 */
		private boolean isCancel;
		private ChapKeyInfo mKey;
		/**
		 * Set by unzip when the pack holds an "end" entry or a chapter at or past maxChapIndex.
		 */
		private boolean isPackDownLoadEnd = false;

		protected ChapKeyDownload(ChapKeyInfo key) {
			mKey = key;
			isCancel = false;
		}

		@Override
		public void cancel(){
			isCancel = true;
			super.cancel();
		}

		@Override
		protected void onError() {
			super.onError();
			// A failed pack download drops the whole key.
			EBK3ChapDownloadKey.getInstance().cancelKey(mKey.keyName);
			APP.showToast(AppStrings.chapDownloadFailed);
		}

		@Override
		protected void onFinish() {
			// A failed unzip deletes the pack and fails the key; only an unzipped pack records it
			// in finishedKeys.
			boolean d = unzip(mDownloadInfo.filePathName, PATH.getChapDir(),
					mKey.bookId);
			if (!d) {
				FILE.delete(mDownloadInfo.filePathName);
				EBK3ChapDownloadKey.this.cancelKey(mKey.keyName);
				APP.showToast(AppStrings.chapDownloadFailed);
				return;
			}
			finishedKeys.add(mKey.keyName);
			if (isCancel) {
				EBK3ChapDownloadKey.this.cancelKey(mKey.keyName);
				return;
			}
			// 判断章节是否下载失败
			while (!Ebk3Book.isChapCacheStale(mKey.keyName, mKey.nextChapIndex - 1)) {
				mKey.nextChapIndex++;
			}
			// When the pack signalled the end or no chapters remain, the key is removed and the
			// listener gets true; otherwise it gets false and the next pack starts from the new
			// nextChapIndex.
			if (isPackDownLoadEnd || mKey.nextChapIndex >= mKey.maxChapIndex) {
				EBK3ChapDownloadKey.this.cancelKey(mKey.keyName);
				if (listener != null) {
					listener.onEventProgress(mKey, true);
				}
				return;
			}
			if (listener != null) {
				listener.onEventProgress(mKey, false);
			}
			downloadKeyPack(mKey);
		}

		/**
		 * 解压密钥
		 * 
		 * @param pack
		 * @param bookPath
		 * @return
		 */
		private boolean unzip(String pack, String bookPath, int bookID) {
			boolean result1 = false;
			boolean result2 = false;
			byte data[] = new byte[4096];
			// maxIndex tracks the highest chapter number seen, starting from nextChapIndex.
			int maxIndex = mKey.nextChapIndex;
			try {
				final File fin = new File(pack);
				FileInputStream fis = new FileInputStream(fin);
				ZipInputStream zin = new ZipInputStream(fis);
				ZipEntry entry;
				while ((entry = zin.getNextEntry()) != null) {
					File chapFile = null;
					String zipName = entry.getName();
					// An "end" entry only flags the last pack and writes nothing.
					if (zipName.equalsIgnoreCase("end")) {
						isPackDownLoadEnd = true;
						continue;
					}
					if (!bookPath.endsWith("/")) {
						bookPath = bookPath + File.separator;
					}
					// Entry names have the form "<bookId>_<chapter>.cap", so "123_7.cap" gives
					// book 123 and chapter 7; a name without "_" or ".cap" throws and fails the
					// whole unzip.
					String[] temp = zipName.split("_");
					int tempid = Integer.parseInt(temp[0]);
					String tempName = temp[1];
					int tempindex = Integer.parseInt(tempName.substring(0,
							tempName.indexOf(".cap")));
					if (!isPackDownLoadEnd) {
						if (tempindex >= mKey.maxChapIndex) {
							isPackDownLoadEnd = true;
						}
					}
					if (tempindex > maxIndex) {
						maxIndex = tempindex;
					}
					mKey.unzippedCount++;
					// Chapter numbers in the pack are one above the file index, so "123_7.cap" is
					// written to PATH.getChapPathName(123, 6).
					tempindex = tempindex - 1;
					String chapName = PATH.getChapPathName(tempid, tempindex);
					try {
						chapFile = new File(chapName);
						if (!entry.isDirectory()) {
							if (!chapFile.exists()) {
								chapFile.getParentFile().mkdirs();
							}
							chapFile.createNewFile();
							FileOutputStream fout = new FileOutputStream(
									chapFile);
							int count;
							while ((count = zin.read(data, 0, 4096)) != -1) {
								fout.write(data, 0, count);
							}
							fout.close();
						} else {
							if (!chapFile.exists()) {
								chapFile.mkdirs();
							}
						}
					} catch (IOException e) {
						// A write error deletes the partly written file and stops the loop with
						// result1 false.
						LOG.e(e);
						if (chapFile != null) {
							if (chapFile.exists()) {
								chapFile.delete();
							}
						}
						result1 = false;
						break;
					}
					// result1 turns true only after a chapter entry is handled, so a pack with no
					// chapter entries, even one holding just "end", counts as failed.
					result1 = true;
				}
				result2 = true;
				zin.close();
				fis.close();
			} catch (Exception e) {
				result2 = false;
				LOG.e(e);
			}
			// Runs even after a failure. Starting from nextChapIndex 5: if no entry went past 5,
			// maxChapIndex becomes 5 and onFinish ends the chain; if entries reached 9,
			// nextChapIndex becomes 9 and the next pack starts there.
			if (mKey.nextChapIndex == maxIndex) {
				mKey.maxChapIndex = maxIndex;
			} else {
				mKey.nextChapIndex = maxIndex;
			}
			// True only when every entry was written and the streams closed without an exception.
			return result1 & result2;
		}

	}
}
