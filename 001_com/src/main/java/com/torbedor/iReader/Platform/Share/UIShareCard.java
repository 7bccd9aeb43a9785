/*
 * Builds a bottom-anchored, full-screen dialog that lays a book excerpt, a reading note or a book
 * comment out as image cards, and hands the chosen card to UIShare for sharing. The constructor
 * stores its inputs and runs initViews, which reads the Bundle made by createArguments, wires the
 * listeners and builds the pages through getPages; each page is filled by fillPage, and loadCover
 * then reads or downloads the cover and applies it through applyCover. In comment mode the dialog
 * itself never appears, because show() passes its single page straight to UIShare. In idea mode a
 * note (idea type 2) is first posted for a content check, and the callback refreshes the pages and
 * calls show() again. The fields pageViews, sharePage, coverPath, qrBitmap and the two note-check
 * flags are shared across these calls.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelor.xincao.likan.R;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.SharePageView;
import com.torbedor.iReader.Platform.ShareBackgroundDrawable;
import com.torbedor.iReader.View.box.NightShadowImageView;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.QRCodeUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DashTextView;
import com.torbedor.iReader.ui.view.MultiShapeView;
import com.torbedor.iReader.ui.view.StarView;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 分享书摘卡/分享书评卡
 */
public class UIShareCard extends Dialog implements ShareTabView.OnTabClickListener {

    /**
     * Bundle keys used by createArguments and readArguments; the same Bundle is also passed whole
     * to ShareUtil.getReqFromBundle when the share request is built.
     */
    public static final String KEY_TITLE = "Title";
    public static final String KEY_BOOK_NAME = "BookName";
    public static final String KEY_BOOK_ID = "BookId";
    public static final String KEY_DIGEST = "Digest";
    public static final String KEY_IDEA = "Idea";
    public static final String KEY_IDEA_TYPE = "IdeaType";
    public static final String KEY_AUTHOR = "Author";
    public static final String KEY_BOOK_URL = "BookUrl";
    public static final String KEY_IMAGE_URL = "ImageUrl";
    public static final String KEY_IMAGE_PATH = "ImagePath";
    public static final String KEY_VOTE_NUM = "VoteNum";
    public static final String KEY_CHAPTER_ID = "ChapterId";
    private static final int NOTE_TYPE_FLAG = 1;

    /**
     * Reset to true at the start of each applyCover run and set to false when the cover file could
     * not be loaded and the default cover image is used.
     */
    private boolean coverLoaded = true;
    private Activity activity = null;
    private int animationRes;
    private int gravity;
    private int sourceType;
    private Bundle args;
    private FrameLayout rootLayout;
    private TextView cancelView;
    private TextView shareView;
    private ViewPager pager;
    private ShareAdapter pagerAdapter;
    private ShareTabView tabView;
    private LinearLayout shareBtnLayout;
    private SharePageView sharePage;
    private boolean nightMode;
    private String bookId;
    private String bookName;
    private String coverUrl;
    private String coverPath;
    private String ideaText;
    private CharSequence ideaContent;
    private String digest;
    private String author;
    private String shareImageUrl;
    /**
     * Read from KEY_IDEA_TYPE; in idea mode the value 2 marks the text as a note that must pass
     * the server check before it is drawn.
     */
    private int ideaType = 0;
    /**
     * Set only by readArguments, for idea type 2; it gates the note check in show() and suppresses
     * the one-time private-note toast.
     */
    private boolean isNoteIdea = false;
    private String noteText;
    private List<View> pageViews;
    /**
     * Built once by createQrBitmap and then reused for every page and for the share page, so the
     * URL passed on the first successful call is the one every card encodes.
     */
    private Bitmap qrBitmap;
    /**
     * True from the moment submitNoteCheck starts until its HTTP callback runs; while it is set,
     * the share button shows a toast and does nothing else.
     */
    private boolean noteChecking = false;
    /**
     * Set when the note check is submitted, so the second show() call, made by onNoteChecked, goes
     * on to display the dialog instead of posting again; onNoteCheckFailed clears it so a later
     * show() retries.
     */
    private boolean notePending = false;

    public enum ShareContentType {
        SHARE_TYPE_IDEA, SHARE_TYPE_COMMENT
    }

    private ShareCardListener callback;
    private ShareContentType contentType;


