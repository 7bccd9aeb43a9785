/*
 * Resolves ad identifiers for placements. getAdSourceId first asks a lazily created AdProxy and
 * returns its first non-empty slot ID, logging it at error level; failing that, it maps the action
 * to a fixed slot constant. The app, banner, reward and interstitial getters return constants and
 * never touch the proxy.
 */
package app.adsource;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.tools.LOG;

import java.util.List;

public class DefaultAdIdProvider implements AdIdProvider {
        private static final String APP_ID = "YOUR_APP_ID";
        private static final String DEFAULT_SOURCE_ID = "YOUR_DEFAULT_SLOT_ID";

        private static final String VIDEO_BOOK_SOURCE_ID = "YOUR_VIDEO_BOOK_SLOT_ID";
        private static final String BOOKSHELF_SOURCE_ID = "YOUR_BOOKSHELF_SLOT_ID";
        private static final String LOCALBOOK_CHAPTEREND_SOURCE_ID = "YOUR_LOCALBOOK_CHAPTEREND_SLOT_ID";
        private static final String VIDEO_CHAPTEREND_FREE_SOURCE_ID = "YOUR_VIDEO_CHAPTEREND_FREE_SLOT_ID";
        private static final String VIDEO_CHAPTEREND_SOURCE_ID = "YOUR_VIDEO_CHAPTEREND_SLOT_ID";

        /**
         * Null until the first getAdSourceId call, then reused for the provider's lifetime.
         */
        private AdProxy adProxy;

        public DefaultAdIdProvider() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        private void ensureProxy() {
            if (adProxy == null) {
                adProxy = ProxyFactory.createProxy(AdProxy.class);
            }
        }

        @Override
        public String getAdSourceId(String action) {
            ensureProxy();
            // A null list, an empty list or an empty first entry all fall through to the switch;
            // later entries are never read.
            List<String> adSourceIds = adProxy.getAdSourceId(action, "ttReward");
            if (adSourceIds != null && adSourceIds.size() > 0 && !TextUtils.isEmpty(adSourceIds.get(0))) {
                LOG.E("ad_source_id", adSourceIds.get(0));
                return adSourceIds.get(0);
            }
            // Keys match by equals, so case counts: "video_bookshelf" yields BOOKSHELF_SOURCE_ID,
            // while "VIDEO_BOOK" or any unknown key yields DEFAULT_SOURCE_ID.
            switch (action) {
                case "video_book":
                    return VIDEO_BOOK_SOURCE_ID;
                case "video_bookshelf":
                    return BOOKSHELF_SOURCE_ID;
                case "VIDEO_CHAPTEREND":
                    return VIDEO_CHAPTEREND_SOURCE_ID;
                case "LOCALBOOK_CHAPTEREND":
                    return LOCALBOOK_CHAPTEREND_SOURCE_ID;
                case "VIDEO_CHAPTEREND_FREE":
                    return VIDEO_CHAPTEREND_FREE_SOURCE_ID;
                default:
                    return DEFAULT_SOURCE_ID;
            }
        }

        @Override
        public String getAppAdId() {
            return APP_ID;
        }
        /**
         * Banner, reward and interstitial reuse the default, video-book and bookshelf slots.
         */
        @Override
        public String getBannerId() {
            return DEFAULT_SOURCE_ID;
        }
        @Override
        public String getRewardId() {
            return VIDEO_BOOK_SOURCE_ID;
        }
        @Override
        public String getInterstitialId() {
            return BOOKSHELF_SOURCE_ID;
        }
    }
