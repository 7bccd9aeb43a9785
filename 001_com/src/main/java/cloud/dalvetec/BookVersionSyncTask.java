/*
 * Compares the local annotation state of a set of books with the server's versions and uploads
 * what the server lacks. requestVersions loads a BookCloudSnapshot per id and sends all their keys
 * in one GET on a fresh channel. handleVersionBytes then unzips the reply for parseVersionJson.
 * For each returned book, parseBookVersion drops bookmarks, highlights and ideas the server
 * already holds. buildResults turns the rest into upload items and clears that book's pending ids
 * in CloudSyncManager. backupToCloud compresses the request JSON and posts it to token on the
 * inherited channel. The two maps are filled in requestVersions and must exist before any reply is
 * parsed.
 */
package cloud.dalvetec;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.BookCloudSnapshot;
import com.torbedor.iReader.cloud3.vo.CloudBookListRequest;
import com.torbedor.iReader.cloud3.vo.SyncTimestamps;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ZipExtractor;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class BookVersionSyncTask extends CloudTask {

    /**
     * Holds only books whose snapshot loaded. parseBookVersion uses it to skip any book key in the
     * reply that was not asked for.
     */
    private LinkedHashMap<String, VersionRecord> recordsByBookId; // Map<key-bookId, value-version>

    /**
     * Reverse lookup from bookRowId to book key, read by removeLocalBooks to pick which pending
     * set to clear.
     */
    private LinkedHashMap<Long, String> bookIdsById; // Map<key-version, value-bookid>

    /**
     * Handed to every BookDataBuilder this task creates.
     */
    private String ownerId;

    protected BookVersionSyncTask(ArrayList<Long> ids, String uid, String url, String bashUrl, String ownerId) {
        super(ids, url, bashUrl, uid);
        this.ownerId = ownerId;
    }

    @Override
    protected void doWork() {
        requestVersions();
    }

    private void requestVersions() {
        // No ids means no request and no upload.
        int size = ids == null ? 0 : ids.size();
        if (size == 0) {
            return;
        }
        StringBuilder idsBuilder = new StringBuilder();

        recordsByBookId = new LinkedHashMap<String, VersionRecord>();
        bookIdsById = new LinkedHashMap<Long, String>();
        for (int i = 0; i < size; ++i) {
            long id = ids.get(i);
            BookCloudSnapshot snapshot = new BookCloudSnapshot(id);
            // A book whose snapshot fails to load is left out of both maps and the query. With ids
            // 7, 8 and 9 all loading under keys k7, k8 and k9, the query value reads k7,k8,k9.
            if (snapshot.loadFromDb()) {
                idsBuilder.append(snapshot.bookKey);
                if (i < size - 1) {
                    idsBuilder.append(",");
                }

                VersionRecord record = new VersionRecord();
                // versionText keeps bookId as text, while version holds bookRowId, which
                // parseBookVersion later uses to reload the snapshot.
                record.versionText = String.valueOf(snapshot.bookId);
                record.version = snapshot.bookRowId;
                recordsByBookId.put(snapshot.bookKey, record);
                bookIdsById.put(record.version, snapshot.bookKey);
            }
        }

        String bookIds = idsBuilder.toString();
        // If no snapshot loaded, nothing is sent.
        if (StringUtil.isEmpty(bookIds)) {
            return;
        }

        // This local channel carries only the version query; the upload later uses the channel
        // inherited from CloudTask. Only event 6 with the response bytes is handled.
        HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequestTask task, int eventId, Object msg) {
                switch (eventId) {
                    case 6:
                        handleVersionBytes((byte[]) msg);
                        break;
                }
            }
        });
        // The keys go into the query unencoded, joined by commas.
        channel.getIdentity(URL.appendURLParam(URL.URL_VERSION + "?bookids=" + bookIds));
    }

    private void handleVersionBytes(byte[] bs) {
        // A reply arriving after the task stops is ignored, so nothing is uploaded.
        if (!isRunning()) {
            return;
        }
        try {
            // The reply is decompressed before UTF-8 decoding. Any failure here is logged and ends
            // the sync without an upload.
            byte[] goodStatus = ZipExtractor.decompress(bs);
            String result = new String(goodStatus, "UTF-8");
            parseVersionJson(result);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void parseVersionJson(String result) {
        try {
            JSONObject response = new JSONObject(result);
            String status = response.optString("status", "");
            ArrayList<CloudBookListRequest.BookSyncItem> books = null;
            JSONArray array = response.optJSONArray("res");
            // Only status "0" leads to an upload, and any other status ends the sync silently.
            // With res missing or empty, removeLocalBooks clears the pending ids and books stays
            // null, yet a request is still built and posted.
            if ("0".equals(status)) {
                int bookCount = array == null ? 0 : array.length();
                if (bookCount <= 0) {
                    removeLocalBooks();
                } else {
                    ArrayList<BookCloudSnapshot> cloudBooks = new ArrayList<BookCloudSnapshot>();
                    for (int i = 0; i < bookCount; ++i) {
                        JSONObject obj = array.optJSONObject(i);
                        BookCloudSnapshot snapshot = parseBookVersion(obj);
                        if (snapshot != null) {
                            cloudBooks.add(snapshot);
                        }
                        // books is rebuilt from every snapshot gathered so far on each pass, so
                        // the value left after the loop covers all parsed books.
                        books = buildResults(cloudBooks);
                    }
                }

                CloudBookListRequest request = new CloudBookListRequest();
                request.setBooks(books);
                backupToCloud(request.getJSONObject().toString());
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void logResult(String result) {
    }

    /**
     * Builds a trimmed snapshot for one server entry. It reads the server's
     * uniquecheck-to-marktime maps for bookmarks, notes and ideas, then reloads the local snapshot
     * by row id. It then removes each local item whose cloud time is at or after its lastSyncTime,
     * leaving only items the server has not caught up with. It returns null for a key absent from
     * recordsByBookId.
     */
    private BookCloudSnapshot parseBookVersion(JSONObject obj) {
        String bookKey = obj.optString("bookid", "");
        JSONArray notesArray = obj.optJSONArray("booknotesVerList");
        JSONArray marksArray = obj.optJSONArray("bookmarksVerList");
        JSONArray ideasArray = obj.optJSONArray("bookScaleNotesVerList");
        int bookmarks = marksArray == null ? 0 : marksArray.length();
        int notes = notesArray == null ? 0 : notesArray.length();
        int ideas = ideasArray == null ? 0 : ideasArray.length();

        VersionRecord record = recordsByBookId.get(bookKey);
        if (record == null) {
            return null;
        }

        // A missing uniquecheck becomes an empty key and a missing marktime becomes 0. A repeated
        // key keeps the later entry's time.
        LinkedHashMap<String, Long> cloudBookmarks = new LinkedHashMap<String, Long>();
        LinkedHashMap<String, Long> cloudNotes = new LinkedHashMap<String, Long>();
        LinkedHashMap<String, Long> cloudIdeas = new LinkedHashMap<String, Long>();

        for (int i = 0; i < bookmarks; ++i) {
            JSONObject item = marksArray.optJSONObject(i);
            cloudBookmarks.put(item.optString("uniquecheck", ""),
                    item.optLong("marktime", 0));
        }

        for (int i = 0; i < notes; ++i) {
            JSONObject item = notesArray.optJSONObject(i);
            cloudNotes.put(item.optString("uniquecheck", ""),
                    item.optLong("marktime", 0));
        }

        for (int i = 0; i < ideas; ++i) {
            JSONObject item = ideasArray.optJSONObject(i);
            cloudIdeas.put(item.optString("uniquecheck", ""),
                    item.optLong("marktime", 0));
        }

        BookCloudSnapshot snapshot = new BookCloudSnapshot(record.version);
        snapshot.loadFromDb();

        ArrayList<String> cutBookmarks = new ArrayList<String>();
        ArrayList<String> cutHighlights = new ArrayList<String>();
        ArrayList<String> cutIdeas = new ArrayList<String>();

        // Each id that also appears in the snapshot is removed from the returned pending list.
        // localCount is the size taken before those removals.
        ArrayList<String> localIds = CloudSyncManager.getInstance().getPendingIds(snapshot.bookKey);
        int localCount = localIds == null ? 0 : localIds.size();

        if (snapshot.bookmarks != null) {
            for (Map.Entry<String, SyncTimestamps> entry : snapshot.bookmarks.entrySet()) {
                String bookmarkMd5 = entry.getKey();
                if (localIds != null) {
                    localIds.remove(bookmarkMd5);
                }
                Long cloudTime = cloudBookmarks.get(bookmarkMd5);
                if (cloudTime != null) {
                    // Example: a bookmark last synced at 1000 and stamped 1200 on the server is
                    // dropped as current, while at 900 it stays for upload. An item absent from
                    // the cloud map always stays.
                    if (cloudTime >= entry.getValue().lastSyncTime) {
                        cutBookmarks.add(bookmarkMd5);
                    }
                }

            }
        }

        if (snapshot.highlights != null) {
            for (Map.Entry<String, SyncTimestamps> entry : snapshot.highlights.entrySet()) {
                String tag = entry.getKey();
                if (localIds != null) {
                    localIds.remove(tag);
                }
                Long cloudTime = cloudNotes.get(tag);
                if (cloudTime != null) {
                    if (cloudTime >= entry.getValue().lastSyncTime) {
                        cutHighlights.add(tag);
                    }
                }
            }
        }

        if (snapshot.ideas != null) {
            for (Map.Entry<String, SyncTimestamps> entry : snapshot.ideas.entrySet()) {
                String tag = entry.getKey();
                if (localIds != null) {
                    localIds.remove(tag);
                }
                Long cloudTime = cloudIdeas.get(tag);
                if (cloudTime != null && cloudTime >= entry.getValue().lastSyncTime) {
                    cutIdeas.add(tag);
                }
            }
        }

        // Removal waits until the loops end, because changing a standard java.util map while
        // iterating its entrySet is not supported. Each list is filled only when its map is
        // non-null.
        int marksSize = cutBookmarks.size();
        int notesSize = cutHighlights.size();
        int ideasSize = cutIdeas.size();

        for (int i = 0; i < marksSize; ++i) {
            String uniquetag = cutBookmarks.get(i);
            snapshot.bookmarks.remove(uniquetag);
        }

        for (int i = 0; i < notesSize; ++i) {
            String uniquetag = cutHighlights.get(i);
            snapshot.highlights.remove(uniquetag);
        }

        for (int i = 0; i < ideasSize; ++i) {
            String uniquetag = cutIdeas.get(i);
            snapshot.ideas.remove(uniquetag);
        }

        return snapshot;
    }

    /**
     * Turns each trimmed snapshot into one BookSyncItem. The localTime of every remaining
     * bookmark, highlight and idea goes into its own list, and these lists go with bookRowId and
     * bookKey to BookDataBuilder. The book's pending ids are then cleared. Null or empty input
     * gives an empty list.
     */
    private ArrayList<CloudBookListRequest.BookSyncItem> buildResults(ArrayList<BookCloudSnapshot> cloudBooks) {
        int count = cloudBooks == null ? 0 : cloudBooks.size();
        ArrayList<CloudBookListRequest.BookSyncItem> bookUpdates = new ArrayList<CloudBookListRequest.BookSyncItem>();
        for (int bookIndex = 0; bookIndex < count; bookIndex++) {
            BookCloudSnapshot synchronizing = cloudBooks.get(bookIndex);
            ArrayList<Long> highlightIds = new ArrayList<>();
            ArrayList<Long> bookmarkIds = new ArrayList<>();
            ArrayList<Long> ideaIds = new ArrayList<>();
            BookDataBuilder builder = new BookDataBuilder(ownerId);
            if (synchronizing.bookmarks != null) {
                for (Map.Entry<String, SyncTimestamps> e : synchronizing.bookmarks.entrySet()) {
                    bookmarkIds.add(e.getValue().localTime);
                }
            }

            if (synchronizing.highlights != null) {
                for (Map.Entry<String, SyncTimestamps> e : synchronizing.highlights.entrySet()) {
                    highlightIds.add(e.getValue().localTime);
                }
            }

            if (synchronizing.ideas != null) {
                for (Map.Entry<String, SyncTimestamps> e : synchronizing.ideas.entrySet()) {
                    ideaIds.add(e.getValue().localTime);
                }
            }

            CloudBookListRequest.BookSyncItem ss = builder.buildBookData(highlightIds, bookmarkIds, ideaIds, synchronizing.bookRowId, synchronizing.bookKey);
            bookUpdates.add(ss);

            CloudSyncManager.getInstance().clearPending(synchronizing.bookKey);
        }

        return bookUpdates;
    }

    /**
     * Used when the server returns no books: clears the pending ids of each requested id via its
     * key in bookIdsById. The returned string holds only the commas between entries.
     */
    private String removeLocalBooks() {
        int size = ids == null ? 0 : ids.size();
        StringBuilder tip = new StringBuilder();
        for (int i = 0; i < size; ++i) {
            long bookId = ids.get(i);
            new BookDataBuilder(ownerId);
            String bookKey = bookIdsById.get(bookId);
            if (i < size - 1) {
                tip.append(",");
            }
            CloudSyncManager.getInstance().clearPending(bookKey);
        }
        return tip.toString();
    }

    /**
     * Uploads the request JSON to token on the inherited channel after compression. An empty token
     * or body sends nothing, and any encoding or posting failure ends the upload without a log
     * entry. The channel's listener is replaced, so only event 6 reaches handleBackupResponse.
     */
    private void backupToCloud(String json) {
        LOG.I("Cloud", "BackUp:" + json);
        if (StringUtil.isEmpty(token) || StringUtil.isEmpty(json)) {
            return;
        }
        try {
            byte[] bytes = json.getBytes("UTF-8");
            bytes = ZipExtractor.compress(bytes);
            channel.setListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpRequestTask task, int eventId, Object data) {

                    switch (eventId) {
                        case 6:
                            handleBackupResponse(data);
                            break;
                    }
                }
            });
            channel.postBytesIdentity(token, bytes);
        } catch (Exception e) {
        }
    }

    /**
     * Reads status and msg from the reply as plain UTF-8 JSON without decompressing it. It ignores
     * late or empty replies, and neither value changes any state.
     */
    private void handleBackupResponse(Object msg) {
        if (!isRunning()) {
            return;
        }
        byte[] bytes = (byte[]) msg;
        if (bytes == null || bytes.length <= 0) {
            return;
        }
        try {
            String result = new String(bytes, "UTF-8");
            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.optString("status", "");
            String errorTip = jsonObject.optString("msg", "");
            if ("0".equals(status)) {
            } else {
            }
        } catch (Exception e) {}
    }

    /**
     * Per-book pair kept in recordsByBookId: bookId as text, and the bookRowId used to reload the
     * snapshot.
     */
    private class VersionRecord {
        public String versionText;
        public long version;
    }
}
