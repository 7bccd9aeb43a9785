package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import app.callback.StatusBarHost;
import com.torbedor.iReader.bookshelf.rec.adapter.ShelfRecBookPagerAdapter;
import com.torbedor.iReader.bookshelf.rec.bean.ShelfRecBookData;
import com.torbedor.iReader.fileDownload.apk.ApkAutoDownloadHelper;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.sign.SignListener;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfRecPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.PlayerEventAdapter;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.net.HttpChannel;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BookShelfFragment extends BaseFragment<BookShelfRecPresenter> implements SignListener {
    public static boolean enabled = true;
    public ShelfMode shelfMode = ShelfMode.Normal;
    private boolean animating = false;
    private BookShelfFrameLayout folderLayout;
    private int delayMillis = 0;
    private DigestLayout digestLayout;
    private ViewShelfHeadParent shelfHeadParent;
    private ViewGridBookShelf gridShelf;
    private ImageView mShelfImage;
    private android.view.MenuItem menuItem;
    private boolean firstResume = true;
    private LocalBroadcastManager broadcastManager;
    private TextView folderNameText;
    private TextView folderSelectedTitleText;
    protected WindowControl windowControl;
    private int savedIndex;
    private String savedTag;
    private boolean savedFlag;
    private PlayerEventAdapter playerListener;
    private ViewPager recPager;
    private ShelfRecBookPagerAdapter recPagerAdapter;
    private FrameLayout contentLayout;

    /**
     * Acts only while the folder layout is visible. Changes the selected count on the book view
     * whose class name matches currentFolderId, then redraws it so the change shows.
     */
    private void updateBookImageState(int position, boolean add) {
        if (folderLayout!=null && folderLayout.getVisibility()==View.VISIBLE && folderSelectedTitleText!=null) {
            BookImageView bv = gridShelf.findBookByClassName(currentFolderId);
            if (bv != null) {
                if (add){
                    bv.increaseSelectedCount();
                }else{
                    bv.decreaseSelectedCount();
                }
                bv.invalidate();
            }
        }
    }

    private Bitmap blurBitmap;
    private StatusBarHost digestHolder;

    /**
     * 截取模糊背景（截取内容区上方三分之一画面后模糊）
     */
    private void captureBlurBackground() {
        if (contentLayout == null || gridShelf == null) {
            return;
        }
        int w = contentLayout.getMeasuredWidth();
        int h = contentLayout.getMeasuredHeight();

        // Capture height is a third of the measured height, e.g. 1800 px gives 600. This must run
        // after layout: a width or capture height of 0 makes Bitmap.createBitmap throw.
        int capH = h / 3;
        // Clears the old blur first so the image view, a child of contentLayout, does not draw the
        // previous blur into the new capture. mShelfImage must already exist here.
        clearBlurBackground();

        // Only the first two rows are refreshed, e.g. 3 columns gives at most 6 children, since
        // only the top of the grid falls inside the capture.
        int count = Math.min(gridShelf.getChildCount(), gridShelf.getNumColumns() * 2);
        for (int i = 0; i < count; i++) {
            View v = gridShelf.getChildAt(i);
            if (v != null) {
                v.destroyDrawingCache();
            }
        }

        Bitmap capture = Bitmap.createBitmap(w, capH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(capture);
        // The canvas is only capH tall, so drawing the whole layout keeps just its top third.
        contentLayout.draw(canvas);

        blurBitmap = ImageBlur.blurBitmapWithContext(getActivity(), capture, 20);
    }

    /**
     * 控制模糊背景显示/隐藏
     */
    private void showBlurBackground(boolean show) {
        if (show) {
            // Only applies the blur when it is not already showing, so repeated calls do not reset
            // the view.
            if (blurBitmap != null && !blurBitmap.isRecycled() && mShelfImage.getVisibility() != View.VISIBLE) {
                mShelfImage.setImageBitmap(blurBitmap);
                mShelfImage.setVisibility(View.VISIBLE);
            }
        } else {
            clearBlurBackground();
            mShelfImage.setVisibility(View.GONE);
            // The view is removed when hidden; ensureBlurImageView adds it back on the next use.
            if (mShelfImage.getParent() != null && mShelfImage.getParent() == contentLayout) {
                contentLayout.removeView(mShelfImage);
            }
        }
    }

    /**
     * 清理模糊背景资源
     */
    private void clearBlurBackground() {
        // The view lets go of the bitmap before it is recycled, so it never draws a recycled
        // bitmap.
        mShelfImage.setImageBitmap(null);
        if (blurBitmap != null) {
            if (!blurBitmap.isRecycled()) {
                blurBitmap.recycle();
            }
            blurBitmap = null;
        }
    }

    /**
     * 确保模糊背景视图已添加，并设置大小
     */
    private void ensureBlurImageView() {
        if (mShelfImage == null) {
            mShelfImage = new ImageView(getActivity());
            // FIT_START places the w × h/3 blur at the top of the full-size view.
            mShelfImage.setScaleType(ImageView.ScaleType.FIT_START);
            mShelfImage.setVisibility(View.GONE);
        }
        if (mShelfImage.getParent() == null) {
            // 直接加到 contentLayout 中
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            contentLayout.addView(mShelfImage, lp);
        }
    }



    public enum OpenMode {
        NONE, Animation
    }

    public enum ShelfMode {
        Normal, Edit_Normal, Eidt_Drag
    }

    private ViewGroup getDigestContainer() {
        if (digestHolder == null) {
            return null;
        }
        return digestHolder.getContainer();
    }

    private void registerFreeModeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbedor.iReader.free.FreeModeBroadCast");
        broadcastManager = LocalBroadcastManager.getInstance(APP.getAppContext());
        broadcastManager.registerReceiver(freeModeReceiver, filter);
    }

    private void unregisterFreeModeReceiver() {
        // Safe to call when registration never ran, because broadcastManager is then still null.
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(freeModeReceiver);
        }
    }

    private void updateShelfPadding() {
        // Any failure in adding the status bar view is swallowed so the padding below is still
        // set.
        try {
            if (getActivity() != null && getActivity() instanceof ActivityBookShelf) {
                ((ActivityBookShelf) getActivity()).addStatusBarView();
            }
        } catch (Throwable e) {

        }
        FreeControl.getInstance().getCurrentMode();
        shelfHeadParent.initParams(getActivity());
        // The host activity must be an ActivityBase, or this cast throws. With a transparent
        // status bar, the status bar height is added to the grid's top padding.
        if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            gridShelf.resetPaddingTop();
            gridShelf.setPaddingTop(gridShelf.getTopPaddingValue() + Util.getStatusBarHeight());
        } else {
            gridShelf.resetPaddingTop();
            gridShelf.setPaddingTop(gridShelf.getTopPaddingValue());
        }
    }


    private class VoicePlayerListener extends PlayerEventAdapter {
        @Override
        public void onPlayerStateChanged(ChapterBean chapterBean, String state, int playState) {
            // Each callback runs the base handling first, then refreshes the affected book.
            super.onPlayerStateChanged(chapterBean, state, playState);
            if (chapterBean == null) {
                return;
            }
            refreshAfterBookChange(chapterBean.mBookId, playState == 3);
        }

        @Override
        public void onMediaError(int bookId, int errorCode, Exception errorCodeString) {
            super.onMediaError(bookId, errorCode, errorCodeString);
            refreshAfterBookChange(bookId, false);
        }

        @Override
        public void cancel(int bookId, int mode) {
            super.cancel(bookId, mode);
            refreshAfterBookChange(bookId, false);
        }
    }


    interface AnimationCallback {
        void onStart2();

        void onEnd();
    }


    private void openSimilarBook(int bookId, int reqType) {
        // A bookId of 0 opens nothing.
        if (bookId == 0) {
            return;
        }
        Bundle bundle = new Bundle();
        // For reqType 26 or 27 the id goes in the query string; other types pass bookid as a
        // string in the bundle.
        if (26 == reqType || 27 == reqType) {
            String launchUri = "plugin://pluginwebdiff_bookstore/ClubDetailFragment";
            launchUri = launchUri + "?id=" + bookId + "&reqType=" + reqType + "&tryPlay=" + "false";
            PageRouter.startPage(getActivity(), launchUri, null, -1, true);
        } else {
            bundle.putString("bookid", String.valueOf(bookId));
            PageRouter.startPage((Activity) getContext(), "plugin://pluginwebdiff_bookdetail/BookDetailFragment", bundle);
        }

    }

    private String currentFolderId;

    private boolean isFolderOnlyPending;
    protected ZYDialog deleteDialog;


    FolderPagerAdapter folderPagerAdapter;

    private void openBookOrAudio(int bookId, String dk, int audioType) {
        if (getActivity() == null) {
            return;
        }
        // With no network, only a toast is shown and nothing is opened.
        if (PluginRely.getNetType() == -1) {
            PluginRely.showToast(com.vellelor.xincao.likan.R.string.tip_net_error);
            return;
        }
        // reqType 26 or 27 opens the player directly without any dk request.
        if (26 == audioType || 27 == audioType) {
            Bundle bundle = new Bundle();
            bundle.putInt("albumId", bookId);
            bundle.putInt("reqType", audioType);
            bundle.putBoolean("isPlay", true);
            bundle.putInt("plugin_version", 0);
            PageRouter.startPage(getActivity(), PageRouter.pluginUrl("pluginwebdiff_bookstore") + "/ClubPlayerFragment", bundle);
            ApkAutoDownloadHelper.clearRecommendBook();
            if (digestLayout != null) {
                digestLayout.reportSignClick("\u514d\u8d39\u8bd5\u542c");
            }
            return;
        }
        // Without a dk, falls back to the similar-book page.
        if (StringUtil.isEmpty(dk)) {
            openSimilarBook(bookId, audioType);
            return;
        }
        PluginRely.IPluginHttpListener iPluginHttpListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int from, Object t, Object... objects) {
                // Only event codes 0 and 5 are handled; any other code does nothing.
                switch (from) {
                    case 0:
                        PluginRely.hideProgressDialog();
                        openSimilarBook(bookId, audioType);
                        break;
                    case 5:
                        PluginRely.hideProgressDialog();
                        try {
                            String body = String.valueOf(t);
                            JSONObject json = new JSONObject(body);
                            // A missing code field throws JSONException and falls back to the
                            // similar-book page. A code of 0 with no body object does nothing.
                            int code = json.getInt("code");
                            if (code == 0) {
                                JSONObject itemJSON = json.optJSONObject("body");
                                if (itemJSON != null) {
                                    ApkAutoDownloadHelper.clearRecommendBook();
                                    PluginRely.invokeJavascriptActionDoCommend(itemJSON.toString());
                                }
                            } else {
                                openSimilarBook(bookId, audioType);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            openSimilarBook(bookId, audioType);
                        }
                        break;
                }
            }
        };
        String url = URL.URL_READ_BOOK;
        url += "?dk=" + dk;
        // NET_ONLY sends the request to the network, not the cache. The click is reported right
        // after sending, whatever the result.
        PluginRely.getUrlString(HttpChannel.CacheMode.NET_ONLY.getRequstType(), PluginRely.appendURLParam(url), iPluginHttpListener, null);
        if (digestLayout != null) {
            digestLayout.reportSignClick("\u514d\u8d39\u8bd5\u8bfb");
        }
    }

    private void onRecBooksCleared() {
    }

    public void setRecBooks(List<ShelfRecBookData> recBookData){
        if (recPagerAdapter != null) {
            recPagerAdapter.setData(recBookData);
        }
        if(recPager != null && mPresenter != null) {
            // Restores the presenter's saved page without animation; skipped if the pager or
            // presenter is null.
            recPager.setCurrentItem(mPresenter.position, false);
        }
    }
}
