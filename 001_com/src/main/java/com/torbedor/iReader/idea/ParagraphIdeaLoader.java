/*
 * Loads paragraph comments for one book page by page from the server and reconciles them with the
 * reader's own highlights held in a HighlightStore. fetchIdeas posts a form request. Its transform
 * step appends public local notes the server page lacks, clears the cached group on page 1 and
 * stores the page in ServerIdeaTable. onSuccess then accumulates ideaList, updates chapter counts
 * on the last page and passes merged ideas to the callback. Only one request is kept: a new fetch,
 * cancelRequest or stopLoading cancels it.
 */
package com.torbedor.iReader.idea;

import android.text.TextUtils;

import app.idea.cache.IdeaDatabase;
import app.idea.cache.ServerIdeaTable;
import cloud.dalvetec.CloudBookUtil;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.BaseIdea;
import com.torbedor.iReader.idea.bean.HighlightStore;
import com.torbedor.iReader.idea.bean.IdeaPage;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.ParagraphIdeas;
import com.torbedor.iReader.idea.bean.TopicIdea;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpRequestTask;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 段评的加载流程:
 * 从服务端加载评论列表, 然后比对本地, 排除重的, 最后回调告知显示
 */
public class ParagraphIdeaLoader extends IdeaLoaderBase<BookHighLight> {
    /**
     * The request in flight, cleared on success or error and cancelled before each new fetch.
     */
    private IdeaListRequest pendingRequest;
    /**
     * 段评
     */
    private HighlightStore paragraphIdeas;
    /**
     * 默认加载第一页的
     */
    private ArrayList<TopicIdea> ideaList;

    public ParagraphIdeaLoader(BookItem bookItem, TreeSet<String> pageSet) {
        super(bookItem, pageSet);
        // mergeLocal is turned off and is also passed to deleteGroup when page 1 clears the cached
        // group.
        mergeLocal = false;
    }

    /**
     * While this store is null, fetchRemoteNotes adds nothing and isIdeaInParagraph reports false.
     */
    public void setParagraphIdeas(HighlightStore paragraphIdeas) {
        this.paragraphIdeas = paragraphIdeas;
    }

    @Override
    protected String getChapterUrl() {
        return URL.URL_IDEA_NUM_PARAGRAPH;
    }

    @Override
    protected String getPageUrl() {
        return URL.URL_IDEA_LIST_PARAGRAPH_V720;
    }


    @Override
    protected String getPageParam() {
        // fetchIdeas builds its own form body and does not read this.
        return null;
    }
    
