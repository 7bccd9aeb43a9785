/*
 * Fetches one page of the cloud book list and hands the parsed books to a CloudListCallback.
 * doWork attaches a listener to the channel inherited from CloudTask and issues a GET on token.
 * Event 6 carries the compressed body into handleResponse, which unzips and parses it, then
 * reports success with the page number and totals. Event 0, an empty body or any parse error
 * reports failure instead.
 */
package cloud.dalvetec;

import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.CloudListCallback;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ZipExtractor;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of the cloud book list from the list URL (passed on as token) and reports it to a CloudListCallback.
 */
class BookListTask extends CloudTask {

    /**
     * Taken from res.totalPages of the latest parsed response and passed straight on to onSuccess.
     */
    private int totalPages;

    /**
     * Given at construction and echoed to onSuccess so the caller can tell which page arrived.
     */
    private int pageNumber;

    private CloudListCallback listener;

    /**
     * Passes null ids to CloudTask, since a list page needs no book ids.
     */
    public BookListTask(CloudListCallback listener, int page, String url, String bashUrl, String uid) {
        super(null, url, bashUrl, uid);
        this.pageNumber = page;
        this.listener = listener;
    }

    /**
     * The anonymous listener reads this field when a response arrives, so a swap also affects a
     * request already in flight.
     */
    public void setListener(CloudListCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void doWork() {
        channel.setListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequestTask task, int eventId, Object obj) {
                switch (eventId) {
                    case 0:
                        if (listener != null) {
                            listener.onFailure("");
                        }
                        break;

                    case 6:
                        handleResponse((byte[]) obj);
                        break;
                }
            }
        });

        channel.getIdentity(token);
    }

    private void handleResponse(byte[] bs) {
        // Responses that arrive after the task stops running are dropped with no callback.
        if (!isRunning()) {
            return;
        }
        ArrayList<CloudBook> bookList = new ArrayList<>();
        // A null or empty body skips parsing and falls through to the failure report below.
        if (bs != null && bs.length > 0) {
            try {
                bs = ZipExtractor.decompress(bs);
                String scope = new String(bs, "UTF-8");
                LOG.I("Cloud", scope);
                JSONObject jsonObject = new JSONObject(scope);
                JSONObject res = jsonObject.optJSONObject("res");
                // getInt throws when totalPages or total is missing, and a missing res makes this
                // line throw too. Either way the catch logs it and failure is reported.
                totalPages = res.getInt("totalPages");
                int total = res.getInt("total");
                JSONArray array = res.getJSONArray("bookList");
                int size = array == null ? 0 : array.length();
                LOG.I("LOG", "size:" + size);
                if (size > 0) {
                    // The screen reads CloudBook items (as BookListTask2 hands on): entries that
                    // parseCloudBookList rejects are skipped, and the rest are sorted newest first.
                    bookList = CloudBookUtil.parseCloudBookList(array);

                    // Zero or one entry needs no sort. The comparator swaps its arguments to order
                    // by mUpdateTime descending, so times 5, 9, 7 come out as 9, 7, 5.
                    if (bookList.size() > 1) {
                        Collections.sort(bookList, (a, b) -> Long.compare(b.mUpdateTime, a.mUpdateTime));
                    }
                }
                if (listener != null) {
                    listener.onSuccess(pageNumber, bookList, totalPages, total);
                }
                // Returning here keeps a success from also reaching the failure report. A page
                // with no books still counts as success with an empty list.
                return;
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        // Reached when the body is empty or any parsing step above throws; the message passed is a
        // fixed text.
        if (listener != null) {
            listener.onFailure("云端书籍列表获取失败");
        }
    }
}
