/*
 * Loads one book's chapter-gift data from the server and turns it into a patch item drawn at a
 * chapter's end. updateGift and requestGift start a cache-then-network request. The cache listener
 * and the HTTP listener both parse the JSON into the shared response field. buildPatchItem later
 * reads that field to pick the author, the rank tag and a received gift for a given chapter. A
 * forced gift set through updateGift is shown once on the next build, after which the per-chapter
 * rotation resumes.
 */
package app.gift;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.dorsalor.DorsaLorInfo;
import com.torbedor.iReader.dorsalor.ChapterAdvHelper;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import java.util.List;

import org.json.JSONObject;

public class ChapterGiftLoader {
    private String bookId = "";
    /**
     * Last parsed server reply, replaced by either listener and read by every query method; null
     * until a valid cached or network reply has been applied.
     */
    private GiftResponse response;
    private DorsaLorInfo chapterAdv;
    /**
     * While true, the cache listener reports the cache as unusable so the network reply is also
     * processed, and the next patch shows receivedGiftItem instead of the rotating pick.
     */
    private boolean forceGift;
    private GiftResponse.ReceivedGift receivedGiftItem;
    private GiftResponse.GiftAuthorRank authorRank; // ⭐ 保存当前排行榜
    private GiftResponse.GiftAuthor author;
    public ChapterGiftLoader(String bookId) {
        this.bookId = bookId;
    }

    public void setChapterAdv(DorsaLorInfo chapterAdv) {
        this.chapterAdv = chapterAdv;
    }

    /**
     * Stores the forced-gift request, then fetches only when forced or when no author list is held
     * yet; otherwise the current response is reused.
     */
    public void updateGift(boolean forceGift, GiftResponse.ReceivedGift receivedGift) {
        this.forceGift = forceGift;
        receivedGiftItem = receivedGift;

        if (forceGift
                || response == null
                || response.body == null
                || response.body.giftBox == null
                || response.body.giftBox.authorInfo == null
                || response.body.giftBox.authorInfo.isEmpty()) {
            requestGift();
        }
    }

    /**
     * Both switches count as on only when the server sent 1; any other value, or no response,
     * means off.
     */
    public boolean isGiftEnabled() {
        return response != null
                && response.body != null
                && response.body.giftBox != null
                && response.body.giftBox.giftSwitch == 1;
    }

    public boolean isRankEnabled() {
        return response != null
                && response.body != null
                && response.body.giftBox != null
                && response.body.giftBox.lineSwitch == 1;
    }



    /**
     * Does nothing for an empty book id; results arrive through cacheListener and httpListener
     * rather than a return value.
     */
    public void requestGift() {
        if (TextUtils.isEmpty(bookId)) {
            return;
        }

        String url = GiftHelper.buildChapGiftUrl(URL.URL_CHAP_GIFT, bookId);
        PluginRely.getUrlString(
                HttpChannel.CacheMode.CACHE_THEN_NET.getRequstType(),
                url,
                httpListener,
                cacheListener);
    }

