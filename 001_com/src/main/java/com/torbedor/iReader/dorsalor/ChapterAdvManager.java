/*
 * Coordinates chapter ads for one book. onChapterChanged requests the first chapter near the
 * reader that no response has covered yet, and the HTTP callback stores each returned ad's config,
 * source and chapter bindings through ChapterAdvData. Once the disk cache has loaded, the returned
 * range is committed and message 411 is sent if the reader is inside it; otherwise readiness is
 * rechecked after two seconds. Selection filters a chapter's configs by time window, show limits
 * and a downloaded source file, then ranks them by priority and weight. Session show counts live
 * here, while persisted totals go through ChapterAdvData.
 */
package com.torbedor.iReader.dorsalor;

import android.text.TextUtils;
import android.util.SparseArray;

import app.gift.GiftResponse;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 章节广告调度管理器（总调度器）
 * <p>
 * 负责章节广告的完整生命周期管理：
 * 1. 翻页时检测未加载章节并发起网络请求（检查前后各1章）
 * 2. HTTP 回调中解析广告列表，将广告ID与章节范围绑定
 * 3. 根据当前章节从缓存中筛选最优广告（priority → weight 排序）
 * 4. 展示计数与写入（recordShow），超限后自动跳过
 * 5. 若缓存尚未加载完成，收到数据2秒后再尝试通知
 * 6. core 引用用于获取正确的章节索引（处理 EBK3 目录章节映射）
 * 7. ensureCacheDir() 在缓存目录为空时删除该目录
 */
public class ChapterAdvManager {
    private static final int DEFAULT_ID = 0;

    /**
     * requestAds cancels the previous channel before creating a new one, so only the latest
     * request reports back.
     */
    private HttpChannel httpChannel;
    /**
     * Chapters inside the min..max range of a successful response; nothing removes them, so this
     * manager does not request those chapters again.
     */
    private Set<Integer> loadedChapters = new HashSet<>();
    /**
     * Chapter index mapped to the ad id first recorded there this session; it holds one ad per
     * chapter.
     */
    private SparseArray<String> shownAdIds = new SparseArray<String>();
    /**
     * In-memory show count per ad id for this manager's lifetime, separate from the persisted
     * totals in advData.
     */
    private Map<String, Integer> showCounts = new HashMap<>();

    private String bookId = "";
    /**
     * Starts at -1 so the first real chapter change is not ignored as a repeat.
     */
    private int currentChapter = -1;
    private core core;

    private GiftResponse.GiftAuthor advListener;
    private GiftResponse.GiftAuthorRank patchListener;
    private ChapterAdvData advData;

    public ChapterAdvManager(String bookId) {
        this.bookId = bookId;
        advData = new ChapterAdvData();
    }

    public void loadCache() {
        advData.loadFromDisk(bookId);
    }

    public void setCore(core core) {
        this.core = core;
    }

    public void ensureCacheDir() {
        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        // File.list returns null when the directory is missing or unreadable, and that case is
        // treated like an empty directory.
        String[] files = new File(ChapterAdvHelper.getAdvDir(bookId)).list();
        if (files == null || files.length == 0) {
            // 目录为空时删除该目录
            ChapterAdvHelper.deleteAdvDir(bookId);
        }
    }

    public void setCallbacks(GiftResponse.GiftAuthorRank patchListener, GiftResponse.GiftAuthor advListener) {
        this.patchListener = patchListener;
        this.advListener = advListener;
    }

    /**
     * Issues at most one request per call even when several chapters in the window are uncovered.
     * The returned range may cover the rest. Example: chapterId 1 checks 1..2; chapterId 10 with 9
     * already covered requests 10.
     */
    public void onChapterChanged(int chapterId) {
        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        if (this.currentChapter == chapterId) {
            return;
        }
        this.currentChapter = chapterId;
        // 检查前1章、本章和后1章
        int start = Math.max(chapterId - 1, 1);
        int end = chapterId + 1;
        int chapter = findUnloadedChapter(start, end);
        if (chapter != -1) {
            requestAds(chapter);
        }
    }

    private int findUnloadedChapter(int start, int end) {
        for (int i = start; i <= end; i++) {
            if (!loadedChapters.contains(i)) {
                return i;
            }
        }
        return -1;
    }

    public void requestAds(final int chapter) {
        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        if (httpChannel != null) {
            httpChannel.cancel();
        }
        // Chapter numbers below 1 are sent as 1.
        int safeChapter = Math.max(chapter, 1);
        httpChannel = new HttpChannel();
        httpChannel.setListener(httpCallback);
        String url = ChapterAdvHelper.buildAdvUrl(URL.URL_CHAP_ADVERTISE, bookId,
                String.valueOf(safeChapter));
        httpChannel.get2(url);
    }

