/*
 * Fetches DRM tokens for several chapters of one book in one form POST and stores each chapter's
 * token as a small JSON file. setRunning builds the signed parameters and sends the request. The
 * HTTP callback passes the reply text to parseResponse, which walks the reply body and hands each
 * chapter entry to saveToken. Writes take the per-book, per-chapter lock objects from
 * DrmTokenTask.getLock. DrmTokenTask takes the same locks when it writes or reads those files, so
 * access to one chapter file never overlaps.
 */
package app.readorder;

import android.support.v4.util.ArrayMap;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.drm.DrmFilePath;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.StatisticsHttpRequest;
import com.torbedor.net.ZyeidCallback;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class DrmPackTokenTask extends SerializedEpubTask {
	protected int bookId;
	private StatisticsHttpRequest request;
	private String chapterIds;
	public DrmPackTokenTask(int bookId, String chapterIds) {
		super();
		this.bookId = bookId;
		this.chapterIds = chapterIds;
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	@Override
	public String taskKey() {
		// The chapter list is part of the key, so different chapter sets of one book are separate
		// tasks; book 12345 with "1,2,3" gives "DrmPackTokenTask_12345_DRM_1,2,3".
		return "DrmPackTokenTask_" + bookId + "_DRM_"+chapterIds;
	}
	
	@Override
	protected int getBookId() {
		return bookId;
	}
	
	@Override
	public void setRunning() {
		super.setRunning();
		// With a net type of -1 the task fails at once and no request object is made.
		if (Device.getNetType() == -1) {
			fail();
			return;
		}
		Map<String, String> params = buildParams();
		request = new StatisticsHttpRequest(new ZyeidCallback() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onHttpEvent(int what, Object obj) {
				// Only events 0 and 5 end the task; any other event code leaves it running.
				switch (what) {
				case 0: // request failed
					LOG.E("DRM_PACK", obj == null ? "" : (String) obj);
					fail();
					break;
				case 5: // response received
					boolean success = parseResponse((String) obj);
					if (!success) {
						fail();
					} else {
						succeed();
					}
					break;
				}
			}
		});
		request.postFormByChannel(URL.appendURLParamNoSign(URL.URL_DRM_PACK_TOKEN_DOWNLOAD), params);		
	}
		
	//	sign=122sdd&bookId=12345&devId=&chapterIds=1,2,3,4,5,6
	private final Map<String, String> buildParams() {
		ArrayMap<String, String> params = new ArrayMap<String, String>();
		 params.put(bookIdKey, String.valueOf(bookId));
         // Only the device id is URL-encoded; the chapter list goes in as given, commas included.
         params.put(devIdKey, Util.urlEncode(DeviceInfor.getDeviceId()));
         params.put(chapterIdsKey, String.valueOf(chapterIds));
         params.put(userNameKey, Account.getInstance().getUserName());
         BaseAccountLogin.signParams(params);
         params.put(fidKey, String.valueOf(76));
		return params;
	}
	
	private final String tokenKey = "token";
	private final String msgTypeKey = "msgtype";
	private final String vipCodeKey = "vipCode";
	private final String bookIdKey = "bookId";
	private final String devIdKey = "devId";
	private final String userNameKey = "usrName";
	private final String chapterIdsKey = "chapterIds";
	private final String fidKey = "fid";
	private boolean parseResponse(String json){
		boolean success = false;
		 try {		 
		        JSONObject jsonObj = new JSONObject(json); 		        
			         // A non-zero or missing code leaves success false without touching any file.
			         // A missing body makes keys() throw, which the catch turns into false.
			         if (jsonObj.optInt("code") == 0) {
			        	 JSONObject bodyObject = jsonObj.optJSONObject("body");
							Iterator<String> keys = bodyObject.keys();
							JSONObject subObject;
							String key;
							String token;
							int msgtype;
							String vipCode;
							// Only the directory of chapter 0's file is created, once, before the
							// loop; saveToken creates no directories.
							ensureDir();
							while (keys.hasNext()) {
								 key = keys.next();
								 subObject = (JSONObject) bodyObject.opt(key);
								 token = subObject.optString(tokenKey);
								 msgtype = subObject.optInt("type");
								 vipCode = subObject.optString(vipCodeKey);
								// The chapter id is the text after the last underscore, so
								// "bookchap_17" gives 17. A key with no underscore is used whole,
								// since lastIndexOf gives -1 and the substring starts at 0.
								key = key.substring(key.lastIndexOf("_")+1,key.length());
								// A suffix that is not a number throws and the result is false,
								// but files already saved for earlier keys stay on disk.
								int cId = Integer.parseInt(key);
								// saveToken only logs its own failures, so a failed write does not
								// change the result.
								saveToken(cId, token, msgtype, vipCode);
							}
							success = true;
			         }		         
		 }catch(Exception e){
			 e.printStackTrace();
		LOG.E("DRM_PACK","parseDRMPackToken: "+e.getMessage());
		 }
		 return success;
	}
	
	private void saveToken(int chapter,String token,int msgtype ,String vipCode){
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.putOpt(tokenKey, (Object)token);
			jsonObj.putOpt(msgTypeKey, msgtype);
			jsonObj.putOpt(vipCodeKey, vipCode);
			// This is the same path, under the same lock key, that DrmTokenTask.getDrmToken reads.
			String path = DrmFilePath.getEpubZyesnextFile(bookId, chapter);
			Object tLock = DrmTokenTask.getLock(bookId, chapter);
			// getLock returns null for a negative chapter id or a book id of 0 or below, and then
			// nothing is written.
			if (tLock != null) {
				synchronized (tLock) {
					FILE.writeFile(jsonObj.toString().getBytes(), path);
				}
			}
		}catch(Exception e){
			LOG.e(e);
			LOG.E("DRM_PACK", "writeDrmFile");
		}
	}
		
	private void ensureDir() {
		String path = DrmFilePath.getEpubZyesnextFile(bookId, 0);
		path = path.substring(0, path.lastIndexOf(File.separator));
		FILE.createDir(path);
	}

}
