/*
 * Fetches one page of the cloud book list with a GET and reports it through CloudListCallback
 * instead of the base callback. The listener sends failure events to onLoadFail(""), and sends
 * reply bytes to parseResponse. parseResponse decompresses the reply, reads res.bookList, and
 * passes the parsed CloudBook list along with the stored page index.
 */
package cloud.dalvetec;

import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.CloudListCallback;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ZipExtractor;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述： 书籍列表拉取
 */
class BookListTask2 extends CloudTask {

    private int index;
    private int pageIndex;

    private CloudListCallback callback2;

    public BookListTask2(CloudListCallback callback, int pageIndex, String token, String url, String userName) {
        super(null, token, url, userName);
        this.pageIndex  = pageIndex;
        this.callback2  = callback;
    }

    /**
     * The listener reads callback2 when an event arrives, so replacing it before the reply lands
     * redirects the result.
     */
    public void setCallback(CloudListCallback callback) {
        this.callback2 = callback;
    }

    @Override
    protected void doWork() {
        this.channel.setListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequestTask task, int what, Object message) {
                switch (what) {

                    case 0:
                        if (callback2 != null) {
                            callback2.onLoadFail("");
                        }
                        break;

                    case 6:
                        parseResponse((byte[]) message);
                        break;
                }
            }
        });
        this.channel.getIdentity(token);
    }

    private void parseResponse(byte[] message) {
        // Replies that arrive once isRunning() reports false are dropped without a callback.
        if (!isRunning()) {
            return;
        }

        try {
            if (message != null && message.length > 0) {
                byte[] bytes = ZipExtractor.decompress(message);
                String json = new String(bytes, "UTF-8");
                LOG.I("Cloud", json);

                JSONObject root = new JSONObject(json);
                // A missing res object or bookList array throws; the exception is caught below and
                // reported through onLoadFail with a message.
                JSONArray array = root.optJSONObject("res").getJSONArray("bookList");
                int count = array == null? 0 : array.length();
                LOG.I("LOG", "size:" + count);

                ArrayList<CloudBook> list = null;
                // An empty array still counts as success, but the list passed on is null rather
                // than empty.
                if (count > 0) {
                    list = CloudBookUtil.parseCloudBookList(array);
                }
                if (callback2 != null) {
                    callback2.onLoadSuccess(pageIndex, list, 0, 0);
                }
                return;
            }
        } catch (Exception e) {
            LOG.e(e);
        }

        // Reached for a null or empty body and for any exception.
        if (callback2 != null) {
            callback2.onLoadFail("云端书籍列表获取失败");
        }
    }
}
