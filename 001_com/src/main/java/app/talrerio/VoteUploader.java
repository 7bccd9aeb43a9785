/*
 * Posts one votes JSON object for a book and updates the failed-vote table from the result. A
 * success reply removes the sent chapters from that table. A failure reply or event 0 stores them,
 * but only in MODE_SINGLE, because batch uploads are built from rows already in the table. Each
 * instance keeps the JSON it sent, so the listener can act on it.
 */
package app.talrerio;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 章节点赞上传管理类 
 * {@link #MODE_SINGLE} 表示仅在列表删除章节点赞记录
 * {@link #MODE_BATCH} 表示在列表删除多个章节点赞记录
 * 
 * */
public class VoteUploader {

	public static final int	MODE_SINGLE	= 1;

	public static final int	MODE_BATCH	= 2;

	private String			bookId;	
	private int				mode;
	private String votesJson;
	
	public VoteUploader(String bookId, int mode) {
		this.bookId = bookId;
		this.mode = mode;
	}
	/** 提交点赞消息*/
	public void submitVotes(String votesStr) {
		// The JSON is kept before the bookId check. With an empty bookId nothing is posted and the
		// listener is never called.
		this.votesJson = votesStr;
		if (TextUtils.isEmpty(bookId)) {
			return;
		}
		HttpChannel channel = new HttpChannel();
		channel.setListener(httpListener);
		channel.postBytesIdentity(buildUrl(bookId), buildPostBody().getBytes());
	}
	/**
	 * 上传失败则将该记录插入数据库
	 * */
	private void storeVotes() {
		if (TextUtils.isEmpty(votesJson)) {
			return;
		}
		// MODE_BATCH stores nothing here; its rows stay in the table until a later success.
		switch (mode) {
			case MODE_SINGLE:
				BookCacheCleaner.clearVotes();
				try {
					JSONObject jsonObject = new JSONObject(votesJson);
					Iterator<String> keys = jsonObject.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						// Each chapter key is saved with its value as it was sent, "1" or "-1".
						String value = jsonObject.optString(key);
						BookCacheCleaner.saveVote(bookId, key, value);
					}
				} catch (JSONException e) {
				}
				
				break;
		}
	}
	/** 移除上传失败的点赞*/
	private void removeVotes() {
		if (TextUtils.isEmpty(votesJson)) {
			return;
		}
		switch (mode) {
		case MODE_SINGLE:
			try {
				JSONObject jsonObject = new JSONObject(votesJson);
				Iterator<String> keys = jsonObject.keys();
				// A single-mode upload carries one chapter, so only the first key is removed.
				if (keys.hasNext()) {
					String key = keys.next();
					BookCacheCleaner.updateVote(bookId, key);
				}
			} catch (JSONException e) {
			}
			break;
		case MODE_BATCH:
			try {
				List<String> chaps = new ArrayList<>();
				JSONObject jsonObject = new JSONObject(votesJson);
				Iterator<String> keys = jsonObject.keys();
				while (keys.hasNext()) {
					chaps.add(keys.next());
				}
				BookCacheCleaner.deleteVotes(bookId, chaps);
			} catch (JSONException e) {
				LOG.e(e);
			}
			break;
		}
	}
	private HttpChannelListener	httpListener	= new HttpChannelListener() {
		
		@Override
		public void onHttpEvent(HttpRequestTask task, int event, Object arg) {

			switch (event) {
				case 6:
					
					try {
						byte bytes[] = (byte[]) arg;
						String jsonData = new String(bytes, "UTF-8");
						JSONObject jsonObj = new JSONObject(jsonData);
						String msg = jsonObj.optString("msg", "");
						String status = jsonObj.optString("code", "");
						// Event 6 carries the reply bytes. Code "0" removes the votes, any other
						// code stores them, and a parse error does neither.
						if ("0".equals(status)) {
							removeVotes();
						} else {
							storeVotes();
						}
					} catch (Exception e) {
						LOG.e(e);
					}
					
					break;

				case 0:
					storeVotes();
					break;
			}
		}
	};
	
	/**
	 * 发送点赞数据，按照规则发送POST请求
	 * */
	private String buildPostBody() {
		// For book b with chapter 12 liked, this gives votes={"12":"1"}&bid=b.
		return "votes=" + votesJson + "&bid=" + bookId;
	}
	private String buildUrl(String bookId) {
		StringBuilder builder = new StringBuilder();
		builder.append(URL.URL_CHAP_VOTE);
		// bid= is appended directly after URL_CHAP_VOTE, so that constant must already end with a
		// separator.
		builder.append("bid=").append(bookId);
		return builder.toString() + URL.getAppendURLParams(builder.toString(), true);
	}

}
