/*
 * Coordinates idea handling for one open book. It owns the local stores for highlights and percent
 * ideas, an uploader, a cache syncer and two loaders, a ParagraphIdeaLoader and a
 * PercentIdeaLoader. Saves and deletes adjust the matching loader's counts through syncIdea and
 * then go to the uploader, while refreshes run both loaders and hand their counts to the syncer.
 * The two TreeSets of uniques go into the loaders by reference, so adding or removing keys here
 * changes which of the user's remote ideas they hide. After release every field is null.
 */
package com.torbedor.iReader.idea;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.BaseIdea;
import com.torbedor.iReader.idea.bean.HighlightCache;
import com.torbedor.iReader.idea.bean.HighlightStore;
import com.torbedor.iReader.idea.bean.IdeaCounter;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.ParagraphIdeas;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.TreeSet;

import cloud.dalvetec.CloudBookUtil;

public class IdeaManager {
    private static final String TAG = "IdeaManager";

    private BookItem bookItem;
    private IdeaUploader uploader;
    private HighlightStore highlightStore;
    private IdeaCounter percentStore;
    private HighlightCache highlightLookup;
    /**
     * Uniques handed to the percent loader as its hidden set.
     */
    private TreeSet<String> highlightKeys = new TreeSet<>();
    /**
     * Uniques handed to the paragraph loader as its hidden set.
     */
    private TreeSet<String> noteKeys = new TreeSet<>();

    private PercentIdeaLoader percentIdeaManager;
    private ParagraphIdeaLoader highlightIdeaManager;
    private IdeaCacheManager ideaSyncer;

    public IdeaManager(BookItem book) {
        bookItem = book;
        uploader = new IdeaUploader(book);
        highlightStore = new HighlightStore(book);
        percentStore = new IdeaCounter(book);
        highlightLookup = new HighlightCache(book);

        percentIdeaManager = new PercentIdeaLoader(book, highlightKeys);
        percentIdeaManager.setIdeaCounter(percentStore);

        highlightIdeaManager = new ParagraphIdeaLoader(book, noteKeys);
        highlightIdeaManager.setParagraphIdeas(highlightStore);

        ideaSyncer = new IdeaCacheManager(bookItem);
    }

    /**
     * Only a non-silent, public idea with a remark adds to the counts. A highlight is always
     * stored locally but is uploaded only when it carries an idea with a non-zero chapter; any
     * other bean is always uploaded.
     */
    public void saveIdea(LocalIdeaBean item, boolean silent, IdeaUploader.UploadCallback callback) {
        if (item == null) {
            return;
        }

        if (!silent && !item.isPrivate() && !TextUtils.isEmpty(item.remark)) {
            syncIdea(item, true);
        }

        if (item instanceof BookHighLight) {
            BookHighLight highLight = (BookHighLight) item;
            addHighlight(highLight);
            if (highLight.mIdea != null && highLight.mIdea.chapterId != 0) {
                uploader.uploadIdea(item, callback);
            }
        } else {
            uploader.uploadIdea(item, callback);
        }
    }

    public void deleteIdea(LocalIdeaBean item, boolean silent, IdeaUploader.UploadCallback callback) {
        if (item == null) {
            return;
        }
        LOG.I(TAG, "uploadDel " + item.getRemark());
        // As in saveIdea, only a non-silent, public item with a remark decrements the counts.
        if (!silent && !item.isPrivate() && !TextUtils.isEmpty(item.remark)) {
            syncIdea(item, false);
        }
        uploader.deleteIdea(item, callback);
    }

    /**
     * An idea that stops being public (made private, or its remark cleared) has its shared copy
     * deleted; the counts are left to syncIdea.
     */
    public void updateIdeaPrivacy(LocalIdeaBean item, boolean isPublic) {
        if (item != null && !isPublic) {
            uploader.deleteIdea(item, null);
        }
    }

