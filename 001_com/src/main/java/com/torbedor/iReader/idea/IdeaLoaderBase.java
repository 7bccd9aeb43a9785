/*
 * Shared base for loaders that fetch idea counts and idea lists for one book, with the key type T
 * chosen by each subclass. loadIdeas asks the server for a short window of chapters around the
 * reading position. It writes the reply into the local server-idea tables and merges its counts
 * into counts. getIdeas and mergeIdeas then combine the user's local ideas with remote ones,
 * placing locals first. Subclasses supply URLs, local and remote lookups and per-position
 * counting, while this class keeps the request in flight, the chapter window being fetched and a
 * set of hidden uniques handed in by the caller.
 */
package com.torbedor.iReader.idea;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.BaseIdea;
import com.torbedor.iReader.idea.bean.ChapterIdeas;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.TopicIdea;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.net.HttpRequestTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import app.idea.cache.IdeaDatabase;
import app.idea.cache.ServerIdeaTable;
import cloud.dalvetec.CloudBookUtil;

public abstract class IdeaLoaderBase<T> {
    /**
     * Window sizes in chapters: prevRange reaches back from the current chapter, nextRange bounds
     * how far ahead the first unloaded chapter may lie, and stepSize is how many chapters past the
     * start one request may cover; being static, they apply to every loader.
     */
    public static int prevRange = 1;
    public static int nextRange = 1;
    public static int stepSize = 4;

    protected BookItem bookItem;
    /**
     * Counts merged from every successful response; buildRangeUrl skips any chapter already
     * present here.
     */
    protected ChapterIdeas counts;
    /**
     * Chapters of the request in flight, filled by buildRangeUrl and emptied when the request
     * succeeds or fails.
     */
    protected ArrayList<Integer> chapterIds;
    /**
     * Not assigned in this class, so it stays false unless a subclass sets it; it goes to the
     * parser and to deleteChapters, and it changes how mergeLists treats the user's own remote
     * ideas.
     */
    protected boolean mergeLocal;
    /**
     * Uniques of the user's own remote ideas that removeHiddenNotes drops; the set is held by
     * reference, so the caller's later changes apply here.
     */
    protected TreeSet<String> excludedUniques;
    private IdeaResponseParser loader;
    /**
     * Book key; when it is empty, removeHiddenNotes filters nothing.
     */
    private String userNameFilter;

    public IdeaLoaderBase(BookItem book, TreeSet<String> hidden) {
        bookItem = book;
        counts = new ChapterIdeas();
        chapterIds = new ArrayList<>();
        userNameFilter = CloudBookUtil.getBookKey(bookItem);
        excludedUniques = hidden;
    }

    public ChapterIdeas getCounts() {
        return counts;
    }

    /**
     * Starts one asynchronous range request around chapterId; results arrive only through the
     * listener, and the callback runs on success only, never on error.
     */
    public void loadIdeas(int chapterId, IdeaManager.ChapterIdsCallback callback) {
        if (bookItem == null || bookItem.mBookID == 0) {
            return;
        }

        // Cancelling before the switch and network checks drops a pending request even when no new
        // one is sent.
        cancelRequest();
        boolean mainSwitch = SPHelper.getInstance().isIdeaSwitchOn();
        // A switched-off idea setting, a network type of -1 or a non-positive chapter ends the
        // call without a request.
        if (!mainSwitch || getDeviceType() == -1 || chapterId <= 0) {
            return;
        }

        loader = new IdeaResponseParser(bookItem, mergeLocal);
        loader.setListener(new JsonCallback<ChapterIdeas>() {

            @Override
            public ResponseWrapper<ChapterIdeas> transform(ResponseWrapper<ChapterIdeas> response) {
                // Old rows for the returned chapters are deleted before the new ideas are
                // inserted, so a refetch doesn't duplicate rows; a null body still passes a null
                // chapter list to deleteChapters.
                IdeaDatabase.getInstance().initDatabase(false);
                ArrayList<Integer> items = response.body == null ? null : response.body.getChapterIds();
                ServerIdeaTable.getInstance().deleteChapters(bookItem.mBookID, mergeLocal, items);
                if (response.body != null) {
                    ServerIdeaTable.getInstance().insertAll(response.body.getIdeas());
                }
                return response;
            }

            @Override
            public void onSuccess(ResponseWrapper<ChapterIdeas> result) {
                try {
                    // A merge failure is only logged, and the callback still runs.
                    counts.merge(result.body);
                } catch (Exception e) {
                    LOG.e(e);
                }
                chapterIds.clear();
                if (callback != null) {
                    ArrayList<Integer> items = result.body == null ? null : result.body.getChapterIds();
                    callback.onChapterIdsLoaded(true, items);
                }
                // Clearing loader marks the request finished, so cancelRequest has nothing left to
                // cancel.
                loader = null;
            }

            @Override
            public void onHttpEvent(HttpRequestTask request, int phase, Object payload) {
            }

            @Override
            public void onError(int code, String msg) {
                chapterIds.clear();
                loader = null;
            }
        });

        // buildRangeUrl also fills chapterIds with the chapters it asks for.
        String url = buildRangeUrl(chapterId);
        loader.get2(url);
    }

