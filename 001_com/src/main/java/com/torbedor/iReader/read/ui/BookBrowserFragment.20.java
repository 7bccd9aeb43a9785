package com.torbedor.iReader.read.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.chaprec.BookRecCard;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.idea.IdeaEditDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.BaseIdea;
import com.torbedor.iReader.knowledge.ui.ActivityKnowledge;
import com.torbedor.iReader.knowledge.widget.KnowledgeFloatView;
import com.torbedor.iReader.plugin.Dict2Plugin;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.tools.ScreenUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowReadHighlight;
import com.torbedor.iReader.voice.entity.Relation;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter>
        implements JNIChapterGraphKeywordCallback, JNIEventCallback, JNITokenLoader,
        GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
    public static boolean sStateFlag;
    private KnowledgeFloatView mKnowledgeFloatView;
    public static boolean sModeFlag;
    public BookView bookView;
    public BaseBook book;
    public String bookPath;
    public LayoutCore layoutCore;
    public static final String DICT_FILE_NAME = "dict.utf8.xdb";
    private int currentChapter = -1;
    private boolean mInitialized;
    private IdeaEditDialog ideaDialog;
    private boolean isColorPanelOpen = false;
    private TtsController ttsController;
    private Relation mRelation;
    private Time mTime = new Time();
    private Activity_BookBrowser_TXT mTxtActivity;

    private BookHighLight highLight;
    private ConfigChangeObserver configChangeListener;
    public MotionEvent lastMotionEvent = null;
    public BookRecCard chapterRecord;
    private String mPageKey;
    private HighLighter highLighter;
    public boolean mMenuEnabled;
    private String mPageDomain;
    private GuideUI mGuideUI;
    private boolean isSearchActive = false;
    private boolean mNeedRefresh;
    private Dict2Plugin mDictPlugin;
    private int mPendingChapter = -1;
    private boolean isDictReady = false;
    private boolean isDictAvailable = true;
    private boolean needResolveFee;

    private static class ConfigChangeObserver
            implements IdeaManager.ChapterIdsCallback {
        /**
         * Held weakly so a pending chapter-id callback does not keep a closed fragment alive;
         * every step checks that the fragment and its layout core still exist.
         */
        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment activity) {
            fragmentRef = new WeakReference<>(activity);
        }

        @Override
        public void onChapterIdsLoaded(boolean z, ArrayList<Integer> list) {
            if (fragmentRef != null && fragmentRef.get() != null
                    && fragmentRef.get().layoutCore != null) {
                // The layout is refreshed only when the loaded ids include the chapter being read.
                if (list.contains(fragmentRef.get().chapterIndex)) {
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().scheduleRefreshPage();
                }
            }
        }
    }

    class CallbackKeys {
        static final String CALLBACK_KEY = "callback";
        static final String DATA_KEY = "data";
        static final String BEFORE_CLOSE_KEY = "before_close";
        static final String LOCATION_KEY = "location";

        CallbackKeys() {
        }
    }

    public interface IdeaListCallback {
        void onDataLoaded(final ListView lv_Idea,
                          final ArrayList<BaseIdea> arrayList);

        void onRetry();
    }

    class FinishOnCancelListener implements APP.ProgressCancelListener {
        FinishOnCancelListener() {
        }

        @Override
        public void onCancel(Object runnable) {
            // Open-fail code 2 is recorded before finishing, so a cancelled load is reported as a
            // failed open.
            setOpenFailCode(2);
            getActivity().finish();
        }
    }

    private final void showHighlightMenu(TwoPointF bound, boolean flag,
                                         boolean translate) {
        // Sizes are measured in pixels from the view's last layout pass, so this must run after
        // bookView has been measured; before that the width is 0 and the popup falls back to width
        // minus the side margin.
        int width = bookView.getMeasuredWidth();
        int height = bookView.getMeasuredHeight();
        int spaceLR = Util.dipToPixel(getActivity().getApplicationContext(),
                10);
        int heightWin = Util.dipToPixel(getActivity().getApplicationContext(),
                60);
        int spaceTop = Util.dipToPixel(getActivity().getApplicationContext(),
                5);
        float y = (float) (Util.dipToPixel(getActivity().getApplicationContext(),
                5));
        float x = (bound.mPoint1.y + heightWin / 2);
        int widthWin = 0;
        // The popup is 350dp wide unless the view is narrower, then the view width less 10dp, and
        // both cases lose the left screen padding twice. At density 2 with 1080px: 700px; with
        // 600px: 600 - 20 = 580px, minus 2 x padding.
        if (Util.dipToPixel(getActivity().getApplicationContext(), 350) > width) {
            widthWin = width - spaceLR;
        } else {
            widthWin = Util.dipToPixel(getActivity().getApplicationContext(),
                    350);
        }
        widthWin -= ScreenUtil.getScreenPadding()[0] * 2;

        ArrayMap<String, String> pars = new ArrayMap<>();
        // tg records whether the menu was opened for translation.
        pars.put("tg", translate ? "1" : "0");
        BEvent.event("ps_menu", pars);

        String bid = "";
        String bookName = "";
        if (book != null && book.getBookItem() != null){
            bid = String.valueOf(book.getBookItem().mBookID);
            bookName = book.getBookItem().mName;
        }
        final WindowReadHighlight highlightWindow = new WindowReadHighlight(getActivity().getApplicationContext(),
                bound, book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0, bid, bookName,
                (int) y, (int) x, widthWin, heightWin, 0);

        highlightWindow.noPaddingTop = true;
        highlightWindow.setDictGuide(SPHelperTemp.getInstance().getBoolean("guideDict", false));
        int color;
        if (highLight != null) {
            highlightWindow.setShowRubber(true);
            color = highLight.color;
        } else {
            // With no existing highlight, the eraser still shows when either end of the new
            // selection overlaps a stored highlight. The color then comes from the saved default,
            // which matches case 1.
            if (layoutCore.isHighlightOverlap(0)
                    || layoutCore.isHighlightOverlap(1)) {
                highlightWindow.setShowRubber(true);
            }
            color = SPHelper.getInstance().getInt("HighlightColor",
                    -36352);
        }
        highlightWindow.setPaintColor(color);
        if (flag) {
            highlightWindow.enableFocus();
        } else {
            highlightWindow.disableFocus();
        }
        highlightWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int arg1) {
            }

            @Override
            public void onClosed(int winId) {
                // The status listener can be told about other windows closing, so only this
                // popup's id runs the cleanup. With flag set it also drops the selection picture
                // and leaves highlight mode in the layout core.
                if (winId == highlightWindow.getId()) {
                    if (flag) {
                        highLighter.clearPicture();
                        layoutCore.exitHighlight();
                    }
                    if (mGuideUI != null
                            && mGuideUI.getGuideSN() == 9527) {
                        mGuideUI.dismiss();
                    }
                }
            }
        });
        // Captured once when the menu opens, so case 11 saves the color shown then, even if the
        // stored default changes while the popup is open.
        final int highlightColor = color;
        highlightWindow.setListener(new WindowReadHighlight.OnHighlightClickListener() {
            @Override
            public void onClick(int index) {
                switch (index) {
                    case 5: {
                        BEvent.event("ps_delete");
                        removeHighlight();
                        ArrayMap<String, String> pars = new ArrayMap<>();
                        pars.put("bid", getBookIdString());
                        pars.put("cid", String.valueOf(getCurrentChapterId()));
                        BEvent.event("read_cachuhuaxian", pars);
                        break;
                    }
                    case 0: {
                        addHighlightColor();
                        break;
                    }
                    case 1: {
                        setDefaultHighlightColor(-36352);
                        break;
                    }
                    case 2: {
                        setDefaultHighlightColor(-11093194);
                        break;
                    }
                    case 3: {
                        setDefaultHighlightColor(-12408335);
                        break;
                    }
                    case 4: {
                        setDefaultHighlightColor(-6004769);
                        break;
                    }
                    case 6: {
                        showIdeaEditor();
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("way", "0");
                        BEvent.event("ps_note", map);
                        break;
                    }
                    case 7: {
                        BEvent.event("ps_copy");
                        if (book != null && !book.isCopyAllowed()) {
                            APP.showToast(R.string.book_forbiden_copy);
                            clearSelection();
                            // Returns instead of breaking so that copyHighlightText is skipped for
                            // books that forbid copying; the selection is still cleared.
                            return;
                        }
                        copyHighlightText();
                        break;
                    }
                    case 11: {
                        setHighlightColorAndSave(highlightColor, false);
                        ArrayMap<String, String> pars = new ArrayMap<>();
                        pars.put("bid", getBookIdString());
                        pars.put("cid", String.valueOf(getCurrentChapterId()));
                        BEvent.event("read_huaxian", pars);
                        break;

                    }
                    case 8: {
                        BEvent.event("ps_error_correct");
                        showErrorReportDialog();
                        break;
                    }
                    case 9: {
                        String phrase = "";
                        String remark = "";
                        int noteType = -1;
                        // An existing highlight supplies its saved summary, note type and remark;
                        // a fresh selection only has its text, with noteType -1 and an empty
                        // remark.
                        if (highLight != null) {
                            phrase = highLight.summary;
                            noteType = highLight.mIdea.noteType;
                            remark = highLight.remark;
                        } else {
                            phrase = layoutCore.getHighlightContent(-1, 0);
                        }
                        // When the read config's mLanguage flag is set, the shared phrase goes
                        // through core.convertStrFanJian with mode 1 first.
                        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                            phrase = core.convertStrFanJian(phrase, 1);
                        }

                        openHighlightShare(phrase, remark, noteType);
                        break;
                    }
                    case 10: {
                        // Status 2 or 3 opens the update dialog and 1 the install flow; any other
                        // status does neither. The selection is cleared and the newest plugin
                        // version recorded in every case.
                        if (WindowReadHighlight.mInstallDictStatus == 3
                                || WindowReadHighlight.mInstallDictStatus == 2) {
                            showDictUpdateDialog();
                        } else if (WindowReadHighlight.mInstallDictStatus == 1) {
                            installDictPlugin();
                        }
                        clearSelection();
                        double newest = PluginUtil
                                .getPluginNewestVersion("plugin_dict2");
                        SPHelperTemp.getInstance()
                                .seFloat("plugin_dict2_version",
                                        (float) newest);
                        BEvent.event("dict");
                        break;
                    }
                    case 12:
                        String highlightContent = "";
                        if (highLight != null) {
                            // 用来搜索的内容
                            highlightContent = highLight.summary;
                        } else {
                            highlightContent = layoutCore
                                    .getHighlightContent(-1, 0);
                        }
                        if (!TextUtils.isEmpty(highlightContent)) {
                            // The query sent to the knowledge page is capped at 100 characters,
                            // for example a 250-character selection sends its first 100.
                            if (highlightContent.length() > 100) {
                                highlightContent = highlightContent.substring(0, 100);
                            }
                            BookBrowserFragment.this.openKnowledgeActivity(false, mPageKey,
                                    "" + book.getChapterIndex(), highlightContent);
                            EventMapData mapData = new EventMapData();
                            mapData.page_type = "reading";
                            mapData.page_key = mPageKey;
                            mapData.page_name = book.getBookItem() != null ? book.getBookItem().mName : "";
                            mapData.cli_res_type = "search";
                            mapData.cli_res_name = highlightContent;
                            mapData.block_type = "window";
                            mapData.block_name = "划线主题弹窗";
                            mapData.station_uid = "S156522805597359";
                            Util.clickEvent(mapData);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        String content = highLight != null ? highLight.summary
                : layoutCore.getHighlightContent(-1, 0);
        // The empty-content check comes after the listeners are attached but before mControl.show,
        // so a selection with no text never shows the popup; the selection is cleared instead.
        if (StringUtil.isEmpty(content)) {
            clearSelection();
            return;
        }
        final String fContent = content;

        highlightWindow.setDictListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() == null) {
                    return;
                }
                String keyword = fContent == null ? "" : fContent;
                // The clicked view's tag must hold a decimal integer: 3, 4 or 5 picks the search
                // URL, and a null tag does nothing.
                int type = Integer.parseInt(v.getTag().toString());
                String manualUrl = null;
                if (type == 5) {
                    // Falls back to the general encyclopedia search when the dictionary plugin or
                    // its data is not loaded.
                    if (mDictPlugin == null
                            || mDictPlugin.getDictData() == null) {
                        BEvent.event("baike_inquiry");
                        manualUrl = DictWrapper.generateBaikeSearchUrl(keyword);
                    } else {
                        BEvent.event("youdao_inquiry");
                        manualUrl = Dict2Plugin.buildSearchUrl(keyword);
                    }
                } else if (type == 4) {
                    manualUrl = DictWrapper.generateIcibaSearchUrl(keyword);
                } else if (type == 3) {
                    BEvent.event("baike_inquiry");
                    manualUrl = DictWrapper.generateBaikeSearchUrl(keyword);
                }

                OnlineNavigator.openUrl(getActivity(), manualUrl, false);
                Util.overridePendingTransition(getActivity(),
                        R.anim.options_panel_enter, 0);
            }
        });
        mControl.show(900000003, highlightWindow);

        boolean zs = layoutCore.isStringParticiple(content);
        if (isDictPluginInstalled() || isDict2PluginInstalled()) {
            String newWord = content;
            // Lowercasing is only for the dictionary lookup; if it throws, the original text is
            // used unchanged.
            try {
                newWord = newWord.toLowerCase();
            } catch (Throwable e) {

            }
            boolean turnOff = false;
            if (!SPHelperTemp.getInstance().getBoolean("dictionarySwitch",
                    true)) {
                turnOff = true;
            }
            // Inline dictionary results are turned off when the user switch is off or the loaded
            // plugin's version is below 4; the version check only runs when the switch is still
            // on.
            if (turnOff == false && mDictPlugin != null
                    && mDictPlugin.getPluginInfo() != null
                    && mDictPlugin.getPluginInfo().getVersion().doubleValue() < 4) {
                turnOff = true;
            }
            highlightWindow.setDictText(newWord, mDictPlugin != null ? mDictPlugin.getDictData() : null, zs,
                    turnOff);
        }
        // Sets the final position and bounds after show, passing the full view size so the window
        // can place itself around the selection.
        highlightWindow.setParams((int) y, (int) x, widthWin, heightWin, bound, width,
                height, 0, spaceTop, spaceLR);
    }

    public void showDictUpdateDialog() {
        APP.showDialog_custom(
                getString(R.string.ask_tital),
                getString(R.string.dict_dlg_has_update_message),
                R.array.alert_btn_tip_update_tts,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int button, Object obj) {
                        // Button 1 dismisses; 11 opens the dictionary plugin page; other buttons
                        // do nothing.
                        if (button == 1) {
                            return;
                        } else if (button == 11) {
                            Plugin.startPluginDICT(getActivity());
                        }
                    }
                }, true, null);
    }

    /**
     * getTranslationX and getTranslationY need API 11.
     */
    @TargetApi(11)
    private float getViewTranslation(View view, boolean isHorizontalScroll) {
        if (isHorizontalScroll) {
            return view.getTranslationX();
        }
        return view.getTranslationY();
    }

    private void openKnowledgeActivity(boolean isHighLightMenu, String pageKey, String chapterIndex, String content) {
        // Does nothing once the fragment is detached, since every step needs the activity.
        if (getActivity() != null) {
            checkUserFee(false);
            // Jumps back to the position stored in the float view's tag only when the request
            // comes from the highlight menu and that tag is set.
            if (isHighLightMenu && layoutCore != null && mKnowledgeFloatView != null && mKnowledgeFloatView.getTag() != null) {
                layoutCore.onGotoPosition((String) mKnowledgeFloatView.getTag());
            }
            Bundle bundle = new Bundle();
            // Portrait is assumed when no TXT activity reference is held.
            bundle.putBoolean("intent_key_knowledge_is_portrait", mTxtActivity != null ? mTxtActivity.isScreenPortrait() : true);
            bundle.putString("intent_key_knowledge_from", "intent_value_knowledge_feed");
            bundle.putString("intent_key_knowledge_bookid", pageKey);
            bundle.putString("intent_key_knowledge_chap", chapterIndex);
            bundle.putString("intent_key_knowledge_query", content);
            bundle.putBoolean("intent_key_knowledge_is_recover", isHighLightMenu);
            Intent intent = new Intent(getActivity(), ActivityKnowledge.class);
            intent.putExtras(bundle);
            // Request code 12289 identifies this launch when the result comes back.
            startActivityForResult(intent, 12289);
            Util.overridePendingTransition(APP.getCurrActivity(),
                    R.anim.push_bottom_in, R.anim.push_bottom_out);
        }
    }

    private void installDictPlugin() {
        String downloadFullPath = FileDownloadConfig.getDownloadFullPath("plugin_dict2");
        // An existing download task for the plugin means it is already being fetched, so the
        // plugin page opens directly instead of the install prompt.
        boolean isDownloading = FileDownloadManager.getInstance().getTask(downloadFullPath) != null;
        if (isDownloading) {
            Plugin.startPluginDICT(getActivity());
        } else {
            APP.showDialog_custom(
                    getString(R.string.dict_dlg_restmind_title),
                    getString(R.string.dict_dlg_notinstall_message),
                    R.array.alert_btn_tip_install_dict,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int arg0, Object arg1) {
                            // Button 1 dismisses; only button 11 starts the install.
                            if (arg0 == 1) {
                                return;
                            }
                            boolean isInstall = arg0 == 11;
                            if (isInstall) {
                                BEvent.event("instal_dict");
                                Plugin.startPluginDICT(getActivity());
                            }
                        }
                    }, true, null);
        }
    }

}