    /**
     * The same callback goes to both loaders and to the cache step, so it can be called more than
     * once per refresh.
     */
    public void refreshIdeas(int chapterId, ChapterIdsCallback callback) {
        percentIdeaManager.loadIdeas(chapterId, callback);
        highlightIdeaManager.loadIdeas(chapterId, callback);
        syncIdeas(chapterId, callback);
    }

    public void fetchHighlightIdeas(int chapterId, double offset, BookHighLight highlight, int pageIndex, int pageSize, String clickUser, IdeaListCallback callback) {
        highlightIdeaManager.fetchIdeas(chapterId, offset, highlight, pageIndex, pageSize, clickUser, callback);
    }

    /**
     * The end percent goes in the position slot and start in the key slot; countPercentIdeas and
     * getPercentIdeas use the same order.
     */
    public void fetchPercentIdeas(int chapterId, double start, double end, int page, int size, String user, IdeaListCallback callback) {
        percentIdeaManager.fetchIdeas(chapterId, end, start, page, size, user, callback);
    }

    public int countHighlightIdeas(int chapterId, double offset, BookHighLight highlight) {
        // The null check returns 0 after release instead of throwing.
        return highlightIdeaManager == null ? 0 : highlightIdeaManager.getIdeaCount(chapterId, offset, highlight);
    }

    public int countPercentIdeas(int chapterId, double start, double end) {
        return percentIdeaManager == null ? 0 : percentIdeaManager.getIdeaCount(chapterId, end, start);
    }

    public ArrayList<BaseIdea> getHighlightIdeas(int chapterId, double percent, BookHighLight highlight) {
        return highlightIdeaManager.getIdeas(chapterId, percent, highlight);
    }

    public ArrayList<BaseIdea> getPercentIdeas(int chapterId, double start, double end) {
        return percentIdeaManager.getIdeas(chapterId, end, start);
    }

    public boolean hasIdeas(int chapterId, int percent) {
        // percent is widened to double to look up the stored paragraph ideas.
        ParagraphIdeas ideas = highlightStore == null ? null : highlightStore.getIdeas(chapterId, (double) percent);
        return ideas != null && ideas.size() > 0;
    }

    /**
     * Adjusts the count for the bean's chapter and group in the loader that matches its kind;
     * isSave picks the direction given to updateCount, true from saveIdea and false from
     * deleteIdea and loadLocal. A percent bean's group id is truncated to int first, so 37.9
     * becomes 37.
     */
    public void syncIdea(LocalIdeaBean bean, boolean isSave) {
        if (bean == null) {
            return;
        }

        if (bean.isPercent()) {
            percentIdeaManager.getCounts().updateCount(bean.getChapterId(), (int) bean.getGroupId(), isSave);
        } else {
            highlightIdeaManager.getCounts().updateCount(bean.getChapterId(), bean.getGroupId(), isSave);
        }
    }

    public BookHighLight findHighlight(long originId) {
        return highlightLookup == null ? null : highlightLookup.find(originId);
    }

    public void addPercentIdea(PercentIdeaBean bean) {
        percentStore.add(bean);
    }

    public void deletePercentIdea(PercentIdeaBean bean) {
        percentStore.remove(bean);
    }

    public void updatePercentIdea(PercentIdeaBean bean, int oldUniqueHash) {
        percentStore.update(bean, oldUniqueHash);
    }

    /**
     * A highlight without a unique gets one from the book key and its start and end positions, the
     * same key loadLocal builds, so the removal from highlightKeys matches it. Removing the key
     * stops the percent loader from hiding the user's remote copy of this highlight.
     */
    public void addHighlight(BookHighLight highlight) {
        if (highlight == null) {
            return;
        }

        if (TextUtils.isEmpty(highlight.unique)) {
            String key = CloudBookUtil.getBookKey(bookItem);
            highlight.unique = CloudBookUtil.joinKey3(key, highlight.positionS, highlight.positionE);
        }
        highlightStore.add(highlight);
        highlightKeys.remove(highlight.unique);
    }

    public void removeHighlight(BookHighLight highlight) {
        addHighlight(highlight);
    }