    /**
     * initViews runs at once and reads args and contentType, so the bundle must be non-null and
     * every field it depends on is assigned before the call.
     */
    public UIShareCard(Activity activity, int sourceType, ShareCardListener listener, Bundle bundle, ShareContentType type) {
        super(activity, R.style.DialogYesDimEnabled);
        this.activity = activity;
        this.animationRes = R.style.Animation_menuAnim;
        this.gravity = Gravity.BOTTOM;
        this.sourceType = sourceType;
        this.callback = listener;
        this.args = bundle;
        this.contentType = type;
        initViews(this.activity);
    }

    /**
     * Every string argument except chapterId is stored as "" when StringUtil.isEmptyNull reports
     * it empty or null; chapterId is stored as given. For example, a null title is stored as ""
     * under KEY_TITLE, while a null chapterId stays null.
     */
    public static Bundle createArguments(String title, String name, String id, String chapterId, String idea, String digest, String author,
            String bookUrl, String coverUrl, String coverPath, int starNum, int type) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, StringUtil.isEmptyNull(title) ? "" : title);
        args.putString(KEY_BOOK_NAME, StringUtil.isEmptyNull(name) ? "" : name);
        args.putString(KEY_BOOK_ID, StringUtil.isEmptyNull(id) ? "" : id);
        args.putString(KEY_CHAPTER_ID, chapterId);
        args.putString(KEY_IDEA, StringUtil.isEmptyNull(idea) ? "" : idea);
        args.putString(KEY_DIGEST, StringUtil.isEmptyNull(digest) ? "" : digest);
        args.putString(KEY_AUTHOR, StringUtil.isEmptyNull(author) ? "" : author);
        args.putString(KEY_BOOK_URL, StringUtil.isEmptyNull(bookUrl) ? "" : bookUrl);
        args.putString(KEY_IMAGE_URL, StringUtil.isEmptyNull(coverUrl) ? "" : coverUrl);
        args.putString(KEY_IMAGE_PATH, StringUtil.isEmptyNull(coverPath) ? "" : coverPath);
        args.putInt(KEY_VOTE_NUM, starNum);
        args.putInt(KEY_IDEA_TYPE, type);
        return args;
    }

    private void initViews(Context context) {
        FrameLayout container = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.share_card, null);
        setContentView(container);
        rootLayout = container;
        shareBtnLayout = (LinearLayout) container.findViewById(R.id.share_btn_layout);
        tabView = (ShareTabView) container.findViewById(R.id.share_book_tabhost);
        cancelView = (TextView) container.findViewById(R.id.tv_cancel);
        shareView = (TextView) container.findViewById(R.id.tv_share);
        pager = (ViewPager) container.findViewById(R.id.share_book_viewpager);
        // ViewPager keeps up to this many pages on each side of the current one, so with at most
        // four pages none is destroyed while swiping.
        pager.setOffscreenPageLimit(4);
        nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        // The shadow view is hidden in night mode and shown otherwise; nightMode is read once here
        // and later passed to the page styles.
        container.findViewById(R.id.view_shadow).setVisibility(nightMode ? View.GONE : View.VISIBLE);

        // 默认 想法
        if (null == contentType) {
            // With no type given the card defaults to idea mode; readArguments and every later
            // branch rely on contentType being non-null from here on.
            contentType = ShareContentType.SHARE_TYPE_IDEA;
        } else if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
            // In comment mode the root is hidden because show() never displays this dialog; it
            // only renders the page for UIShare.
            rootLayout.setVisibility(View.GONE);
        }

        // The order matters: readArguments fills the fields that fillPage reads, so it must run
        // before getPages builds and fills the pages.
        readArguments();
        bindListeners();
        pagerAdapter = new ShareAdapter(getPages());
        pager.setAdapter(pagerAdapter);
    }


    private void bindListeners() {
        tabView.setOnTabClickListener(this);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventMapData mapData = new EventMapData();
                mapData.page_type = "reading";
                mapData.page_name = bookName;
                mapData.page_key = bookId;
                mapData.cli_res_type = "cancel_share";
                mapData.block_type = "window";
                mapData.block_name = "划线主题弹窗";
                Util.clickEvent(mapData);
                dismiss();
                Share.getInstance().recycle();
            }
        });

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventMapData mapData = new EventMapData();
                mapData.page_type = "reading";
                mapData.page_name = bookName;
                mapData.page_key = bookId;
                mapData.cli_res_type = "card_share";
                mapData.block_type = "window";
                mapData.block_name = "划线主题弹窗";
                Util.clickEvent(mapData);

                // While the note check is still running the card text is not final yet, so sharing
                // is blocked.
                if (noteChecking) {
                    APP.showToast(R.string.share_note_is_checking);
                    return;
                }
                UIShare uiShare = new UIShare(activity);
                // Builds a separate off-screen copy of the current card for the share request; the
                // request alone is passed, without a preview view.
                MessageReqNote msg = buildShareRequest();
                uiShare.setShareData(null, msg);
                uiShare.show();
                uiShare.setOnShareListener(new UIShare.ShareListener() {
                    @Override
                    public void onShare(int shareType) {
                        EventMapData mapData = new EventMapData();
                        mapData.page_type = "reading";
                        mapData.page_name = bookName;
                        mapData.page_key = bookId;
                        mapData.cli_res_type = "share";
                        mapData.block_type = "window";
                        mapData.block_name = "分享弹窗";
                        ArrayMap<String, String> ext = new ArrayMap<String, String>();
                        ext.put("share_type", ShareUtil.getShareType(shareType));
                        mapData.ext = ext;
                        Util.clickEvent(mapData);
                        // A completed share closes this card, while cancelling only logs the click
                        // and leaves the card open so another target can be picked.
                        dismiss();
                    }

                    @Override
                    public void onCancel() {
                        EventMapData mapData = new EventMapData();
                        mapData.page_type = "reading";
                        mapData.page_name = bookName;
                        mapData.page_key = bookId;
                        mapData.cli_res_type = "cancel_share";
                        mapData.block_type = "window";
                        mapData.block_name = "分享弹窗";
                        Util.clickEvent(mapData);
                    }
                });
                // This event is sent as soon as the share button is pressed, before the user picks
                // a target in UIShare.
                ArrayMap<String, String> ext = new ArrayMap<String, String>();
                String chapterId = args.getString(KEY_CHAPTER_ID);
                ext.put("bid", TextUtils.isEmpty(bookId) ? "" : bookId);
                ext.put("cid", TextUtils.isEmpty(chapterId) ? "" : chapterId);
                String shareType;
                if (contentType != null && contentType == ShareContentType.SHARE_TYPE_COMMENT) {
                    shareType = "pic";
                } else {
                    // In idea mode the type depends on ideaText, which stays empty unless a note
                    // passed the check, so a failed or absent note is counted as an excerpt.
                    shareType = TextUtils.isEmpty(ideaText) ? "shuzhai" : "xiangfa";
                }
                ext.put("type", shareType);
                // tpl_id is the index of the current card template, from 0 to 3 in idea mode and
                // always 0 in comment mode.
                ext.put("tpl_id", String.valueOf(pager.getCurrentItem()));
                BEvent.event("cpl_share", ext);
            }
        });

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                EventMapData mapData = new EventMapData();
                mapData.page_type = "reading";
                mapData.page_name = bookName;
                mapData.page_key = bookId;
                mapData.cli_res_type = "line_theme";
                mapData.cli_res_id = String.valueOf(pos);
                mapData.cli_res_name = "style-" + pos;
                Util.clickEvent(mapData);
                // Keeps the tab strip in step when the user swipes; onTabClick does the reverse by
                // moving the pager.
                tabView.setSelectedIndex(pos);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Missing keys give null strings and an idea type of 0. In idea mode ideaText is always
     * cleared, and only type 2 keeps the text aside in noteText for the check, so the idea section
     * stays hidden until onNoteChecked restores it. In comment mode the text is parsed as HTML
     * into ideaContent, which fillIdea prefers over the raw string.
     */
    private void readArguments() {
        bookId = args.getString(KEY_BOOK_ID);
        ideaText = args.getString(KEY_IDEA);
        coverPath = args.getString(KEY_IMAGE_PATH);
        digest = args.getString(KEY_DIGEST);
        bookName = args.getString(KEY_BOOK_NAME);
        coverUrl = args.getString(KEY_IMAGE_URL);
        author = args.getString(KEY_AUTHOR);
        ideaType = args.getInt(KEY_IDEA_TYPE);

        if (ShareContentType.SHARE_TYPE_IDEA == contentType) {
            if (2 == ideaType) {
                noteText = ideaText;
                isNoteIdea = true;
            }
            ideaText = "";
        } else if (ShareContentType.SHARE_TYPE_COMMENT == contentType) {
            String content = ideaText;
            if (!StringUtil.isEmptyNull(content)) {
                ideaContent = ZyEditorHelper.fromHtml(content);
            }
        }
    }

    /**
     * Each call replaces sharePage with a new SharePageView, styled with the first flag true and
     * filled with night mode off, so the shared image always uses the day style. The cover is
     * applied to this page only, and the returned request's image URL is kept in shareImageUrl so
     * that a later applyCover with saveQr set can write the rendered card to that path.
     */
    public MessageReqNote buildShareRequest() {
        sharePage = new SharePageView(getContext());
        // Comment mode always uses style 2, matching the single page built by getPages; idea mode
        // uses the template the user is viewing.
        int pageIndex = contentType == ShareContentType.SHARE_TYPE_COMMENT ? 2 : pager.getCurrentItem();
        sharePage.applyStyle(true, contentType == ShareContentType.SHARE_TYPE_COMMENT ? true : false, false, pageIndex);
        fillPage(sharePage, false, pageIndex);
        applyCover(false, true);
        MessageReqNote req = ShareUtil.getReqFromBundle(sharePage, args);
        shareImageUrl = req.mImageURL;
        return req;
    }


    @Override
    public void show() {
        if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
            // getPages already runs in initViews, so this only guards against a missing page list.
            if (pageViews == null || pageViews.size() < 1) {
                return;
            }
            UIShare uiShare = new UIShare(activity);
            // The single comment page is passed as the preview together with the request;
            // super.show() is never reached in this branch.
            uiShare.setShareData(pageViews.get(0), buildShareRequest());
            uiShare.show();
        } else {
            // Window size, gravity and animation are set only when the dialog is not already
            // visible, so the second show() call after a note check does not reapply them.
            if (!isShowing()) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.gravity = gravity;
                getWindow().setAttributes(lp);

                if (animationRes != 0) {
                    getWindow().setWindowAnimations(animationRes);
                }
                //显示idea share的引导
                if (contentType == ShareContentType.SHARE_TYPE_IDEA) {
                    // The guide is posted 250 ms later so the pager and buttons have been laid out
                    // and their top and bottom positions are meaningful.
                    pager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog may have been dismissed during the delay, so both the
                            // guide and the toast check isShowing again.
                            if (isShowing()) {
                                // The guide is shown only once; the stored flag is set as soon as
                                // the overlay is added.
                                if (SPHelperTemp.getInstance().getBoolean("guideNew13", false) == false) {
                                    final FrameLayout layout = new FrameLayout(activity);
                                    NightShadowImageView img = new NightShadowImageView(activity);
                                    img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                    img.setImageResource(R.drawable.guide_idea_share_center);
                                    // Any touch removes the overlay; returning false leaves the
                                    // touch unconsumed.
                                    layout.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View arg0, MotionEvent arg1) {
                                            if (layout.getParent() != null) {
                                                BookSHUtil.removeFromParent(layout);
                                            }
                                            return false;
                                        }
                                    });

                                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, Util.dipToPixel2(APP.getAppContext(), 64));
                                    View v = pageViews.get(pager.getCurrentItem()).findViewById(R.id.share_book_scroll_layout);
                                    // If the space between the bottom of the current card's
                                    // content and the button row is under 10 dp, the guide is
                                    // centred in the dialog; otherwise it is centred on the
                                    // content's vertical middle. For example, with pager top 100,
                                    // content top 20, content height 400 and lp.height 128 px,
                                    // topMargin is 100 + 20 + 200 - 64 = 256.
                                    if (((shareBtnLayout.getTop() - pager.getTop() - (v.getBottom())) <
                                                    Util.dipToPixel2(APP.getAppContext(), 10))) {
                                        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                                    } else {
                                        lp.topMargin = pager.getTop() + v.getTop() + v.getHeight() / 2 - lp.height / 2;
                                        lp.gravity = Gravity.CENTER_HORIZONTAL;
                                    }

                                    layout.addView(img, lp);
                                    rootLayout.addView(layout, new FrameLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    SPHelperTemp.getInstance().setBoolean("guideNew13", true);
                                }
                            }
                            // The private-note toast is shown once, and only when the card is not
                            // a note being checked.
                            if (isShowing() && !isNoteIdea && !SPHelperTemp.getInstance().getBoolean("privateNoe", false)) {
                                APP.showToast(R.string.share_note_private);
                                SPHelperTemp.getInstance().setBoolean("privateNoe", true);
                            }
                        }
                    }, 250);
                }
            }
            // Both cancelling and dismissing close the navigation bar again when the host is the
            // TXT reader activity; these listeners are set on every idea-mode show().
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
                        SystemBarUtil.closeNavigationBar(activity);
                    }
                }
            });
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
                        SystemBarUtil.closeNavigationBar(activity);
                    }
                }
            });

            // On the first call a note is posted for checking and the method returns before
            // super.show(), keeping the progress dialog up; onNoteChecked calls show() again with
            // notePending set, and the dialog then opens. After a passed check notePending stays
            // true, so later calls skip the check.
            if (isNoteIdea && !TextUtils.isEmpty(noteText)) {
                if (!notePending) {
                    // 通知网络请求审核
                    APP.showProgressDialog("");
                    submitNoteCheck();
                    return;
                }
                APP.hideProgressDialog();
            }
            APP.hideProgressDialog();
            super.show();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key, touch and trackball event is passed on to the activity's onUserInteraction,
        // so the activity still sees user input while the dialog has focus.
        onUserActivity();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        onUserActivity();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        onUserActivity();
        return super.dispatchTrackballEvent(ev);
    }

    private void onUserActivity() {
        activity.onUserInteraction();
    }

    /**
     * The pager is stepped one page at a time toward the tapped tab. For example, with the current
     * item 3 and index 1: diff = 1 - 3 % 4 = -2, dire = -1, and the pager moves 3 → 2 → 1.
     */
    @Override
    public void onTabClick(int index) {
        int diff = index - pager.getCurrentItem() % 4;
        int dire = (diff >= 0 ? 1 : -1);
        for (int i = 0; i < (diff >= 0 ? diff : -diff); i++) {
            pager.setCurrentItem(pager.getCurrentItem() + dire);
        }
    }

    /**
     * The pages are built lazily, once, and later calls return the same list. Comment mode gets
     * one page with style 2 and no scroll padding; idea mode gets four pages with styles 0 to 3.
     * loadCover starts once, right after all pages are filled.
     */
    public List<View> getPages() {
        if (pageViews == null) {
            pageViews = new ArrayList<View>();
            int count = contentType == ShareContentType.SHARE_TYPE_COMMENT ? 1 : 4;
            for (int i = 0; i < count; i++) {
                SharePageView pageView = new SharePageView(activity);
                int index = contentType == ShareContentType.SHARE_TYPE_COMMENT ? 2 : i;
                pageView.applyStyle(false, contentType == ShareContentType.SHARE_TYPE_COMMENT ? true : false, nightMode, index);
                if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
                    View scrollView = pageView.findViewById(R.id.share_book_scroll_layout);
                    scrollView.setPadding(0, 0, 0, 0);
                }
                fillPage(pageView, nightMode, index);
                pageViews.add(pageView);
            }
            loadCover();
        }
        return pageViews;
    }

    /**
     * Called only from onNoteChecked, which runs in idea mode, where page i has style i; each page
     * is refilled so a newly passed note appears on every template.
     */
    private void refreshPages(boolean shareImageNeedCreate) {
        if (TextUtils.isEmpty(coverPath)) {
            // With no given path, the cover is cached under the cache dir named by the cover URL's
            // hash, or by the book id's cover URL when there is none, matching loadCover.
            String cacheKey = (StringUtil.isEmpty(coverUrl) && !StringUtil.isEmpty(bookId)) ? URL.URL_COVER_DOWNLOAD + bookId : coverUrl;
            coverPath = PATH.getCacheDir() + cacheKey.hashCode();
        }

        for (int i = 0; i < pageViews.size(); i++) {
            fillPage((SharePageView) pageViews.get(i), nightMode, i);
        }
    }

    /**
     * The user-info row and the star rating replace each other, but fillDigest runs after both and
     * decides last whether contentView is shown, based only on whether a digest exists. In idea
     * mode the name falls back from nickname to user name to "我", and the suffix depends on
     * whether ideaText is empty; the date comes from the server time.
     */
    private void fillPage(SharePageView page, boolean dimed, int pageIndex) {
        if (page == null) {
            return;
        }
        if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
            int score = args.getInt(KEY_VOTE_NUM);
            setCommentScore(page, score);
        } else {
            String nameString = TextUtils.isEmpty(Account.getInstance().getNickname()) ?
                    (TextUtils.isEmpty(Account.getInstance().getUserName()) ? "我" : Account.getInstance().getUserName()) :
                    Account.getInstance().getNickname();
            nameString += TextUtils.isEmpty(ideaText) ? "的摘录" : "的读书手札";
            fillUserInfo(page, Account.getInstance().getAvatar(), nameString, Util.getDateStr(new Date(DRMHelper.getServerTime())));
        }
        //填充想法
        fillIdea(page, pageIndex);
        //填充摘要
        fillDigest(page, digest);
        //填充书籍信息
        fillBookInfo(page, bookName, author);
        // 二维码
        fillQrCode(page, pageIndex);
    }

    /**
     * The QR image is 50 dp square and uses error correction level L; once one is created it is
     * returned for every later call whatever the arguments. A failure is logged and leaves
     * qrBitmap null, so the next call tries again.
     */
    private Bitmap createQrBitmap(String url, String backPath, int pageIndex) {
        if (qrBitmap == null) {
            try {
                int qrSize = Util.dipToPixel(getContext(), 50);
                qrBitmap = QRCodeUtil.createQRCodeBitmap(url, qrSize, qrSize, getContext().getResources().getColor(R.color.fcfcfc),
                        getContext().getResources().getColor(R.color.item_h1_text_color), null, backPath,
                        ErrorCorrectionLevel.L);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        return qrBitmap;
    }


    /**
     * When the cover file is missing it is downloaded to coverPath, and when no cover URL was
     * given the book-id cover URL with the common parameters appended is used. HTTP events 0 and 7
     * both re-apply the cover with saveQr set; applyCover falls back to the default image if the
     * file still cannot be loaded. When the file already exists it is applied at once.
     */
    private void loadCover() {
        if (pageViews == null || pageViews.size() < 1) {
            return;
        }
        if (TextUtils.isEmpty(coverPath)) {
            String cacheKey = (StringUtil.isEmpty(coverUrl) && !StringUtil.isEmpty(bookId)) ? URL.URL_COVER_DOWNLOAD + bookId : coverUrl;
            coverPath = PATH.getCacheDir() + cacheKey.hashCode();
        }
        if (!FILE.isExist(coverPath)) {
            String realCoverUrl = coverUrl;
            if (StringUtil.isEmpty(coverUrl) && !StringUtil.isEmpty(bookId)) {
                realCoverUrl = URL.URL_COVER_DOWNLOAD + bookId;
                realCoverUrl = URL.appendURLParam(realCoverUrl);
            }
            HttpChannel hc = new HttpChannel();
            hc.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpRequestTask task, int event, Object data) {
                    switch (event) {
                        case 0:
                            applyCover(true, false);
                            break;
                        case 7:
                            applyCover(true, false);
                            break;
                    }
                }
            });
            hc.downloadFile(realCoverUrl, coverPath);
        } else {
            applyCover(false, false);
        }
    }

    /**
     * The work is posted through runOnUiThread because it changes views and may be reached from
     * the download callback. Unless onlySharePage is set, every page gets the cover and, where
     * blurCover applies, a blurred background; sharePage is updated whenever it exists. With
     * saveQr set, the share page is rendered to a bitmap and saved to shareImageUrl, which is set
     * only after buildShareRequest has run.
     */
    private void applyCover(final boolean saveQr, final boolean onlySharePage) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                coverLoaded = true;
                Bitmap bitmap = VolleyLoader.getInstance().get(coverPath, 0, 0);
                if (bitmap == null) {
                    coverLoaded = false;
                    bitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.img_book_cover_default);
                }

                if (!onlySharePage) {
                    for (int i = 0, count = pageViews.size(); i < count; i++) {
                        MultiShapeView coverView = (MultiShapeView) pageViews.get(i).findViewById(R.id.id_book);
                        coverView.setImageBitmap(bitmap);
                        // blurCover acts only on style 2 or in comment mode, so the other idea
                        // templates keep their own backgrounds.
                        blurCover(((SharePageView) pageViews.get(i)).getStyleDrawable(), coverPath, i);
                    }
                }
                if (sharePage != null) {
                    MultiShapeView coverView = (MultiShapeView) sharePage.findViewById(R.id.id_book);
                    coverView.setImageBitmap(bitmap);
                    blurCover(sharePage.getStyleDrawable(), coverPath, pager.getCurrentItem());
                    if (saveQr && !TextUtils.isEmpty(shareImageUrl)) {
                        Bitmap nowBitmap = BitmapUtil2.getViewBitmap(sharePage);
                        BitmapUtil2.saveBitmap(nowBitmap, shareImageUrl);
                    }
                }
            }
        });
    }

    /**
     * The rating is drawn out of 5 using the stored vote number; contentView is shown here but may
     * be hidden again by fillDigest.
     */
    private void setCommentScore(SharePageView page, int score) {
        if (page != null) {
            page.userInfoLayout.setVisibility(View.GONE);
            page.contentView.setVisibility(View.VISIBLE);
            StarView starView = (StarView) page.findViewById(R.id.id_share_comment);
            starView.setScore(5f, score);
        }
    }

    /**
     * The coverUrl parameter here is the user's avatar, not the book cover.
     */
    private void fillUserInfo(SharePageView page, String coverUrl, String userName, String date) {
        if (page != null) {
            page.contentView.setVisibility(View.GONE);
            page.userInfoLayout.setVisibility(View.VISIBLE);
            MultiShapeView userIcon = (MultiShapeView) page.findViewById(R.id.id_user_cover);
            Util.setCover(userIcon, coverUrl);
            ((TextView) page.findViewById(R.id.id_user_name)).setText(userName);
            ((TextView) page.findViewById(R.id.id_share_time)).setText(date);
        }
    }

    /**
     * The parsed HTML text is preferred when present; style 3 gets an extra 6.6 dp of bottom
     * padding under the idea text. An empty ideaText hides the whole idea section.
     */
    private void fillIdea(SharePageView page, int pageIndex) {
        if (page != null) {
            DashTextView view = (DashTextView) page.findViewById(R.id.id_book_idea);
            if (StringUtil.isEmptyNull(ideaText)) {
                page.ideaLayout.setVisibility(View.GONE);
            } else {
                if (ideaContent == null) {
                    view.setText(ideaText);
                } else {
                    view.setText(SpannableStringBuilder.valueOf(ideaContent));
                }
                if (pageIndex == 3) {
                    view.setPadding(0, 0, 0, Util.dipToPixel(getContext(), 6.6f));
                }
                page.ideaLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    private void fillDigest(SharePageView page, String digest) {
        if (page != null) {
            if (!TextUtils.isEmpty(digest)) {
                page.contentView.setVisibility(View.VISIBLE);
                page.contentView.setText(digest);
            } else {
                page.contentView.setVisibility(View.GONE);
            }
        }
    }

    private void fillBookInfo(SharePageView page, String name, String author) {
        if (page != null) {
            ((TextView) page.findViewById(R.id.id_book_name)).setText(name);
            ((TextView) page.findViewById(R.id.id_book_author)).setText(author);
        }
    }

    /**
     * reInvert is true only for style 3 in day mode, and night mode is read live from the config
     * rather than from the nightMode field.
     */
    private void fillQrCode(SharePageView page, int pageIndex) {
        if (page != null) {
            boolean reInvert = (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) ? false : (pageIndex == 3);
            loadQrCode((ImageView) page.findViewById(R.id.id_iv_qr_code), pageIndex, reInvert);
        }
    }

    /**
     * A book-specific share URL is built only when the book id is non-empty and not "0"; otherwise
     * the bare base URL is used. Because createQrBitmap caches its result, only the first URL
     * built here is ever encoded. The cache path passed as backPath is derived from the URL's
     * hash.
     */
    private void loadQrCode(ImageView imgV, int pageIndex, boolean reInvert) {
        StringBuilder url = new StringBuilder(URL.URL_SHARE_BASE);
        if (TextUtils.isEmpty(bookId) || bookId.equals("0")) {
        } else {
            url.append("/share/");
            url.append(bookId);
            url.append("?shareUsr=");
            url.append(Account.getInstance().getUserName());
            url.append("&isCode=1");
            url.append("&logCa=share_show");
            url.append("&p2=");
            url.append(Device.P2);
        }
        String target = url.toString();
        String backPath = PATH.getCacheDir() + target.hashCode() + "_dr";

        int padding = Util.dipToPixel(getContext(), 1);
        // The image gets 1 dp of padding on three sides and one pixel less on the right, over a
        // background matching the QR light colour.
        imgV.setPadding(padding, padding, padding - 1, padding);
        imgV.setBackgroundColor(getContext().getResources().getColor(R.color.fcfcfc));
        imgV.setImageBitmap(createQrBitmap(target, backPath, pageIndex));
    }

    /**
     * Only style 2 and comment mode get a blurred cover background; a missing cover falls back to
     * a different default resource than applyCover uses. The blurred bitmap is set on the drawable
     * on the UI thread, and only when both the drawable and the bitmap are non-null.
     */
    private void blurCover(final ShareBackgroundDrawable backDrawable, String coverPath, int pageIndex) {
        if (pageIndex == 2 || contentType == ShareContentType.SHARE_TYPE_COMMENT) {
            Bitmap coverBitmap = VolleyLoader.getInstance().get(coverPath, 0, 0);
            if (coverBitmap == null) {
                coverBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.share_book_default_cover_icon);
            }
            final Bitmap blured = ImageBlur.blur(coverBitmap, 30, 40, 5);
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (backDrawable != null && blured != null) {
                        backDrawable.setBackgroundBitmap(blured);
                    }
                }
            });
        }
    }

    /**
     * Both flags are set before the request goes out; the note text is sent as the content
     * parameter, signed, and posted as a form-encoded body built by buildQuery.
     */
    private void submitNoteCheck() {
        noteChecking = true;
        notePending = true;
        String url = URL.appendURLParam(URL.URL_SHARE_NOTE_CHECK);
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put("content", noteText);
        BaseAccountLogin.signParams(map);
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int event, Object t, Object... params) {
                // noteChecking is cleared for every callback event, including ones this switch
                // does not handle.
                noteChecking = false;
                switch (event) {
                    case 0:
                        // Event 0 is treated as a failed check.
                        onNoteCheckFailed();
                        break;
                    case 5:
                        // Event 5 carries the response, which must be a String to be parsed.
                        if (t == null || !(t instanceof String)) {
                            onNoteCheckFailed();
                            break;
                        }

                        JSONObject json = JSON.parseObject((String) t);
                        if (json == null) {
                            break;
                        }

                        int code = json.getIntValue("code");
                        // A non-zero code is handled as a failed check; only code 0 reads the body
                        // and passes it on.
                        if (code != 0) {
                            onNoteCheckFailed();
                        } else {
                            int result = json.getIntValue("body"); // 0 审核不通过，1 审核通过
                            onNoteChecked(result);
                        }
                        break;
                }
            }
        };
        try {
            PluginRely.postUrlString(false, url, listener, null, buildQuery(map));
        } catch (UnsupportedEncodingException e) {
            // An encoding exception is logged and handled as a failed check.
            LOG.e(e);
            onNoteCheckFailed();
        }
    }

    /**
     * Entries that are null or have an empty key or value are skipped; each value is URL-encoded
     * with the platform default charset, keys are not encoded, and the trailing "&" is removed.
     * For example, {content: "a b"} gives "content=a+b", and a map with no usable entries gives
     * "".
     */
    private static String buildQuery(Map<String, String> query) {
        StringBuilder sb = new StringBuilder(10);
        // 清除length
        sb.setLength(0);
        // 参数设置
        Iterator<Map.Entry<String, String>> iterator = query.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            String value = entry.getValue();

            // 所有参数的key和value都必须不为空
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }

            sb.append(entry.getKey() + "=");
            sb.append(URLEncoder.encode(entry.getValue()));
            sb.append("&");
        }
        String params = sb.toString();
        if (params.length() < 1) {
            return "";
        }
        return params.substring(0, params.length() - 1);
    }

    /**
     * Runs on the UI thread. A pass restores the note as ideaText and parses it as HTML; any other
     * result clears it, so the cards show no idea text and a toast explains why. The pages are
     * refilled, and show() is called again with notePending still set, so this time the dialog
     * opens.
     */
    private void onNoteChecked(final int result) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean pass = (result == 1);
                ideaText = pass ? noteText : "";
                if (!StringUtil.isEmptyNull(ideaText)) {
                    ideaContent = ZyEditorHelper.fromHtml(ideaText);
                }
                refreshPages(false);
                pagerAdapter.notifyDataSetChanged();
                if (!pass) {
                    APP.showToast(R.string.share_note_check_not_pass);
                }
                UIShareCard.this.show();
            }
        });
    }

    /**
     * notePending is cleared so that a later show() submits the check again; the progress dialog
     * is closed and the card is dismissed if it is already showing.
     */
    private void onNoteCheckFailed() {
        notePending = false;
        APP.hideProgressDialog();
        PluginRely.showToast(R.string.share_note_check_fail);
        if (isShowing()) {
            dismiss();
        }
    }
}
