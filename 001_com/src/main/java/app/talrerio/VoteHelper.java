/*
 * Static helpers for chapter likes. saveVoteResponse writes a server reply into the cache and
 * fills every chapter in the reply's min..max range. buildVotePatch renders a count and a like
 * state into an HTML patch from a raw template, using an icon chosen by screen density. sendVotes
 * and uploadPendingVotes pass vote JSON to VoteUploader; uploadPendingVotes resends stored failed
 * votes in batches.
 */
package app.talrerio;

import android.content.res.Resources;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.InternalBookManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.HtmlTemplate;
import com.torbedor.iReader.tools.NetworkUtil;
import com.torbedor.iReader.tools.Util;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class VoteHelper {
	
	private static final int	BATCH_SIZE		= 20;
	
	private static final int	MAX_SEND_COUNT	= 2000;
	/**
	 * 保存服务端返回的章节点赞数据到数据库
	 * */
	public static void saveVoteResponse(JSONObject rootObj, String bookId) {
		// When expire is missing it defaults to Integer.MAX_VALUE, so those records are never
		// treated as stale.
		int expire = rootObj.optInt("expire", Integer.MAX_VALUE);
		int min = rootObj.optInt("min");
		int max = rootObj.optInt("max");
		// The range is capped at 51 chapters, so min 10 and max 100 become 10 to 60. Every chapter
		// in the range starts in missingSet.
		if (max - min > 50) {
			max = min + 50;
		}
		int isShow = rootObj.optInt("isShow", 0);
		Set<Integer> missingSet = new HashSet<Integer>();
		for (int i = min; i <= max; i++) {
			missingSet.add(i);
		}
		
		BookCacheCleaner.clearVotes();
		// 开启事务
		try {
			JSONObject json = rootObj.optJSONObject("votes");
			BookCacheCleaner.getDatabase().beginTransaction();
			// The first transaction is marked successful only when votes is non-empty; otherwise
			// endTransaction discards its writes.
			if (json.length() > 0) {
				for (Iterator<String> it = json.keys(); it.hasNext(); ) {
					String chapIndex = it.next();
					// 单个章节热度与是否点赞信息
					int chap = Integer.valueOf(chapIndex);
					int count = json.optInt(chapIndex);
					// The user's like is read from the existing record, so a refresh keeps it.
					boolean isVoted = BookCacheCleaner.isVoted(bookId, chap);
					TalreRioItem item = buildRecord(bookId, chap, expire, isShow, count, isVoted);
					// 保存下来
					BookCacheCleaner.saveRecord(item);
					missingSet.remove(chap);
				}
				
				BookCacheCleaner.getDatabase().setTransactionSuccessful();
			}
		} catch (Exception e) {
		} finally {
			BookCacheCleaner.getDatabase().endTransaction();
		}
			
		if (missingSet.size() == 0) {
			return;
		}
		
		BookCacheCleaner.getDatabase().beginTransaction();
		// 对missing部分保存进去
		for (int chapIndex : missingSet) {
			// Chapters left out of the reply are saved with a count of 1 if the user liked them,
			// else 0. With min 3, max 5 and votes {"3":7}, chapter 3 gets 7, and chapters 4 and 5
			// each get 0 or 1.
			boolean isVoted = BookCacheCleaner.isVoted(bookId, chapIndex);
			int voted = isVoted ? 1 : 0;
			TalreRioItem item = buildRecord(bookId, chapIndex, expire, isShow, voted, isVoted);
			BookCacheCleaner.saveRecord(item);
		}
		
		BookCacheCleaner.getDatabase().setTransactionSuccessful();
		BookCacheCleaner.getDatabase().endTransaction();
	}
	/**构造点赞数据模型*/
	private static TalreRioItem buildRecord(String bookId, int chapIndex, int expire, int isShow, int count, boolean isVoted) {
		TalreRioItem item = new TalreRioItem();
		item.bookId = bookId;
		item.chapIndex = chapIndex;
		item.expire = expire;
		item.isShow = isShow;
		// startTime is set to the time of saving, so the expire window starts now.
		item.startTime = System.currentTimeMillis();
		item.voteCount = count;
		item.isVoted = isVoted;
		
		return item;
	}
	
	/**
	 * 用点赞文字和点赞状态填充模板
	 * */
	public static JNIChapterPatchItem buildVotePatch(String votStr, boolean voted) {
		
		JNIChapterPatchItem patchItem = null;
		
		Resources resources = APP.getAppContext().getResources();
		InputStream stream = resources.openRawResource(R.raw.chap_vote_template);
			
		if (stream == null) {
			return patchItem;
		}
		
		try {
			
			String templateStr = Util.readString(stream);
			if (TextUtils.isEmpty(templateStr)) {
				return patchItem;
			}

			String imgURL = getVoteImagePath(voted);
			ArrayMap<String, String> data = new ArrayMap<String, String>();
			// The placeholders receive a link, the icon path and the count text, and the rendered
			// HTML is encoded as UTF-8.
			data.put("dz-href", "iReaderDianZhan://");
			data.put("dz-image", imgURL);
			data.put("dz-text", votStr);
			String htmlStr = HtmlTemplate.render(templateStr, data);
			byte[] htmlData = htmlStr.getBytes("utf-8");
			if (htmlData == null) return patchItem;
			patchItem = new JNIChapterPatchItem("", "", htmlData);
			
			return patchItem;
		} catch (Exception e) {
			
		} finally {
			FILE.close(stream);
		}
		return null;
	}
	
	public static void prepareTemplates() {
		String unvoted = getVoteImagePath(false);
		String voted = getVoteImagePath(true);
		// The icons are copied again if either file for this density is missing.
		if (!FILE.isExist(unvoted) || !FILE.isExist(voted)) {
			InternalBookManager.getInstance().copyTalreRioIcons();
		}
	}
	/**
	 * 获取点赞的图标, 根据用户机型是否点赞返回不同的路径
	 * */
	private static String getVoteImagePath(boolean voted) {
		float scaledDensity = APP.getResources().getDisplayMetrics().density;
		String prefix = PATH.getTalreRioDir();
		String suffix;
		// Density 3.0 picks the 3x icons, 2.0 and 1.5 pick the 2x icons, and 1.0 picks the 1x
		// icons.
		if (scaledDensity >= 2.4) {
			suffix = voted ? "chap_vote_after_3x" : "chap_vote_before_3x";
		} else if (scaledDensity >= 1.4) {
			suffix = voted ? "chap_vote_after_2x" : "chap_vote_before_2x";
		} else {
			suffix = voted ? "chap_vote_after_1x" : "chap_vote_before_1x";
		}
		return prefix + suffix;
	}
	
	public static void sendVotes(String bookId, String voteStr, int mode) {
		VoteUploader voteUploader = new VoteUploader(bookId, mode);
		voteUploader.submitVotes(voteStr);
	}
	/**
	 * 上传点赞数据给服务器
	 * */
	public static void uploadPendingVotes() {
		boolean isNetworkOk = NetworkUtil.isWifiConnected(APP.getAppContext()) || NetworkUtil.isMobileConnected(APP.getAppContext());
		if (!isNetworkOk) return;
		Map<String, List<FailVoteItem>> failVotes = BookCacheCleaner.getAllVotes();
		
		if (failVotes == null || failVotes.size() == 0) {
			return;
		}
		
		int calCount = 0;
		
		for (String temp : failVotes.keySet()) {
			
			List<FailVoteItem> votes = failVotes.get(temp);
			JSONObject voteObject = new JSONObject();			
			
			for (int i = 0; i < votes.size(); i++) {
				FailVoteItem voteItem = votes.get(i);
				
				try {
					voteObject.put(String.valueOf(voteItem.chapter), voteItem.isVoted);
				} catch (JSONException e) {
					
				}
				
				// Each full batch of 20 is sent and a new object is started, so a book with 45
				// pending votes sends 20, then 20, then the last 5 after the loop.
				if (voteObject.length() == BATCH_SIZE) {
					
					sendVotes(temp, voteObject.toString(), VoteUploader.MODE_BATCH);
					voteObject = new JSONObject();
				}
				// After 2000 votes the upload stops, and a batch that is only partly filled is not
				// sent. Rows are deleted only after a successful reply, so they remain for a later
				// run.
				if (++calCount >= MAX_SEND_COUNT) {
					return;
				}
			}
			
			if (voteObject.length() != 0) {
				sendVotes(temp, voteObject.toString(), VoteUploader.MODE_BATCH);
			}
		}
	}
}
