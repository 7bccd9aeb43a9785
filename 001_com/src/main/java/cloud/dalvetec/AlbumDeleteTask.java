/*
 * Sends a signed POST that deletes the given book ids of the given types from the cloud album and
 * reports the outcome through Callback2. execute first stores the callback and handles empty
 * input. It then builds a fresh HttpChannel whose listener maps events 0 and 5 to result codes 0
 * and 5, and posts a form body to the URL from buildUrl. cancel stops the request and drops the
 * channel, so a later execute starts over with a new one.
 */
package cloud.dalvetec;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.nio.charset.Charset;
import java.util.HashMap;

public class AlbumDeleteTask {

    private Callback2 callback;
    private HttpChannel channel;
    private String bookIds;
    private String extra;
    private String types;

    public interface Callback2 {
        void onResult(int result, String input, String extra);
    }

    public AlbumDeleteTask(String bookid, String extra, String type) {
        bookIds = bookid;
        this.extra = extra;
        types = type;
    }

    /**
     * A null or empty bookIds reports result 0 at once with no network call. When the callback is
     * null, nothing is reported at all.
     */
    public void execute(Callback2 callback) {
        this.callback = callback;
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
                // Only events 0 and 5 reach the callback, each passing its own event id as the
                // result code. Any other event is ignored, so the callback may never fire.
                switch (eventId) {
                    case 0:
                        if (AlbumDeleteTask.this.callback != null) {
                            AlbumDeleteTask.this.callback.onResult(0, bookIds, extra);
                        }
                        break;
                    case 5:
                        if (AlbumDeleteTask.this.callback != null) {
                            AlbumDeleteTask.this.callback.onResult(5, bookIds, extra);
                        }
                        break;
                }
            }
        });
        try {
            // The body joins bookIds and types exactly as given, without URL encoding. Any
            // exception while building or posting is only logged, and the callback is not called.
            channel.postBytes(URL.appendURLParam(buildUrl()),
                    ("bookIds=" + bookIds + "&" + "types=" + types).getBytes(Charset.forName("UTF-8")));
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Signs usr and the current millisecond timestamp with BaseAccountLogin.signParams before
     * serializing the map, so whatever signing adds to params travels in the query string appended
     * to the album-delete URL.
     */
    public String buildUrl() {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("timestamp", "" + System.currentTimeMillis());

        // Sign
        BaseAccountLogin.signParams(params);

        String url = URL.URL_CLOUD_DEL_ALBUM + Util.getUrledParamStr(params, "usr");

        return url;
    }

    /**
     * Calling this before execute, or twice, only leaves channel null.
     */
    public void cancel() {
        if (channel != null) {
            channel.cancel();
        }
        channel = null;
    }
}