    /**
     * Picks the first unloaded chapter near chapterId and extends up to stepSize chapters forward,
     * stopping before the next loaded one, or returns null when there is nothing to fetch. With
     * the default ranges and nothing loaded, chapter 10 gives head 9, start 9 and end 13, so step
     * 4 is sent; if chapter 12 were loaded, end would become 11 and step 2.
     */
    private String buildRangeUrl(int chapterId) {
        int head = Math.max(1, chapterId - prevRange);
        if (counts.hasChapter(chapterId)) {
            // When the current chapter is already loaded, the window begins after it instead of
            // looking back.
            head = chapterId + 1;
        }
        int tail = head + nextRange;
        int start = head;

        // Skip chapters that are already loaded
        for (int i = head; i <= tail && counts.hasChapter(i); i++) {
            start++;
        }

        // For chapter 10 with 10, 11 and 12 loaded, head is 11 and start reaches 13, which is past
        // 11, so nothing is requested.
        if (start > chapterId + nextRange) {
            return null;
        }

        int end = start + stepSize;
        // Scanning downward leaves end just before the lowest loaded chapter in start to
        // start+stepSize, so no loaded chapter falls inside the block.
        for (int i = end; i >= start; i--) {
            if (counts.hasChapter(i)) {
                end = i - 1;
            }
        }

        // This happens when start itself is loaded, which the skip loop can leave when it stops at
        // tail.
        if (start > end) {
            return null;
        }

        // Ids are appended, not replaced; only the listener and clearCache empty the list.
        for (int i = start; i <= end; i++) {
            chapterIds.add(i);
        }

        String pageUrl = getChapterUrl();
        pageUrl = URL.appendURLParam(pageUrl);
        pageUrl += "&bookId=" + bookItem.mBookID;
        pageUrl += "&startChapterId=" + start;
        // step counts the chapters after the start, so chapters 9 to 13 are sent as step 4.
        pageUrl += "&step=" + Math.max(0, (end - start));
        pageUrl += "&usr=" + Account.getInstance().getUserName();
        // fetchData is 1 only for network type 3.
        pageUrl += "&fetchData=" + (getDeviceType() == 3 ? 1 : 0);
        return pageUrl;
    }

    /**
     * Builds the URL for one page of ideas at a position. An empty value from the subclass makes
     * the whole result the empty string, and a non-null getPageParam replaces pageIndex in the
     * page parameter.
     */
    protected String buildPageUrl(int chapterId, Double position, T key, int pageIndex, int pageSize) {
        String pageUrl = getPageUrl();
        pageUrl = URL.appendURLParam(pageUrl);
        String value = buildValue(chapterId, position, key, pageIndex, pageSize);
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        pageUrl += "&bookId=" + bookItem.mBookID;
        pageUrl += "&usr=" + Account.getInstance().getUserName();
        pageUrl += "&chapterId=" + chapterId;
        pageUrl += "&size=" + pageSize;
        pageUrl += "&value=" + value;
        pageUrl += "&page=" + (getPageParam() == null ? pageIndex : getPageParam());
        return pageUrl;
    }

    /**
     * Adds the local and server count maps through the subclass's countFromMap and clamps the sum
     * at zero, so local -2 plus server 1 reads as 0.
     */
    protected int countServerIdeas(int chapterId, Double position, T key) {
        int result = countFromMap(counts.getLocalCountMap(), chapterId, position, key);
        result += countFromMap(counts.getCountMap(), chapterId, position, key);
        return Math.max(0, result);
    }

