package com.torbedor.iReader.read.ui;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.IdeaEditDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.BaseIdea;
import com.torbedor.iReader.read.Book.AbsBook;
import com.torbedor.iReader.read.Book.AbstractBookReader;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.BitmapHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ListHeightUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowIdea;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterGraphKeywordCallback, JNIEventCallback
        , JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserView {

    private BookHighLight highLight;
    private long highlightKeyId;

    private Time mTime = new Time();

    public static boolean sOpenedFlag;
    public static boolean sPendingFlag;

    public boolean mStateFlag;
    private boolean mNeedRefresh;

    private boolean isListLoading = false;
    private int fontSizeLevel = 1;

    public LayoutCore layoutCore;
    public BookView bookView;
    public ConfigChanger configChanger;

    public AbsBook book;
    private IdeaManager ideaManager;
    private IdeaEditDialog ideaDialog;

    private TtsController ttsController;

    class CallbackKeys {
        final static String CALLBACK_KEY = "callback";
        final static String DATA_KEY = "data";
        final static String BEFORE_CLOSE_KEY = "before_close";
        final static String LOCATION_KEY = "location";
    }

    public interface IdeaListListener {
        void onRetry();

        void onDataLoaded(ListView listView, ArrayList<BaseIdea> ideas);
    }

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * Looks up the field once and caches it. A later call returns true at once. Returns false
         * if the class or field does not exist on this platform.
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
         * Does nothing until initButtonBrightnessField has succeeded. Reflection failures are only
         * logged.
         */
        static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness) {
            if (buttonBrightnessField == null)
                return;

            try {
                buttonBrightnessField.setFloat(lp, brightness);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
    }

    class OpenCancelListener implements APP.ProgressCancelListener {
        @Override
        public void onCancel(Object handle) {
            // Cancelling the open progress records open-fail code 2 and closes the activity.
            setOpenFailCode(2);
            getActivity().finish();
        }
    }

    private void loadAvatar(final ImageView imageView, final String url) {
        imageView.setImageResource(R.drawable.idea_default_avatar);
        final String fileName = PATH.getUsrHeadPicPath(url);
        imageView.setTag(R.id.bitmap_str_key, fileName);
        // No request is made while the account has no avatar, so the default image stays. It also
        // stays on error.
        if (!StringUtil.isEmpty(Account.getInstance().getAvatar())) {
            VolleyLoader.getInstance().get(url, fileName, new ImageListener() {
                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    // The tag is set to the file name before the request. A late response is
                    // ignored unless its cache key still matches the tag, so a reused ImageView
                    // never shows another user's avatar.
                    if (!BitmapHelper.isInvalid(response.mBitmap) && response.mCacheKey.equals(imageView.getTag(R.id.bitmap_str_key))) {
                        imageView.setImageBitmap(response.mBitmap);
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            });
        }
    }

    private void showIdeaDialog(final ArrayList<BaseIdea> ideas, final boolean isMarkLine, String title, int paraIds, int touchOff) {
        int paraId = -1;
        String selectContent;
        String remarkContent;
        boolean isOnlyForSelf;
        boolean isRemarkEmpty;
        if (isMarkLine) {
            // Same touchOff rule as loadIdeaPage: 1 resolves paraIds as a highlight key id,
            // falling back to the first idea's group. -3 uses it as the paragraph id. Otherwise
            // paraId stays -1.
            if (touchOff == 1) {
                BookHighLight bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(paraIds);
                if (bookHighLight != null) {
                    paraId = (int) bookHighLight.getGroupId();
                } else {
                    if (ideas != null && ideas.size() > 0) {
                        paraId = (int) ideas.get(0).getGroupId();
                    }
                }
            } else if (touchOff == -3) {
                paraId = paraIds;
            }

            layoutCore.highlightParagraph(paraId);
            selectContent = layoutCore.getHighlightContent(-1, 0);
            // The layout core's chapter index is converted by adding one before it is passed to
            // the idea manager, as loadIdeaPage also does.
            remarkContent = ideaManager.getIdeaText(layoutCore.getHighlightParagraphChapterIndex() + 1, (double) paraId);
            isRemarkEmpty = TextUtils.isEmpty(remarkContent);
            isOnlyForSelf = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("way", "1");
            BEvent.event("ps_note", params);
        } else {
            selectContent = layoutCore.getPageContent();
            isOnlyForSelf = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("way", "1");
            BEvent.event("bkmu_idea", params);
            remarkContent = "";
            isRemarkEmpty = true;
        }
        Bundle data = null;
        data = IdeaEditDialog.createArgumentsWithHint(selectContent, title, remarkContent, isOnlyForSelf,
                book != null && book.getBookItem() != null ? book.getBookItem().mBookID > 0 : false);

        saveIdeaState(data);
        // Final copies so the save listener sees the values computed at dialog creation.
        final int groupId = paraId;
        final boolean sendOnlyForSelf = isOnlyForSelf;
        final boolean remarkEmpty = isRemarkEmpty;
        ideaDialog = new IdeaEditDialog(getActivity(), new IdeaEditDialog.OnSaveListener() {
            @Override
            public void onSave(String msg, String selectContent, boolean isOnlyForSelf) {

                saveIdeaText(msg, selectContent, isOnlyForSelf);

                if (isMarkLine) {
                    long keyId = -1;
                    boolean hasNote = false;
                    int theme = SPHelper.getInstance().getInt("HighlightColor", -36352);
                    if (book instanceof AbstractBookReader) {
                        layoutCore.highlightParagraph(groupId);
                        highLight = ((AbstractBookReader) book).createHighLight(null, theme, false);

                        if (highLight != null && highLight.hasRemark) {
                            hasNote = true;
                        }
                        highlightKeyId = keyId = highLight.id;
                        // A key id of -1 means the highlight was not stored as a new row. The
                        // existing row is found by its unique key, built as bookID + "_" + start
                        // position + end position. Its id and remark are then copied over.
                        if (keyId == -1) {
                            final BookHighLight h = DBAdapter.getInstance().queryHighLightByUnique(book.getBookItem().mBookID, book.getBookItem().mBookID + "_"
                                    + layoutCore.getHighlightPosition(true) + layoutCore.getHighlightPosition(false));
                            if (h != null) {
                                highLight.id = keyId = h.id;
                                if (highLight != null)
                                    highLight.remark = h.remark;
                                DBAdapter.getInstance().updateHighLight(highLight);
                            }
                        }
                    } else {
                        keyId = highlightKeyId = book.addHighlight(msg, theme);
                    }
                    dismissHighlightMenu(true);
                    TaskMgr.getInstance().addFeatureTask(16);
                    // The highlight is re-read from the database so its fields match the stored
                    // row. The note is saved only when a highlight key was obtained.
                    if (keyId != -1) {
                        highLight = DBAdapter.getInstance().queryHighLightByKeyID(keyId);
                        if (hasNote && highLight != null) {
                            highLight.remark = "remark";
                        }
                        saveIdeaNote(msg, isOnlyForSelf, selectContent, sendOnlyForSelf, remarkEmpty);
                    }
                } else {
                    // Outside a marked line, an empty message saves nothing.
                    if (TextUtils.isEmpty(msg))
                        return;
                    addIdea(msg, selectContent, isOnlyForSelf);
                }
            }
        }, data);
        ideaDialog.show();
        mControl.dissmiss(900000002);
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading");
        map.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
        map.put("page_key", String.valueOf(book.getBookItem().mBookID));
        map.put("cli_res_type", "take_note");
        map.put("cli_res_name", "\u5199\u60f3\u6cd5");
        map.put("block_type", "window");
        map.put("block_name", "\u60f3\u6cd5\u5f39\u7a97");
        BEvent.clickEvent(map, true, null);
    }

    public void showIdeaList(final ListView ideaListView, final TextView ideaAllBtn, final boolean isMarkLine, final int keyId
            , final int paragraphId, final int touchOff, final String key, final boolean isUp, final View footerView) {
        isListLoading = true;
        final IdeaPageLoader pageLoader = new IdeaPageLoader(ideaListView, ideaAllBtn, getResources(), footerView, isMarkLine);
        loadIdeaPage(isMarkLine, keyId, paragraphId, touchOff, key, pageLoader);
        pageLoader.setCallback(new IdeaListListener() {
            @Override
            public void onDataLoaded(ListView listView, ArrayList<BaseIdea> ideas) {
                resizeIdeaList(listView, isUp);
            }

            @Override
            public void onRetry() {
                // Each load post-increments fontSizeLevel. Stepping it back here makes the retried
                // request send the same value as the one that failed.
                fontSizeLevel--;
                footerView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.VISIBLE);
                footerView.findViewById(R.id.idea_list_view_foot_fail_txt).setVisibility(View.INVISIBLE);
                loadIdeaPage(isMarkLine, keyId, paragraphId, touchOff, key, pageLoader);
            }
        });
    }

    private void loadIdeaPage(boolean isMarkLine, final int keyId, int paragraphId, int touchOff, String key, IdeaPageLoader callback) {
        if (isMarkLine) {
            double htParaId = -1;
            BookHighLight bookHighLight = null;
            // touchOff 1 means keyId is a highlight key id, and the paragraph comes from the
            // stored highlight. touchOff -3 means keyId is already the paragraph id. Any other
            // value leaves htParaId at -1.
            if (touchOff == 1) {
                bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(keyId);
                htParaId = bookHighLight.getGroupId();
            }

            if (touchOff == -3) {
                htParaId = keyId;
            }
            // fontSizeLevel is sent and then advanced by one, so the next call asks for the
            // following value.
            ideaManager.fetchHighlightIdeas(paragraphId, htParaId, bookHighLight, fontSizeLevel++, 15, key, callback);
        } else {
            int chapterMinId = layoutCore.getPageMinChapterIndex() + 1;
            int chapterMaxId = layoutCore.getPageMaxChapterIndex() + 1;
            float pageMinPercentInChapter = layoutCore.getPageMinPercentInChapter();
            float pageMaxPercentInChapter = layoutCore.getPageMaxPercentInChapter();

            // When the page spans two chapters, the query stays in the first chapter and runs from
            // the page start to that chapter's end (1.0). Ideas on the later chapter's part of the
            // page are not fetched.
            if (chapterMaxId != chapterMinId) {
                pageMaxPercentInChapter = (float) 1.0;
            }

            ideaManager.fetchPercentIdeas(chapterMinId, pageMinPercentInChapter, pageMaxPercentInChapter, fontSizeLevel++, 3, key, callback);
        }

        // fontSizeLevel starts at 1, so after the first request it is 2 and no event fires. The
        // load event is logged from the second request on.
        if (fontSizeLevel > 2) {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("page_type", "reading");
            params.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
            params.put("page_key", String.valueOf(book.getBookItem().mBookID));
            params.put("cli_res_type", "load");
            params.put("cli_res_name", "\u52a0\u8f7d");
            params.put("block_type", "window");
            params.put("block_name", "\u60f3\u6cd5\u5f39\u7a97");
            BEvent.clickEvent(params, true, null);
        }
    }

    private synchronized void resizeIdeaList(ListView ideaListView, boolean isUp) {
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        int dialogLrMargin = getResources().getDimensionPixelSize(R.dimen.dialog_idea_lr_margin);
        IdeaListAdapter mAdapter = null;
        // Once headers or footers are added, ListView wraps the real adapter in a
        // HeaderViewListAdapter, so both cases are unwrapped.
        if (ideaListView.getAdapter() instanceof IdeaListAdapter) {
            mAdapter = (IdeaListAdapter) ideaListView.getAdapter();
        } else if (ideaListView.getAdapter() instanceof HeaderViewListAdapter) {
            mAdapter = (IdeaListAdapter) ((HeaderViewListAdapter) ideaListView.getAdapter()).getWrappedAdapter();
        }
        // With no ideas the list keeps the 54dp collapsed height, so offset is 0.
        int defaultHeight = Util.dipToPixel(getActivity(), 54);
        int height = defaultHeight;
        if (mAdapter != null && mAdapter.getCount() != 0)
            height = ListHeightUtil.measureListHeight(ideaListView, mAdapter, 3, (bookView.getMeasuredWidth() - dialogLrMargin) << 1);

        // The resize only applies while the idea window is showing. Otherwise the measured height
        // is discarded.
        if (mControl.isShowing(900000002)) {
            AbsWindow window = mControl.getWindow(900000002);
            if (window != null && window instanceof WindowIdea) {

                View view = ((WindowIdea) window).getChildAt(0);
                View ideaDialogBgView = view.findViewById(R.id.idea_dialog_bg_context_view);
                View clickLayout = ideaDialogBgView.findViewById(R.id.idea_dialog_out_list_control);
                // extra height the list needs beyond its collapsed size, limited to the space left in the book view
                int offset = (height - defaultHeight);
                // With isUp the window grows downward and its bottom is kept inside the book view.
                // Otherwise it grows upward by lowering topMargin, so offset is capped at
                // topMargin to keep the top from going negative.
                if (isUp) {
                    int bookViewHeight = bookView.getMeasuredHeight();
                    if (((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin + ((RelativeLayout.LayoutParams) view.getLayoutParams()).height + offset >= bookViewHeight) {
                        offset = bookViewHeight - (((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin + ((RelativeLayout.LayoutParams) view.getLayoutParams()).height);
                    }
                } else {
                    if (offset > ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin) {
                        offset = ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin;
                    }
                }

                // Growing upward moves the top edge up by offset. Growing downward keeps the top
                // where it is.
                int t = !isUp ? ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin - offset : ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin;

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight() + offset);
                lp.leftMargin = ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin;
                lp.topMargin = t;
                view.setLayoutParams(lp);
                ideaDialogBgView.setLayoutParams(new RelativeLayout.LayoutParams(ideaDialogBgView.getWidth(), ideaDialogBgView.getHeight() + offset));
                if (!isUp && clickLayout != null) {
                    clickLayout.setLayoutParams(new RelativeLayout.LayoutParams(clickLayout.getWidth(), clickLayout.getHeight() + offset));
                }
                ViewGroup.LayoutParams params = ideaListView.getLayoutParams();
                params.height = ideaListView.getHeight() + offset;

                ideaListView.setLayoutParams(params);

                if (isUp) {
                    View clickLayoutUp = ideaDialogBgView.findViewById(R.id.idea_dialog_bottom_click_layout_up);
                    if (ideaDialogBgView != null && clickLayoutUp != null) {
                        View[] viewsHeight = new View[2];
                        viewsHeight[0] = ideaDialogBgView;
                        viewsHeight[1] = clickLayoutUp;

                        int[] fromHeight = new int[2];
                        fromHeight[0] = ideaDialogBgView.getHeight();
                        fromHeight[1] = 0;

                        int[] toHeight = new int[2];
                        toHeight[0] = ideaDialogBgView.getHeight() + offset;
                        toHeight[1] = 0;

                        int[] fromLocationY = new int[2];
                        fromLocationY[0] = 0;
                        fromLocationY[1] = ((RelativeLayout.LayoutParams) clickLayoutUp.getLayoutParams()).topMargin;

                        int[] toLocationY = new int[2];
                        toLocationY[0] = 0;
                        toLocationY[1] = ((RelativeLayout.LayoutParams) clickLayoutUp.getLayoutParams()).topMargin + offset;

                        animateIdeaLayout(viewsHeight, fromHeight, toHeight, fromLocationY, toLocationY, 300);
                    }
                } else {
                    View clickLayoutUp = ideaDialogBgView.findViewById(R.id.idea_dialog_bottom_click_layout_down);
                    if (ideaDialogBgView != null && clickLayoutUp != null && clickLayout != null) {
                        View[] viewsHeight = new View[3];
                        viewsHeight[0] = ideaDialogBgView;
                        viewsHeight[1] = clickLayoutUp;
                        viewsHeight[2] = clickLayout;

                        int[] fromHeight = new int[3];
                        fromHeight[0] = ideaDialogBgView.getHeight();
                        fromHeight[1] = 0;
                        fromHeight[2] = clickLayout.getHeight();

                        int[] toHeight = new int[3];
                        toHeight[0] = ideaDialogBgView.getHeight() + offset;
                        toHeight[1] = 0;
                        toHeight[2] = clickLayout.getHeight() + offset;

                        int[] fromLocationY = new int[3];
                        fromLocationY[0] = ((RelativeLayout.LayoutParams) ideaDialogBgView.getLayoutParams()).topMargin + offset + padding;
                        fromLocationY[1] = ((RelativeLayout.LayoutParams) clickLayoutUp.getLayoutParams()).topMargin;
                        fromLocationY[2] = 0;

                        int[] toLocationY = new int[3];
                        toLocationY[0] = ((RelativeLayout.LayoutParams) ideaDialogBgView.getLayoutParams()).topMargin + padding;
                        toLocationY[1] = ((RelativeLayout.LayoutParams) clickLayoutUp.getLayoutParams()).topMargin + offset;
                        toLocationY[2] = 0;

                        animateIdeaLayout(viewsHeight, fromHeight, toHeight, fromLocationY, toLocationY, 300);
                    }
                }
            }
        }
    }

    /**
     * Animates each view in the array from its from-values to its to-values over delayTime
     * milliseconds. All four int arrays must be at least as long as views. Index i of each array
     * describes views[i].
     */
    private void animateIdeaLayout(final View[] views, final int[] fromHeight, final int[] toHeight, final int[] fromLocation, final int[] toLocation, int delayTime) {

        if (views == null)
            return;

        // View.setFrame is hidden, so it is called through reflection to relayout each step at once
        final Method setFrameM = Util.getMethod(View.class, "setFrame", int.class, int.class, int.class, int.class);

        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                for (int i = 0; i < views.length; i++) {
                    final View view = views[i];
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    // A pair with both ends at 0 marks "leave the top margin alone", so the margin
                    // is not reset to 0.
                    if (!(fromLocation[i] == 0 && toLocation[i] == 0)) {
                        float start = (fromLocation[i]);
                        float end = toLocation[i] - start;
                        float dur = end * value;
                        // Rounds away from the start when growing: a positive step with a fraction
                        // gets one added and is then truncated by the int cast. From 100 to 130 at
                        // value 0.51 the step is 15.3, so the margin becomes 116. A shrinking step
                        // is simply truncated: from 130 to 100 at 0.51 gives 114.7, stored as 114.
                        if (dur > 0 && dur % 1 != 0) {
                            dur += 1;
                        }
                        layoutParams.topMargin = (int) (start + dur);
                    }

                    // Same rule for height: both ends 0 means this view's height is not animated.
                    if (!(fromHeight[i] == 0 && toHeight[i] == 0)) {
                        float start = (fromHeight[i]);
                        float end = toHeight[i] - start;
                        float dur = end * value;
                        if (dur > 0 && dur % 1 != 0) {
                            dur += 1;
                        }
                        layoutParams.height = (int) (start + dur);
                    }
                    try {
                        if (setFrameM != null) {
                            // The frame is derived from the updated margin and height, so the view
                            // moves on every animation frame without waiting for a layout pass. If
                            // the method lookup failed, only the layout params change.
                            setFrameM.invoke(view, view.getLeft(), layoutParams.topMargin, view.getRight(), layoutParams.topMargin + layoutParams.height);
                        }
                    } catch (IllegalAccessException e) {
                        LOG.e(e);
                    } catch (InvocationTargetException e) {
                        LOG.e(e);
                    }
                }
            }

        });
        anim.setDuration(delayTime).start();
    }

    /**
     * Returns the list's own adapter, unwrapping a header wrapper. If the list has neither kind, a
     * new adapter not yet attached to the list is returned.
     */
    private IdeaListAdapter getIdeaAdapter(ListView ideaListView, boolean isMarkIdea) {
        IdeaListAdapter adapter = new IdeaListAdapter(null, false, isMarkIdea);
        if (ideaListView.getAdapter() instanceof IdeaListAdapter) {
            adapter = (IdeaListAdapter) ideaListView.getAdapter();
        } else if (ideaListView.getAdapter() instanceof HeaderViewListAdapter) {
            adapter = (IdeaListAdapter) ((HeaderViewListAdapter) ideaListView.getAdapter()).getWrappedAdapter();
        }
        return adapter;
    }

    private void showFooterLoading(ListView ideaListView, View ideaFooterView) {
        // Only acts when exactly one footer is attached. If the loading image is not an
        // AnimationDrawable, the footer is removed instead of shown.
        if (ideaListView.getFooterViewsCount() == 1) {

            ideaFooterView.findViewById(R.id.root_view).setVisibility(View.VISIBLE);
            ((TextView) ideaFooterView.findViewById(R.id.idea_list_view_foot_fail_txt)).setVisibility(View.INVISIBLE);
            ImageView imgView = ((ImageView) ideaFooterView.findViewById(R.id.idea_list_view_foot_loading_img));
            imgView.setVisibility(View.VISIBLE);
            Drawable img = imgView.getDrawable();
            if (img != null && img instanceof AnimationDrawable) {
                ((AnimationDrawable) img).start();
            } else {
                ideaListView.removeFooterView(ideaFooterView);
            }
        }
    }

    private void showFooterError(ListView ideaListView, View ideaFooterView, String errMsg) {
        // Without an attached footer, the error message is not shown.
        if (ideaListView.getFooterViewsCount() > 0) {
            ideaFooterView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.GONE);
            TextView tvFailTip = (TextView) ideaFooterView.findViewById(R.id.idea_list_view_foot_fail_txt);
            tvFailTip.setVisibility(View.VISIBLE);
            tvFailTip.setText(errMsg);
        }
    }
}
