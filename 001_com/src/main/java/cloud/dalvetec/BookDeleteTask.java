/*
 * Posts a request that deletes a comma-free or comma-joined string of cloud book ids as given and
 * reports result 0 or 5 through Callback2, echoing the ids and extra value back. execute replaces
 * any stored callback and channel, and cancel stops the current request and forgets it.
 */
package cloud.dalvetec;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

public class BookDeleteTask {

    private Callback2 callback;
    private HttpChannel channel;
    private String bookIds;
    private String extra;

    public interface Callback2 {
        void onResult(int result, String input, String extra);
    }

    public BookDeleteTask(String input, String extraInfo) {
        bookIds = input;
        extra = extraInfo;
    }

    /**
     * The ids are logged before the empty check. A null or empty value reports result 0 straight
     * away and sends nothing.
     */
    public void execute(Callback2 callback) {
        this.callback = callback;
        LOG.I("tryDelete", "tryDelete mBookIds:" + bookIds);
        if ((bookIds == null) || (bookIds.length() == 0)) {
            if (this.callback != null) {
                this.callback.onResult(0, bookIds, extra);
            }
            return;
        }
        channel = new HttpChannel();
        channel.setListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequestTask task, int eventId, Object obj) {
                // Events 0 and 5 are passed on as result codes 0 and 5; every other event is
                // ignored.
                switch (eventId) {
                    case 0:
                        if (BookDeleteTask.this.callback != null) {
                            BookDeleteTask.this.callback.onResult(0, bookIds, extra);
                        }
                        break;
                    case 5:
                        if (BookDeleteTask.this.callback != null) {
                            BookDeleteTask.this.callback.onResult(5, bookIds, extra);
                        }
                        break;
                }
            }
        });
        try {
            // The body is bookIds= followed by the raw string in UTF-8. getBytes("UTF-8") declares
            // a checked exception, hence the try; any failure is only logged and no callback
            // follows.
            channel.postBytes(
                    URL.appendURLParam(URL.URL_CLOUD_DELBOOK),
                    ("bookIds=" + bookIds).getBytes("UTF-8"));
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * A no-op beyond clearing the field when no request was started.
     */
    public void cancel() {
        if (channel != null) {
            channel.cancel();
        }
        channel = null;
    }
}
