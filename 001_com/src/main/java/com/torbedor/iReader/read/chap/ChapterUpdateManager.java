/*
 * Counts books with new chapters and reports the total through APP message 116.
 * requestChapterUpdate first starts a separate magazine check with BookUpdateChecker, which it
 * does not wait for. It then reads candidate book rows, builds a form body of comma-separated ids
 * grouped by type, and posts it. The JSON reply holds "reader", "ting" and "readingGroup" arrays.
 * Each entry whose server count exceeds a non-zero local count updates mNewChapCount on its book
 * row. The message carries the number of newly flagged books, or -1 when there was nothing to send
 * or the request failed. The class is a singleton: localBookIds is filled while the request is
 * built and read while the reply is parsed.
 */
package com.torbedor.iReader.read.chap;

import android.database.Cursor;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import app.voice.cache.VoiceDataLoader;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.idea.DefaultJsonCallback;
import com.torbedor.iReader.idea.HttpJsonChannel;
import com.torbedor.iReader.idea.ResponseWrapper;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ChapterUpdateManager {

    private static ChapterUpdateManager instance;
    /**
     * When false, type 26 rows are neither selected nor sent.
     */
    private boolean includeTing = true;
    /**
     * Insertion-ordered; read and written only through the synchronized accessors below.
     */
    private LinkedHashMap<Integer, String> bookNames = new LinkedHashMap();
    /**
     * Ids of rows that CartoonUtils reports as downloaded. countReaderUpdates takes their local
     * count from CartoonUtils. Ids are only ever added, so they build up, and may repeat, across
     * requests.
     */
    private ArrayList<String> localBookIds = new ArrayList<>();

    private ChapterUpdateManager() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static ChapterUpdateManager getInstance() {
        // The class lock makes concurrent first calls share one instance.
        synchronized (ChapterUpdateManager.class) {
            if (instance == null) {
                instance = new ChapterUpdateManager();
            }
        }
        return instance;
    }

    public void setIncludeTing(boolean includeTing) {
        this.includeTing = includeTing;
    }

    public synchronized void putBookName(int bid, String name) {
        bookNames.put(bid, name);
    }

    public synchronized String getBookName(int bookId) {
        return bookNames.get(bookId);
    }

    public synchronized void clearBookNames() {
        bookNames.clear();
    }

    /**
     * Message 116 with -1 is sent when there is nothing to ask for or encoding fails. Otherwise
     * the result arrives later from the postUpdate callbacks.
     */
    public void requestChapterUpdate() {
        // Its outcome does not affect the count reported here.
        checkMagazines();
        String param = buildBookIdParams();
        if (TextUtils.isEmpty(param)) {
            APP.sendMessage(116, -1);
            return;
        }
        try {
            String c = URL.appendURLParam(URL.URL_CHAPTER_UPDATE);
            postUpdate(c, param.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            APP.sendMessage(116, -1);
            LOG.e(e);
        }
    }

    private void checkMagazines() {
        BookUpdateChecker checker = new BookUpdateChecker();
        checker.startUpdateCheck(new UpdateItemProvider() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public ArrayList<BookUpdateItem> provideItems(int maxNum) {
                return DBAdapter.getInstance().queryMagazineUpdateBook(maxNum);
            }
        });
    }

    /**
     * Returns a body such as "bookIds=1,2&tingBookIds=3&albumIds=4", with rows ordered by
     * readlasttime descending. It returns "" when no ids qualify. After any exception it returns
     * whatever the builder holds at that point.
     */
    private String buildBookIdParams() {
        StringBuilder sbBookIds = new StringBuilder();
        StringBuilder sbTingBookIds = new StringBuilder();
        StringBuilder sbKuBookIds = new StringBuilder();
        try {
            StringBuilder selection = new StringBuilder();
            // Rows of type 10, 24 or 27, type 26 when includeTing is set, or rows whose
            // downtotalsize is 4369.
            selection.append("type == \"10\" or type == \"24\" or downtotalsize == \"4369\"");
            if (includeTing) {
                selection.append(" or type=26");
            }
            selection.append(" or " + "type" + "=" + 27);
            Cursor cursor = DBAdapter.getInstance().queryBooks(selection.toString(), "readlasttime desc", null);
            int count = 0;
            while (cursor.moveToNext()) {
                String bookId = cursor.getString(cursor.getColumnIndex("bookid"));
                int status = cursor.getInt(cursor.getColumnIndex("bookstatus"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                int downtotalsize = cursor.getInt(cursor.getColumnIndex("downtotalsize"));
                if (TextUtils.isEmpty(bookId)) {
                    continue;
                }
                // Checked before the limit and status tests, so downloaded rows are recorded even
                // when they are not sent.
                if (CartoonUtils.isDownloadedState(downtotalsize)) {
                    localBookIds.add(bookId);
                }
                // count grows only for rows that are sent, so at most the 50 most recently read
                // eligible rows go out. Rows with bookstatus 1 are skipped.
                if (count >= 50 || status == 1) {
                    continue;
                }
                if (type == 26) {
                    if (includeTing) {
                        sbTingBookIds.append(bookId + ",");
                    }
                } else if (type == 27) {
                    sbKuBookIds.append(bookId + ",");
                } else {
                    sbBookIds.append(bookId + ",");
                }
                count++;
            }
            cursor.close(); // book header table cursor

            // Removes the trailing comma left by the last append.
            if (!TextUtils.isEmpty(sbBookIds)) {
                sbBookIds.deleteCharAt(sbBookIds.length() - 1);
            }
            if (!TextUtils.isEmpty(sbTingBookIds)) {
                sbTingBookIds.deleteCharAt(sbTingBookIds.length() - 1);
            }
            if (!TextUtils.isEmpty(sbKuBookIds)) {
                sbKuBookIds.deleteCharAt(sbKuBookIds.length() - 1);
            }

            String strBookIdCount = sbBookIds.toString();
            String strTingBookIdCount = sbTingBookIds.toString();
            String strKuBookIdCount = sbKuBookIds.toString();
            if (TextUtils.isEmpty(strBookIdCount) && TextUtils.isEmpty(strTingBookIdCount) && TextUtils.isEmpty(sbKuBookIds)) {
                return "";
            }

            // The builder is reused for the final body. When there are no plain book ids, the body
            // starts with "&", as in "&tingBookIds=3".
            sbBookIds = new StringBuilder();
            if (!TextUtils.isEmpty(strBookIdCount)) {
                sbBookIds.append("bookIds=");
                sbBookIds.append(strBookIdCount);
            }
            if (!TextUtils.isEmpty(strTingBookIdCount)) {
                sbBookIds.append("&");
                sbBookIds.append("tingBookIds=");
                sbBookIds.append(strTingBookIdCount);
            }
            if (!TextUtils.isEmpty(strKuBookIdCount)) {
                sbBookIds.append("&");
                sbBookIds.append("albumIds=");
                sbBookIds.append(strKuBookIdCount);
            }
        } catch (Throwable e) {
            LOG.E("", e.toString());
        }
        return sbBookIds.toString();
    }

    private void postUpdate(String url, byte[] param) {
        // Parses the reply into a plain JSONObject.
        HttpJsonChannel<JSONObject> channel = new HttpJsonChannel() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            protected JSONObject parseJson(String json) throws JSONException {
                return new JSONObject(json);
            }

            @Override
            protected Object parseResponse(String msg) throws JSONException {
                return parseJson(msg);
            }
        };
        channel.setListener(new DefaultJsonCallback<JSONObject>() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public ResponseWrapper transform(ResponseWrapper<JSONObject> response) {
                // All the work happens here, before the default transform, so onSuccess has
                // nothing left to do.
                JSONObject obj = response.body;
                handleUpdateResult(obj);
                return super.transform(response);
            }

            @Override
            public void onSuccess(ResponseWrapper<JSONObject> baseBean) {
            }

            @Override
            public void onError(int code, String result) {
                // A failed request reports -1.
                APP.sendMessage(116, -1);
            }
        });
        channel.postBytes(url, param);
    }

    /**
     * Adds up the books newly flagged in all three categories. It marks cloud bookshelf data stale
     * whenever the three parsers finish, even when the sum is 0. An exception sends -1.
     */
    private void handleUpdateResult(JSONObject body) {
        try {
            int count = countReaderUpdates(body);
            int countTing = countTingUpdates(body);
            int countKu = countAlbumUpdates(body);
            CloudBookshelfSync.getInstance().markDataStale();
            APP.sendMessage(116, count + countTing + countKu);
        } catch (Exception e) {
            APP.sendMessage(116, -1);
            LOG.e(e);
        }
    }

    /**
     * 解析返回的文字书更新信息
     *
     * @param body json对象
     * @return 更新书本数
     */
    private int countReaderUpdates(JSONObject body) {
        int count = 0;
        try {
            // A missing "reader" array throws here, which makes the method return 0.
            JSONArray array = body.getJSONArray("reader");
            int len = array == null ? 0 : array.length();
            JSONObject obj;

            for (int i = 0; i < len; i++) {
                obj = (JSONObject) array.get(i);
                if (!obj.has("bookId") || !obj.has("chapterCnt")) {
                    continue;
                }

                int newestCount = obj.getInt("chapterCnt");
                int bookId = obj.getInt("bookId");

                int localCount;
                // Downloaded books take their count from CartoonUtils. Other books parse the
                // stored chapter list, which gives Integer.MAX_VALUE when the file is absent, so
                // such books are never flagged.
                if (localBookIds.contains(String.valueOf(bookId))) {
                    localCount = CartoonUtils.getPaintCount(String.valueOf(bookId));
                } else {
                    localCount = getLocalChapterCount(bookId);
                }

                // count rises only when the book had no pending count. For example, local 30,
                // server 35 and mNewChapCount 0 store 35 and add 1. A later server count of 36
                // stores 36 without adding.
                if (newestCount > localCount && localCount != 0) {
                    BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId);
                    if (bookItem == null) {
                        continue;
                    } else {
                        if (bookItem.mNewChapCount == 0) {
                            count++;
                        }
                        bookItem.mNewChapCount = newestCount;
                        DBAdapter.getInstance().updateBook(bookItem);
                        // Only reader books also copy the new count into TmpBookPrefs under
                        // "bookKey" plus the id.
                        TmpBookPrefs.getInstance().putInt("bookKey" + bookId, bookItem.mNewChapCount);
                    }
                }
            }
        } catch (Throwable e) {
            // Rows already updated before the error stay written, even though 0 is returned.
            LOG.E("", e.toString());
            return 0;
        }
        return count;
    }

    /**
     * Follows the same rules as countReaderUpdates, over the "ting" array, with the local count
     * from VoiceDataLoader's cache for type 26.
     */
    private int countTingUpdates(JSONObject body) {
        int count = 0;
        try {
            JSONArray array = body.getJSONArray("ting");
            int len = array == null ? 0 : array.length();
            JSONObject obj;

            for (int i = 0; i < len; i++) {
                obj = (JSONObject) array.get(i);
                if (!obj.has("bookId") || !obj.has("chapterCnt")) {
                    continue;
                }

                int newestCount = obj.getInt("chapterCnt");
                int bookId = obj.getInt("bookId");

                int localCount = VoiceDataLoader.getCachedChapterCount(26, bookId);
                if (newestCount > localCount && localCount != 0) {
                    BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId);
                    if (bookItem == null) {
                        continue;
                    } else {
                        if (bookItem.mNewChapCount == 0) {
                            count++;
                        }
                        bookItem.mNewChapCount = newestCount;
                        DBAdapter.getInstance().updateBook(bookItem);
                    }
                }
            }
        } catch (Throwable e) {
            LOG.E("", e.toString());
            return 0;
        }
        return count;
    }

    /**
     * Reads "readingGroup" entries keyed by albumId and issueCount. The local count comes from the
     * type 27 cache, and the book is looked up with type 27.
     */
    private int countAlbumUpdates(JSONObject body) {
        int count = 0;
        try {
            JSONArray array = body.getJSONArray("readingGroup");
            int len = array == null ? 0 : array.length();
            JSONObject obj;

            for (int i = 0; i < len; i++) {
                obj = (JSONObject) array.get(i);
                if (!obj.has("albumId") || !obj.has("issueCount")) {
                    continue;
                }

                int newestCount = obj.getInt("issueCount");
                int bookId = obj.getInt("albumId");

                int localCount = VoiceDataLoader.getCachedChapterCount(27, bookId);
                if (newestCount > localCount && localCount != 0) {
                    BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId, 27);
                    if (bookItem == null) {
                        continue;
                    } else {
                        if (bookItem.mNewChapCount == 0) {
                            count++;
                        }
                        bookItem.mNewChapCount = newestCount;
                        DBAdapter.getInstance().updateBook(bookItem);
                    }
                }
            }
        } catch (Throwable e) {
            LOG.E("", e.toString());
            return 0;
        }
        return count;
    }

    /**
     * Returns the totalRecord value parsed from the chapter list XML. A missing file, or any parse
     * error before the assignment, gives Integer.MAX_VALUE. A file without totalRecord gives 0,
     * which the caller treats as unknown.
     */
    private int getLocalChapterCount(int bookId) {
        int count = Integer.MAX_VALUE;
        File f = new File(PATH.getChapListPathName_New(bookId));
        try {
            if (f.exists()) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true); // TotalRecordHandler reads element names from localName
                SAXParser sp = factory.newSAXParser();
                XMLReader reader = sp.getXMLReader();
                TotalRecordHandler handler = new TotalRecordHandler();
                reader.setContentHandler(handler);
                reader.parse(new InputSource(new FileInputStream(f)));
                count = handler.totalRecord;
            }
        } catch (Exception e) {

        }
        return count;
    }

}