    /**
     * Returns null when flip mode 3 is set, when screen direction is 1 with two-page layout
     * enabled, when no author data is held, when the gift switch is off, or when anything throws
     * (the error is logged).
     */
    public JNIChapterPatchItem buildPatchItem(int chapIndexInBook, boolean needRequest) {
        int bookFlipStyle = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
        if (bookFlipStyle == 3) {
            return null;
        }

        boolean portrait = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;
        boolean doubleColumn = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
        if (portrait && doubleColumn) {
            return null;
        }

        try {
            if (response == null
                    || response.body == null
                    || response.body.giftBox.authorInfo == null
                    || response.body.giftBox.authorInfo.isEmpty()) {

                // needRequest only controls whether a fetch is started; the same checks run again
                // afterwards, and if response still has no authors no patch is built.
                if (needRequest) {
                    requestGift();
                }

                if (response == null
                        || response.body == null
                        || response.body.giftBox.authorInfo == null
                        || response.body.giftBox.authorInfo.isEmpty()) {
                    return null;
                }
            }

            // Stored before the switch check, so getAuthorRank and getAuthor return values even
            // when the gift switch is off; only the first author is used.
            this.authorRank = response.body.giftBox.authorRankTag;
            this.author = response.body.giftBox.authorInfo.get(0);

            if (!isGiftEnabled()) {
                return null;
            }

            GiftResponse.ReceivedGift selectedGift = null;
            if (response.body.receivedGift != null && !response.body.receivedGift.isEmpty()) {
                List<GiftResponse.ReceivedGift> gifts = response.body.receivedGift;
                // Gifts rotate by chapter: with 3 received gifts, chapter 7 uses index 7 % 3 = 1.
                int giftIndex = chapIndexInBook % gifts.size();
                // A forced gift is used once and only when the reply has at least one received
                // gift; clearing forceGift returns later chapters to the rotation.
                if (forceGift && receivedGiftItem != null) {
                    forceGift = false;
                    selectedGift = receivedGiftItem;
                } else {
                    selectedGift = gifts.get(giftIndex);
                }
            }

            // With no received gifts, selectedGift stays null and GiftHelper picks a no-gift
            // template that shows sendGiftTitle.
            GiftRenderData giftData = new GiftRenderData(
                    response.body.giftBox.sendGiftTitle,
                    author,
                    selectedGift);

            return GiftHelper.buildGiftPatch(
                    bookId,
                    giftData,
                    chapterAdv,
                    authorRank,
                    needRequest);
        } catch (Throwable e) {
            LOG.E("chapGift", e.toString());
        }
        return null;
    }


    public GiftResponse.GiftAuthorRank getAuthorRank() {
        return authorRank;
    }

    public GiftResponse.GiftAuthor getAuthor() {
        return author;
    }


    /**
     * Applies a cached reply to response and preloads its images whenever its code is "0" and it
     * has a body. It reports the cache as usable only when not forced and a giftBox exists, so a
     * forced update still goes on to the network. Parse errors are swallowed and count as
     * unavailable.
     */
    private PluginRely.IPluginHttpCacheListener cacheListener = new PluginRely.IPluginHttpCacheListener() {
        @Override
        public <T> boolean isCacheAvailable(String cache, Object... params) {
            GiftResponse cacheResponse = null;
            boolean cacheAvailable = false;
            try {
                JSONObject json = new JSONObject(cache);
                if (!"0".equals(json.getString("code"))) {
                    return false;
                }

                if (json.optJSONObject("body") == null) {
                    return false;
                }

                cacheResponse = GiftHelper.parseGiftResponse(cache);
                if (cacheResponse != null) {
                    response = cacheResponse;
                    GiftHelper.preloadImages(bookId, response);
                }
            } catch (Throwable e) {
            }

            if (!forceGift
                    && cacheResponse != null
                    && cacheResponse.body != null
                    && cacheResponse.body.giftBox != null) {
                cacheAvailable = true;
            }
            return cacheAvailable;
        }
    };

    /**
     * Only event type 5 with non-null data is handled. A reply whose code is not "0" or that has
     * no body is ignored, keeping the previous response. On success it replaces response, preloads
     * images and price backgrounds, and refreshes the bookshelf; when a gift was forced it also
     * sends message 411 to the current handler.
     */
    private PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {
        @Override
        public void onHttpEvent(int type, Object data, Object... params) {
            switch (type) {
                case 0:
                    break;
                case 5:
                    if (data == null) {
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject((String) data);
                        if (!"0".equals(json.getString("code"))) {
                            return;
                        }

                        if (json.optJSONObject("body") == null) {
                            return;
                        }

                        response = GiftHelper.parseGiftResponse(String.valueOf(data));
                        GiftHelper.preloadImages(bookId, response);
                        GiftHelper.preloadGiftResources();
                        ChapterAdvHelper.refreshBookshelf();
                        if (forceGift) {
                            APP.getCurrHandler().sendEmptyMessage(411);
                        }
                    } catch (Exception e) {
                        LOG.E("chapGift", e.toString());
                    }
                    break;
            }
        }
    };
}
