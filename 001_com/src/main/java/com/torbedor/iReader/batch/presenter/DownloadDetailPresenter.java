/*
 * Drives the screen that lists the chapters of one downloaded book. It reads the book id, title
 * and request type from the fragment's arguments and falls back to the query of an optional url,
 * then builds either a cartoon or a voice detail model. The model loads chapters and reports
 * through one listener, which passes lists, the empty state, errors and delete outcomes to the
 * fragment only while the fragment is attached. Loads start in onActivityCreated, after a
 * successful delete, on refresh callbacks and on download messages, so onCreate must run first to
 * build the model that every later call uses. Deletes show a progress indicator, and the
 * listener's success or failure path hides it.
 */
package com.torbedor.iReader.batch.presenter;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.batch.model.CartoonDetailModel;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.DownloadDetailModel;
import com.torbedor.iReader.batch.model.VoiceDetailModel;
import com.torbedor.iReader.batch.ui.DownloadDetailFragment;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.core.fee.ChargeOrder;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.List;

import cartoon.track.DownloadStats;

public class DownloadDetailPresenter extends FragmentPresenter<DownloadDetailFragment> {

    /**
     * title, bookId and requestType are set once in onCreate and then reused by every chapter
     * reload and by the player and stats calls.
     */
    private String title;
    private String bookId;
    private int requestType;
    public static final String TAG = "a";
    private DownloadDetailModel detailModel;
    /**
     * When true, notifyDownloadProgress does not open the cartoon.
     */
    private boolean muted;

    public void setMuted(boolean isMuted) {
        muted = isMuted;
    }

    public String getBookId() {
        return bookId;
    }

    public DownloadDetailPresenter(DownloadDetailFragment view) {
        super(view);
    }

