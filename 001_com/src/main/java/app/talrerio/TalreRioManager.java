/*
 * Controls chapter likes for one book. fetchVotes requests a page of chapter vote counts, and its
 * listener stores the reply in the local cache through VoteHelper. getPatchItem reads that cache
 * to build a chapter's HTML patch, and it may start a refresh when the record is stale. toggleLike
 * flips the cached like, saves it and posts it. The showVotes flag is updated from each successful
 * reply, and once it is false both fetching and patch building do nothing.
 */
package app.talrerio;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import org.json.JSONObject;

/**
 * 负责发送点赞读取点赞数量
 * */
public class TalreRioManager {
	public static final int	STATE_IDLE	= 0;
	
	private static final int	PAGE_SIZE	= 20;
	
	private HttpChannel				channel;

	private String bookId;
	
	private boolean	showVotes		= true;

	public TalreRioManager(String bookId) {
		this.bookId = bookId;
	}

	/** 
	 *获取当前书章节的热度
	 */
	public void fetchVotes(int startCid, int diff) {
		
		if (!showVotes || TextUtils.isEmpty(bookId)) {
			return;
		}
		// Only one request stays in flight: a new fetch cancels the previous channel.
		if (channel != null) {
			channel.cancel();
		}
		channel = new HttpChannel();
		channel.setListener(httpListener);
		String url = buildUrl(String.valueOf(startCid), PAGE_SIZE, diff);
		channel.get2(url);
	}
	private int	lastChapter	= 0;
	public void onChapterChanged(int chapIndex) {
		// A repeated call for the same chapter is ignored, and no request is made when all
		// neighbouring chapters are cached.
		if (lastChapter == chapIndex) return;
		lastChapter = chapIndex;
		if (BookCacheCleaner.hasRecordNear(bookId, chapIndex)) {
			return;
		}
		fetchVotes(chapIndex, -2);
	}
	/**
	 * 拼接点赞的请求接口
	 * */
	private String buildUrl(String startCid, int limit, int diff) {
		StringBuilder builder = new StringBuilder();
		builder.append(URL.URL_GET_CHAP_VOTE_COUNT);
		builder.append("&bid=").append(bookId);
		builder.append("&chapter=").append(startCid);
		if (limit > 0) {
			builder.append("&limit=").append(String.valueOf(limit));
		}
		builder.append("&offset=").append(String.valueOf(diff));
		// For bookId b, chapter 5, limit 20 and diff -2, this builds
		// &bid=b&chapter=5&limit=20&offset=-2, followed by parameters that URL derives from that
		// string.
		return builder.toString() + URL.getAppendURLParams(builder.toString(), true);
	}
	private void postVote(int chapIndex, boolean voteStatus) {

		// Builds a JSON object with one entry; chapter 12 liked gives {"12":"1"}.
		String voteStr = new StringBuilder()
				.append("{\"")
				.append(chapIndex)
				.append("\":\"")
				.append(voteStatus ? "1" : "-1")
				.append("\"}")
				.toString();
		VoteHelper.sendVotes(bookId, voteStr, VoteUploader.MODE_SINGLE);
	}

	public void toggleLike(int chapIndex) {

		TalreRioItem item = BookCacheCleaner.getRecord(bookId, String.valueOf(chapIndex));
		
		// A like can only be toggled for a chapter that is already cached.
		if (item == null) {
			return;
		}
		
		boolean isVoted = !item.isVoted;

		if (isVoted) {
			item.voteCount ++;
			item.isVoted = true;
		} else {
			item.voteCount --;
			item.isVoted = false;
		}

		// The count is floored at zero, so unliking a chapter that shows 0 does not go negative.
		if (item.voteCount < 0) item.voteCount = 0;

		BookCacheCleaner.clearVotes();
		BookCacheCleaner.saveRecord(item);
		postVote(chapIndex, isVoted);
		ArrayMap<String, String> params = new ArrayMap<>();
		params.put("tg", isVoted ? "1" : "0");
		params.put("bid", bookId);
		params.put("cid", String.valueOf(chapIndex));
		BEvent.event("chaLike", params);
	}
	private HttpChannelListener	httpListener	= new HttpChannelListener() {
		
		@Override
		public void onHttpEvent(HttpRequestTask task, int event, Object arg) {

			switch (event) {
				// Only event 5 is handled. Its arg is the response text, and any code other than
				// "0" is ignored.
				case 5:
					if (arg == null) {
						return;
					}
					try {
						String jsonData = (String) arg;
						JSONObject jsonObject = new JSONObject(jsonData);
						String shortMessage = jsonObject.optString("code", "");
						if (!"0".equals(shortMessage)) {
							return;// 失败
						}
						// A 0 here turns off later fetches and patches.
						showVotes = jsonObject.optInt("isShow", 0) != 0;
						VoteHelper.saveVoteResponse(jsonObject, bookId);
						VoteHelper.prepareTemplates();
					} catch (Exception e) {
					}
					break;
			}
		}
	};

	/**
	 * 用于上层阅读器加载指定章节附近的热度
	 */
	public void loadChapterVotes(int chapIndex) {
		// chapIndex 10 gives fetchVotes(10, 8), and chapIndex 1 or below gives fetchVotes(1, 0).
		fetchVotes(Math.max(1, chapIndex), Math.max(0, chapIndex - 2));
	}
	/**
	 * 获取插入点赞热度的模板
	 * */
	public JNIChapterPatchItem getPatchItem(int chapIndex, boolean autoUpdate) {
		if (!showVotes || FreeControl.getInstance().isCurrentFreeMode()) {
			return null;
		}
		try {
			TalreRioItem voteItem = BookCacheCleaner.getRecord(bookId, String.valueOf(chapIndex));
			// 为null肯定没有点赞入口
			if (voteItem == null) {
				return null;
			}
			// 是0不显示点赞
			if (voteItem.isShow == 0) {
				return null;
			}
			String voteStr = "";
			// ≤0显示点赞，不显示数字
			if (voteItem.voteCount <= 0) {
				voteStr = "";
			} else if (voteItem.voteCount < 10000) {
				// ≥1 <10000 显示数字
				voteStr = String.valueOf(voteItem.voteCount);
			} else if (voteItem.voteCount < 9990000) {
				// Counts are truncated to units of ten thousand: 10000 gives 1W+, 123456 gives
				// 12W+, and 9989999 gives 998W+.
				voteStr = voteItem.voteCount / 10000 + "W+";
			} else {
				// ≥9990000，显示999W+
				voteStr = "999W+";
			}

			long now = System.currentTimeMillis();
			// A record older than expire seconds triggers a refresh only when autoUpdate is set,
			// and the stale text is still returned this time.
			if ((now - voteItem.startTime) / 1000 > voteItem.expire && autoUpdate) {
				fetchVotes(chapIndex, 0);
			}
			return VoteHelper.buildVotePatch(voteStr, voteItem.isVoted);
			
		} catch (Throwable e) {
			LOG.e(e);			
		}
		return null;
	}
}
