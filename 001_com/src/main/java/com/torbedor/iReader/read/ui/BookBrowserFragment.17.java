package com.torbedor.iReader.read.ui;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.chaprec.BookRecCard;
import com.torbedor.iReader.chaprec.ChapterRec;
import com.torbedor.iReader.chaprec.ChapterRecHighLevel;
import com.torbedor.iReader.chaprec.RecommendCardManager;
import com.torbedor.iReader.chapserialbook.ChapSerialBookManager;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.ChapterPatchBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.ad.AdManager;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback
{

    private Activity_BookBrowser_TXT txtActivity;
    private ChapSerialBookManager mChapSerialBook;
    
    private View rootView;
    public final static String DICT_DIR = "dict";
    public final static String DICT_FILE_NAME = "dict.utf8.xdb";
    public ConfigChanger configChanger;
    private ChapterLinkHandler linkHandler;
    private int currentChapterId;
    public BaseBook book;
    private boolean mFlagO;
    private boolean addedToShelf;
    private int[] pageMargins = {0, 0, 0, 0};
    private boolean mNeedRefresh;
    public LayoutCore layoutCore;
    private boolean isPaused;
    private CountDownTimer mCountDownTimer;
    private RecommendCardManager chapRecommend;
    public BookRecCard chapterRecord;
    private boolean mNeedPatchReload = false;
    private TtsController ttsController;
    private AnnotationHelper adHelper;
    public String bookPath2;
    public static boolean sFlagA;
    public static boolean sFlagC;
    private IAdView bottomAdView, bottomAdView2, mTopAdView, mBottomAdView, bannerAdView,
            footerAdView;


    private boolean batchOrderPending;

    public boolean mFlagB;
    private boolean flagK;
    private float mRatio;

    //广告id
    private String adId;

    private String pageKey;

    /**
     * Dispatches a link or command string raised by the layout core. Nothing runs unless
     * linkHandler, book and its book item are all set. A non-empty str1 is first matched against
     * exact command names, and each match returns. Anything left goes through the URL-prefix chain
     * below.
     */
    private final void onJNIMessage(JNIMessageStrs msg) {

        if (linkHandler == null || book == null || book.getBookItem() == null) {
            return;
        }
        if (!TextUtils.isEmpty(msg.str1)) {
            // The chapter the command refers to. It is normally the book's current chapter index,
            // but in effect mode 3 the fragment's own currentChapterId is used instead.
            int bookEffectChapter = book.getCurrentChapterIndex();
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
                bookEffectChapter = currentChapterId;
            }

            // A preview reload returns before the presenter is asked, so "fee_reload" never
            // reaches handleCommand.
            if ("fee_reload".equals(msg.str1)) {
                mPresenter.reloadPreview(
                        String.valueOf(book.getBookItem().mBookID),
                        bookEffectChapter);
                return;
            }

            // Commands and the order cache refer to the chapter after the one being read. For
            // example, chapter 4 gives 5.
            int nextChapter = bookEffectChapter + 1;
            // The presenter gets the first chance at every remaining command. If it reports the
            // command handled, nothing below runs.
            if (mPresenter.handleCommand(msg.str1, nextChapter)) {
                return;
            }

            //扉页流量入口
            if ("chapter_order".equals(msg.str1)) {
                //单章
                onTurnChapterByTurn(book.getBookItem().mBookID, bookEffectChapter);
                Map<String,String> mapEventData = new ArrayMap<>();
                mapEventData.put("page_type","reading");
                mapEventData.put("page_name",book.getBookItem().mName + "");
                mapEventData.put("page_key",book.getBookItem().mBookID + "");
                mapEventData.put("cli_res_type","buy_chapter");
                mapEventData.put("cli_res_name", "购买本章");
                mapEventData.put("block_type","inset_page");//插页
                mapEventData.put("block_name","章节插页");
                BEvent.clickEvent(mapEventData,true,null);
                return;
            }else if("batch_order".equals(msg.str1)){
                //整章批量
                buyChapters(0);
                // Cleared right after the batch purchase is started, so a pending batch order does
                // not survive this click.
                batchOrderPending = false;
                Map<String,String> mapEventData = new ArrayMap<>();
                mapEventData.put("page_type","reading");
                mapEventData.put("page_name",book.getBookItem().mName + "");
                mapEventData.put("page_key",book.getBookItem().mBookID + "");
                mapEventData.put("cli_res_type","buy_batch");
                mapEventData.put("cli_res_name", "批量购买");
                mapEventData.put("block_type","inset_page");//插页
                mapEventData.put("block_name","章节插页");
                BEvent.clickEvent(mapEventData,true,null);
                return;
            }else if ("ad_button_href".equals(msg.str1)){
                if(ReadFeePresenter.orderCache != null && ReadFeePresenter.orderCache.size()> 0){
                    // The cache key is the book id and the chapter number joined as text. For
                    // example, book 123 and next chapter 5 give "1235".
                    ReadOrder readOrder = ReadFeePresenter.orderCache.get(book.getBookItem().mBookID + "" + nextChapter);
                    if(readOrder != null && readOrder.mFeePreInfo != null && readOrder.mFeePreInfo.mAdInfo != null && !TextUtils.isEmpty(readOrder.mFeePreInfo.mAdInfo.mUrl)){
                        OnlineNavigator.startOnlineUrlWithRightStr(readOrder.mFeePreInfo.mAdInfo.mUrl, "");
                    }
                }
                return;
            } else if ("chap_footer_video://".endsWith(msg.str1)) {
                Callback callback = new Callback() {
                    @Override
                    public void onReply(Bundle data, Object... args) {
                        // The reply can arrive after the fragment has closed, so the fragment,
                        // activity, book and data are checked again here.
                        if (!isFinishing() && getActivity() != null && book != null && data != null) {
                            if (data.getBoolean("reward_video_success", false) && rootView != null) {
                                // After a successful reward video, rewardChapIndex is reset to
                                // Integer.MIN_VALUE one second later, not at once.
                                rootView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (book instanceof ChapterPatchBook) {
                                            ((ChapterPatchBook) book).rewardChapIndex = Integer.MIN_VALUE;
                                        }
                                    }

                                }, 1000);
                            }
                            openDriftBottle(book.getCurrentChapterIndex());
                            // The patch reload and redraw are posted to the main handler. Any
                            // exception thrown there is dropped.
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        try {
                                            layoutCore.reloadChapterPatchItem(false);
                                            refreshReadView();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            });
                        }
                    }
                };
                AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
                if (adProxy != null) {
                    Bundle data = new Bundle();
                    data.putInt("reward_video_action", 100);
                    data.putString("reward_video_position", getChapterEndTag());
                    data.putString("reward_video_book_id", getBookIdString());
                    data.putString("reward_video_book_name", getBookName2());
                    data.putString("reward_video_chapter_index", String.valueOf(bookEffectChapter));
                    adProxy.transact(data, callback);
                }
                return;
            }
        }

        // An empty str1 skips the command block above and reaches this chain. It matches no prefix
        // and ends in openBookUrl.
        if (msg.str1.startsWith("iReaderDorsaLor://")) {
            ArrayMap param = DeviceInfor.getBaseParams(getActivity());
            param.put("p1", Account.getInstance().getUserId());
            param.put("user", Account.getInstance().getUserName());
            param.put("type", String.valueOf(2));
            param.put("adid", adId);
            // The position id has the form "<bookId>_pos_<chapterIndex>", for example "123_pos_7".
            // Report type 2 is used here and type 1 for the video branch at the end.
            param.put("posid", book.getBookItem().mBookID + "_pos_" + book.getCurrentChapterIndex());
            AdManager.getInstance().reportLog(getActivity(), 1, param);
            linkHandler.openUrl(getActivity(), msg.str1);
        } else if (msg.str1.startsWith("iReaderGiftSend://1") || msg.str1.startsWith("iReaderGiftSend://2")) {
            linkHandler.openGiftSend(getActivity(), msg.str1, book.getBookItem().mBookID, book.getBookItem().mName, book.getCurrentChapterIndex());
        } else if ((msg.str1.startsWith("iReaderSerialBook://") || msg.str1.startsWith("iReaderSerialBookShelf://") || msg.str1.startsWith("iReaderSerialBookMore://")) ) {
            addedToShelf = linkHandler.openSerialBook(getActivity(), mChapSerialBook, msg.str1, book.getBookItem().mBookID, addedToShelf);
            if(mChapSerialBook != null)
                mChapSerialBook.setSuspended(true);
        } else if (msg.str1.startsWith("iReaderDianZhan://")) {
            // Only chapter-patch books react. The patch is reloaded and redrawn after setFxPage so
            // the new state shows on the page.
            if (book instanceof ChapterPatchBook) {
                ((ChapterPatchBook) book).setFxPage(book.getCurrentChapterIndex() + 1);
                layoutCore.reloadChapterPatchItem(false);
                scheduleRefreshPage();
            }
        } else if (msg.str1.startsWith("iReaderComment://")) {
            openChapterComment();
        } else if (msg.str1.startsWith("iReaderAdInsert://")) {
            AdUtil.clickAd(bottomAdView2, msg.str1);
        } else if (msg.str1.startsWith("iReaderAdInsertParagraph://Top")) {
            AdUtil.clickAd(mBottomAdView, msg.str1);
        } else if (msg.str1.startsWith("iReaderAdInsertParagraph://Bottom")) {
            AdUtil.clickAd(bannerAdView, msg.str1);
        } else if (msg.str1.startsWith("iReaderAdInsertParagraph://")) {
            AdUtil.clickAd(mTopAdView, msg.str1);
        } else if (msg.str1.startsWith("iReaderAdFooter://")) {
            AdUtil.clickAd(footerAdView, msg.str1);
        } else if (msg.str1.startsWith("iReaderAdWordLink://")) {
            AdUtil.clickAd(bottomAdView, msg.str1,
                    book.normalizeChapterIndex(layoutCore.getChapIndexCur()),
                    layoutCore.getChapSubPageIndexCur());
        } else if (msg.str1.startsWith("iReaderAddShelf://")) {
            // A network type of -1 is treated as offline. The shelf add is refused with a toast.
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.online_net_error_add_shelf);
                return;
            }
            if (chapterRecord != null && chapterRecord.recommendData != null) {
                // Everything after the scheme is passed as the recommendation parameters.
                String urlParams = msg.str1.substring("iReaderAddShelf://".length());
                ChapterRec.LocalBookRecommendBean.BooksBean bookBean = BookRecCard.parseBookByChapter(urlParams, chapterRecord.recommendData);
                if (bookBean != null) {
                    PluginRely.addToBookShelf(bookBean.getId());
                    ArrayMap<String, String > map = new ArrayMap<>();
                    map.put("policy", chapterRecord.recommendData.getRecType());
                    BookEventReporter.clickJoinBookshelf(book.getBookItem().mName, bookBean, map);
                }
            }


        } else if (msg.str1.startsWith("iReaderChapRec://")) {

            if (chapterRecord != null && chapterRecord.recommendData != null) {
                String param = msg.str1.replace("iReaderChapRec://","");
                String urlParams = BookRecCard.getParamsFromStart(param);
                String type = BookRecCard.getParam(urlParams,"type");

                // -1 opens the page without a result request. Only a detail click sets a request
                // code, and it also records the tapped index in BookRecCard.INVALID_INDEX.
                int startActivityForResult = -1;
                int index = BookRecCard.getChapterIndex(urlParams);
                ChapterRec.LocalBookRecommendBean.BooksBean bookBean = BookRecCard.getBookByChapter(index, chapterRecord.recommendData);
                // The event is reported only when the index and book resolve. The page at line 293
                // opens either way.
                if (index >= 0 && bookBean != null) {
                    String name = book.getBookItem().mName;
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("policy", chapterRecord.recommendData.getRecType());
                    if ("type_more".equals(type)) {
                        BookEventReporter.clickSimilarMore(name, bookBean, map);
                    } else if ("type_tag".equals(type)) {

                        int tagNum = BookRecCard.getTagNum(urlParams);

                        // tagNum must fall inside the tag list. The reported position is 1-based,
                        // so tag 0 is sent as "1".
                        if (tagNum >= 0 && bookBean.getTags() != null && tagNum < bookBean.getTags().size()) {
                            BookEventReporter.clickSimilarTag(name, bookBean, (ChapterRec.LocalBookRecommendBean.BooksBean.TagsBean) bookBean.getTags().get(tagNum),(tagNum + 1) + "", map);
                        }
                    } else if ("type_detial".equals(type)) {
                        BookEventReporter.clickSimilarBook(name, bookBean, map);
                        BookRecCard.INVALID_INDEX = index;
                        startActivityForResult = 37683;
                    } else if ("type_rec_reason".equals(type)) {
                        // For a recommendation reason, the parameter is URL-decoded before the
                        // base URL is taken from it.
                        param = Uri.decode(param);
                        BookEventReporter.clickRecReason(name, bookBean, map);
                    }
                }
                String url = BookRecCard.getBaseUrl(param);
                PageRouter.startPageInternal(true, getActivity(), url, null, startActivityForResult, true);
            }
        }  else if (msg.str1.startsWith("iReaderChapRecRead://") || msg.str1.startsWith("iReaderChapRecImgRead://")) {
            // The two prefixes differ, so a tap on the cover and a tap on the read button are told
            // apart for reporting.
            final boolean isClickImg = msg.str1.startsWith("iReaderChapRecImgRead://");//点击封面图图打开书籍
            final String bookId = isClickImg
                    ? msg.str1.replace("iReaderChapRecImgRead://", "")
                    : msg.str1.replace("iReaderChapRecRead://", "");


            if (mPresenter != null && !TextUtils.isEmpty(bookId)) {
                // The activity is flagged before the other book is opened. mNeedPatchReload marks
                // the chapter patch for reloading afterwards.
                txtActivity.openingOtherBook = true;
                mPresenter.openReadBook(bookId);
                mNeedPatchReload = true;
            } else {
                return;
            }

            // The other book has already been opened at this point. A missing recommendation bean
            // only skips the click report.
            if (chapRecommend == null || chapRecommend.getCurrentBean() == null) {
                return;
            }
            ChapterRecHighLevel.ChapterRecBean chapterRecBean = chapRecommend.getCurrentBean();
            //阅读数据上报
            EventMapData data = new EventMapData();
            data.page_type = "reading";
            data.page_key = pageKey;
            data.page_name = getBookName2();
            data.cli_res_type = isClickImg ? "bk" : "read";
            data.cli_res_id = chapRecommend.getCurrentBookId();
            data.cli_res_name = chapRecommend.getCurrentBookName();
            data.cli_res_pos = "";
            data.block_type = "similar_book";
            data.block_id = "";
            data.block_pos = "";
            data.block_name = chapterRecBean.type == 2 ? "猜你爱看的书_视频" : "猜你爱看的书_大图";
            data.station_uid = chapterRecBean.type == 2 ? "S157828186946714" : isClickImg ? "S157828230962488" : "S157828246290157";
            Util.clickEvent(data, false);

        } else if (msg.str1.startsWith("iReaderChapRecAdd2BS://")) {
            if (PluginRely.getNetTypeImmediately() == -1) {
                APP.showToast(R.string.tip_net_error);
                return;
            }

            final String bookId = msg.str1.replace("iReaderChapRecAdd2BS://", "");

            if (!TextUtils.isEmpty(bookId)) {

                // bookId must be numeric, because Integer.valueOf throws on any other text.
                if (PluginRely.isExistInBookshelf(Integer.valueOf(bookId))) {
                    APP.showToast(R.string.toast_add_bookshelf_success);
                } else {
                    PluginRely.addToBookShelf(Integer.valueOf(bookId));
                }
                // The patch is reloaded 300 ms later through the main handler. This happens
                // whether the book was already on the shelf or has just been added.
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layoutCore.reloadChapterPatchItem(false);
                        scheduleRefreshPage();
                    }
                }, 300);

            } else {
                return;
            }

            if (chapRecommend == null || chapRecommend.getCurrentBean() == null) {
                return;
            }
            ChapterRecHighLevel.ChapterRecBean chapterRecBean = chapRecommend.getCurrentBean();
            //阅读数据上报
            EventMapData data = new EventMapData();
            data.page_type = "reading";
            data.page_key = pageKey;
            data.page_name = getBookName2();
            data.cli_res_type = "join_bookshelf" ;
            data.cli_res_id = chapRecommend.getCurrentBookId();
            data.cli_res_name = chapRecommend.getCurrentBookName();
            data.cli_res_pos = "";
            data.block_type = "similar_book";
            data.block_id = "";
            data.block_pos = "";
            data.block_name = chapterRecBean.type == 2 ? "猜你爱看的书_视频" : "猜你爱看的书_大图";
            data.station_uid = chapterRecBean.type == 2 ? "S157828208547997" : "S157828254240788";
            Util.clickEvent(data, false);

        }  else if (msg.str1.startsWith("iReaderChapRecVideo://")) {
            if (PluginRely.getNetTypeImmediately() == -1) {
                APP.showToast(R.string.tip_net_error);
                return;
            }

            if (chapRecommend == null || chapRecommend.getVideoBeans() == null) {
                return;
            }
            final String bookId = msg.str1.replace("iReaderChapRecVideo://", "");
            // The video list is serialized with the tapped book's entry moved to the front.
            String dataJson = JSON.toJSONString(chapRecommend.getBeansWithIdFirst(bookId));
            Bundle bundle = new Bundle();
            bundle.putString("data", dataJson);
            PageRouter.startPage(getActivity(), PageRouter.pluginUrl("pluginwebdiff_bookstore") + "/" + "VideoRecListFragment", bundle, -1, true);
            mNeedPatchReload = true;

            //阅读数据上报
            if (chapRecommend == null) {
                return;
            }
            EventMapData data = new EventMapData();
            data.page_type = "reading";
            data.page_key = pageKey;
            data.page_name = getBookName2();
            data.cli_res_type = "bk" ;
            data.cli_res_id = chapRecommend.getCurrentBookId();
            data.cli_res_name = chapRecommend.getCurrentBookName();
            data.cli_res_pos = "";
            data.block_type = "similar_book";
            data.block_id = "";
            data.block_pos = "";
            data.block_name = "猜你爱看的书_视频";
            data.station_uid = "S157828166038683";
            Util.clickEvent(data, false);
        } else {
            // Any unmatched string is handed to openBookUrl. Ad-video links are also logged, with
            // report type 1.
            linkHandler.openBookUrl(getActivity(), book, msg.str1);

            if (msg.str1.startsWith("iReaderAdVideo://")) {
                ArrayMap param = DeviceInfor.getBaseParams(getActivity());
                param.put("p1", Account.getInstance().getUserId());
                param.put("user", Account.getInstance().getUserName());
                param.put("type", String.valueOf(1));
                param.put("adid", adId);
                param.put("posid", book.getBookItem().mBookID + "_pos_" + book.getCurrentChapterIndex());
                AdManager.getInstance().reportLog(getActivity(), 1, param);
            }
        }
    }


    public MotionEvent lastMotionEvent = null;


    /**
     * Holds the fragment through a weak reference, so a pending chapter-id load does not keep it
     * alive. The layout config is reapplied only when the loaded ids include the fragment's
     * chapterIndex. The add flag is not consulted.
     */
    private static class ConfigChangeObserver implements IdeaManager.ChapterIdsCallback {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment frag) {
            fragmentRef = new WeakReference<BookBrowserFragment>(frag);
        }

        @Override
        public void onChapterIdsLoaded(boolean add,
                                       ArrayList<Integer> ids) {
            // Returns quietly if the fragment has been collected or has no layout core yet.
            if (fragmentRef == null || fragmentRef.get() == null
                    || fragmentRef.get().layoutCore == null) {
                return;
            }
            if (ids.contains(fragmentRef.get().chapterIndex)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefreshPage();
            }
        }

    }

    /**
     * Key names for bundle values passed through callbacks.
     */
    class CallbackKeys {
        final static String CALLBACK_KEY = "callback"; // 回调KEY
        final static String DATA_KEY = "data"; // 数据
        final static String BEFORE_CLOSE_KEY = "before_close";
        //要跳转的地址
        final static String LOCATION_KEY = "location";
    }

    /**
     * Reaches WindowManager.LayoutParams.buttonBrightness through reflection and caches the Field
     * in a static, so the lookup runs once per process once it succeeds.
     */
    static class ButtonBrightnessHelper {


        private static Field buttonBrightnessField;

        /**
         * Returns true when the field is cached or has just been found. A failed lookup is logged
         * and returns false, and it is retried on the next call.
         */
        static boolean initButtonBrightnessField() {
            if (buttonBrightnessField == null) {
                try {
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                    return true;
                } catch (ClassNotFoundException e) {
                    LOG.e(e);
                } catch (NoSuchFieldException e) {
                    LOG.e(e);
                }
            } else {
                return true;
            }

            return false;
        }

        /**
         * Does nothing until initButtonBrightnessField has succeeded. Reflection failures are
         * logged and the params are left as they were.
         */
        static void setButtonBrightness(WindowManager.LayoutParams params, float brightness) {
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(params, brightness);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }


    }


}
