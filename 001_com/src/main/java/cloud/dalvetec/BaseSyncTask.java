/*
 * Pulls the cloud copy of one book's notes, idea notes and bookmarks, sending the locally stored
 * versions along with the request. doWork loads a BookCloudSnapshot, puts a digest of each list
 * into the request, keeps the snapshot in restoredBooks under its book key, and posts the
 * compressed request through sendRequest. When the reply arrives, parseResponse passes it and
 * those snapshots to CloudBookSync and reports the resulting book data to the callback. Subclasses
 * reuse sendRequest and parseResponse with requests of their own.
 */
package cloud.dalvetec;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.cloud3.vo.BookCloudSnapshot;
import com.torbedor.iReader.cloud3.vo.CloudSyncRequest;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ZipExtractor;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * 描述： 同步下载任务
 */
class BaseSyncTask extends CloudTask {

    /**
     * Recreated on every doWork and read by parseResponse; it is filled before sendRequest runs,
     * so it is ready before any reply can arrive.
     */
    protected LinkedHashMap<String, BookCloudSnapshot> restoredBooks;
    private LayoutCore layoutCore;
    public long bookId;

    /**
     * Leaves bookId at 0 and layoutCore null; subclasses using this constructor override doWork.
     */
    protected BaseSyncTask(String userName, String token, String url) {
        super(null, token, url, userName);
    }

    protected BaseSyncTask(LayoutCore layoutCore, long bookId, String userName, String token, String url) {
        super(null, token, url, userName);

        this.bookId = bookId;
        this.layoutCore = layoutCore;
    }

    @Override
    protected void doWork() {
        this.restoredBooks = new LinkedHashMap();

        try {
            CloudSyncRequest request = new CloudSyncRequest();
            request.userName = url;
            request.rightsKey = userName;

            BookCloudSnapshot snapshot = new BookCloudSnapshot(bookId);
            // If no snapshot loads, the request goes out without versions and restoredBooks stays
            // empty.
            if (snapshot.loadFromDb()) {
                CloudSyncRequest.BookVersions versions = new CloudSyncRequest.BookVersions();
                versions.bookId = String.valueOf(snapshot.bookKey);
                versions.notesVersions = snapshot.getHighlightItems();
                versions.scaleNotesVersions = snapshot.getIdeaItems();
                versions.bookmarksVersions = snapshot.getBookmarkItems();

                // Each digest is the MD5 of that list's JSON array text, so changing any item
                // changes the digest that is sent.
                versions.notesMd5 = MD5.getMD5(versions.toJsonArray(versions.notesVersions).toString());
                versions.scaleNotesMd5 = MD5.getMD5(versions.toJsonArray(versions.scaleNotesVersions).toString());
                versions.bookmarksMd5 = MD5.getMD5(versions.toJsonArray(versions.bookmarksVersions).toString());

                request.versions = versions;
                this.restoredBooks.put(snapshot.bookKey, snapshot);
            }

            LOG.I("Cloud", "Restore:" + request.getJSONObject().toString());
            // Any exception above is swallowed, so neither a request nor a callback follows.
            sendRequest(request.getJSONObject().toString());
        } catch (Exception e) {
        }
    }

    protected void sendRequest(String jsonstring) {
        // An empty body sends nothing and fires no callback.
        if (StringUtil.isEmpty(jsonstring)) {
            return;
        }

        try {
            byte[] bytes = jsonstring.getBytes("UTF-8");
            byte[] body = ZipExtractor.compress(bytes);
            // The listener is installed before posting so this post's events reach it: event 0
            // becomes onError(0), and events 5 and 6 are both parsed as a reply body.
            this.channel.setListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpRequestTask task, int what, Object message) {
                    switch (what) {
                        case 0:
                            if (callback != null) {
                                callback.onError(what);
                            }
                            break;

                        case 5:
                        case 6:
                            parseResponse(message);
                            break;
                    }
                }
            });
            channel.postBytesIdentity(token, body);
        } catch (Exception e) {
        }
    }

    protected void notifyStatus(int status) {
        if (callback != null) {
            callback.onError(status);
        }
    }

    protected void parseResponse(Object message) {
        // Replies that arrive once isRunning() reports false are dropped without a callback.
        if (!isRunning()) {
            return;
        }

        byte[] body = (byte[]) message;
        byte[] bytes = ZipExtractor.decompress(body);
        try {
            String json = new String(bytes, "UTF-8");

            JSONObject root = new JSONObject(json);
            String status = root.optString("status", "");
            // Only status "0" together with a res.bookbase object produces a result, a one-element
            // list holding sync.bookData; a fromType of "ebk" sets isEbk, and every other case
            // calls notifyStatus(0).
            if (status.equals("0")) {
                ArrayList list = new ArrayList();
                JSONObject res = root.optJSONObject("res");
                String type = root.optString("fromType");
                boolean isEbk = "ebk".equals(type)? true : false;

                if (res != null && res.optJSONObject("bookbase") != null) {
                    CloudBookSync sync = new CloudBookSync();
                    sync.parse(restoredBooks, res, isEbk, layoutCore);
                    list.add(sync.bookData);

                    if (callback != null) {
                        callback.onResult(list);
                    }
                } else {
                    notifyStatus(0);
                }
            } else {
                notifyStatus(0);
            }
        } catch (Exception e) {
            // Parse failures are only logged, so the callback receives neither a result nor an
            // error.
            LOG.e(e);
        }
      }
}
