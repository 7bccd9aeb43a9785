/*
 * Loads a cartoon's chapter list on its own thread. It first parses and reports the cached list
 * file. Then, when the request is forced or the cache could not be parsed, it downloads an update
 * into a temporary ".o" file beside the cache. The request asks the server for chapters after the
 * last cached id. A reply with a different version replaces the cache; a same-version reply is
 * merged with the cached chapters, rewritten as JSON and renamed over the cache file. The listener
 * receives 3 after the cache read, 1 when a download starts, 4 with the updated list and 2 on
 * failure. It must be set before start().
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 章节列表下载线程 首先读取本地列表文件，其次与服务器同步列表
 * 
 * 
 */
public class CartoonPaintListThread extends Thread {
	/** 本地地址 */
	private String localPath;
	/** 下载网络章节列表临时文件地址 */
	private String tempPath;
	/** 请求下载章节列表描述对象 */
	private PaintListRequest request;
	/** 网络请求 */
	private HttpChannel channel;
	/** 回调接口 */
	private CartoonPaintListListener listener;
	/** 读取本地章节列表后，保存本地的数据 */
	private ParserPaints paints;
	/**
	 * Copied from the cached list and stamped onto any downloaded list, so the rewritten cache
	 * keeps it.
	 */
	private long timeStamp;

	public CartoonPaintListThread(PaintListRequest req) {
		super("---CartoonPaintListThread---");
		this.localPath = PATH.getPaintListPath(req.path);
		this.tempPath = this.localPath + ".o";
		this.request = req;
	}

