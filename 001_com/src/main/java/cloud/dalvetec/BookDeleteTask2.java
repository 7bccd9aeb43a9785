/*
 * Deletes one or several books from the cloud shelf. doWork writes the delete items as JSON text
 * by hand, compresses it and posts it. The listener turns a failure event or a non-"0" status into
 * onError(0), and status "0" into onResult(null). The constructor used sets the mode: either one
 * id with its unique checks, or a list of ids with no checks.
 */
package cloud.dalvetec;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ZipExtractor;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 描述： 云端书籍删除
 */
class BookDeleteTask2 extends CloudTask {

    private int type;
    private String bookId;
    private ArrayList<String> bookIds;
    private ArrayList<String> uniqueChecks;

    protected BookDeleteTask2(int type, String bookId, ArrayList<String> checks, String token, String url, String userName) {
        super(null, token, url, userName);

        this.uniqueChecks = checks;
        this.type   = type;
        this.bookId = bookId;
        this.bookIds = null;
    }

    protected BookDeleteTask2(int type, ArrayList<String> bookIds, String token, String url, String userName) {
        super(null, token, url, userName);

        this.type   = type;
        this.bookId = "";
        this.bookIds = bookIds;
        this.uniqueChecks = null;
    }

    @Override
    protected void doWork() {
        // With a non-empty id and an empty list, a single item is built; with an empty id and a
        // non-empty list, several are built. Any other mix, both set or both empty, leaves items
        // empty, so nothing is sent and no callback fires.
        int count = bookIds == null? 0 : bookIds.size();
        String items = "";
        if (!StringUtil.isEmpty(bookId) && count == 0) {
            items = buildSingleItem(bookId);
        } else if (StringUtil.isEmpty(bookId) && count != 0) {
            items =  buildMultiItems();
        }
        LOG.I("Cloud", "Delete:" + items);

        if (StringUtil.isEmpty(items)) {
            return;
        }

        try {
            byte[] bytes = items.getBytes("UTF-8");
            byte[] body = ZipExtractor.compress(bytes);

            this.channel.setListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpRequestTask task, int what, Object message) {
                    switch (what) {
                        case 0:
                            if (callback != null) {
                                callback.onError(what);
                            }
                            break;

                        // Only event 6 counts as a reply, and its bytes are read as UTF-8
                        // directly, with no decompression step.
                        case 6:
                            handleResponse((byte[]) message);
                            break;
                    }
                }
            });
            channel.postBytesIdentity(token, body);
        } catch (Exception e) {
        }
    }

    private String wrapDeleteItems(String value) {
        // Example: an item list X becomes {"usr":"<url>","rgt":"<userName>","delItems":[X]}, with
        // the url field under usr and the userName field under rgt.
        return "{\"usr\":\"" + url + "\",\"rgt\":\"" + userName + "\",\"delItems\":[" + value + "]}";
    }

    private String buildItem(String bookId) {
        // Example: type 3, id "42" and checks a and b give
        // {"type":3,"bookid":"42","uniquecheks":["a","b"]}; type is written as a bare number.
        return "{\"type\":" + type + ",\"bookid\":\"" + bookId + "\",\"uniquecheks\":" + buildUniqueChecks() + "}";
    }

    //删除单本
    private String buildSingleItem(String bookId) {
        String node = buildItem(bookId);
        return wrapDeleteItems(node);
    }

    //删除多本
    private String buildMultiItems() {
        // Items are joined by commas with none after the last; in this mode uniqueChecks is null,
        // so each item carries "[]".
        StringBuilder builder = new StringBuilder();
        int count = bookIds == null? 0 : bookIds.size();
        for (int i = 0; i < count; i++) {
            String node = buildItem(bookIds.get(i));
            builder.append(node);
            if (i < count - 1) {
                builder.append(',');
            }
        }
        return wrapDeleteItems(builder.toString());
    }

    private String buildUniqueChecks() {
        StringBuilder builder = new StringBuilder();
        // A null or empty check list produces "[]".
        int count = uniqueChecks == null? 0 : uniqueChecks.size();
        builder.append('[');
        for (int i = 0; i < count; i++) {
            builder.append("\"");
            builder.append(uniqueChecks.get(i));
            builder.append("\"");
            if (i < count - 1) {
                builder.append(',');
            }
        }
        builder.append(']');
        return builder.toString();
    }

    private void handleResponse(byte[] body) {
        try {
            String json = new String(body, "UTF-8");

            JSONObject root = new JSONObject(json);
            String status = root.optString("status", "");
            String msg = root.optString("msg", "");

            // Any status other than "0", including a missing one that defaults to "", reports
            // onError(0); a parsing exception reaches no callback.
            if (status.equals("0")) {
                if (callback != null) {
                    callback.onResult(null);
                }
            } else {
                if (callback != null) {
                    callback.onError(0);
                }
            }
        } catch (Exception e) {
        }
    }
}