    /**
     * Remote ideas are read only while the idea switch is on. A failure in loadRemoteNotes is
     * logged and leaves only local ideas, and the result is null when both lists are null.
     */
    public ArrayList<BaseIdea> getIdeas(int chapterId, Double position, T key) {
        ArrayList<LocalIdeaBean> locals = loadLocalIdeas(chapterId, position, key);
        ArrayList<TopicIdea> remotes = null;
        boolean mainSwitch = SPHelper.getInstance().isIdeaSwitchOn();
        if (mainSwitch) {
            try {
                remotes = loadRemoteNotes(chapterId, position, key);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        ArrayList<BaseIdea> ideas = mergeLists(locals, remotes);
        return ideas;
    }

    /**
     * Same merge as getIdeas, but with remote ideas the caller already holds; they are discarded
     * when the switch is off.
     */
    protected ArrayList<BaseIdea> mergeIdeas(int chapterId, Double position, T key, ArrayList<TopicIdea> remotes) {
        ArrayList<LocalIdeaBean> locals = loadLocalIdeas(chapterId, position, key);
        boolean mainSwitch = SPHelper.getInstance().isIdeaSwitchOn();
        if (!mainSwitch) {
            remotes = null;
        }
        return mergeLists(locals, remotes);
    }

    /**
     * Returns the local ideas newest first, then the remaining remote ideas newest first, after
     * folding the user's own remote copies into local twins by a case-insensitive match on unique.
     * Remarks are formatted from HTML in place, so the passed lists and beans are changed.
     */
    private ArrayList<BaseIdea> mergeLists(ArrayList<LocalIdeaBean> locals, ArrayList<TopicIdea> remotes) {
        if (remotes == null && locals == null) {
            return null;
        }

        if (locals != null) {
            for (LocalIdeaBean item : locals) {
                item.remarkFormat = ZyEditorHelper.fromHtml(item.remark);
            }
        }
        if (remotes != null) {
            for (TopicIdea item : remotes) {
                item.remarkFormat = ZyEditorHelper.fromHtml(item.remark);
            }
        }

        ArrayList<BaseIdea> merged = new ArrayList<>();

        //1. No remotes items, only locals
        if (remotes == null) {
            // locals is non-null here because the both-null case returned above; an empty locals
            // gives an empty list, not null, unlike the merge path below.
            Collections.sort(locals, timeDescComparator);
            merged.addAll(locals);
            return merged;
        }

        //2. Merge remotes and locals
        String userName = Account.getInstance().getUserName();
        for (int i = 0; i < remotes.size(); i++) {
            BaseIdea item = remotes.get(i);
            String remoteUser = item.getUserId();
            // Precedence makes this (own idea) OR (no cycle id), so remote ideas without a cycle
            // id are treated like the user's own.
            if (!TextUtils.isEmpty(remoteUser) && remoteUser.equalsIgnoreCase(userName)
                    || TextUtils.isEmpty(item.getCycleId())) {
                // Without mergeLocal such a remote idea is removed whether or not a local twin
                // exists; only the first local with the same unique receives its server fields.
                if (!mergeLocal) {
                    // Drop the remote one and copy its server state onto the matching local one
                    remotes.remove(i);
                    // Stepping back keeps the element that shifted into slot i from being skipped.
                    i--;

                    int localSize = locals == null ? 0 : locals.size();
                    for (int j = 0; j < localSize; j++) {
                        if (locals.get(j).getUnique().equalsIgnoreCase(item.getUnique())) {
                            locals.get(j).topic_id = item.topic_id;
                            locals.get(j).circle_id = item.circle_id;
                            locals.get(j).likeNum = item.likeNum;
                            locals.get(j).isAuthor = item.isAuthor;
                            locals.get(j).liked = item.liked;
                            locals.get(j).is_vip = item.is_vip;
                            locals.get(j).level = item.level;
                            locals.get(j).userVipStatus = item.userVipStatus;
                            break;
                        }
                    }
                    continue;
                }

                // With mergeLocal, the remote copy is removed only when a matching local exists;
                // otherwise it stays in the remote list.
                if (locals != null) {
                    for (int j = 0; j < locals.size(); j++) {
                        if (locals.get(j).getUnique().equalsIgnoreCase(item.getUnique())) {
                            // Remove duplicated public one first
                            remotes.remove(i);

                            // Merged one store with private note
                            locals.get(j).topic_id = item.topic_id;
                            locals.get(j).circle_id = item.circle_id;
                            locals.get(j).likeNum = item.likeNum;
                            locals.get(j).isAuthor = item.isAuthor;
                            locals.get(j).liked = item.liked;
                            locals.get(j).is_vip = item.is_vip;
                            locals.get(j).level = item.level;
                            locals.get(j).userVipStatus = item.userVipStatus;
                            i--;
                            break;
                        }
                    }
                }
            }
        }

        if (locals != null) {
            // Put locals to head
            Collections.sort(locals, timeDescComparator);
            merged.addAll(locals);
        }

        Collections.sort(remotes, timeDescComparator);
        merged.addAll(remotes);

        // An empty result becomes null, matching the both-null case.
        if (merged.size() == 0) {
            merged = null;
        }

        return merged;
    }

    /**
     * Removes in place each idea of the current user whose unique is non-empty and that is listed
     * in excludedUniques or reported not visible by isNoteVisible; other users' ideas are kept.
     * The list comes back unchanged when it is null or the book key is empty.
     */
    protected ArrayList<TopicIdea> removeHiddenNotes(int chapterId, Double position, ArrayList<TopicIdea> remotes) {
        if (remotes == null || TextUtils.isEmpty(userNameFilter)) {
            return remotes;
        }
        String userName = Account.getInstance().getUserName();
        for (int i = 0; i < remotes.size(); i++) {
            TopicIdea item = remotes.get(i);
            String id = item.userId;
            String unique = item.unique;
            boolean toRemove = !TextUtils.isEmpty(unique) && id != null && id.equalsIgnoreCase(userName);
            if (toRemove && excludedUniques != null && excludedUniques.contains(item.getUnique())) {
                remotes.remove(item);
                i--;
            } else if (toRemove && !isNoteVisible(chapterId, position, unique)) {
                remotes.remove(item);
                i--;
            }
        }
        return remotes;
    }

    public abstract int getIdeaCount(int chapterId, Double position, T key);

    public abstract void fetchIdeas(int chapterId, Double position, T key, int pageIndex, int pageSize, String clickUser, IdeaManager.IdeaListCallback callback);

    /**
     * counts maps a chapter id to a map from position to idea count, the shape IdeaResponseParser
     * builds.
     */
    protected abstract int countFromMap(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> counts, int chapterId, Double position, T key);

    protected abstract boolean isNoteVisible(int chapterId, Double position, String unique);

    protected abstract ArrayList<LocalIdeaBean> loadLocalIdeas(int chapterId, Double position, T key);

    protected abstract ArrayList<TopicIdea> loadRemoteNotes(int chapterId, Double position, T key);

    protected abstract int countLocalIdeas(int chapterId, Double position, T key);

    protected abstract int countRemoteIdeas(int chapterId, Double position, T key);

    protected abstract String getPageUrl();

    /**
     * Returning null makes buildPageUrl send pageIndex.
     */
    protected abstract String getPageParam();

    protected abstract String getChapterUrl();

    /**
     * An empty value makes buildPageUrl return the empty string.
     */
    protected abstract String buildValue(int chapterId, Double position, T key, int pageIndex, int pageSize);

    protected abstract ArrayList<TopicIdea> fetchRemoteNotes(int chapterId, Double position, T key, ArrayList<TopicIdea> ideas);

    /**
     * Network type from Device; -1 stops loadIdeas, and 3 sets fetchData.
     */
    private int getDeviceType() {
        return Device.getNetworkType();
    }

    public void cancelRequest() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
    }

    public void stopLoading() {
        cancelRequest();
    }

    /** Drops the counts loaded so far, so that the next load fetches them again. */
    public void clearCache() {
        // The request in flight is not cancelled, so its reply merges into this new object.
        counts = new ChapterIdeas();
        chapterIds.clear();
    }

    /**
     * Orders ideas newest first by getIdeaTime; equal times compare as 0, so the stable
     * Collections.sort keeps their input order.
     */
    private Comparator timeDescComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareIdeas((BaseIdea) o1, (BaseIdea) o2);
        }

        public int compareIdeas(BaseIdea o1, BaseIdea o2) {
            if (o1.getIdeaTime() == o2.getIdeaTime()) {
                return 0;
            }
            return (o1.getIdeaTime() > o2.getIdeaTime()) ? -1 : 1;
        }
    };
}
