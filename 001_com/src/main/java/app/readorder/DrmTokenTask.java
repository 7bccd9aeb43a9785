/*
 * Gets the DRM token for one chapter or for a whole book, stores it on disk, and later reads it
 * back as bytes. The DownloadInfo constructor first downloads a missing chapter file and asks for
 * the token only after that succeeds, unless skipDrm is set; the other constructor goes straight
 * to requestToken. requestToken posts signed parameters that also carry the msgtype and vipCode
 * saved from an earlier token. The reply is parsed and written by writeDrmFile, and the task ends
 * through succeed or the overridden fail, which reports a DrmResultInfo. A static map of lock
 * objects, one per book and chapter, keeps writes here and in DrmPackTokenTask from overlapping
 * reads in getDrmToken.
 */
package app.readorder;

import android.support.v4.util.ArrayMap;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.drm.DrmFilePath;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.StatisticsHttpRequest;
import com.torbedor.net.ZyeidCallback;

import java.io.File;
import java.util.Map;

import observer.Observable2;
import observer.Observer2;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DrmTokenTask extends SerializedEpubTask {
	private static final String tokenKey = "token";
	/**
	 * Maps "bookId_chapterId" to its lock object and is guarded by synchronizing on the map
	 * itself; entries go away only through clearLocks.
	 */
	private static ArrayMap<String, Object> locks = new ArrayMap<String, Object>();
	protected int bookId;
	/**
	 * A value of -9527 makes the task cover the whole book; see hasChapterId.
	 */
	private int chapterId;
	/**
	 * status, errorCode, errorMessage and msgType are copied into the DrmResultInfo that fail
	 * reports.
	 */
	protected int status;
	private int errorCode;
	private String errorMessage;
	private int msgType;
	protected String vipCode;
	private SerializedEpubDownloadTask downloadTask;
	private StatisticsHttpRequest request;
	private boolean useMsgType;
	/**
	 * Only the three-argument constructor sets this to true and nothing resets it. So DownloadInfo
	 * tasks reuse an existing chapter token file, while three-argument tasks always ask the
	 * server.
	 */
	private boolean firstRequest;
	private String chapterPath;

	public DrmTokenTask(DownloadInfo drmInfo) {
		super();
		bookId = drmInfo.bookId;
		chapterId = drmInfo.chapterId;
		chapterPath = PATH.getSerializedEpubChapPathName(bookId, chapterId);
		// When the chapter file already exists, no download task is made and setRunning goes
		// straight to requestToken.
		if (!FILE.isExist(chapterPath)) {
			try {
				// An exception here is swallowed and leaves downloadTask null, so setRunning then
				// asks for a token without downloading.
				downloadTask = new SerializedEpubDownloadTask(bookId, drmInfo.downloadUrl, chapterPath, true, "epub");
				downloadTask.addObserver(new Observer2() {
					{
						if (Boolean.FALSE) {
							System.out.println(Predicate.class);
						}
					}

					@Override
					public void update(Observable2 obs, boolean result, Object error) {
						if (result) {
							if (!drmInfo.skipDrm) {
								// With skipDrm the task succeeds as soon as the file is
								// downloaded, with no token request.
								requestToken();
							} else {
								succeed();
							}
						} else {
							// Download errors go through failWithReason, so observers get a JSON
							// reason rather than a DrmResultInfo.
							failWithReason(error);
						}
					}
				});
			} catch (Exception e) {
			}
		}
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public DrmTokenTask(int bookId, int chapterId, boolean useMsgType) {
		super();
		this.bookId = bookId;
		this.chapterId = chapterId;
		this.useMsgType = useMsgType;
		this.firstRequest = true;

		BaseAccountLogin.checkLoginState();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public String taskKey() {
		return "DrmTokenTask_" + bookId + "_" + chapterId;
	}

	@Override
	protected int getBookId() {
		return bookId;
	}

	@Override
	public void setRunning() {
		super.setRunning();
		if (Device.getNetType() == -1) {
			// Unlike the other failures, this one reports through failWithReason with a fixed
			// reason string.
			failWithReason("HTTP.NET_TYPE_INVALID");
			return;
		}
		if (downloadTask != null) {
			downloadTask.setRunning();
		} else {
			requestToken();
		}
	}

	private void requestToken() {
		// on a repeated request an existing chapter token file counts as done
		if (hasChapterId() && !firstRequest) {
			String filePath = DrmFilePath.getEpubZyesnextFile(bookId, chapterId);
			if (FILE.isExist(filePath)) {
				succeed();
				return;
			}
		}

		// buildParams makes the same choice, adding chapterId only when this picks the chapter
		// URL.
		String url = hasChapterId() ? URL.URL_DRM_CHAP_TOKEN_DOWNLOAD : URL.URL_DRM_TOKEN_DOWNLOAD;
		Map<String, String> params = buildParams();
		request = new StatisticsHttpRequest(new ZyeidCallback() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onHttpEvent(int what, Object obj) {
				switch (what) {
				case 0: // request failed
					LOG.E("DRM", obj == null ? "" : (String) obj);
					errorCode = -9527;
					errorMessage = obj == null ? null : (String) obj;
					fail();
					break;
				case 5: // response received
					// A token file that appears while the request is in flight, such as one
					// written by DrmPackTokenTask, makes the task succeed without parsing the
					// reply.
					if (hasChapterId() && !firstRequest) {
						String filePath = DrmFilePath.getEpubZyesnextFile(bookId, chapterId);
						if (FILE.isExist(filePath)) {
							succeed();
							break;
						}
					}
					// parseResponse returns true on failure, the reverse of DrmPackTokenTask's.
					boolean fail = parseResponse((String) obj);
					if (fail) {
						fail();
					} else {
						succeed();
					}
					break;
				}
			}
		});
		request.postFormByChannel(URL.appendURLParamNoSign(url), params);
	}

	@Override
	protected void fail() {
		markFinished();
		// Fields that the failing path never reached keep their earlier or default values in the
		// report.
		finish(false, new DrmResultInfo(errorCode, errorMessage, bookId, chapterId, msgType, status));
	}

	// 两个接口一个单章节token下载
	// sign=122sdd&bookId=12345&chapterId=1234&devId=&usrName=&
	// 另一个是全本下载
	// sign=122sdd&bookId=12345&devId=&usrName=
	private final String msgTypeKey = "msgtype";
	private final String vipCodeKey = "vipCode";
	private final String bookIdKey = "bookId";
	private final String devIdKey = "devId";
	private final String userNameKey = "usrName";
	private final String chapterIdKey = "chapterId";
	private final String typeKey = "type";
	private final String fidKey = "fid";
	private final String vipCodeParamKey = "vipCode";

	private final Map<String, String> buildParams() {
		ArrayMap<String, String> params = new ArrayMap<String, String>();
		params.put(bookIdKey, String.valueOf(bookId));
		if (hasChapterId()) {
			params.put(chapterIdKey, String.valueOf(chapterId));
		}
		params.put(devIdKey, Util.urlEncode(DeviceInfor.getDeviceId()));
		params.put(userNameKey, Account.getInstance().getUserName());
		BaseAccountLogin.signParams(params);
		// This must run before type and vipCode are read below, because it reloads both from the
		// last saved token file.
		loadMsgTypeAndVipCode();
		// Without useMsgType the type sent is always 0; a saved msgtype of 2 still sends "0".
		params.put(typeKey, String.valueOf(useMsgType ? msgType : 0));
		params.put(fidKey, String.valueOf(76));
		// loadMsgTypeAndVipCode leaves vipCode unchanged when no file exists, so a null vipCode is
		// simply not sent.
		if(!StringUtil.isEmptyNull(vipCode)){
			params.put(vipCodeParamKey, vipCode);
		}
		return params;
	}

	private boolean hasChapterId() {
		return -9527 != chapterId;
	}

	private boolean parseResponse(String json) {
		boolean fail = true;
		try {
			JSONObject jsonObj = new JSONObject(json);
			errorCode = jsonObj.optInt("code");
			if (errorCode == 0) {
				JSONObject subObject = jsonObj.optJSONObject("body");
				String token = "";
				String vipCode = "";
				int type = 0;
				if (hasChapterId()) {
					// Only body's first key is read.
					// {"body":{"x_7":{"token":"t","type":1,"vipCode":"v"}}} yields t, 1 and v,
					// while an empty body leaves token "" and fails with the empty-token message.
					if (subObject.keys() != null && subObject.keys().hasNext()) {
						String key = subObject.keys().next();
						subObject = (JSONObject) subObject.opt(key);
						token = subObject.optString("token");
						type = subObject.optInt("type");
						vipCode = subObject.optString("vipCode");
					}
				} else {
					// For the whole book only the token comes from body; type and vipCode are read
					// from the top level of the reply.
					token = subObject.optString("token");
					type = jsonObj.optInt("type");
					vipCode = jsonObj.optString("vipCode");
				}

				if (StringUtil.isEmptyNull(token)) {
					errorMessage = "on parseDRMTokenType:: STR.isEmptyNull(token)=true";
				} else if (writeDrmFile(token, type, vipCode)) {
					fail = false;
				} else {
					errorMessage = "on parseDRMTokenType:: writeDrmFile fail ; " + Util.testWriteFile() + " ; token="
							+ token + " ; mErrorMessage=" + errorMessage;
				}
			} else {
				// The server's status and msg are kept for the DrmResultInfo.
				status = jsonObj.optInt("status");
				errorMessage = jsonObj.optString("msg");
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "on parseDRMTokenType catch::" + e.getMessage() + " ; json=" + json;
			// The message embeds the whole reply, so it is cut to 1000 characters.
			if (errorMessage.length() > 1000) {
				errorMessage = errorMessage.substring(0, 1000);
			}
		}

		return fail;
	}

	public static Object getLock(int bookId, int chapterId) {
		// Chapter 0 gets a lock. A negative chapter id, including -9527, or a book id of 0 or
		// below gets null, and callers then skip their file access.
		if (bookId <= 0 || chapterId < 0) {
			return null;
		}

		// Book 12345, chapter 7 gives "12345_7", and that key returns the same object until
		// clearLocks runs.
		String key = bookId + "_" + chapterId;
		synchronized (locks) {
			Object lock = locks.get(key);
			if (lock == null) {
				lock = new Object();
				locks.put(key, lock);
			}
			return lock;
		}
	}

	public static void clearLocks() {
		synchronized (locks) {
			locks.clear();
		}
	}

	private boolean writeDrmFile(String token, int msgtype, String vipCode) {
		try {
			boolean hasChapterId = hasChapterId();
			String filePath = "";
			// The whole-book case writes two files: the JSON at path and the decoded token bytes
			// at this filePath.
			if (!hasChapterId) {
				filePath = DrmFilePath.getZyesnFile(bookId);
			}
			
			String error = "";
			JSONObject jsonObj = new JSONObject();
			jsonObj.putOpt(tokenKey, (Object) token);
			jsonObj.putOpt(msgTypeKey, msgtype);
			jsonObj.putOpt(vipCodeKey, vipCode);

			String path;
			if (hasChapterId) {
				path = DrmFilePath.getEpubZyesnextFile(bookId, chapterId);
			} else {
				path = DrmFilePath.getZyesnextFile(bookId);
			}
			if (hasChapterId) {
				ensureDir(path);
				Object tLock = DrmTokenTask.getLock(bookId, chapterId);
				if (tLock != null) {
					synchronized (tLock) {
						// The lock keeps getDrmToken from reading the file while it is half
						// written.
						error = FILE.writeFileReturnError(jsonObj.toString().getBytes(), path);
					}
				}
			} else {
				// This JSON write is not checked; only the write of the token bytes decides the
				// result.
				FILE.writeFile(jsonObj.toString().getBytes(), path);
				error = FILE.writeFileReturnError(BASE64.decode(token), filePath);
			}

			if (StringUtil.isEmptyNull(error)) {
				return true;
			} else {
				errorMessage = "writeFileReturnError=" + error;
				return false;
			}
		} catch (Exception e) {
			if (e != null) {
				CrashHandler.throwCustomCrash(e);
				LOG.e(e);
			}
			LOG.E("DRM", "writeDrmFile");
			errorMessage = "writeDrmFile=" + e.getMessage();
			return false;
		}
	}

	private void ensureDir(String path) {
		// Keeps everything before the last separator, so "a/b/c.json" gives "a/b".
		path = path.substring(0, path.lastIndexOf(File.separator));
		FILE.createDir(path);
	}

	/**
	 * 加载msgtype和vipCode
	 */
	private void loadMsgTypeAndVipCode() {
		// A missing or unreadable file leaves the type at 0; vipCode is not reset and keeps any
		// earlier value.
		msgType = 0;
		String path;
		if (hasChapterId()) {
			path = DrmFilePath.getEpubZyesnextFile(bookId, chapterId);
		} else {
			path = DrmFilePath.getZyesnextFile(bookId);
		}

		if (FILE.isExist(path)) {
			String json = FILE.read(path);
			try {
				JSONObject jsonObj = (JSONObject) (new JSONTokener(json)).nextValue();
				msgType = jsonObj.optInt(msgTypeKey);
				vipCode = jsonObj.optString(vipCodeKey);
			} catch (Exception e) {
				LOG.E("DRM", "getDrmMsgTypeAndVipCode");
			}
		}
	}

	/**
	 * Returns the token bytes for one chapter, or null when none are found, including when getLock
	 * returns null. A non-null sbuilder collects a trace of each step.
	 */
	public static byte[] getDrmToken(int bookId, int chapterId, StringBuilder sbuilder) {
		if (sbuilder != null) {
			sbuilder.append("getDrmToken");
			sbuilder.append(",time=");
			sbuilder.append(Util.getTimeFormatStr(System.currentTimeMillis(), "yyyyMMdd HH:mm:ss SSS"));
			sbuilder.append(",bookId=");
			sbuilder.append(bookId);
			sbuilder.append(",chapterId=");
			sbuilder.append(chapterId);
		}

		byte[] ret = null;
		Object tlock = getLock(bookId, chapterId);
		if (tlock != null) {
			synchronized (tlock) {
				String path = DrmFilePath.getEpubZyesnextFile(bookId, chapterId);
				if (FILE.isExist(path)) {
					String json = FILE.read(path);
					try {
						JSONObject jsonObj = (JSONObject) (new JSONTokener(json)).nextValue();
						String token = jsonObj.optString(tokenKey);
						if (sbuilder != null) {
							sbuilder.append(",drmExpandToken=");
							sbuilder.append(token);
						}
						// The JSON holds the token as Base64 text, and its decoded bytes are
						// returned.
						if (!StringUtil.isEmptyNull(token)) {
							ret = BASE64.decode(token);
						}
					} catch (Exception e) {
						if (sbuilder != null) {
							sbuilder.append(",Exception=");
							sbuilder.append(e.getMessage());
							sbuilder.append(", drm=");
							sbuilder.append(json.length() > 2000 ? json.substring(0, 2000) : json);
						}
					}
				}

				// Falls back to the raw bytes of the getEpubZyesnFile file when the JSON file is
				// missing, unreadable or holds no token.
				if (ret == null) {
					if (sbuilder != null) {
						sbuilder.append(",byteToken == null");
					}
					String epub = DrmFilePath.getEpubZyesnFile(bookId, chapterId);
					if (FILE.isExist(epub)) {
						ret = FILE.readToByte(epub);
						if (sbuilder != null) {
							sbuilder.append(",drmToken=");
							sbuilder.append(BASE64.encode(ret));
						}
					}
				}
			}
		}

		return ret;
	}

	@Override
	public void setFinished() {
		super.setFinished();

		if (downloadTask != null) {
			downloadTask.setFinished();
		}
		// A live request is also reported as failed, with errorCode -1 and a cancel message.
		// Clearing request afterwards keeps a second call from reporting it again.
		if (request != null) {
			request.cancelCall();
			errorCode = -1;
			errorMessage = "取消网络请求";
			fail();
			request = null;
		}
	}

	@Override
	public void setPaused() {
		super.setPaused();
		// Only the download is paused; a token request already sent keeps running.
		if (downloadTask != null) {
			downloadTask.setPaused();
		}
	}

	@Override
	public void resume() {
		super.resume();
		if (downloadTask != null) {
			downloadTask.resume();
		}
	}
}