    /**
     * Reverses addHighlight: the highlight leaves the store and its unique rejoins highlightKeys,
     * so the percent loader hides matching remote ideas of the user again.
     */
    public void restoreHighlight(BookHighLight highlight) {
        highlightStore.remove(highlight);
        highlightKeys.add(highlight.unique);
    }

    /**
     * Clears both stores, while the key sets only gain entries; localIdeas must be non-null. A
     * highlight is keyed by book key plus positions whatever its own unique holds, and any other
     * idea by its unique.
     */
    public void loadLocal(ArrayList<LocalIdeaBean> localIdeas) {
        highlightStore.clear();
        percentStore.clear();

        int size = localIdeas.size();
        for (int i = 0; i < size; i++) {
            LocalIdeaBean item = localIdeas.get(i);

            if (item instanceof BookHighLight) {
                String unique = CloudBookUtil.getBookKey(bookItem);
                unique = CloudBookUtil.joinKey3(unique, item.positionS, item.positionE);
                highlightKeys.add(unique);
            } else {
                noteKeys.add(item.unique);
            }

            // Public ideas with a remark call syncIdea with isSave false, the same direction
            // deleteIdea uses.
            if (!item.isPrivate() && !TextUtils.isEmpty(item.remark)) {
                syncIdea(item, false);
            }
        }
    }

    public BookHighLight findHighlightById(long ideaId) {
        return highlightStore == null ? null : highlightStore.findById(ideaId);
    }

    public void clearCache(boolean isPercent) {
        if (isPercent) {
            percentIdeaManager.clearCache();
        } else {
            highlightIdeaManager.clearCache();
        }
    }

    /**
     * Each loader's counts go to the syncer with a flag that is true for percent ideas.
     */
    public void syncIdeas(int currentChapterId, ChapterIdsCallback callback) {
        ideaSyncer.cacheIdeas(percentIdeaManager.getCounts(), currentChapterId, true, callback);
        ideaSyncer.cacheIdeas(highlightIdeaManager.getCounts(), currentChapterId, false, callback);
    }

    /**
     * Counts are synced, with UNSET as the chapter and no callback, and cached pages are dropped
     * before the loaders stop and the fields are cleared. Afterwards only countHighlightIdeas and
     * countPercentIdeas return without a NullPointerException.
     */
    public void release(int currentChapterId) {
        syncIdeas(IdeaCacheManager.UNSET, null);
        ideaSyncer.removeCachedPages(currentChapterId);

        percentIdeaManager.stopLoading();
        highlightIdeaManager.stopLoading();

        bookItem = null;
        uploader = null;
        percentIdeaManager = null;
        highlightIdeaManager = null;
        highlightStore = null;
        highlightLookup = null;
        percentStore = null;
        highlightKeys = null;
        noteKeys = null;
        ideaSyncer = null;
    }

    /**
     * Persists the three local stores; calling it after release throws, since the stores are null.
     */
    public void saveAll() {
        highlightStore.save();
        percentStore.save();
        highlightLookup.save();
    }

    public String getIdeaText(int chapterId, double position) {
        // Both this lookup and getIdeaCount read the paragraph ideas stored for a chapter and
        // position, giving null text or 0 when none exist.
        ParagraphIdeas ideas = highlightStore.getIdeas(chapterId, position);
        return ideas == null ? null : ideas.getText();
    }

    public int getIdeaCount(int chapterId, double position) {
        ParagraphIdeas ideas = highlightStore.getIdeas(chapterId, position);
        return ideas == null ? 0 : ideas.getCount();
    }

    /**
     * Receives one page of ideas, whether the request succeeded and whether more pages follow.
     */
    public interface IdeaListCallback {
        void onIdeasLoaded(boolean isRequestSucc, ArrayList<BaseIdea> data, int pageIdx, int pageSize, boolean hasMore);
    }

    /**
     * Receives the chapters a range response covered; the loaders pass true.
     */
    public interface ChapterIdsCallback {
        void onChapterIdsLoaded(boolean isIdeasExist, ArrayList<Integer> chapterIds);
    }
}
