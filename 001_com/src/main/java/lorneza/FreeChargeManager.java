/*
 * Decides, per user and per book, which chapters are free and when the ad layout may show, caching
 * server answers in AdUserBookPrefs. requestAdInfo fetches the user and book flags through a
 * signed URL. The listener parses the reply, and applyAdInfo stores group membership and the
 * book's charge start, each with a timestamp. Those timestamps throttle later requests: one day
 * for users outside the group, three hours per book for users in it. The query methods read only
 * stored values, while adEnabled, cleared by consumeAdOnce and restored by resetAdFlag, gates
 * isLayoutAllowed.
 */
package lorneza;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.AdUserBookPrefs;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

public class FreeChargeManager {

    public final String tag = getClass().getSimpleName();
    /**
     * Stored with the current user name appended, so membership is kept per account.
     */
    private static final String groupKey = "USER_IS_IN_GROUP";
    private static final String groupFreezeTimeKey = "USER_IS_IN_GROUP_FREEZE_TIME";
    private static final int GROUP_FLAG = 1;
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * Stored with the book id appended; unlike the group keys, these carry no user name.
     */
    private static final String chargeBeginKey = "BOOK_CHARGEBEGIN";
    private static final String chargeBeginFreezeTimeKey = "BOOK_CHARGEBEGIN_FREEZE_TIME";
    private static final long THREE_HOURS_MILLIS = 3 * 60 * 60 * 1000;
    /**
     * Cleared by consumeAdOnce after a free chapter and set again only by resetAdFlag;
     * isLayoutAllowed returns false while it is cleared.
     */
    private boolean adEnabled = true;

