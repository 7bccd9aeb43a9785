/*
 * Sends comic danmu requests over HttpChannel and parses their JSON replies. The count and list
 * requests load with cache and report through listeners supplied by the caller. Publishing posts
 * the content in the request body and returns the channel. The parse methods work on the reply
 * text those listeners receive and return null on failure. parseDanmu also shows the server
 * message as a toast when it is not Success.
 */
package danmu;

import android.support.v4.util.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheAvailabilityListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DanmuRequests {
	/**
	 * Book and chapter of the last count request; a repeat for the same pair is skipped until a
	 * different chapter or book is asked for.
	 */
	private int lastChapterId;
	private String lastBookId;

	// 请求弹幕数量
	public void requestDanmuCount(String bookId, int chapterId, int requetType,
			HttpEventListener 		httpChannelListener,
			CacheAvailabilityListener 	cacheAvailabilityListener
	) {
		// The pair is stored before the request starts, so a second call for the same chapter is
		// skipped whatever the first one's outcome.
		if(bookId.equals(lastBookId)&&chapterId==lastChapterId) return;
		lastBookId=bookId;
		lastChapterId=chapterId;
		HttpChannel hc = new HttpChannel();
		hc.prepare();
		hc.setHttpChannelListener(httpChannelListener);
		hc.setCacheAvailabilityListener(cacheAvailabilityListener);
		String act = URL.URL_CARTOON_DANMU_COUNT + "&usr=" + Account.getInstance().getUserName() + "&bookId=" + bookId +"&startChapterId="+String.valueOf(chapterId)+"&fetchData=0&step=0";
		hc.loadWithCache(URL.appendURLParam(act), requetType, 1);
	}
	
	/**
	 * Unlike the count request this has no repeat check; each call opens a new channel.
	 */
	public void 
	requestDanmuList(String bookId, int chapterId, int pageNum, int requetType,
			HttpEventListener 		listener,
			CacheAvailabilityListener 	cacheAvailabilityListener
	){

		HttpChannel hc = new HttpChannel();
		hc.prepare();
		hc.setHttpChannelListener(listener);
		hc.setCacheAvailabilityListener(cacheAvailabilityListener);
		String act = URL.URL_CARTOON_DANMU + "&bookId=" + bookId
				+ "&chapterId=" + chapterId+ "&page=" + pageNum;
		hc.loadWithCache(URL.appendURLParam(act), requetType, 1);
	}
	
	/**
	 * 发表弹幕
	 * */
	public HttpChannel publishDanmu(String danmuContent, String bookId,int chapterid, int bookPage, HttpEventListener httpChannelListener) {
		// The content goes in the body as the sorted parameter string encoded as UTF-8, while
		// book, chapter and page go in the URL; if encoding fails, the error is logged and the
		// channel is returned without a post.
		HttpChannel hc = new HttpChannel();
		hc.prepare();
		hc.setHttpChannelListener(httpChannelListener);
		
		String act = URL.URL_CARTOON_DANMU_PUBLISH + "&bookId=" + bookId
				+ "&chapterId=" + chapterid+ "&bookPage=" + bookPage;
		
		ArrayMap<String, String> params = new ArrayMap<String, String>();
		params.put("content", danmuContent);

		try {
			hc.postBytes(URL.appendURLParam(act), Util.getSortedParamStr(params).getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			LOG.e(e);
		}
		return hc;
	}
	
	
	
	/**
	 * 解析弹幕列表数据
	 * @param jsonStr json字符串
	 * @return 前提json数据正确的情况下如果解析不到数据，则返回null
	 */
	public ArrayList<Danmu> parseDanmuList(String jsonStr) {
		// An empty data array gives an empty list; a missing body or data array throws inside and
		// leads to null.
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			JSONArray array = jsonObj.optJSONObject("body").optJSONArray("data");
			ArrayList<Danmu> list = new ArrayList<Danmu>();
			list.addAll(JSON.parseArray(array.toString(), Danmu.class));
			return list;
		} catch (Throwable e) {
			LOG.e(e);
		}
		return null;
	}
	
	
	/**
	 * 解析弹幕数据，用于发表弹幕后立即刷新弹幕
	 * @param jsonStr
	 */
	public Danmu parseDanmu(String jsonStr){
		JSONObject jsonObj = null;
		Danmu newDanmu = null;
		try {
			jsonObj = new JSONObject(jsonStr);
			final String msg = jsonObj.optString("msg");
			if ("Success".equals(msg)) {
				// Only a msg of exactly "Success" is parsed. Any other message is shown as a
				// toast, the progress dialog is hidden on the current handler, and null is
				// returned.
				String dataStr = jsonObj.optJSONObject("body").optJSONObject("bulletData").toString();
				
				newDanmu = JSON.parseObject(dataStr, Danmu.class);
				
			} else 
				APP.getCurrHandler().post(new Runnable() {
					@Override
					public void run() {
						APP.showToast(msg);
						APP.hideProgressDialog();
					}
				});
		} catch (Throwable e) {
			LOG.e(e);
		}
		return newDanmu;
	}
	
	/**
	 * 解析漫画的弹幕数量
	 * @param jsonStr json数据
	 * @return 前提json数据正常的情况下，如果解析不到弹幕数量数据，则返回一个空的HashMap，绝不会是null
	 */
	public HashMap<Integer, HashMap<Integer, Integer>> parseChapterCounts(
			String jsonStr) {
		// A non-zero code or a parse error returns null. With code 0, chapter_counts is parsed as
		// a nested integer map only if its text contains ":{"; otherwise, for example "{}" or
		// "[]", an empty map is returned.
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(jsonStr);
			int code = jsonObj.optInt("code");
			if (code == 0) {
			String dataStr = jsonObj.optJSONObject("body").optString("chapter_counts");
			if(dataStr.contains(":{")){
			return	JSON.parseObject(dataStr,
							new GenericTypeRef<HashMap<Integer, HashMap<Integer, Integer>>>() {
							});
			}else
				return new HashMap<Integer, HashMap<Integer,Integer>>();
			
			}
		} catch (Throwable e) {
			LOG.e(e);
		}
		return null;
	}
	
	/**
	 * Subclassed anonymously above so that TypeReference can read the full nested generic type
	 * from the subclass's generic superclass and hand it to fastjson.
	 */
	class GenericTypeRef<T> extends TypeReference<T> {
	}
}
