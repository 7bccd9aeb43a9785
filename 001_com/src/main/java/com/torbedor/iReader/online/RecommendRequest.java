package com.torbedor.iReader.online;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

/**
 * Downloads a book's recommendation package (a zip) from the server. The query names the book
 * and the version installed (-1 for none); the listener hears the book file's name at the end.
 */
public abstract class RecommendRequest {

    public interface OnUpdateListener {
        void onUpdateFinished(String bookFile);

        void onUpdateFailed(String bookFile);
    }

    private final String mUrl;
    private OnUpdateListener mListener;

    public RecommendRequest(String url) {
        mUrl = url;
    }

    public void setListener(OnUpdateListener listener) {
        mListener = listener;
    }

    /** The query (from "?") that names the book and the installed version. */
    protected String buildQuery(BookItem book, int version) {
        return "?bid=" + book.mBookID + "&version=" + version;
    }

    public void request(final BookItem book, String zip, int version) {
        HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object data) {
                if (mListener == null) {
                    return;
                }
                if (event == 0) {
                    mListener.onUpdateFailed(book.mFile);
                } else if (event == 7) {
                    mListener.onUpdateFinished(book.mFile);
                }
            }
        });
        channel.downloadFile(URL.appendURLParam(mUrl + buildQuery(book, version)), zip);
    }
}
