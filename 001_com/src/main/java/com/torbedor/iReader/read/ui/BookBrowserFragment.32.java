package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.idea.IdeaEditDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.BaseIdea;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;
import app.idea.cache.PercentIdeaDao;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;

// This file holds the tail of the reading screen's main fragment: the idea list adapter and
// its avatar click handling, the idea page loader, the idea edit callbacks, and the key and
// gesture listeners. The rest of the class is declared elsewhere.
public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements
        JNIChapterGraphKeywordCallback, JNIEventCallback, JNITokenLoader,
        GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
    /**
     * Window id of the menu guide. openIdea passes it when dismissing that window.
     */
    private static final int MENU_GUIDE_WINDOW_ID = 900000002;

    class CallbackKeys {
        static final String CALLBACK_KEY = "callback";
        static final String BEFORE_CLOSE_KEY = "before_close";
        static final String DATA_KEY = "data";
        static final String LOCATION_KEY = "location";
    }

    public static boolean sFlagA;

    public static boolean sFlagC;
    public static final String DICT_DIR = "dict";
    public BookView bookView;
    public LayoutCore layoutCore;
    public BaseBook book;
    public ConfigChanger configChanger;
    private ViewHighLight mHighLightView;
    public boolean mFlagB = false;

    private Time mTime = new Time();
    private boolean mFlagO;

    private GuideUI mGuideUI;
    private boolean mNeedRefresh;
    private CountDownTimer mCountDownTimer;
    public MotionEvent lastMotionEvent = null;
    private TtsController ttsController;

    private boolean isPaused;
    private IdeaEditDialog ideaDialog;
    private IdeaManager ideaManager;

    // 想法列表加载结束或加载失败时为 true
    private boolean mIdeaLoadEnded = false;

    public class IdeaListAdapter extends BaseAdapter {

        private ArrayList<BaseIdea> ideas;
        private boolean mShowAll;
        private boolean mIsReadOnly;
        private AvatarClickListener avatarClickListener = new AvatarClickListener();

        private void openIdea(final BaseIdea idea, int position) {
            if (Util.inQuickClick())
                return;
            if (idea.isPrivate()) {
                final boolean beforePrivate = !idea.isPrivate();
                final boolean wasRemarkEmpty = TextUtils.isEmpty(idea.getRemark());//编辑前是否有想法内容
                Bundle data = IdeaEditDialog.createArguments(idea.getSummary(), idea.getRemark(),
                        true, book != null && book.getBookItem() != null && book.getBookItem()
                                .mBookID > 0);
                saveIdeaState(data);

                ideaDialog = new IdeaEditDialog(getActivity(), new IdeaEditDialog.OnSaveListener() {

                    @Override
                    public void onSave(String title, String summary, boolean onlyForMe) {
                        // An unchanged non-empty remark with unchanged visibility is a no-op, so
                        // nothing is saved and the page is not refreshed. An empty title always
                        // goes on to save.
                        if (!TextUtils.isEmpty(title) && title.equals(idea.getRemark())
                            && idea.isPrivate() == onlyForMe)
                            return;
                        ((LocalIdeaBean) idea).summary = summary;
                        ((LocalIdeaBean) idea).style = System.currentTimeMillis();
                        boolean isRemarkEmpty = TextUtils.isEmpty(title);//编辑后 是否有想法内容
                        if (idea.isPercent()) {
                            ((PercentIdeaBean) idea).noteType = onlyForMe ? 1 : 2;
                            ((PercentIdeaBean) idea).style = System.currentTimeMillis();
                            ((PercentIdeaBean) idea).remark = title;
                            PercentIdeaDao.getInstance().update(((PercentIdeaBean) idea));
                        } else {
                            ((BookHighLight) idea).mIdea.noteType = onlyForMe ? 1 : 2;
                            book.updateIdea((LocalIdeaBean) idea, title);
                        }
                        // Highlight ideas are removed from the idea manager's highlights before
                        // the save calls below run.
                        if (idea instanceof BookHighLight) {
                            ideaManager.removeHighlight((BookHighLight) idea);

                        }

                        if (!beforePrivate && onlyForMe) {
                            layoutCore.applyConfigChange();
                            scheduleRefreshPage();
                            return;
                        }
                        if (!onlyForMe) {
                            // 仅自己可见 –> 公开
                            boolean isShowSuccessFlag = (wasRemarkEmpty && !isRemarkEmpty) || !beforePrivate;
                            ideaManager.saveIdea((LocalIdeaBean) idea, !isShowSuccessFlag, null);//点击保存时
                            if (idea instanceof PercentIdeaBean && !beforePrivate) {
                                ideaManager.updatePercentIdea((PercentIdeaBean) idea, 1);
                            }

                        } else {
                            ideaManager.saveIdea((LocalIdeaBean) idea, true, null);//点击保存时
                            // 点击保存 从公开 到 仅自己可见
                            if (!isRemarkEmpty) {//原文不为空时
                                ideaManager.syncIdea((LocalIdeaBean) idea, false);
                            }
                            if (idea instanceof PercentIdeaBean) {
                                ideaManager.updatePercentIdea((PercentIdeaBean) idea, 2);
                            }
                        }

                        // The page is refreshed before the edited text is stored through
                        // saveIdeaText.
                        scheduleRefreshPage();

                        saveIdeaText(title, summary, onlyForMe);
                    }
                }, data);
                ideaDialog.show();
                // The menu guide window is dismissed once the edit dialog is up, so the two do not
                // overlap.
                mControl.dissmiss(MENU_GUIDE_WINDOW_ID);
            } else {

                Intent intent = new Intent(getActivity(), ActivityOnline.class);
                if (idea.isOrthersIdea()) { // 别人的想法
                    try {
                        String ideaId = idea.getId();
                        // The detail key is appended to the template before formatting. The
                        // arguments must match the template's placeholders in this order: idea id,
                        // cycle id, book id, encoded unique.
                        String params = String.format(URL.URL_IDEA_OTHER_DETAIL + "&key=BIDEA" + ideaId, ideaId,
                                idea.getCycleId(),
                                String.valueOf(book.getBookItem().mBookID),
                                URLEncoder.encode(idea.getUnique(), "utf-8"));
                        String url = URL.appendURLParam(params);
                        intent.putExtra("url", url);

                    } catch (UnsupportedEncodingException e) {
                        LOG.e(e);
                    }
                } else {
                    try {
                        String bid = String.valueOf(book.getBookItem().mBookID);
                        String params = String.format(URL.URL_IDEA_OWNER_DETAIL + "&key=BIDEA" + bid, bid,
                                URLEncoder.encode(idea.getUnique(), "utf-8"));
                        String url = URL.appendURLParam(params);
                        intent.putExtra("url", url);

                    } catch (UnsupportedEncodingException e) {
                        LOG.e(e);
                    }
                }
                // Request code 4099 identifies the result coming back from this detail page.
                startActivityForResult(intent, 4099);
                Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
            }

            // 点击想法进入想法详情
            ArrayMap<String, String> ev = new ArrayMap<>();
            ev.put("idear id", idea.getId());
            ev.put("pca", "readingMenu");
            BEvent.event("contEntra_user", ev);

            ArrayMap<String, String> clickEv = new ArrayMap<>();
            clickEv.put("page_type", "reading");
            clickEv.put("page_name", "书籍阅读页");
            clickEv.put("page_key", String.valueOf(book.getBookItem().mBookID));
            clickEv.put("cli_res_type", "note");
            clickEv.put("cli_res_name", "想法");
            clickEv.put("block_type", "window");
            clickEv.put("block_name", "想法弹窗");
            // This is the adapter position of the tapped item.
            clickEv.put("cli_res_pos", String.valueOf(position));//点击想法列表中想法item的位置
            clickEv.put("cli_res_id", idea.getId());
            BEvent.clickEvent(clickEv, true, null);

        }

    /**
     * Item ids are positions, so an id does not follow an idea when updateIdeas changes the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

        /**
         * One listener is shared by all rows. Each avatar view's tag must hold its BaseIdea.
         */
        class AvatarClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                BaseIdea idea = (BaseIdea) v.getTag();

                Bundle bundle = new Bundle();
                bundle.putString("userName", idea.getUserId());
                // For the user's own ideas, the current account's avatar and frame are used, not
                // the values stored on the idea.
                String userIcon = idea.isOrthersIdea() ? idea.getUserIcon() : Account.getInstance().getAvatar();
                bundle.putString("userIcon", userIcon);
                String avatarFrame = idea.isOrthersIdea() ? idea.getUserAvatarUrl() : AvatarFrameManager.getInstance().getFrameInfo().frameUrl;
                bundle.putString("avatarFrame", avatarFrame);
                PageRouter.startPage(getActivity(), PageRouter.pluginUrl("pluginwebdiff_bookdetail") + "/PersonalFragment", bundle, -1, true);
            }
        }
    }

    public interface IdeaListCallback {
        void onRetry();

        void onDataLoaded(ListView view, ArrayList<BaseIdea> ideas);
    }

    /**
     * Views and resources are held weakly so a pending load does not keep the screen alive. If any
     * of them has been collected, the result is dropped.
     */
    private class IdeaPageLoader implements IdeaManager.OnIdeaListLoadListener {
        private WeakReference<ListView> mListViewRef;
        private WeakReference<TextView> mTitleViewRef;
        private WeakReference<Resources> mResourcesRef;
        private WeakReference<View> mFooterViewRef;
        private boolean mIsOwnerView;

        private IdeaListCallback mCallback;

        public void setCallback(IdeaListCallback callback) {
            mCallback = callback;
        }

        public IdeaPageLoader(ListView view, TextView left, Resources resources, View footer, boolean isOwnerView) {
            mListViewRef = new WeakReference<>(view);
            mTitleViewRef = new WeakReference<>(left);
            mResourcesRef = new WeakReference<>(resources);
            mFooterViewRef = new WeakReference<>(footer);
            mIsOwnerView = isOwnerView;
        }

        @Override
        public void onIdeasLoaded(boolean isSuc, ArrayList<BaseIdea> ideas, int page, int pageCount, boolean isFinished) {
            if (mListViewRef == null || mListViewRef.get() == null || mTitleViewRef == null ||
                    mTitleViewRef.get() == null || mResourcesRef == null
                    || mResourcesRef.get() == null)
                return;
            if (isSuc) {
                IdeaListAdapter adapter = getIdeaAdapter(mListViewRef.get(),
                        mIsOwnerView);

                if (adapter != null && ideas != null && ideas.size() > 0) {

                    // onDataLoaded fires only when page 1 lands in an empty adapter, so a fresh
                    // list reports its first data once. Later pages only append. mCallback must be
                    // set before a load can deliver results.
                    boolean isEmptyBefore = (adapter.getCount() == 0);
                    adapter.updateIdeas(ideas, page);
                    if (isEmptyBefore && page == 1) {
                        mCallback.onDataLoaded(mListViewRef.get(), ideas);
                    }
                }
                if (!isFinished && page == 1)
                    showFooterLoading(mListViewRef.get(), mFooterViewRef.get());
                if (isFinished) {
                    mIdeaLoadEnded = true;
                    mListViewRef.get().setOnScrollListener(null);
                    // The end-of-list footer is shown only once the list holds at least 15 items.
                    // Shorter finished lists drop the footer instead.
                    if (adapter.getCount() >= 15) {
                        showFooterError(mListViewRef.get(), mFooterViewRef.get(), APP.getResources().getString(R.string.idea_loading_end));
					} else if (mListViewRef.get().getFooterViewsCount() > 0) {
                        // If removing the footer throws, the footer is hidden instead, so it still
                        // disappears.
                        try {
                            mListViewRef.get().removeFooterView(mFooterViewRef.get());
						} catch (Throwable t) {
                            if (mFooterViewRef.get() != null)
                                mFooterViewRef.get().setVisibility(View.GONE);

						}
                    }
                } else {
                    mIdeaLoadEnded = false;
                }

                // The empty state needs all three conditions: no ideas in this result, the first
                // page, and an empty adapter. Only then is the list hidden and the "all deleted"
                // text shown.
                if ((ideas == null || ideas.size() == 0) && page <= 1 && adapter.getCount() == 0) {
                    mListViewRef.get().setVisibility(View.INVISIBLE);
                    mTitleViewRef.get().setText(mResourcesRef.get().getString(R.string.idea_delete_all));
                } else {
                    mTitleViewRef.get().setText("");
                }
                // After any successful load the title is disabled.
                mTitleViewRef.get().setEnabled(false);
            } else {
                // A failed load also counts as ended. If a footer is attached, it is switched to a
                // retry control bound to the callback.
                mIdeaLoadEnded = true;
                if (mListViewRef.get().getFooterViewsCount() > 0)
                    bindFooterRetry(mListViewRef.get(), mFooterViewRef.get(), mCallback);
                // The error text appears only for a failed first page with nothing shown. The
                // title is enabled only in that case.
                if (page <= 1) {
                    if (mListViewRef.get().getAdapter().getCount() > 0) {
                        mTitleViewRef.get().setEnabled(false);
                        mTitleViewRef.get().setText("");
                    } else {
                        mTitleViewRef.get().setEnabled(true);
                        mTitleViewRef.get().setText(mResourcesRef.get().getString(R.string.idea_loading_error));
                    }
                }
            }
        }
    }

    class GestureHandler extends GestureDetector {

        public GestureHandler(OnGestureListener listener) {
            super(getActivity(), listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event == null)
                return false;

            // 显示书页引导图就不分发事件
            if (mGuideUI != null && mGuideUI.isShowing()) {
                mGuideUI.dismiss();
                return true;
            }

            int action = Util.getJNIMotionEventAction(event);
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            int tx = x, ty = y;
            // On SDK 14 and above, tx and ty add bookView's translation. The core gets both the
            // raw and the shifted coordinates; below 14 the two pairs are equal.
            if (Build.VERSION.SDK_INT >= 14) {
                tx = (int) (x + getViewTranslation(bookView, true));
                ty = (int) (y + getViewTranslation(bookView, false));
            }
            // The core sees the touch before the gesture detector and can consume it. The
            // after-hook runs only when neither the core nor the detector handled the event.
            if (layoutCore.onTouchEventBeforeGST(x, y, tx, ty, action)) {
                return true;
            }
            boolean isOnTouchEventTrue = false;
            // An exception from the detector is logged and counted as not handled, so the core's
            // after-hook still gets the event.
            try {
                isOnTouchEventTrue = super.onTouchEvent(event);
            } catch (Exception e) {
                LOG.e(e);
            }
            if (isOnTouchEventTrue) {
                return true;
            }
            layoutCore.onTouchEventAfterGST(x, y, tx, ty, action);
            return false;
        }
    }

    class ReaderKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // 菜单窗口或高亮视图显示时，不拦截音量键
            if (mControl.hasShowWindow() || mHighLightView != null) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:// 音量调节由系统进行
                        return false;
                    default:
                        break;
                }
            }
            // Android key codes and actions are mapped to the core's values before dispatch.
            int keyCode1 = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(keyCode1, action);
        }
    }

    class ReaderGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The first event can be null here, for example when the down event was not seen. Such
            // gestures are reported as unhandled.
            if (e1 == null || e2 == null) {
                return false;
            }
            // Coordinates are truncated to int. The core gets the first chance; otherwise the
            // default, unhandled, result is returned.
            if (layoutCore.onScroll((int) e1.getX(), (int) e1.getY(), (int) e2.getX(),
                    (int) e2.getY(), distanceX, distanceY)) {
                return true;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            if (layoutCore.onFliping((int) e1.getX(), (int) e1.getY(), (int) e2.getX(),
                    (int) e2.getY(), vX, vY)) {
                return true;
            }
            return super.onFling(e1, e2, vX, vY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (e == null) {
                return false;
            }
            if (layoutCore.onSingleTap((int) e.getX(), (int) e.getY())) {
                return true;
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (e == null) {
                return;
            }
            if (layoutCore.onLongPress((int) e.getX(), (int) e.getY())) {
                return;
            }
            super.onLongPress(e);
        }
    }

    static class ButtonBrightnessHelper {

        /**
         * This does nothing until initButtonBrightnessField has succeeded. Errors from setting the
         * field are logged and ignored.
         */
        static void setButtonBrightness(WindowManager.LayoutParams lp, float value) {
            if (buttonBrightnessField == null)
                return;

            try {
                buttonBrightnessField.setFloat(lp, value);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }

        private static Field buttonBrightnessField;

        /**
         * The field is looked up by reflection once and cached. Later calls return true at once,
         * and false means the platform lacks the field.
         */
        static boolean initButtonBrightnessField() {
            if (buttonBrightnessField != null)
                return true;

            try {
                Class lpClazz = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = lpClazz.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }

            return false;
        }
    }

    /* 取消章节下载 */
    class CancelListener implements APP.ProgressCancelListener {
        @Override
        public void onCancel(Object key) {
            // The key must be the download task's String key. The download is cancelled first,
            // then auto scroll stops, then the core is told the chapter did not finish.
            ChapDownloadManager.getInstance().cancelTask((String) key);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    /* 取消后关闭页面 */
    class FinishCancelListener implements APP.ProgressCancelListener {
        @Override
        public void onCancel(Object key) {
            // The fail code is set before finishing so it is recorded when the activity closes.
            setOpenFailCode(2);
            getActivity().finish();
        }
    }
}
