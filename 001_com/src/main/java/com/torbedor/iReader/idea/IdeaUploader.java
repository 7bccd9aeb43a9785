/*
 * Sends a book's ideas to the cloud backup and delete endpoints. uploadIdea and deleteIdea build a
 * JSON request around the bound BookItem and hand it to postJson. postJson encodes the JSON as
 * UTF-8, compresses it and posts it through an HttpChannel. HTTP event 0 becomes onSuccess and
 * event 6 becomes onFailure, both posted to the main looper.
 */
package com.torbedor.iReader.idea;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.CloudBookListRequest;
import com.torbedor.iReader.cloud3.vo.IdeaDeleteRequest;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ZipExtractor;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

public class IdeaUploader {
    private final String tag = "IdeaUploader";
    private Handler mainHandler;
    private BookItem bookItem;

    public IdeaUploader(BookItem bookItem) {
        this.bookItem = bookItem;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void uploadIdea(LocalIdeaBean ideaBean, final UploadCallback callback) {
        // Ideas of type 1 and ideas with an empty remark are skipped silently, and the callback is
        // not invoked.
        if (ideaBean.getIdeaType() == 1 || TextUtils.isEmpty(ideaBean.remark)) {
            return;
        }

        CloudBookListRequest.BookSyncItem book = new CloudBookListRequest.BookSyncItem(bookItem);
        // A percent idea is sent as the sync item's idea and any other as a highlight, so the bean
        // must really be a PercentIdeaBean or a BookHighLight.
        if (ideaBean.isPercent()) {
            book.setIdea((PercentIdeaBean) ideaBean);
        } else {
            book.setHighlight((BookHighLight) ideaBean);
        }

        CloudBookListRequest req = new CloudBookListRequest();
        req.setBook(book);
        postJson(req.getJSONObject().toString(), URL.appendURLParam(URL.URL_BACKUP), callback);
    }

    public void deleteIdea(LocalIdeaBean ideaBean, final UploadCallback callback) {
        if (TextUtils.isEmpty(ideaBean.getRemark())) {
            return;
        }

        IdeaDeleteRequest req = new IdeaDeleteRequest(ideaBean, bookItem);
        postJson(req.getJSONObject().toString(), URL.appendURLParam(URL.URL_CLOUD_DEL), callback);
    }

    private void postJson(String json, String url, final UploadCallback callback) {
        // An empty url or body, or a book whose mBookID is 0, ends the call without any callback.
        if (StringUtil.isEmpty(url) || StringUtil.isEmpty(json) || bookItem.mBookID == 0) {
            return;
        }
        LOG.I(tag, json);
        try {
            byte[] bytes = json.getBytes("UTF-8");
            byte[] deflate = ZipExtractor.compress(bytes);
            HttpChannel channel = new HttpChannel();
            channel.setListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpRequestTask task, int eventId, Object obj) {
                    switch (eventId) {
                        // Only event ids 0 and 6 reach the callback; every other event is ignored.
                        case 0:
                            notifySuccess(callback);
                            break;
                        case 6:
                            notifyFailure(callback);
                            break;
                    }
                }
            });
            channel.postBytesIdentity(url, deflate);
        } catch (Exception e) {
            // Encoding or compression failures are only logged, so the callback gets neither
            // result.
            LOG.e(e);
        }
    }

    private void notifyFailure(final UploadCallback callback) {
        if (callback == null) {
            return;
        }

        // Posting through the main-looper handler runs the callback on the UI thread, whatever
        // thread delivered the HTTP event.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure();
            }
        });
    }

    private void notifySuccess(final UploadCallback callback) {
        if (callback == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    /**
     * Receives the outcome of an upload or delete; both methods are called on the main thread.
     */
    public interface UploadCallback {
        void onSuccess();

        void onFailure();
    }
}