	public void setListener(CartoonPaintListListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			String paintList = CartoonUtils.readFileToString(localPath);
			paints = CartoonUtils.parsePaints(paintList);
			// An empty list is treated like a corrupt one and the cache file is deleted. paints
			// still holds the empty object, though, so no download follows unless the request is
			// forced.
			if (paints == null || paints.getSize() == 0) {
				throw new NullPointerException("--List is NUll--");
			} else {
				timeStamp = paints.timeStamp;
				listener.onPaintListResult(3, paints, "");
			}
		} catch (Exception e) {
			LOG.e(e);
			FILE.deleteFileSafe(new File(localPath));
		} finally {
			// Runs after both success and failure. A download happens when forced, or when parsing
			// produced no list at all.
			if (request.isForceUpdate) {
				requestList();
			} else if (paints == null) {
				requestList();
			}
		}
	}

	private void requestList() {
		// Code 1 is reported before the download starts, carrying the cached list when one exists.
		if (paints == null) {
			listener.onPaintListResult(1, null, "");
		} else {
			listener.onPaintListResult(1, paints, "");
		}
		FILE.deleteFileSafe(new File(tempPath));
		// Cancels a download still in flight before the temp file is reused.
		if (channel != null) {
			channel.cancel();
		}
		FILE.delete(tempPath);
		channel = new HttpChannel();
		channel.setListener(new HttpChannelListener() {
			@Override
			public void onHttpEvent(HttpRequestTask task, int event, Object obj) {
				switch (event) {
				case 7:
					if (FILE.isExist(tempPath)) {
						handleDownloadedList(tempPath);
						return;
					}
					// no downloaded file: report the failure like event 0
				case 0:
					if (!request.isSilent) {
						listener.onPaintListResult(2, paints, "");
					}
					break;
				default:
					break;
				}

			}
		});
		// buildListUrl reads paints at this moment, so the sid and version reflect the cache
		// loaded in run().
		channel.download(buildListUrl(paints), tempPath);
	}

	/**
	 * 构建章节更新请求URL
	 */
	private String buildListUrl(ParserPaints paints) {
		StringBuilder sb = new StringBuilder(URL.URL_CARTOON_CHAPLIST_UPDATE);
		List<CartoonPaint> lists = paints == null ? null : paints.getPaints();
		int mVersion = paints == null ? 0 : paints.mVersion;
		// Example: cached chapters ending with id 57 give sid=58. With no cache, sid=1 and vs=0
		// ask for the full list.
		int sid = 1;
		if (lists != null && lists.size() > 0) {
			sid = lists.get(lists.size() - 1).mPaintId + 1;
		}
		sb.append("&bid=").append(request.path).append("&sid=").append(sid).append("&vs=").append(mVersion);
		if (request.isRefresh) {
			sb.append("&timestamp=").append(DATE.getFixedTimeStamp());
		}
		return URL.appendURLParam(sb.toString());
	}

	/**
	 * 处理下载的列表文件，解析并缓存到本地
	 * 
	 * @param fullPath
	 *            文件地址
	 */
	private void handleDownloadedList(String fullPath) {
		// With no cache, the version is 0, so any non-zero downloaded version takes the replace
		// branch.
		int version = paints == null ? 0 : paints.mVersion;
		try {
			String tempList = CartoonUtils.readFileToString(fullPath);
			ParserPaints tempPaints = CartoonUtils.parsePaints(tempList);
			if (tempPaints == null) {
				throw new NullPointerException("--List is Null--");
			}
			tempPaints.timeStamp = timeStamp;
			if (version != tempPaints.mVersion) {
				// A differing version means the downloaded file is used as is and renamed over the
				// cache.
				FILE.rename(fullPath, localPath);
				listener.onPaintListResult(4, tempPaints, "");
			} else {
				List<CartoonPaint> paintList = paints == null ? null : paints.getPaints();
				if (paintList != null && !paintList.isEmpty()) {
					// The cached chapters are passed to add at index 0, and the merged list is
					// then serialized back over the temp file.
					tempPaints.add(0, paintList);
				}
				String json = toJson(tempPaints);
				FILE.writeFile(json.getBytes("UTF-8"), fullPath);
				FILE.rename(fullPath, localPath);
				listener.onPaintListResult(4, tempPaints, "");
			}
		} catch (Exception e) {
			LOG.e(e);
			// On failure the temp file is removed and the existing cache file is left unchanged.
			FILE.deleteFileSafe(new File(tempPath));
			if (!request.isSilent) {
				listener.onPaintListResult(2, paints, "");
			}
		}
	}

	/**
	 * Produces an object with "attr" (book fields, version and timestamp), "chapters" (id, name
	 * and size per chapter) and "freecp" (ids of free chapters, in list order). Throws
	 * JSONException from JSONObject.put.
	 */
	public static String toJson(ParserPaints list) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		JSONObject attrObject = new JSONObject();
		JSONArray freeJsonArray = new JSONArray();
		JSONArray chaptersJsonArray = new JSONArray();
		attrObject.put("bookId", list.mCartoonId);
		attrObject.put("totalcp", list.mCartoonTotalPaint);
		attrObject.put("author", list.mCartoonAuthor);
		attrObject.put("cs", list.mCartoonStatus);
		attrObject.put("version", list.mVersion);
		attrObject.put("bookName", list.mCartoonName);
		attrObject.put("timestamp", list.timeStamp);

		for (int i = 0; i < list.getPaints().size(); i++) {
			CartoonPaint cartoonPaint = list.getPaints().get(i);
			JSONObject chapter = new JSONObject();
			chapter.put("id", cartoonPaint.mPaintId);
			chapter.put("chapterName", cartoonPaint.mPaintName);
			chapter.put("size", cartoonPaint.mPaintSize);
			if (cartoonPaint.isFree) {
				freeJsonArray.put(cartoonPaint.mPaintId);
			}
			chaptersJsonArray.put(chapter);
		}
		jsonObject.put("attr", attrObject);
		jsonObject.put("freecp", freeJsonArray);
		jsonObject.put("chapters", chaptersJsonArray);
		return jsonObject.toString();
	}

	public static class PaintListRequest {
		/** 是否强制刷新 */
		public boolean isForceUpdate;
		/** 本本静默更新，不回调 */
		public boolean isSilent;
		/** 本次请求添加timestamp参数 */
		public boolean isRefresh;
		/** 书籍保存路径 */
		public String path;

		/**
		 * The refresh flag defaults to false, so no timestamp parameter is added to the URL.
		 */
		public PaintListRequest(boolean isForceUpdate, boolean isSilent, String path) {
			this(isForceUpdate, isSilent, false, path);
		}

		public PaintListRequest(boolean isForceUpdate, boolean isSilent, boolean isRefresh, String path) {
			super();
			this.isForceUpdate = isForceUpdate;
			this.isSilent = isSilent;
			this.isRefresh = isRefresh;
			this.path = path;
		}
	}
}
