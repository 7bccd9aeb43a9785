/*
 * Posts a request that removes one reserved book, identified by book id and ISBN, and reports
 * result 0 or 5 through Callback2. The book id and extra value are echoed back. execute replaces
 * any stored callback and channel, and cancel stops the current request and forgets it.
 */
package cloud.dalvetec;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

public class ReserveDeleteTask {

    public interface Callback2 {
        /**
         * bookId and extra come from the task's own fields so the caller can match a result to its
         * request.
         */
        void onResult(int result, String bookId, String extra);
    }

    private Callback2 callback;
    private HttpChannel channel;
    private String bookId;
    private String extra;
    private String isbn;

    public ReserveDeleteTask(String bookid, String isbn, String extra) {
        bookId = bookid;
        this.isbn = isbn;
        this.extra = extra;
    }

    public void execute(Callback2 callback) {
        this.callback = callback;
        LOG.I("tryDelete", "tryDelete mBookIds:" + bookId);
        // The id is logged first. A null or empty id reports result 0 at once and sends nothing,
        // even when isbn is set.
        if ((bookId == null) || (bookId.length() == 0)) {
            if (this.callback != null) {
                this.callback.onResult(0, bookId, extra);
            }
            return;
        }
        channel = new HttpChannel();
        channel.setListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequestTask task, int eventId, Object obj) {
                // Only events 0 and 5 reach the callback, each with its event id as the result
                // code.
                switch (eventId) {
                    case 0:
                        if (ReserveDeleteTask.this.callback != null) {
                            ReserveDeleteTask.this.callback.onResult(0, bookId, extra);
                        }
                        break;
                    case 5:
                        if (ReserveDeleteTask.this.callback != null) {
                            ReserveDeleteTask.this.callback.onResult(5, bookId, extra);
                        }
                        break;
                }
            }
        });
        // Both fields are joined unencoded, and Java string concatenation turns a null isbn into
        // the text null, e.g. bookId=12&isbn=null.
        StringBuffer buffer = new StringBuffer().append("bookId" + "=" + bookId).append(
                "&isbn" + "=" + isbn);
        try {
            channel.postBytes(
                    URL.appendURLParam(URL.URL_CLOUD_DELRESERVE),
                    buffer.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * When no request was started, this only leaves channel null.
     */
    public void cancel() {
        if (channel != null) {
            channel.cancel();
        }
        channel = null;
    }
}
