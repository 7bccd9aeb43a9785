package com.torbedor.iReader.read.ui;
import lorneza.FreeChargeManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import cloud.dalvetec.CloudBookUtil;
import cloud.dalvetec.CloudSyncManager;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonBookSession;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.ChapterPatchBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.voice.entity.Relation;
import app.gift.GiftResponse;
import app.idea.cache.PercentIdeaDao;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import app.relation.RelationManager;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter>
        implements JNIChapterGraphKeywordCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
    public static boolean sStaticFlag = false;
    public static boolean sStaticState = false;
    private CountDownTimer mCountDownTimer;
    private boolean mNeedRefresh;
    private boolean isAuthorNote = true;
    private boolean isFinishedFlag;
    private boolean isPaused;
    private HighLighter highLighter;
    private TtsController ttsController;
    private Relation relation;
    private ReadMenu_Bar readMenuBar;
    private IdeaManager ideaManager;
    private String pageKey;
    private String ideaSummary;
    private boolean isDictVisible;
    private boolean nightMode;
    private ChapterLinkHandler linkHandler;
    private Dialog loadingDialog;
    private boolean isLoading = false;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookView bookView;
    public String bookId = "";
    public BaseBook book;
    public boolean mInstanceFlag;
    private Activity_BookBrowser_TXT txtActivity;
    private String bookFormatName;


    /**
     * Looks up the platform dimension by name. getIdentifier returns 0 when it is absent, and the
     * height is then 0.
     */
    public int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Shows the push-permission dialog and reports its exposure. Event 11 opens settings with
     * request code 36866, and event 12 is reported as cancel.
     */
    public void getCheckFeeDialogTimeKey() {
        AlertDialogController alertDialogController = new AlertDialogController();
        final String msg = getString(R.string.warn_push_permission);
        alertDialogController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int eventType, Object obj) {
                switch (eventType) {
                    case 11:
                        if (getActivity() != null) {
                            Intent intent = new Intent(getActivity(), ActivityMySetting.class);
                            getActivity().startActivityForResult(intent, 36866);
                            PluginRely.overridePendingTransition();

                            // Click events are reported only when the book item is known, since
                            // its name and id fill the payload.
                            if (book != null && book.getBookItem() != null) {
                                ArrayMap<String, String> param = new ArrayMap<>();
                                param.put("page_type", "reading");
                                param.put("page_name", book.getBookItem().mName);
                                param.put("page_key", (String.valueOf(book.getBookItem().mBookID)));
                                param.put("cli_res_type", "set");
                                param.put("block_type", "window");
                                param.put("block_name", "禁用提示弹窗");
                                param.put("block_id", "");
                                param.put("block_pos", "");
                                PluginRely.clickEvent(param, true, null);
                            }
                        }
                        break;
                    case 12:
                        if (book != null && book.getBookItem() != null) {
                            ArrayMap<String, String> param = new ArrayMap<>();
                            param.put("page_type", "reading");
                            param.put("page_name", book.getBookItem().mName);
                            param.put("page_key", (String.valueOf(book.getBookItem().mBookID)));
                            param.put("cli_res_type", "cancel");
                            param.put("block_type", "window");
                            param.put("block_name", "禁用提示弹窗");
                            param.put("block_id", "");
                            param.put("block_pos", "");
                            PluginRely.clickEvent(param, true, null);
                        }
                        break;
                }
            }
        });
        // Exposure is reported after the dialog is shown, under the same book-item check.
        alertDialogController.showDialog(getActivity(), msg, "", getString(R.string.op_no), getString(R.string.op_go_to_settings), true, true);
        if (book != null && book.getBookItem() != null) {
            ArrayMap<String, String> param = new ArrayMap<>();
            param.put("page_type", "reading");
            param.put("page_name", book.getBookItem().mName);
            param.put("page_key", (String.valueOf(book.getBookItem().mBookID)));
            param.put("cli_res_type", "expose");
            param.put("block_type", "window");
            param.put("block_name", "禁用提示弹窗");
            param.put("block_id", "");
            param.put("block_pos", "");
            PluginRely.showEvent(param, true, null);

        }
    }

    /**
     * 切换更新提醒状态
     */
    public void loadBottomAd() {
        // pageKey is sent as the bookId, so nothing is requested without it.
        if (StringUtil.isEmpty(pageKey))
            return;
        // The set parameter asks for the opposite of the current state: 0 when isDictVisible is
        // true, 1 when it is false. The server's reply then decides the new value.
        String urlString = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId=" + pageKey + "&set=" + (isDictVisible ? 0 : 1);
        urlString = PluginRely.appendURLParam(urlString);

        PluginRely.IPluginHttpListener pluginHttpListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int eventId, Object Msg, Object... obj) {
                String result = String.valueOf(Msg);
                switch (eventId) {
                    case 0:
                        // 网络异常
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                APP.showToast(R.string.open_book_drm_no_net);
                            }
                        });

                        break;
                    case 5:
                        if (result != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.optInt("code");
                                // Only code 0 counts as success. The toast reflects isDictVisible
                                // after the body is applied. If the body is missing, the toast
                                // shows the unchanged value.
                                if (code == 0) {
                                    JSONObject body = jsonObject.optJSONObject("body");
                                    if (body != null) {
                                        // A missing "state" key reads as false.
                                        isDictVisible = body.optBoolean("state");

                                        CartoonBookSession.saveUpdateNotify(pageKey, isDictVisible);
                                        if (book != null && book.getBookItem() != null) {
                                            reportUpdateNotice(pageKey, book.getBookItem().mName, isDictVisible);
                                        }
                                    }
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(isDictVisible ? R.string.toast_update_notify_on : R.string.toast_update_notify_off);
                                        }
                                    });
                                } else {
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(R.string.toast_update_notify_failed);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                LOG.e(e);
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        APP.showToast(R.string.toast_update_notify_failed);
                                    }
                                });
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        PluginRely.getUrlString(false, urlString, pluginHttpListener, null);
    }

    /**
     * Only a ChapterPatchBook takes the received gift.
     */
    private void applyGift(GiftResponse.ReceivedGift gift) {
        if (book instanceof ChapterPatchBook) {
            ((ChapterPatchBook) book).setDmCallback(true, gift);
        }
    }

    /**
     * Reports the update-notify switch, with ext type "open" or "close" following the given flag.
     */
    public static void reportUpdateNotice(String bookId, String bookName, boolean isDictVisible) {
        String event_type = "update_notice";
        EventMapData param = new EventMapData();
        param.page_type = "reading";
        param.page_name = bookName;
        param.page_key = bookId;
        param.cli_res_type = event_type;

        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("type", isDictVisible ? "open" : "close");
        param.ext = ext;

        Util.clickEvent(param);
    }


    /**
     * 获取状态
     */
    public void fetchUpdateNotifyState() {
        // A network type of -1 skips the request and uses the locally cached state.
        if (Device.getNetType() == -1) {
            loadUpdateNotifyState();
            return;
        }

        String urlString = URL.URL_GET_UPDATE_NOTIFY + "&bookId=" + pageKey;
        urlString = PluginRely.appendURLParam(urlString);

        PluginRely.IPluginHttpListener pluginHttpListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int eventId, Object Msg, Object... obj) {
                String result = String.valueOf(Msg);
                // Only event 5 updates the flag. Errors and unparsable replies leave it unchanged
                // and show nothing.
                switch (eventId) {
                    case 5:
                        if (result != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.optInt("code");
                                if (code == 0) {
                                    JSONObject body = jsonObject.optJSONObject("body");
                                    if (body != null) {
                                        isDictVisible = body.optBoolean("state");
                                    }
                                }
                            } catch (JSONException e) {
                                LOG.e(e);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        PluginRely.getUrlString(false, urlString, pluginHttpListener, null);
    }

    /**
     * Offline fallback for the update-notify flag, read from the comma-separated "serialNotify"
     * preference. An empty preference or no match sets the flag to false. An empty user name or
     * pageKey returns early and leaves the flag as it was.
     */
    private void loadUpdateNotifyState() {
        String str = SPHelperTemp.getInstance().getString("serialNotify", "");
        if (StringUtil.isEmpty(str)) {
            isDictVisible = false;
            return;
        }
        String[] strs = str.split(",");
        // String.split drops trailing empty strings, so a value such as "," yields a zero-length
        // array and lands here.
        if (strs.length == 0) {
            isDictVisible = false;
            return;
        }
        String userName = Account.getInstance().getUserName();
        if (StringUtil.isEmpty(userName) || StringUtil.isEmpty(pageKey))
            return;

        String tempkey = pageKey + userName;
        // The cached list stores hash codes of the book key followed by the user name, not the raw
        // strings. For example, pageKey "100" and user "u" give "100u".hashCode() = 1507492, so an
        // entry "1507492" turns the flag on.
        int tempInt = tempkey.hashCode();
        for (String temp : strs) {
            if (temp.equals(String.valueOf(tempInt))) {
                isDictVisible = true;
                return;
            }
        }
        isDictVisible = false;
    }

    /**
     * Reaches the buttonBrightness field of WindowManager.LayoutParams through reflection, using
     * getField, so only a public field is found.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * Returns true once the field is cached. A failed lookup is logged and retried on the next
         * call.
         */
        static boolean initButtonBrightnessField() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                Class<?> clsLayoutParamsClass = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = clsLayoutParamsClass.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }
            return false;
        }

        /**
         * Does nothing until initButtonBrightnessField has succeeded. Errors while writing are
         * logged, and the layout params are left as they were.
         */
        static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float brightness) {
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(layoutParams, brightness);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
    }


    /**
     * Key names used for callback payloads.
     */
    class CallbackKeys {
        static final String CALLBACK_KEY = "callback";
        static final String DATA_KEY = "data";
        static final String BEFORE_CLOSE_KEY = "before_close";
        static final String LOCATION_KEY = "location";

    }

    /**
     * Keeps at most one read-type dialog. A showing dialog is left alone, and a created but hidden
     * one is shown again.
     */
    private void showReadTypeDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = ZYDialog.newDialog(getActivity())
                    .setRootView(new ReadTypeDialogView(getActivity(), new ReadTypeDialogView.OnTypeSelectListener() {
                        @Override
                        public void onTypeSelected(int type) {
                            switch (type) {
                                case 1:
                                    startTts();
                                    // Reporting is wrapped so that a failure, such as a missing
                                    // book item, never blocks the selection handling.
                                    try {
                                        ArrayMap<String, String> param = new ArrayMap<>();
                                        param.put("page_type", "reading");
                                        param.put("page_name", book.getBookItem().mName);
                                        param.put("page_key", pageKey);
                                        param.put("cli_res_type", "tts");
                                        param.put("cli_res_name", "语音朗读");
                                        param.put("block_type", "window");
                                        param.put("block_name", "阅读方式弹窗");
                                        BEvent.clickEvent(param, true, null);

                                    } catch (Throwable e) {
                                    }
                                    // Counts how often TTS was picked for this book; choosing the
                                    // other type resets the counter to 0.
                                    int counts = TmpBookPrefs.getInstance().getInt("bookRelation" + pageKey, 0);
                                    TmpBookPrefs.getInstance().putInt("bookRelation" + pageKey, counts + 1);
                                    break;
                                case 2:
                                    // The chapter is passed 1-based. TTS is stopped only when
                                    // RelationManager handled the request.
                                    boolean result = RelationManager.getInstance().handleRelation(relation, 1, layoutCore.getPageMaxChapterIndex() + 1);
                                    if (result){
                                        ttsController.stop(BID.TTSStopBy.notRecord,true);
                                    }
                                    try {
                                        ArrayMap<String, String> param = new ArrayMap<>();
                                        param.put("page_type", "reading");
                                        param.put("page_name", book.getBookItem().mName);
                                        param.put("page_key", pageKey);
                                        param.put("cli_res_type", "treader");
                                        param.put("cli_res_name", "真人朗读");
                                        param.put("block_type", "window");
                                        param.put("block_name", "阅读方式弹窗");
                                        BEvent.clickEvent(param, true, null);

                                    } catch (Throwable e) {
                                    }
                                    TmpBookPrefs.getInstance().putInt("bookRelation" + pageKey, 0);
                                    break;
                            }
                            // Any selection, including an unhandled type, dismisses the dialog and
                            // drops it, so the next call builds a fresh one.
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    }))
                    .setGravity(Gravity.CENTER)
                    .create();
        }
        loadingDialog.show();

        // The exposure event is sent on every call that reaches show, including re-shows of an
        // existing dialog.
        try {
            ArrayMap<String, String> param = new ArrayMap<>();
            param.put("page_type", "reading");
            param.put("page_name", book.getBookItem().mName);
            param.put("page_key", pageKey);
            param.put("cli_res_type", "expose");
            param.put("block_type", "window");
            param.put("block_name", "阅读方式弹窗");
            BEvent.showEvent(param, true, null);

        } catch (Throwable e) {
        }
    }

    /**
     * Records an idea at the current page. chapterId is 1-based, and style holds the creation time
     * in milliseconds.
     */
    private void addIdea(String str, String summary, boolean isComment) {
        PercentIdeaBean bean = new PercentIdeaBean();
        bean.bookId = book.getBookItem().mID;
        bean.percent = layoutCore.getPageMaxPercentInChapter();
        bean.chapterId = layoutCore.getPageMaxChapterIndex() + 1;
        bean.positionS = layoutCore.getPageMinPosition();
        bean.positionE = layoutCore.getPageMaxPosition();
        bean.style = System.currentTimeMillis();
        // Falls back to a formatted name built from the 1-based current chapter index when the
        // layout has no chapter name.
        bean.chapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur())
                ? String.format(APP.getString(R.string.idea_from_chapter), book.getCurrentChapterIndex() + 1)
                : layoutCore.getChapterNameCur();
        bean.remark = str;
        bean.noteType = isComment ? 1 : 2;
        // The percent prefix plus a random UUID keeps two ideas at the same percent distinct, for
        // example "<percent>_<uuid>".
        bean.unique = bean.percent + "_" + java.util.UUID.randomUUID().toString();
        bean.summary = summary;
        //保存
        ideaManager.saveIdea(bean, false, null);
        PercentIdeaDao.getInstance().insert2(bean);
        ideaManager.addPercentIdea(bean);//保存到idea列表
        // The info bar is refreshed only after the idea is saved, stored and added to the list, so
        // it counts the new one.
        layoutCore.onRefreshInfobar();
        showCircleGuide(isComment);
    }


    /**
     * Queues cloud deletion of the given bookmarks. Items of type 3 or 4 are skipped, and a blank
     * book key aborts.
     */
    private void syncBookMarks(ArrayList<BookMark> deleteBookmarks) {
        boolean isCloudBook = (book.getBookItem().mType == 3) || (book.getBookItem().mType == 4);
        if (!isCloudBook) {
            String key = CloudBookUtil.getBookKey(book.getBookItem());
            if (StringUtil.isBlank(key)) {
                return;
            }
            ArrayList<String> keys = new ArrayList<>();
            // A null list gives zero keys, but queueDeletion is still called with the empty list.
            int bookMarkCount = deleteBookmarks == null ? 0 : deleteBookmarks.size();
            for (int i = 0; i < bookMarkCount; i++) {
                String keyId = CloudBookUtil.joinKey(key, deleteBookmarks.get(i).mPositon);
                keys.add(keyId);
            }
            CloudSyncManager.getInstance().queueDeletion(1, key, keys);
        }
    }


    /**
     * All changes run inside the fade transition so the switch is shown as one step.
     */
    private void toggleNightMode() {
        runWithFadeTransition(new Runnable() {
            @Override
            public void run() {
                nightMode = !nightMode;
                if (highLighter != null) {
                    highLighter.setNightMode(nightMode);
                }
                configChanger.enableNightMode(nightMode, book.isFineBook());
                if (readMenuBar != null) {
                    readMenuBar.refreshWhenNightChanged();
                }
                //更改阅读亮度设定
                txtActivity.setBrightnessToConfig();
                ArrayMap<String, String> itemMap = new ArrayMap<String, String>();
                itemMap.put("tg", nightMode ? "1" : "0");
                BEvent.event("bkmu0701", itemMap);

                Map<String, String> params = new ArrayMap<>();
                params.put("bar", "mutil");
                params.put("page_type", "reading");
                params.put("cli_res_type", "switch_day_and_night");
                // Read from ConfigMgr after enableNightMode, so it reports the new mode.
                params.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                params.put("book_type", bookId);
                BEvent.clickEvent(params, true, null);

                // Fee pages, patch items and the page are redrawn last, after the config is
                // updated, so they render in the new mode.
                reloadChapterFeeHtml(-2);
                layoutCore.reloadChapterPatchItem(false);
                scheduleRefreshPage();
            }
        });
    }

    /**
     * Holds the fragment weakly so a pending chapter-id callback does not keep it alive. The
     * config change is applied only when the loaded ids contain the fragment's chapterIndex.
     */
    private static class ConfigChangeObserver implements IdeaManager.ChapterIdsCallback {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChapterIdsLoaded(boolean success, ArrayList<Integer> chapterIds) {
            // The fragment may be gone or not yet laid out by the time ids arrive.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null) {
                return;
            }

            if (chapterIds.contains(fragmentRef.get().chapterIndex)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefreshPage();
            }
        }
    }


    /**
     * When FreeChargeManager reports a one-time ad consumption for this book and the normalized
     * current chapter, the chapter is reloaded before the action runs. Otherwise the action runs
     * at once.
     */
    private void runAfterChapterCheck(final Runnable action) {
        if (FreeChargeManager.getInstance().consumeAdOnce(getBookId2(), book.normalizeChapterIndex(layoutCore
                .getChapIndexCur()))) {
            reloadChapter(action);
        } else {
            action.run();
        }
        // The ad flag is reset one second later on either path.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FreeChargeManager.getInstance().resetAdFlag();
            }
        }, 1000);

    }
}
