package com.torbedor.iReader.read.ui;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BlockRes;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.chaprec.BookRecCard;
import com.torbedor.iReader.chaprec.RecommendCardManager;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.BaseIdea;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fetcher.ReadBottomAdBean;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback,
        JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver,
        BookBrowserCallback {


    public static final String  DICT_FILE_NAME   = "dict.utf8.xdb";

    public BookView bookView;
    public LayoutCore layoutCore;

    private CountDownTimer mCountDownTimer;

    private boolean mFlagged;

    public ConfigChanger configChanger;

    private boolean mReady, mPending;

    public boolean mActive;

    ZYDialog mConfirmDialog;

    Bitmap mCoverBitmap;

    public String bookPath;
    public BookRecCard chapterRecord;

    public static boolean sMarked,sChecked;
    private Activity_BookBrowser_TXT txtActivity;

    private RecommendCardManager chapRecommend;

    /**
     * Stays -1 until a chapter is set. ConfigChangeObserver matches loaded chapter indexes against
     * this value.
     */
    private int chapterIndex = -1;


    public RecommendCardManager getChapterRec() {
        return chapRecommend;
    }

    @Override
    protected boolean enableGesture() {
        return false;
    }

    @Override
    public void onNightChanged() {

    }



    /**
     * Looks up the public buttonBrightness field of WindowManager.LayoutParams by reflection and
     * caches it in a static. If the lookup fails, setButtonBrightness does nothing.
     */
    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        ButtonBrightnessHelper() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        /**
         * Returns true at once when the field is already cached. After a failure the field stays
         * null, so every later call tries the lookup again. Both lookup exceptions are logged and
         * give false.
         */
        static boolean initButtonBrightnessField() {
            if (buttonBrightnessField != null) {
                return true;
            }

            try {
                Class<?> cls = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = cls.getField("buttonBrightness");
                return true;

            } catch (ClassNotFoundException e) {
                LOG.e(e);

            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }

            return false;
        }

        /**
         * Does nothing until initButtonBrightnessField has succeeded. Errors from setFloat are
         * logged and swallowed, so lp is left as it was.
         */
        static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness) {
            if (buttonBrightnessField == null) {
                return;
            }

            try {
                buttonBrightnessField.setFloat(lp, brightness);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }

    }


    /**
     * Saves the current time under the presenter's check-fee dialog key before building the
     * dialog. The cover and the read-now button share one listener. One exposure event is sent on
     * each call, after show().
     */
    private void showChapterEndDialog(String blockId, Bitmap bitmap, String target) {
        SPHelperTemp.getInstance().setLong(mPresenter.getCheckFeeDialogTimeKey(), System.currentTimeMillis());

        ReadPageExitDialogLayout layout = new ReadPageExitDialogLayout(getActivity());
        layout.cover.setImageBmp(bitmap);
        View.OnClickListener listener = new View.OnClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onClick(View v) {
                if (Util.inQuickClick()) {
                    return;
                }
                if (null == mPresenter || TextUtils.isEmpty(target) || txtActivity == null) {
                    return;
                }

                // This flag is set before openReadBook, so it is already true when the target book
                // starts opening.
                txtActivity.mJumpToOtherBook = true;

                mPresenter.openReadBook(target);//打开阅读页

                // The click event tells the cover from the read-now button only by comparing view
                // identity.
                boolean isCover = v == layout.cover;
                EventMapData eventMapData = new EventMapData();
                eventMapData.page_type = "reading";
                eventMapData.page_key = getBookIdString();
                eventMapData.page_name = getBookName2();
                eventMapData.cli_res_type = isCover ? "picture" : "read";
                eventMapData.cli_res_id = "";
                eventMapData.cli_res_name = isCover ? "大图" : "立即阅读";
                eventMapData.cli_res_pos = "";
                eventMapData.block_type = "window";
                eventMapData.block_name = "章节弹书";
                eventMapData.block_id = blockId;
                eventMapData.block_pos = "";
                eventMapData.station_uid = isCover ? "S157363347850433": "S157363458019660";
                Util.clickEvent(eventMapData, false);
            }
        };
        layout.cover.setOnClickListener(listener);
        layout.readNowBtn.setOnClickListener(listener);
        layout.exitBtn.setOnClickListener(new View.OnClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onClick(View view) {
                if (Util.inQuickClick()) {
                    return;
                }
                dismissExitDialog();
                getCurrentChapterIndex();

                EventMapData eventMapData = new EventMapData();
                eventMapData.page_type = "reading";
                eventMapData.page_key = getBookIdString();
                eventMapData.page_name = getBookName2();
                eventMapData.cli_res_type = "quit";
                eventMapData.cli_res_id = "";
                eventMapData.cli_res_name = "立即退出";
                eventMapData.cli_res_pos = "";
                eventMapData.block_type = "window";
                eventMapData.block_name = "章节弹书";
                eventMapData.block_id = blockId;
                eventMapData.block_pos = "";
                eventMapData.station_uid = "S157363475102112";
                Util.clickEvent(eventMapData, false);
            }
        });

        // The dialog is centred and 132dp narrower than the display, which leaves 66dp on each
        // side. At density 3.0 on a 1080px screen, the width is 1080 - 396 = 684px and the radius
        // is 6.67dp, about 20px.
        mConfirmDialog = ZYDialog.newDialog(getActivity())
                .setGravity(Gravity.CENTER)
                .setRadius(Util.dipToPixel(getActivity(), 6.67f))
                .setWindowWidth(DeviceInfor.DisplayWidth() - Util.dipToPixel(getActivity(), 132))
                .setTransparent(true)
                .setContent(layout)
                .create();
        mConfirmDialog.show();

        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_key = getBookIdString();
        data.page_name = getBookName2();
        data.cli_res_type = "expose";
        data.station_uid = "S157362888395021";
        List<ExposeBlock> blocks = new ArrayList<>();
        ExposeBlock block = new ExposeBlock();
        block.id = blockId;
        block.name = "章节弹书";
        block.type = "window";
        block.pos = "";
        List<BlockRes> res = new ArrayList<>();
        block.res = res;
        blocks.add(block);
        data.blocks = blocks;
        Util.showEvent(data, false);
    }

    /**
     * Can be called more than once. Clearing mConfirmDialog makes the next showChapterEndDialog
     * build a new dialog. The cover bitmap is recycled at most once and then dropped, so nothing
     * may draw it after this call.
     */
    private void dismissExitDialog() {
        if (mConfirmDialog != null) {
            if (mConfirmDialog.isShowing()) mConfirmDialog.dismiss();
            mConfirmDialog = null;
        }
        if (mCoverBitmap != null) {
            if (mCoverBitmap.isRecycled() == false) {
                mCoverBitmap.recycle();
            }
            mCoverBitmap = null;
        }
    }

    private InsertPageAdContainerFrameLayout insertPageAdContainer;

    private ReadBottomAdBean mBottomAdBean;

    private ReadBottomAdView mBottomAdView2;

    /**
     * mBottomAdBean is assigned before the null check, so passing null also clears the stored ad.
     * Both the layout core's current chapter index and getChapterId() must reach beginChapter. For
     * example, with beginChapter 5 and current chapter 3, nothing is posted. All view work is
     * posted to the application handler.
     */
    public void showBottomAd(final ReadBottomAdBean bottomAd) {
        mBottomAdBean = bottomAd;
        if (mBottomAdBean == null || layoutCore == null) {
            return;
        }
        if (layoutCore.getChapIndexCur() < bottomAd.beginChapter || getChapterId() < bottomAd.beginChapter) {
            return;
        }
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {

                // The banner is shown only in portrait.
                if (txtActivity == null || !txtActivity.isScreenPortrait()) {
                    return;
                }

                if (mPresenter == null) {
                    return;
                }

                // Once the user closes the banner, it stays hidden until isDifferentDay reports a
                // new day. The default of 0 applies when it has never been closed.
                if (!mPresenter.isDifferentDay(SPHelperTemp.getInstance().getLong("sp_read_bottom_ad_close_last_time", 0))) {
                    return;
                }

                if (bottomAd == null || TextUtils.isEmpty(bottomAd.jumpUrl) || mBottomAdView2 == null) {
                    return;
                }

                // A banner that is already visible is not rebound, so its text and listeners stay
                // as first set.
                boolean isShow = mBottomAdView2.getVisibility() == View.VISIBLE;
                if (isShow) {
                    return;
                }

                mBottomAdView2.setVisibility(View.VISIBLE);
                mBottomAdView2.title.setText(bottomAd.title);
                mBottomAdView2.hint.setText(bottomAd.subtitle);

                mBottomAdView2.receiveBtn.setText(bottomAd.button);
                ZyImageLoader.getInstance().get(mBottomAdView2.icon, bottomAd.image, 0, 0, null);

                View.OnClickListener listener = new View.OnClickListener() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void onClick(View v) {
                        if (Util.inQuickClick() || getActivity() == null || getActivity().isFinishing() || bottomAd == null) {
                            return;
                        }

                        PageRouter.startPage(getActivity(), bottomAd.jumpUrl, null);

                        EventMapData eventMapData = new EventMapData();
                        eventMapData.page_type = "reading";
                        eventMapData.page_key = getBookIdString();
                        eventMapData.page_name = getBookName2();
                        eventMapData.cli_res_type = "ad";
                        eventMapData.cli_res_id = bottomAd.adItemId;
                        eventMapData.cli_res_name = bottomAd.title;
                        eventMapData.cli_res_pos = "";
                        eventMapData.block_type = "ad";
                        eventMapData.block_name = bottomAd.title;
                        eventMapData.block_id = bottomAd.adsenseId;
                        eventMapData.block_pos = "";
                        ArrayMap<String, String> extParams = new ArrayMap<>();
                        extParams.put("res_id", "" + getChapterId()); //章节id
                        eventMapData.ext = extParams;
                        eventMapData.station_uid = "S157829382544513";
                        Util.clickEvent(eventMapData, false);
                    }
                };

                mBottomAdView2.receiveBtn.setOnClickListener(listener);
                mBottomAdView2.setOnClickListener(listener);
                mBottomAdView2.closeBtn.setOnClickListener(new View.OnClickListener() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void onClick(View v) {
                        if (Util.inQuickClick() || mBottomAdView2 == null) {
                            return;
                        }

                        // The close time is written here, and the daily check above reads it.
                        SPHelperTemp.getInstance().setLong("sp_read_bottom_ad_close_last_time", System.currentTimeMillis());

                        mBottomAdView2.setVisibility(View.GONE);
                        setBottomAdSpace(false);


                        EventMapData eventMapData = new EventMapData();
                        eventMapData.page_type = "reading";
                        eventMapData.page_key = getBookIdString();
                        eventMapData.page_name = getBookName2();
                        eventMapData.cli_res_type = "close";
                        eventMapData.cli_res_id = bottomAd.adItemId;
                        eventMapData.cli_res_name = bottomAd.title;
                        eventMapData.cli_res_pos = "";
                        eventMapData.block_type = "ad";
                        eventMapData.block_name = bottomAd.title;
                        eventMapData.block_id = bottomAd.adsenseId;
                        eventMapData.block_pos = "";
                        eventMapData.station_uid = "S15761342360283";
                        Util.clickEvent(eventMapData, false);
                    }
                });

                // Reserves the banner height below the insert-page ad container so the two do not
                // overlap.
                setBottomAdSpace(true);


                // Applies the reader's current background and font colours. Without a render
                // config, the view keeps whatever colours it had.
                if (configChanger != null && configChanger.getRenderConfig() != null) {
                    mBottomAdView2.setBgColor(configChanger.getRenderConfig().getBgColor());
                    mBottomAdView2.applyTextColor(configChanger.getRenderConfig().getFontColor());
                }

                // isShow lives on the bean, so each ad bean sends its exposure event only once,
                // even if the banner is hidden and shown again.
                if (!bottomAd.isShow) {
                    bottomAd.isShow = true;
                    EventMapData data = new EventMapData();
                    data.page_type = "reading";
                    data.page_key = getBookIdString();
                    data.page_name = getBookName2();
                    data.cli_res_type = "expose";
                    List<ExposeBlock> blocks = new ArrayList<>();
                    data.blocks = blocks;
                    ExposeBlock block = new ExposeBlock();
                    block.id = bottomAd.adsenseId;
                    block.name = bottomAd.title;
                    block.type = "ad";
                    block.pos = "";
                    List<BlockRes> res = new ArrayList<>();
                    BlockRes re = new BlockRes();
                    re.id = bottomAd.adItemId;
                    re.type = "ad";
                    re.name = bottomAd.title;
                    re.pos = "";
                    res.add(re);

                    block.res = res;
                    blocks.add(block);
                    data.station_uid = "S157612264756180";
                    Util.showEvent(data, false);
                }
            }
        });

    }


    /**
     * Hides the banner without writing the close time, so showBottomAd may show it again the same
     * day. It only acts when the banner is visible.
     */
    public void hideBottomAd() {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                if (mBottomAdView2 != null && mBottomAdView2.getVisibility() == View.VISIBLE) {
                    mBottomAdView2.setVisibility(View.GONE);
                    setBottomAdSpace(false);
                }
            }
        });
    }

    private LinearLayout adContainer2;

    /**
     * Switches the container's bottom margin between 0 and read_bottom_ad_height. setLayoutParams
     * is skipped when the margin already has the target value, so repeated calls trigger no
     * relayout. The cast requires the container to sit in a FrameLayout; other params would throw
     * ClassCastException.
     */
    private void setBottomAdSpace(boolean hasSpace) {
        if (insertPageAdContainer == null || mBottomAdView2 == null) {
            return;
        }
        int space = mBottomAdView2.getContext().getResources().getDimensionPixelSize(R.dimen.read_bottom_ad_height);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) insertPageAdContainer.getLayoutParams();
        if (hasSpace) {
            if (lp.bottomMargin == space) {
                return;
            }
            lp.bottomMargin = space;
        } else {
            if (lp.bottomMargin == 0) {
                return;
            }
            lp.bottomMargin = 0;
        }

        insertPageAdContainer.setLayoutParams(lp);
    }

    private final void onLayoutMessage(JNIMessageStrs msgs, Rect rect) {
    }

    private void onStateChanged(String state, boolean isFile, boolean isDiv) {
    }

    private ArrayMap<String, String> mExtraParams = new ArrayMap<>();


    public interface IdeaListCallback {
        void onDataLoaded(ListView lv, ArrayList<BaseIdea> ideas);

        void onRetry();
    }


    /**
     * Holds the fragment only weakly, so a pending chapter-ids callback does not keep a closed
     * fragment alive. Config is reapplied and the page refreshed only when the loaded indexes
     * include the fragment's current chapterIndex.
     */
    private static class ConfigChangeObserver implements IdeaManager.ChapterIdsCallback {


        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onChapterIdsLoaded(boolean success, ArrayList<Integer> chapterIndexs) {


            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null
                    || !chapterIndexs.contains(fragmentRef.get().chapterIndex)) {// 改的这一页
                return;
            }
            fragmentRef.get().layoutCore.applyConfigChange();
            fragmentRef.get().scheduleRefreshPage();
        }
    }

    private static class IdeaItemHolder {
        public ViewGroup container;
        public TextView text;
        public AnimateCircleImageView avatar;
        public ImageView leftIcon;
        public ImageView authorIcon;
        public ImageView closeButton;
        public ImageView arrowIcon;
        public TextView levelText;
        public TextView titleText;
        public TextView buttonText;
        public View divider;
        public TextView countAnimText;
        public String avatarPath;

        private IdeaItemHolder() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

    }

    private static class ReadHolder extends IdeaItemHolder {


        public TextView mTipView;

        private ReadHolder() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

    }

    public class IdeaListAdapter extends BaseAdapter {
        private ButtonBrightnessHelper brightnessHelper = new ButtonBrightnessHelper();
        private ArrayList<BaseIdea> ideas;
        private boolean mShowAll;
        private boolean mIsReadOnly;

        public IdeaListAdapter(ArrayList<BaseIdea> i, boolean showAll, boolean isReadOnly) {
            this.ideas = i;
            this.mShowAll = showAll;
            this.mIsReadOnly = isReadOnly;
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        public void setShowHeader(boolean showHeader) {
            this.mShowAll = showHeader;
        }

        /**
         * A null list clears the adapter. With start 1, or when the current list is null or empty,
         * a non-empty new list replaces the old one; an empty new list leaves the old list in
         * place. Otherwise only the items Util.getDifferent returns are appended. Synchronized, so
         * concurrent updates do not interleave the replace or append.
         */
        public synchronized void updateIdeas(ArrayList<BaseIdea> newIdeas, int start) {
            if (newIdeas != null) {
                if (ideas == null || ideas.size() == 0 || start == 1) { // 重置
                    if (newIdeas.size() > 0) {
                        // ArrayList.clone is a shallow copy. Later adds or removes on the caller's
                        // list do not reach the adapter, but the BaseIdea objects are shared.
                        ideas = (ArrayList<BaseIdea>) newIdeas.clone();
                    }

                } else {
                    ArrayList<BaseIdea> temp = (ArrayList<BaseIdea>) newIdeas.clone();
                    ideas.addAll(Util.getDifferent(ideas, temp));
                }
            } else {
                ideas = null;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (ideas == null) {
                return 0;
            }
            return ideas.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

    }

    class CallbackKeys {
        final static String CALLBACK_KEY = "callback";
        final static String DATA_KEY = "data";
        final static String BEFORE_CLOSE_KEY = "before_close";
        final static String LOCATION_KEY = "location";

        CallbackKeys() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }
}