    /**
     * Callback target for whichever model onCreate builds. Each callback returns early once the
     * fragment is detached, so a late result never touches a view that is gone.
     */
    private DownloadDetailModel.IDownloadDetailListener<CartoonPaint> detailListener = new DownloadDetailModel.IDownloadDetailListener<CartoonPaint>() {


        @Override
        public void onLoadChapterList(List<CartoonPaint> chapterList, int type,String spacesStr) {
            if (!isViewAttached()) {
                return;
            }
            // An empty list shows the empty state rather than an empty list view.
            if (!chapterList.isEmpty()) {
                getView().refreshData(chapterList, type,spacesStr);
            } else {
                getView().showEmptyState();
            }
        }

        @Override
        public void onLoadChapterListFailed(Exception e) {
            if (!isViewAttached()) {
                return;
            }
            getView().handleError(e);
        }

        @Override
        public void deleteSuccessful() {
            if (!isViewAttached()) {
                return;
            }
            // The list is reloaded before progress is hidden, so it reflects the deletion. The
            // reload's result comes back through onLoadChapterList.
            detailModel.loadChapterListById(bookId,requestType);
            getView().showDeleteProgress(false);
        }

        @Override
        public void deleteFailed() {
            if (!isViewAttached()) {
                return;
            }
            getView().showDeleteProgress(false);
        }

        @Override
        public void refreshView() {
            if (!isViewAttached()) {
                return;
            }
            // The reload is posted to the UI thread. Attachment is checked again inside the
            // Runnable because the fragment can detach between posting and running.
            getView().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    detailModel.loadChapterListById(bookId,requestType);

                }
            });

        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments take priority, and the url query only fills gaps: title and id when they are
        // empty, and reqType only when the argument gave 0. For example, arguments with reqType 0
        // and a url whose query has reqType=28 end with requestType 28 and a cartoon model.
        if (getView() != null && getView().getArguments() != null) {
            title = getView().getArguments().getString("title");
            bookId = getView().getArguments().getString("id");
            requestType = getView().getArguments().getInt("reqType");
            String url = getView().getArguments().getString("url");
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (TextUtils.isEmpty(title)) {
                    title = uri.getQueryParameter("name");
                }
                if (StringUtil.isEmpty(bookId)) {
                    bookId = uri.getQueryParameter("id");
                }
                if (requestType == 0) {
                    String queryReqType = uri.getQueryParameter("reqType");
                    if (!TextUtils.isEmpty(queryReqType)) {
                        // A non-numeric reqType in the query throws NumberFormatException here.
                        requestType = Integer.parseInt(queryReqType);
                    }
                }
            }
        }
        // 28: cartoon
        if (28 == requestType) {
            // Only the cartoon path records the downloaded-chapter stat.
            detailModel = new CartoonDetailModel(detailListener);
            DownloadStats.showDownloadedChapter(bookId);
        } else {
            detailModel = new VoiceDetailModel(detailListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This is the first load, and it relies on detailModel having been built in onCreate.
        detailModel.loadChapterListById(bookId,requestType);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The codes handled here return true. Any other code is passed to the superclass.
        boolean ret = false;
        switch (msg.what) {
            case 910004:
                // a chapter failed: the queue leaves it paused for a retry and starts the waiting ones
                CartoonDownloadManager.getInstance().retryPaint((CartoonDownloadResult) msg.obj);
                detailModel.loadChapterListById(bookId,requestType);
                ret = true;
                break;
            case 910003:
                // The manager marks the result finished before the reload, so the reload runs
                // against the updated manager.
                CartoonDownloadResult ioExceptionResult = (CartoonDownloadResult) msg.obj;
                CartoonDownloadManager.getInstance().markPaintFinished(ioExceptionResult);
                detailModel.loadChapterListById(bookId,requestType);
                ret = true;
                break;
            case 600: // a chapter's order answer: its order page
                ChargeOrder.openOrderPage(getView().getActivity());
                ret = true;
        }
        return ret || super.handleMessage(msg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the model built in onCreate.
        detailModel.recycle();
    }

    public String getTitle() {
        return title;
    }

    public void setLoading(boolean isLoading) {
        getView().setManageState(isLoading);
    }

    public void showProgress(int progress) {
        getView().updateDeleteCount(progress);
    }

    public void showChapter(DownloadData data) {
        if (data == null) {
            return;
        }
        getView().confirmDelete(data);
    }

    public void deleteChapter(DownloadData item) {
        if (!isViewAttached()) {
            return;
        }
        if (item == null) {
            return;
        }
        // The listener's deleteSuccessful or deleteFailed hides this progress.
        getView().showDeleteProgress(true);
        detailModel.deleteChapter(item);
    }

    public void deleteChapters(List<DownloadData> list) {
        if (!isViewAttached()) {
            return;
        }
        // An empty selection returns before any progress is shown.
        if (list.isEmpty()) {
            return;
        }
        getView().showDeleteProgress(true);
        detailModel.deleteChapterList(list);
    }


    public void openClubPlayer(int itemPosition, String DownloadIdList) {
        // The stat is recorded before the id check, so clicks without a book id are still counted.
        // The id must be numeric, or parseInt throws NumberFormatException.
        DownloadStats.clickAlbumDownload(requestType, bookId, title);
        if (StringUtil.isEmpty(bookId)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("reqType", requestType);
        bundle.putInt("albumId", Integer.parseInt(bookId));
        // The clicked item's position is passed as the audio id.
        bundle.putInt("audioId", itemPosition);
        bundle.putBoolean("isPlay", true);
        bundle.putString("downloadIdList", DownloadIdList);
        PageRouter.startPage(getView().getActivity(), PageRouter.pluginUrl("pluginwebdiff_bookstore") + "/ClubPlayerFragment", bundle);

    }

    public void notifyDownloadProgress(int bookId, int itemId, int index) {
        if (!isViewAttached()) {
            return;
        }
        // Muting suppresses opening the cartoon. Otherwise the book, item and index are passed
        // straight on, with the two fixed flags.
        if (!muted) {
            CartoonUtils.openCartoonWithFlags(bookId, itemId, index, true, false);
        }
    }

    public void reloadChapters() {
        // Runs the same load as onActivityCreated, with the id and type stored in onCreate.
        detailModel.loadChapterListById(bookId,requestType);
    }

    public int getRequestType() {
        return requestType;
    }

}