    public FreeChargeManager() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void resetAdFlag() {
        adEnabled = true;
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, when the JVM initializes this
     * class.
     */
    private static class InstanceHolder {
        private static final FreeChargeManager INSTANCE = new FreeChargeManager();

        private InstanceHolder() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    public static FreeChargeManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Set before a request is sent and cleared at the end of adInfoListener's onHttpEvent, so
     * calls to requestAdInfo that overlap a running request are dropped.
     */
    private boolean requesting;

    private PluginRely.IPluginHttpListener adInfoListener = new PluginRely.IPluginHttpListener() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onHttpEvent(int msgType, Object msgObj, Object... obj) {
            switch (msgType) {
                // response received
                case 5:
                    if (msgObj == null) {
                        return;
                    }
                    if (msgObj instanceof String) {
                        // A parse failure is only logged; result stays null and nothing is stored.
                        QueryResult<UserAndBookAdInfo> result = null;
                        try {
                            result = JSON.parseObject((String) msgObj, new TypeReference<QueryResult<UserAndBookAdInfo>>() {
                                {
                                    if (Boolean.FALSE) {
                                        System.out.println(Predicate.class);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            LOG.E("chapGift", e.toString());
                        }
                        // QueryResult.isSuccess also requires a non-null body, so result.body can
                        // be read here.
                        if (result != null && result.isSuccess()) {
                            LOG.E(tag + "_result", result.body.toString());
                            applyAdInfo(result.body);
                        }
                    }
                    break;
                // network error
                case 0:
                    LOG.E(tag + "_net_error", "net_error");
                    break;
            }
            requesting = false;
        }
    };

    /**
     * Skips the network when a request is in flight, the book id is "0", free mode is on, or
     * isAdAllowed says the cached answer is still fresh.
     */
    public void requestAdInfo(String bookId) {
        if (requesting
                || "0".equals(bookId)
                || FreeControl.getInstance().isCurrentFreeMode()
                || !isAdAllowed(bookId)) {
            return;
        }
        requesting = true;
        String url = new SignedUrlBuilder(URL.URL_AD_USER_AND_BOOK)
                .addParam("bookId", bookId).build();
        PluginRely.getUrlString(HttpChannel.CacheMode.NET_ONLY.getRequstType(), url,
                adInfoListener, null);
    }

    private void applyAdInfo(UserAndBookAdInfo ad) {
        if (ad.user != null) {
            saveUserInfo(ad.user);
        }
        // Only the first book in the list is stored.
        if (ad.books != null && !ad.books.isEmpty() && ad.books.get(0) != null) {
            saveBookInfo(ad.books.get(0));
        }
    }

    private void saveUserInfo(UserAndBookAdInfo.UserInfo user) {
        boolean inGroup = GROUP_FLAG == user.isGroup;
        AdUserBookPrefs.getInstance().putBoolean(groupKey + PluginRely.getUserName(), inGroup);
        // A member gets timestamp 0 and a non-member the current time, which starts the one-day
        // wait that isGroupFreezeExpired checks.
        if (inGroup) {
            AdUserBookPrefs.getInstance().putLong(groupFreezeTimeKey + PluginRely.getUserName(), 0L);
        } else {
            AdUserBookPrefs.getInstance().putLong(groupFreezeTimeKey + PluginRely.getUserName(), currentTime());
        }
    }

    private boolean isInGroup() {
        return AdUserBookPrefs.getInstance().getBoolean(groupKey + PluginRely.getUserName(),
                false);
    }

    private boolean isGroupFreezeExpired() {
        long timeStamp = AdUserBookPrefs.getInstance().getLong(groupFreezeTimeKey +
                PluginRely.getUserName(), 0L);
        // Zero means no wait is pending: the value was never stored, or it was reset for a group
        // member.
        if (timeStamp == 0) {
            return true;
        }
        return (currentTime() - timeStamp) >= DAY_MILLIS;
    }

    private void saveBookInfo(UserAndBookAdInfo.BookInfo2 book) {
        // Integer.MIN_VALUE marks "no free chapters"; getBookChargeBegin also returns it for a
        // book that was never stored.
        AdUserBookPrefs.getInstance().putInt(chargeBeginKey + book.id,
                book.isAdShown() ? book.chargeBegin : Integer.MIN_VALUE);
        AdUserBookPrefs.getInstance().putLong(chargeBeginFreezeTimeKey + book.id, currentTime());
    }

    private int getBookChargeBegin(String bookId) {
        return AdUserBookPrefs.getInstance().getInt(chargeBeginKey + bookId, Integer.MIN_VALUE);
    }

    private boolean isBookFreezeExpired(String bookId) {
        long timeStamp = AdUserBookPrefs.getInstance().getLong(chargeBeginFreezeTimeKey +
                bookId, 0L);
        if (timeStamp == 0) {
            return true;
        }
        // Example: if the answer was stored at time T, a new request is allowed from T +
        // 10,800,000 ms, which is three hours.
        return (currentTime() - timeStamp) >= THREE_HOURS_MILLIS;
    }

    /**
     * Group members are throttled per book for three hours, and everyone else per user for a day.
     */
    private boolean isAdAllowed(String bookId) {
        return isInGroup() ? isBookFreezeExpired(bookId) : isGroupFreezeExpired();
    }

    public boolean isBookChargeBegin(String bookId) {
        return isInGroup() &&
                getBookChargeBegin(bookId) != Integer.MIN_VALUE;
    }

    /**
     * A chargeBegin of -1 makes every chapter free; otherwise the chapters before it are free.
     * With chargeBegin 10, chapter 9 is free and chapter 10 is not. The MIN_VALUE marker never
     * passes the comparison, so such books have no free chapter.
     */
    public boolean isChapterFree(String bookId, int chapterIndex) {
        if (isInGroup()) {
            int chargeBegin = getBookChargeBegin(bookId);
            return chargeBegin == -1 || chapterIndex < chargeBegin;
        }
        return false;
    }

    @VersionCode(7_19_00_00)
    public boolean hasBookChargeBegin(String bookId) {
        if (isInGroup()) {
            return getBookChargeBegin(bookId) != Integer.MIN_VALUE;
        }
        return false;
    }

    /**
     * Negative indices count as chapter 0; for example, -3 is checked as 0.
     */
    public boolean isChapterFreeClamped(String bookId, int chapterIndex) {
        return isChapterFree(bookId, Math.max(0, chapterIndex));
    }

    private long 	currentTime() {
        return DATE.getFixedTimeStamp();
    }

    public boolean canUseTts(TtsController ttsController, LayoutCore core) {
        return !FreeControl.getInstance().isCurrentFreeMode() &&
                !isLayoutAllowed(ttsController, core);
    }

    /**
     * True only when none of the special reading states is active and the ad flag is still set.
     */
    public boolean isLayoutAllowed(TtsController ttsController, LayoutCore core) {
        boolean ttsUnavailable = (ttsController != null) && ttsController.isPlaying();
        boolean isCurrentHorizontal = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;
        boolean isVertical = ConfigMgr.getInstance().getReadConfig().mIsVLayout;
        boolean isTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
        boolean isAutoScroll = core.mIsAutoScrolling;
        boolean isCustom = ConfigMgr.getInstance().getReadConfig().mCustomReadProgStyle == 1;
        boolean isComic = ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3;

        boolean unAvailable = ttsUnavailable || isCurrentHorizontal || isVertical || isTwoPage
                || isAutoScroll || isCustom || isComic;
        return !unAvailable && adEnabled;
    }

    /**
     * Returns whether the chapter is free and, if it is, clears adEnabled, so later
     * isLayoutAllowed calls return false until resetAdFlag runs.
     */
    public boolean consumeAdOnce(String bookId, int chapterIndex) {
        boolean isFree = isChapterFreeClamped(bookId, chapterIndex);
        if(isFree) {
            adEnabled = false;
        }
        return isFree;
    }
}
