/*
 * Applies one book's sync response from the cloud to the local database and collects what it
 * applied into bookData. parse reads the book base, bookmarks, highlights, percent ideas and a
 * shared deletion list from the JSON body, then runs the parsers in a fixed order. The base step
 * must come first, because it sets the local row id and the book key that later steps use to find
 * local rows and to rebuild unique keys. Each annotation step holds the DBAdapter instance lock
 * and one database transaction, deletes local rows whose key is listed for deletion, then writes
 * the server rows. When conversion is requested and the layout core reports an EBK3 source book,
 * server positions and chapter indexes are first mapped to the serial EPUB form.
 */
package cloud.dalvetec;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.cloud3.vo.BookCloudSnapshot;
import com.torbedor.iReader.cloud3.vo.BookSyncData;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;
import app.idea.cache.PercentIdeaDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class CloudBookSync {
    /**
     * Result of the latest parse, replaced by a new instance at the start of each call.
     */
    public BookSyncData bookData;

    /**
     * Keys of annotations deleted on the server, shared by all three annotation steps. It is null
     * when the body has no delList.
     */
    private JSONArray deletedList;
    /**
     * Local row id found by parseBookBase, or 0 when the snapshot map has no entry for the book
     * key.
     */
    private long bookId;
    private boolean convertEbk3;

    private LayoutCore layoutCore;

    public CloudBookSync() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Only bookbase is dereferenced without a null check. A body without it makes parseBookBase
     * throw before any annotation is written, while the annotation arrays and delList may each be
     * absent.
     */
    protected void parse(LinkedHashMap<String, BookCloudSnapshot> map, JSONObject body, boolean isBaseDataCheckConvert, LayoutCore core) {
        bookData = new BookSyncData();
        convertEbk3 = isBaseDataCheckConvert;
        layoutCore = core;
        JSONObject bookBody = body.optJSONObject("bookbase");
        JSONArray bookMarkArray = body.optJSONArray("bookmarks");
        JSONArray bookNotesArray = body.optJSONArray("booknotes");
        JSONArray bookIdeaArray = body.optJSONArray("bookScaleNotes");
        deletedList = body.optJSONArray("delList");

        parseBookBase(map, bookBody);

        parseBookMarks(bookMarkArray);

        parseBookHighLights(bookNotesArray);

        parseBookIdeas(bookIdeaArray);
    }

    private void parseBookBase(LinkedHashMap<String, BookCloudSnapshot> map, JSONObject bookBody) {

        bookData.bookName = bookBody.optString("name", "");

        bookData.bookType = bookBody.optInt("type", 0);

        // bookData.bookId takes the readpostion value and bookData.readPosition takes the bookid
        // value. Later steps use readPosition as the book key for the snapshot lookup and for
        // every unique key.
        bookData.bookId = bookBody.optString("readpostion", "");

        // readpercent arrives as text, so a non-numeric value throws NumberFormatException out of
        // parse.
        bookData.readPercent = Float.parseFloat(bookBody.optString("readpercent", "0.0"));

        bookData.readPosition = bookBody.optString("bookid", "");

        bookData.readTime = bookBody.optLong("updatetime", 0);

        bookData.bookAuthor = bookBody.optString("deviceName", "");

        // Only bookData.bookId is converted here; readPosition, the book key, stays as sent.
        if (convertEbk3 && layoutCore != null && layoutCore.getBookInfo() != null && layoutCore.getBookInfo().mIsFromEBK3Book) {
            bookData.bookId = layoutCore.convertEBK3PosToSerialEpub(bookData.bookId);
        }

        // Resolve the local row id of the book from the snapshot map, 0 when unknown
        if (map != null && !map.isEmpty() && map.get(bookData.readPosition) != null) {

            BookCloudSnapshot snapShot = map.get(bookData.readPosition);
            bookId = snapShot.bookRowId;
        } else {
            bookId = 0;
        }
    }

    /**
     * 解析服务端下发的书签数据
     */
    protected void parseBookMarks(JSONArray bookMarkArray) {

        // Locks on the adapter singleton, so other code that synchronises on it cannot interleave
        // with this transaction.
        synchronized (DBAdapter.getInstance()) {
            DBAdapter.getInstance().beginTransaction();
            ArrayList<String> deletedBookMarks = new ArrayList<String>();
            ArrayList<BookMark> dbMarks = DBAdapter.getInstance().queryBookMarksA(bookId);

            int dbMarkCount = dbMarks == null ? 0 : dbMarks.size();
            try {

                // With no local marks, every deletion key is kept, so any server mark with a
                // listed key is skipped below. Otherwise only keys that match a local mark are
                // kept, and that mark's row is deleted. Example: local keys K1 and K2 with delList
                // {K2, K7} delete the K2 row and keep only K2, so a server mark keyed K7 would
                // still be inserted.
                if (dbMarkCount == 0) {

                    int last_deleted = deletedList == null ? 0 : deletedList.length();
                    for (int m = 0; m < last_deleted; m++) {
                        deletedBookMarks.add(deletedList.getString(m));
                    }
                } else {

                    for (int i = 0; i < dbMarkCount; i++) {
                        BookMark item = dbMarks.get(i);
                        String dbMarkUnique = CloudBookUtil.joinKey(bookData.readPosition, item.mPositon);

                        int last_deleted = deletedList == null ? 0 : deletedList.length();
                        for (int m = 0; m < last_deleted; m++) {
                            String deleteUnique = deletedList.getString(m);
                            if (dbMarkUnique.equals(deleteUnique)) {
                                deletedBookMarks.add(deleteUnique);
                                DBAdapter.getInstance().deleteBookMark(item.mID);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {

            }

            int markBodyLength = bookMarkArray == null ? 0 : bookMarkArray.length();

            for (int k = 0; k < markBodyLength; k++) {
                try {
                    JSONObject markJson = bookMarkArray.getJSONObject(k);
                    String unique_check = markJson.optString("uniquecheck", "");
                    String position = markJson.optString("markpostion", "");
                    String summary = markJson.optString("marksummary", "");
                    String percent = markJson.optString("markpercent", "0.0");
                    int style = markJson.optInt("markstyle", 0);
                    long time = markJson.optLong("marktime", 0);

                    // For EBK3 sources, the key is rebuilt from the converted position so that it
                    // can match the keys of local rows and deletion entries.
                    if (convertEbk3 && layoutCore != null && layoutCore.getBookInfo() != null && layoutCore.getBookInfo().mIsFromEBK3Book) {
                        position = layoutCore.convertEBK3PosToSerialEpub(position);
                        unique_check = CloudBookUtil.joinKey(bookData.readPosition, position);
                    }
                    if (deletedBookMarks.contains(unique_check)) {
                        continue;
                    }

                    // Drops entries whose key does not contain their own position text.
                    if (unique_check.indexOf(position) < 0) {
                        continue;
                    }

                    BookMark markItem = new BookMark();
                    markItem.mBookID = bookId;
                    markItem.mDate = time;
                    markItem.mPercent = Float.parseFloat(percent);
                    markItem.mPositon = position;
                    markItem.mStyle = style;
                    markItem.mSummary = summary;

                    // Each accepted mark is inserted as a new row and mirrored into bookData.
                    DBAdapter.getInstance().insertBookMark(markItem);

                    bookData.addBookmark(markItem);
                } catch (Exception e) {
                    // A malformed entry is logged and skipped, and the rest of the array is still
                    // applied.
                    LOG.e(e);
                }

            }
            // The transaction is marked successful even when some entries failed, because
            // per-entry exceptions are caught above.
            DBAdapter.getInstance().setTransactionSuccessful();
            DBAdapter.getInstance().endTransaction();
        }
    }

    /**
     * 解析服务端下发的高亮数据
     *
     * @param bookNotesArray 服务端下发的高亮数据 JSONArray
     */
    protected void parseBookHighLights(JSONArray bookNotesArray) {

        BookHighLight item = null;

        synchronized (DBAdapter.getInstance()) {
            DBAdapter.getInstance().beginTransaction();

            ArrayList<String> deletedBookNotes = new ArrayList<String>();

            ArrayList<BookHighLight> dbNotes = DBAdapter.getInstance().queryHighLightsList(bookId);
            int dbNotesCount = dbNotes == null ? 0 : dbNotes.size();

            try {
                // Same deletion rule as for bookmarks, but keys are built with joinKey3 from both
                // end positions.
                if (dbNotesCount != 0) {

                    for (int i = 0; i < dbNotesCount; i++) {
                        item = dbNotes.get(i);
                        String dbNoteUnique = CloudBookUtil.joinKey3(bookData.readPosition, item.positionS, item.positionE);

                        int last_deleted = deletedList == null ? 0 : deletedList.length();
                        for (int m = 0; m < last_deleted; m++) {
                                String deleteUnique = deletedList.getString(m);
                                if (dbNoteUnique.equals(deleteUnique)) {
                                    deletedBookNotes.add(deleteUnique);
                                    DBAdapter.getInstance().deleteHighLight(item.id);
                                    break;
                                }

                        }
                    }
                } else {
                    int last_deleted = deletedList == null ? 0 : deletedList.length();
                    for (int m = 0; m < last_deleted; m++) {
                        deletedBookNotes.add(deletedList.getString(m));
                    }

                }
            } catch (Exception e) {
            }

            int noteBodyLength = bookNotesArray == null ? 0 : bookNotesArray.length();

            JSONObject jsonObject = null;
            ArrayList<BookHighLight> highLightBody = new ArrayList<BookHighLight>();

            for (int k = 0; k < noteBodyLength; k++) {

                try {
                    jsonObject = bookNotesArray.getJSONObject(k);
                    String unique_check = jsonObject.optString("uniquecheck", "");
                    long marktime = jsonObject.optLong("marktime", 0);

                    String position_start = jsonObject.optString("positionstart", "");
                    String position_end = jsonObject.optString("positionend", "");
                    int chapterId = jsonObject.optInt("chapterId", 0);

                    if (convertEbk3 && layoutCore != null && layoutCore.getBookInfo() != null && layoutCore.getBookInfo().mIsFromEBK3Book) {
                        position_start = layoutCore.convertEBK3PosToSerialEpub(position_start);
                        position_end = layoutCore.convertEBK3PosToSerialEpub(position_end);
                        unique_check = CloudBookUtil.joinKey3(bookData.readPosition, position_start, position_end);
                        // Chapter ids are converted and then offset by 1; for example, a converted
                        // index 4 is stored as chapter 5.
                        chapterId = layoutCore.convertEBK3ChapIndexToSerialEpub(chapterId) + 1;
                    }
                    if (deletedBookNotes.contains(unique_check)) {
                        continue;
                    }

                    // Drops entries whose key does not contain their start position text.
                    if (unique_check.indexOf(position_start) < 0) {
                        continue;
                    }

                    int color = jsonObject.optInt("color", 0);
                    String summary = jsonObject.optString("summary", "");

                    String remark = jsonObject.optString("remark", "");
                    long position_endL = jsonObject.optLong("positionendl", 0);

                    long position_startL = jsonObject.optLong("positionstartl", 0);

                    long style_time = jsonObject.optLong("marktime", 0);
                    int paragraphId = jsonObject.optInt("paragraphId", 0);
                    int paragraphOffset = jsonObject.optInt("paragraphOffset", 0);
                    int noteType = jsonObject.optInt("notesType", 0);
                    String chapterName = jsonObject.optString("chaptername");

                    final BookHighLight highLight = new BookHighLight();
                    highLight.bookId = bookId;
                    highLight.color = color;
                    highLight.positionE = position_end;
                    highLight.positionS = position_start;
                    highLight.positionEL = position_endL;
                    highLight.positionSL = position_startL;

                    highLight.remark = remark;
                    // A summary equal to this fixed marker string is stored as empty.
                    highLight.summary = summary.equals("1234@5678&0000") ? "" : summary;
                    // marktime and style_time both read the marktime field, so the rule is: use
                    // marktime, or the current time when it is 0. Example: marktime 0 gives
                    // System.currentTimeMillis(), and marktime 1500 gives 1500.
                    highLight.style = marktime == 0 ? (style_time == 0 ? System.currentTimeMillis() : style_time) : marktime;
                    highLight.chapterName = chapterName;
                    highLight.unique = unique_check;

                    highLight.mIdea = new ParagraphIdeaBean();
                    highLight.mIdea.chapterId = chapterId;
                    highLight.mIdea.chapterName = highLight.chapterName;
                    highLight.mIdea.paragraphId = paragraphId;
                    highLight.mIdea.paragraphOffset = paragraphOffset;
                    highLight.mIdea.noteType = noteType;

                    // Together with the earlier start check, an entry is kept only when its key
                    // contains both its start and its end positions.
                    if (unique_check.indexOf(highLight.positionS) < 0) {
                        continue;
                    }

                    if (unique_check.indexOf(highLight.positionE) < 0) {
                        continue;
                    }
                    highLightBody.add(highLight);
                } catch (Exception e) {
                    LOG.e(e);
                }

            }

            try {
                int noteSize = highLightBody.size();

                if (noteSize > 0) {
                    // Sorting by style before writing fixes the order in which updates and inserts
                    // reach the database.
                    Collections.sort(highLightBody, CloudBookUtil.bookHighLightStyleComparator());
                }

                for (int k = 0; k < noteSize; k++) {

                    BookHighLight highLight = highLightBody.get(k);

                    // An existing row at the same position is updated. Only when the update
                    // changes no row is the highlight inserted as new.
                    int count = DBAdapter.getInstance().updateHighLightByPostion(highLight, false);
                    if (count <= 0) {

                        DBAdapter.getInstance().insertHighLight(highLight);
                    }
                    bookData.addHighlight(highLight);
                }

                int size = bookData.highlights == null ? 0 : bookData.highlights.size();

                if (size > 1) {
                    // The collected highlights are re-sorted for the caller with
                    // localIdeaStyleComparator, which differs from the write order.
                    Collections.sort(bookData.highlights, CloudBookUtil.localIdeaStyleComparator());
                }

                // Reached only if the whole write loop finished. Any exception there skips this
                // call, and finally still ends the transaction.
                DBAdapter.getInstance().setTransactionSuccessful();

            } catch (Exception e) {
            } finally {
                DBAdapter.getInstance().endTransaction();
            }
        }

    }

    /**
     * 解析百分比笔记的数据
     */
    protected void parseBookIdeas(JSONArray bookIdeaArray) {
        PercentIdeaBean item = null;
        synchronized (DBAdapter.getInstance()) {
            DBAdapter.getInstance().beginTransaction();
            ArrayList<String> deletedPercentIdeas = new ArrayList<String>();
            ArrayList<PercentIdeaBean> beans = PercentIdeaDao.getInstance().findByBookId(bookId);

            int dbIdeaCount = beans == null ? 0 : beans.size();

            try {
                // Same deletion rule, except that the key compared is the unique value stored on
                // each local idea.
                if (dbIdeaCount == 0) {

                    int last_deleted = deletedList == null ? 0 : deletedList.length();
                    for (int m = 0; m < last_deleted; m++) {
                        deletedPercentIdeas.add(deletedList.getString(m));
                    }
                } else {
                    for (int i = 0; i < dbIdeaCount; i++) {
                        item = beans.get(i);
                        String dbIdeaUnique = item.unique;
                        int last_deleted = deletedList == null ? 0 : deletedList.length();
                        for (int m = 0; m < last_deleted; m++) {

                            String deleteUnique = deletedList.getString(m);
                            if (dbIdeaUnique.equals(deleteUnique)) {
                                deletedPercentIdeas.add(deleteUnique);
                                PercentIdeaDao.getInstance().deleteById(item.id);
                                break;
                            }

                        }
                    }
                }
            } catch (Exception e) {

            }

            int bodyLength = bookIdeaArray == null ? 0 : bookIdeaArray.length();

            ArrayList<PercentIdeaBean> ideaBodyList = new ArrayList<PercentIdeaBean>();
            for (int k = 0; k < bodyLength; k++) {

                try {
                    JSONObject jsonObject = bookIdeaArray.getJSONObject(k);
                    // parsreJSON builds the bean from the entry. If it throws, only that entry is
                    // logged and skipped.
                    PercentIdeaBean object = PercentIdeaBean.parsreJSON(jsonObject);

                    if (convertEbk3 && layoutCore != null && layoutCore.getBookInfo() != null && layoutCore.getBookInfo().mIsFromEBK3Book) {
                        object.positionS = layoutCore.convertEBK3PosToSerialEpub(object.positionS);
                        object.positionE = layoutCore.convertEBK3PosToSerialEpub(object.positionE);
                        object.chapterId = layoutCore.convertEBK3ChapIndexToSerialEpub(object.chapterId) + 1;
                    }

                    // Every server idea is bound to the local row id, which is 0 when the book was
                    // not found in the snapshot map.
                    object.bookId = bookId;
                    ideaBodyList.add(object);
                } catch (Exception e) {
                    LOG.e(e);
                }

            }

            try {
                int ideaSize = ideaBodyList == null ? 0 : ideaBodyList.size();

                if (ideaSize > 0) {
                    Collections.sort(ideaBodyList, CloudBookUtil.percentIdeaComparator());
                }

                for (int k = 0; k < ideaSize; k++) {

                    PercentIdeaBean ideaBean = ideaBodyList.get(k);

                    // insert2 writes each idea in percentIdeaComparator order, and bookData.ideas
                    // is then sorted with the same comparator.
                    PercentIdeaDao.getInstance().insert2(ideaBean);
                    bookData.addIdea(ideaBean);
                }

                int size = bookData.ideas == null ? 0 : bookData.ideas.size();

                if (size > 1) {
                    Collections.sort(bookData.ideas, CloudBookUtil.percentIdeaComparator());
                }
                DBAdapter.getInstance().setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                DBAdapter.getInstance().endTransaction();
            }
        }
    }
}