    /**
     * 分页从服务端加载段落评论, 第一页时清掉该段落的缓存
     */
    @Override
    public void fetchIdeas(final int chapterIndex, final Double paraId,final BookHighLight ben, final int page, final int size, final String uuid, final IdeaManager.IdeaListCallback callback){
        // Without a saved book the callback gets a successful, empty, last page at once, and no
        // request is made.
        if (bookItem == null || bookItem.mBookID == 0) {
            if (callback != null) {
                callback.onIdeasLoaded(true, null, page, 0, true);
            }
            return;
        }
        // 先取消还未完成的请求
        cancelRequest();
        // The request carries the book, chapter and paragraph ids, so each parsed idea is tagged
        // with them.
        pendingRequest = new IdeaListRequest(bookItem.mBookID, chapterIndex, paraId);
        pendingRequest.setListener(new JsonCallback<IdeaPage>() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int eventId, Object obj) {
            }

            @Override
            public void onSuccess(ResponseWrapper<IdeaPage> response) {
                // Page 1 replaces the accumulated list and later pages append, so ideaList holds
                // every idea loaded so far for this paragraph.
                if (page == 1) {
                    ideaList = response.body.getIdeas();
                } else {
                    if (ideaList == null) {
                        ideaList = new ArrayList<TopicIdea>();
                    }
                    ideaList.addAll(response.body.getIdeas());
                }



                // The count map holds just this paragraph, keyed by paraId, with all ideas loaded
                // so far.
                HashMap<Double, ArrayList<TopicIdea>> map = new HashMap<Double, ArrayList<TopicIdea>>();
                map.put(paraId, ideaList);

                // Example: page 3 with size 20 covers 60 ideas, so a total of 55 makes it the last
                // page, while 61 does not.
                boolean isLast = page * size >= response.body.getTotal();
                if (isLast) {
                    // Chapter counts are refreshed only on the last page, when ideaList holds the
                    // full set.
                    counts.update(chapterIndex, map, response.body.getTotal());
                }

                if (callback != null) {
                    // Only this page's ideas are merged and passed on, not the accumulated list.
                    ArrayList<BaseIdea> fixIdeaList = mergeIdeas(chapterIndex, paraId, ben, response.body.getIdeas());
                    callback.onIdeasLoaded(true, fixIdeaList, page, response.body.getTotal(), isLast);
                }

                pendingRequest = null;
            }

            @Override
            public ResponseWrapper<IdeaPage> transform(
                    ResponseWrapper<IdeaPage> response) {
                // Public local notes missing from the server page are added as stub TopicIdeas
                // that carry only their unique key.
                ArrayList<TopicIdea> collectNewIdeas = fetchRemoteNotes(chapterIndex, paraId, ben, response.body.getIdeas());
                // A null server list is replaced by the stubs, and a null stub list leaves the
                // page unchanged.
                if (response.body.getIdeas() == null) {
                    response.body.setIdeas(collectNewIdeas);
                } else if (collectNewIdeas != null) {
                    response.body.getIdeas().addAll(collectNewIdeas);
                }
                IdeaDatabase.getInstance().initDatabase(false);
                // Page 1 drops the cached group for this chapter and paragraph so a reload
                // replaces it; later pages only add rows.
                if (page == 1) {
                    ServerIdeaTable.getInstance().deleteGroup(bookItem.mBookID, mergeLocal,
                            chapterIndex, paraId);
                }
                
                // 存数据库
                ServerIdeaTable.getInstance().insertAll(removeHiddenNotes(chapterIndex, paraId, response.body.getIdeas()));

                return response;
            }

            @Override
            public void onError(int errorNO, String errorInfo) {
                // On error the callback gets a failed, non-last result with no ideas, and the
                // pending request is released.
                if (callback != null) {
                    callback.onIdeasLoaded(false, null, page, 0, false);
                }
                pendingRequest = null;
            }
        });
        // value is the exact decimal form of paraId (see buildValue).
        String value = buildValue(chapterIndex, paraId, ben, page, size);
        StringBuffer sb = new StringBuffer();
        sb.append("bookId=" + bookItem.mBookID);
        sb.append("&usr=" + Account.getInstance().getUserName());
        sb.append("&chapterId=" + chapterIndex);
        sb.append("&size=" + size);
        sb.append("&value=" + value);
        sb.append("&page=" + page);
        // uuids is sent only with the first page.
        if (page == 1) {
            sb.append("&uuids=" + uuid);
        }
        try {
            // If encoding fails, the error is only logged, nothing is sent and the callback never
            // fires.
            pendingRequest.postBytes(URL.appendURLParam(getPageUrl()), sb.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
    }



    @Override
    public int getIdeaCount(int chapIndex, Double paraId, BookHighLight bookHighLight) {
        // With the idea switch off or an unsaved book, only the local highlight counts.
        boolean switchOn = SPHelper.getInstance().isIdeaSwitchOn();
        if (!switchOn || bookItem.mBookID == 0) {
            return countLocalIdeas(chapIndex, paraId, bookHighLight);
        }

        // Without a highlight, the server count for the paragraph is returned as it is.
        if (bookHighLight == null) {
            return countServerIdeas(chapIndex, paraId, bookHighLight);
        }

        int countIdeas = countServerIdeas(chapIndex, paraId, bookHighLight);
        int localoffset = countLocalIdeas(chapIndex, paraId, bookHighLight);
        ParagraphIdeas paragraphIdeas = this.paragraphIdeas != null ? this.paragraphIdeas.getParagraph(chapIndex, paraId) : null;
        boolean ideaInParagraph = isIdeaInParagraph(chapIndex, paraId, bookHighLight);
        if (ideaInParagraph) {
            // ideaInParagraph guarantees paragraphIdeas is non-null here. Example: server 10,
            // paragraph count 3 and a local remark (1) give max(1, 10 - 3 + 1) = 8, and the max
            // keeps the result from falling below the local count.
            return Math.max(localoffset, countIdeas - paragraphIdeas.getCount() + localoffset);
        } else {
            // A highlight outside the stored paragraph contributes only its own remark.
            return localoffset;
        }
    }

    @Override
    protected int countLocalIdeas(int chapIndex, Double paraId, BookHighLight bookHighLight) {
        int count = 0;
        // A highlight counts as one local idea only when its remark is non-empty.
        if (bookHighLight != null && !TextUtils.isEmpty(bookHighLight.remark)) {
            count = 1;
        }
        return count;
    }

    @Override
    protected int countRemoteIdeas(int chapIndex, Double paraId, BookHighLight bookHighLight) {
        int count = 0;
        BookHighLight ben = bookHighLight;
        // Counts 1 only for a private highlight that has a remark.
        if (bookHighLight != null && !TextUtils.isEmpty(ben.remark) && ben.isPrivate()) {
            count = 1;
        }
        return count;
    }

    @Override
    protected int countFromMap(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> counts, int chapIndex, Double paraId, BookHighLight bookHighLight) {
        if (counts == null) {
            return 0;
        }
        ConcurrentHashMap<Double, Integer> concurrentHashMap = counts.get(chapIndex);
        // A missing chapter or paragraph entry counts as 0; paraId is unboxed, so it must be
        // non-null whenever the chapter has an entry.
        Integer integer = concurrentHashMap != null ? concurrentHashMap.get(paraId.doubleValue()) : null;
        return integer != null ? integer : 0;
    }

    @Override
    protected ArrayList<LocalIdeaBean> loadLocalIdeas(int chapIndex, Double paraId, BookHighLight bookHighLight) {
        ArrayList<LocalIdeaBean> localIdeaList = null;
        if (bookHighLight != null) {
            BookHighLight ben = bookHighLight;
            // The unique key comes from the book key plus the start and end positions, the same
            // form fetchRemoteNotes uses to match server ideas.
            ben.unique = CloudBookUtil.joinKey3(CloudBookUtil.getBookKey(bookItem), ben.positionS, ben.positionE);

            localIdeaList = new ArrayList<LocalIdeaBean>();
            localIdeaList.add(ben);
        }

        // Null without a highlight, otherwise a list holding just that highlight.
        return localIdeaList;
    }

    @Override
    protected ArrayList<TopicIdea> loadRemoteNotes(int chapIndex, Double paraId, BookHighLight ben) {
        if (ben != null && ben.mIdea != null) {
            // 笔记需要判断是否位于段落评论
            paraId = ben.mIdea.paragraphId;
            // For a highlight that carries an idea, the idea's own paragraphId replaces the one
            // passed in, and nothing is returned unless the highlight belongs to that paragraph.
            if (!isIdeaInParagraph(chapIndex, paraId, ben)) {
                return null;
            }
        }

        // Otherwise all cached server ideas for this book, chapter and paragraph are read from the
        // table.
        return ServerIdeaTable.getInstance().findByChapter(bookItem.mBookID, chapIndex, paraId);
    }

    @Override
    protected String buildValue(int chapIndex, Double paraId, BookHighLight ben,
                                        int page, int size) {
        // new BigDecimal(double) gives the exact binary value: 1.5 yields "1.5", but 0.1 yields a
        // long run of digits rather than "0.1".
        String value = String.valueOf(new BigDecimal(paraId.doubleValue()));
        return value;
    }

    /**
     * 找出本地公开但服务端列表中还没有的想法
     */
    @Override
    protected ArrayList<TopicIdea> fetchRemoteNotes(int chapIndex, Double paraId, BookHighLight ben, ArrayList<TopicIdea> list) {
        String userName = Account.getInstance().getUserName();
        // Nothing is added without a highlight store or a logged-in user name.
        if (paragraphIdeas == null || TextUtils.isEmpty(userName)) {
            return null;
        }

        ParagraphIdeas paragraphIdeas = this.paragraphIdeas.getParagraph(chapIndex, paraId);
        if (paragraphIdeas == null) {
            return null;
        }
        Collection<BookHighLight> localRemarks = paragraphIdeas.getHighlights().values();
        ArrayList<TopicIdea> allList = new ArrayList<TopicIdea>();

        for (Iterator iterator = localRemarks.iterator(); iterator.hasNext(); ) {
            BookHighLight bookHighLight = (BookHighLight) iterator.next();
            // 设置key
            if (TextUtils.isEmpty(bookHighLight.unique)) {
                // Highlights without a key get one built the same way as in loadLocalIdeas, so
                // they can be compared with server uniques.
                bookHighLight.unique = CloudBookUtil.joinKey3(CloudBookUtil.getBookKey(bookItem), bookHighLight.positionS, bookHighLight.positionE);
            }

            // Only public highlights with a remark qualify. One counts as uploaded when the server
            // page holds an idea with the same user and unique key.
            if (!bookHighLight.isPrivate() && !TextUtils.isEmpty(bookHighLight.remark)) {
                boolean isUploaded = false;
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        TopicIdea item = list.get(i);
                        if (item.userId.equals(userName) && item.unique.equals(bookHighLight.unique)) {
                            // 用户id一致, 而且系统标识也一致的情况
                            isUploaded = true;
                            break;
                        }
                    }
                }

                if (!isUploaded) {
                    // The stub carries only the unique key.
                    TopicIdea topicIdea = new TopicIdea();
                    topicIdea.unique = bookHighLight.unique;
                    allList.add(topicIdea);
                }
            }
        }
        // Empty rather than null when every candidate is already on the server.
        return allList;
    }

    @Override
    protected boolean isNoteVisible(int chapIndex, Double paraId, String unique) {
        // A note is visible while the store still holds a highlight with this unique key in the
        // paragraph.
        BookHighLight ben = paragraphIdeas.getHighlight(chapIndex, paraId, unique);
        return ben != null;
    }

    private boolean isIdeaInParagraph(int chapIndex, Double paraId, BookHighLight bookHighLight) {
        ParagraphIdeas paragraphIdeas = this.paragraphIdeas != null ? this.paragraphIdeas.getParagraph(chapIndex, paraId) : null;
        // False when there is no store, no entry for the paragraph, or the highlight is not in it.
        return paragraphIdeas != null && paragraphIdeas.contains(bookHighLight);
    }

    @Override
    public void stopLoading() {
        // Base loading stops first, then the pending paragraph request is cancelled.
        super.stopLoading();
        cancelRequest();
    }

    public void cancelRequest() {
        if (pendingRequest != null) {
            // The field is cleared after cancelling, so calling this again or with nothing pending
            // does nothing.
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }
}