    private HttpChannelListener httpCallback = new HttpChannelListener() {
        @Override
        public void onHttpEvent(HttpRequestTask task, int error, Object obj) {
            // Code 0 only enables load notification and checks readiness, and code 5 casts obj to
            // a String response. Other codes are ignored.
            switch (error) {
                case 0:
                    advData.setNotifyOnLoad(true);
                    notifyIfReady();
                    break;
                case 5: {
                    if (obj == null) {
                        return;
                    }
                    try {
                        JSONObject response = new JSONObject((String) obj);
                        // A missing code field throws JSONException, which the outer catch logs.
                        if (!"0".equals(response.getString("code"))) {
                            return;
                        }
                        JSONObject json = response.optJSONObject("body");
                        if (json == null) {
                            return;
                        }
                        // Missing bounds read as 0. The range is marked covered even if ad_list is
                        // absent, so an empty answer still stops re-requests for those chapters.
                        int minChapter = json.optInt("min_chapter");
                        int maxChapter = json.optInt("max_chapter");
                        if (minChapter > maxChapter) {
                            return;
                        }
                        for (int i = minChapter; i <= maxChapter; i++) {
                            loadedChapters.add(i);
                        }
                        JSONArray adsArray = json.optJSONArray("ad_list");
                        if (adsArray == null) {
                            return;
                        }
                        // A malformed item is logged and skipped without stopping the rest of the
                        // list.
                        for (int i = 0; i < adsArray.length(); i++) {
                            try {
                                JSONObject adItem = adsArray.getJSONObject(i);
                                ChapterAdvHelper.saveAdvConfig(bookId, advData, adItem);
                                ChapterAdvHelper.saveSourceFromJson(bookId, adItem);
                                saveAdItem(minChapter, maxChapter, adItem);
                            } catch (JSONException e) {
                                LOG.e(e);
                            }
                        }
                        ChapterAdvHelper.refreshBookshelf();
                        // If the disk cache is still loading, the pending bindings are not
                        // committed here and readiness is checked once more after 2000 ms.
                        // Otherwise they are committed for the returned range immediately.
                        if (!advData.isLoaded()) {
                            APP.getCurrHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    notifyIfReady();
                                }
                            }, 2000L);
                        } else {
                            applyLoaded(minChapter, maxChapter);
                        }
                    } catch (JSONException e) {
                        LOG.E("dorsaLor", e.toString());
                    }
                }
                break;
            }
        }
    };

    /**
     * Sends 411 only when the cache is loaded and the resolved current chapter has a live binding.
     */
    private void notifyIfReady() {
        int chapId = currentChapterIndex();
        if (advData.isLoaded() && advData.hasChapter(chapId)) {
            APP.getCurrHandler().sendEmptyMessage(411);
        }
    }

    /**
     * Message 411 is sent only if the last chapter passed to onChapterChanged lies within the
     * committed range.
     */
    private void applyLoaded(int minChapter, int maxChapter) {
        advData.commitPending(minChapter, maxChapter);
        advData.setNotifyOnLoad(true);
        if (currentChapter >= minChapter && currentChapter <= maxChapter) {
            APP.getCurrHandler().sendEmptyMessage(411);
        }
    }

    /**
     * Binds by chapter_type. Type 0 binds every chapter in min..max, and type 1 binds each listed
     * chapter without clipping. Type 2 accepts single chapters and "a-b" ranges, and only the
     * ranges are clipped to min..max. Other types bind nothing. Example for 1..20 with
     * "3-8,30-40,25": chapters 3 to 8 and 25 are bound, and 30-40 clips to 30..20 and binds none.
     * A range that fails to parse, such as "3-", is skipped.
     */
    private void saveAdItem(int minChapter, int maxChapter, JSONObject adItem) {
        String adId = adItem.optString("ad_id", "");
        int version = adItem.optInt("schedule_version", -1);
        int type = adItem.optInt("chapter_type", -1);
        String chapterStr = adItem.optString("chapters", "");
        switch (type) {
            case 0:
                for (int i = minChapter; i <= maxChapter; i++) {
                    ChapterAdvHelper.addAdvId(advData, String.valueOf(i), adId, version);
                }
                break;
            case 1:
                if (TextUtils.isEmpty(chapterStr)) {
                    return;
                }
                String[] list = chapterStr.split(",");
                for (String ch : list) {
                    ChapterAdvHelper.addAdvId(advData, ch, adId, version);
                }
                break;
            case 2:
                if (TextUtils.isEmpty(chapterStr)) {
                    return;
                }
                String[] ranges = chapterStr.split(",");
                for (String range : ranges) {
                    if (range.contains("-")) {
                        String[] range1 = range.split("-");
                        try {
                            int min = Integer.parseInt(range1[0]);
                            int max = Integer.parseInt(range1[1]);
                            min = Math.max(minChapter, min);
                            max = Math.min(maxChapter, max);
                            for (int i = min; i <= max; i++) {
                                ChapterAdvHelper.addAdvId(advData, String.valueOf(i), adId, version);
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        ChapterAdvHelper.addAdvId(advData, range, adId, version);
                    }
                }
                break;
        }
    }

    /**
     * Any error, including unchecked ones, is logged and yields null, the same as a chapter
     * without ads.
     */
    public DorsaLorInfo getAdvForChapter(int chapterId, boolean preload) {
        try {
            List<DorsaLorInfo> ads = advData.getAds(bookId, chapterId);
            if (ads == null || ads.size() == 0) {
                return null;
            }
            return pickBest(ads, chapterId, preload);
        } catch (Throwable e) {
            LOG.E("chapAdvertise", e.toString());
            return null;
        }
    }

    public JNIChapterPatchItem buildPatchItem(DorsaLorInfo info, boolean preload) {
        try {
            return ChapterAdvHelper.buildPatchItem(bookId, info, patchListener,
                    advListener, preload);
        } catch (Throwable e) {
            LOG.E("dorsaLor", e.toString());
            return null;
        }
    }

    /**
     * A lower priority value wins, equal priorities go to the higher weight, and full ties keep
     * the earlier ad. Example: A(p1,w5), B(p1,w9), C(p0,w1) picks C. The availability check can
     * delete expired files or start downloads.
     */
    private DorsaLorInfo pickBest(List<DorsaLorInfo> ads, int chapterId, boolean isPreload) {
        DorsaLorInfo best = null;
        for (int i = 0; i < ads.size(); i++) {
            DorsaLorInfo ad = ads.get(i);
            if (!isAvailable(ad, chapterId, isPreload)) {
                continue;
            }
            if (best == null) {
                best = ad;
            } else if (ad.priority < best.priority) {
                best = ad;
            } else if (ad.priority == best.priority && ad.weight > best.weight) {
                best = ad;
            }
        }
        return best;
    }

    /**
     * The first show of an ad counts 1, records the chapter and raises the persisted total, so
     * that total grows at most once per ad for this manager. Later shows count only on a chapter
     * index with no ad recorded yet. Example: ad 7 shown on chapters 3, 3 and 4 gives a session
     * count of 2.
     */
    public void recordShow(String adId) {
        int chapterIndex = currentChapterIndex();
        if (showCounts.containsKey(adId)) {
            if (shownAdIds.indexOfKey(chapterIndex) < 0) {
                shownAdIds.put(chapterIndex, adId);
                int count = showCounts.get(adId) + 1;
                showCounts.put(String.valueOf(adId), count);
            }
        } else {
            showCounts.put(String.valueOf(adId), 1);
            shownAdIds.put(chapterIndex, adId);
            advData.incrementShowCount(adId);
        }
    }

    /**
     * The checks run in order and the first failure returns false. An expired ad has its config
     * and source files deleted. A missing source file is downloaded only when preloading, and the
     * ad stays unavailable until a later call finds the file.
     */
    public boolean isAvailable(DorsaLorInfo ad, int chapterId, boolean isPreload) {
        if (ChapterAdvHelper.isExpired(ad)) {
            ChapterAdvHelper.deleteAdvFile(bookId, ad);
            ChapterAdvHelper.deleteSource(bookId, ad);
            return false;
        }
        if (ChapterAdvHelper.isNotStarted(ad)) {
            return false;
        }
        if (isExhausted(ad, chapterId)) {
            return false;
        }
        String url = ChapterAdvHelper.getFirstSourceText(ad);
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String source = ChapterAdvHelper.getSourceFilePath(bookId, url);
        if (!FILE.isExist(source)) {
            if (isPreload) {
                ChapterAdvHelper.downloadFile(url, source);
            }
            return false;
        }
        return true;
    }

    /**
     * Once shown in this session, the ad is limited by sessionNum, where 0 means no limit. An
     * ad already recorded for this chapter stays available, so the same chapter keeps its ad.
     * Before any session show, the persisted total is checked against showTimes, where 0 also
     * means no limit.
     */
    private boolean isExhausted(DorsaLorInfo ad, int chapterId) {
        String adId = String.valueOf(ad.adId);
        if (showCounts.containsKey(adId)) {
            if (ad.sessionNum == 0) {
                return false;
            }
            if (shownAdIds.indexOfKey(chapterId) >= 0) {
                if (adId.equals(shownAdIds.get(chapterId))) {
                    return false;
                }
            }
            // Example: with sessionNum 3 and a session count of 3, the ad is exhausted on any
            // chapter that has not already recorded it.
            if (showCounts.get(adId) >= ad.sessionNum) {
                return true;
            }
        } else {
            if (ad.showTimes == 0) {
                return false;
            }
            if (advData.getShowCount(String.valueOf(ad.adId)) >= ad.showTimes) {
                return true;
            }
        }
        return false;
    }

    /**
     * core's current index is zero-based, hence the +1. For EBK3 books that index is mapped to a
     * catalog index and returned as one-based. Example: getChapIndexCur 4 gives 5, and for EBK3
     * getChapterCatalogIndex(4)+1.
     */
    private int currentChapterIndex() {
        int curIndex;
        // 获取当前阅读章节
        if(core == null){
            curIndex = currentChapter;
        }else{
            curIndex = core.getChapIndexCur() + 1;
        }
        // EBK3 书籍需换算为目录章节索引
        if (core != null && core.getBookInfo() != null && core.getBookInfo().mIsFromEBK3Book) {
            curIndex = core.getChapterCatalogIndex(curIndex - 1) + 1;
        }
        return curIndex;
    }

    public void saveCache() {
        advData.saveToDisk(bookId);
    }
}
