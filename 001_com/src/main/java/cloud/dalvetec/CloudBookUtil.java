/*
 * Turns cloud-bookshelf server JSON into CloudBookInfo, CloudBook and CloudFileInfo objects,
 * builds keys for local books and cloud records, supplies comparators that order bookmarks,
 * highlights, ideas, notebooks and cloud books, and drives opening a cloud book. openCloudBook
 * asks the server for the book's detail over HTTP and parses the reply with parseBookInfo. It then
 * either hands a serialized EPUB to the chapter-pack downloader, or opens the file, resumes its
 * download or starts a new one. Each outcome reaches CloudOpenListener through runnables posted on
 * the caller's Handler. The CloudBook passed in is changed in place (id, type flags, file path,
 * shelf flag), and the cloud database is told of an id change before that runnable is posted.
 */
package cloud.dalvetec;

import android.os.Handler;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.CloudBookInfo;
import com.torbedor.iReader.cloud3.vo.CloudFileInfo;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import app.evtaren.CloudDatabase;
import app.readorder.OrderDispatcher;
import app.readorder.ReadOrderManager;
import observer.Observable2;
import observer.Observer2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Groups static helpers and JSON key constants; callers use the static members directly rather
 * than an instance.
 */
public final class CloudBookUtil {
    public CloudBookUtil() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    // JSON response keys
    public static final String KEY_BOOKS = "books";
    /**
     * Each value is a literal JSON field name, and JSONObject lookups match it exactly, so
     * changing a spelling such as readpostion, markpostion or uniquecheks stops it matching a
     * field that keeps the old name.
     */
    public static final String KEY_VERSION_LIST = "versionlist";
    public static final String KEY_STATUS = "status";
    public static final String KEY_MSG = "msg";
    public static final String KEY_RES = "res";
    public static final String KEY_TYPE = "type";
    public static final String KEY_TOTAL_PAGES = "totalPages";
    public static final String KEY_DEVICE_NAME = "deviceName";
    public static final String KEY_TOTAL = "total";
    public static final String KEY_REL_EBK_ID = "relEbkId";
    public static final String KEY_IS_ASSET = "isAsset";
    public static final String KEY_DEL_ITEMS = "delItems";
    public static final String KEY_DEL_LIST = "delList";
    public static final String KEY_BOOK_LIST = "bookList";
    /**
     * Same string as KEY_TYPE: parseCloudBookList reads the resource type through this name and
     * parseBookInfo reads the book type through KEY_TYPE, so both read a field called type.
     */
    public static final String KEY_RES_TYPE = "type";
    public static final String KEY_CLOUD_TYPE = "cloudType";
    public static final String KEY_NAME = "name";
    public static final String KEY_CLOUD_DISK_TYPE = "cloudDiskType";
    public static final String KEY_DOWNLOAD_URL = "downloadUrl";
    public static final String KEY_NOTE_COUNT = "noteCount";
    public static final String KEY_UPDATE_TIME = "updatetime";
    /**
     * Same string as KEY_TOTAL; several aliases here (also KEY_DEL_ITEMS_ALT, KEY_CHAPTER_ID_ALT,
     * KEY_DEL_LIST_ALT, KEY_MARK_TYPE, KEY_ITEM_TYPE) share values with other constants, so
     * editing one of them alone makes the pair diverge.
     */
    public static final String KEY_TOTAL_COUNT = "total";
    public static final String KEY_AUTHOR = "author";
    public static final String KEY_SUFFIX = "suffix";
    public static final String KEY_VERSION = "Version";
    public static final String KEY_GET_DRM_AUTH = "getDrmAuth";
    public static final int DEFAULT_PAGE_SIZE = 20;
    public static final String KEY_POSITION_START_L = "positionstartl";
    public static final String KEY_CHAPTER_NAME = "chaptername";
    public static final String KEY_CHAPTER_ID = "chapterId";
    public static final String KEY_PARAGRAPH_ID = "paragraphId";
    public static final String KEY_PARAGRAPH_OFFSET = "paragraphOffset";
    public static final String KEY_NOTES_TYPE = "notesType";
    public static final String KEY_VERSION_ID = "versionId";
    public static final String KEY_MARK_TYPE = "type";
    public static final String KEY_UNIQUE_CHECKS = "uniquecheks";
    public static final String KEY_DEL_ITEMS_ALT = "delItems";
    public static final String KEY_BOOK_TYPE = "bookType";
    public static final String KEY_CHAPTER_ID_ALT = "chapterId";
    public static final String KEY_SID = "sid";
    public static final String KEY_BOOK_CATALOG = "bookCatalog";
    public static final String KEY_DATA = "data";
    public static final String KEY_GENRE_ID = "genreId";
    public static final String KEY_GENRE_NAME = "genreName";
    public static final String KEY_ITEM_TYPE = "type";
    public static final String KEY_ORDER_ID = "orderId";
    public static final String KEY_LCID = "lcid";
    /**
     * Time string that parseCloudBookList parses with the yyyy-MM-dd HH:mm:ss pattern into
     * CloudBook.mUpdateTime.
     */
    public static final String KEY_CTIME = "ctime";
    public static final String KEY_READ_POSITION = "readpostion";
    public static final String KEY_READ_PERCENT = "readpercent";
    public static final String KEY_MARK_NUM = "marknum";
    public static final String KEY_NOTE_NUM = "notenum";
    public static final String KEY_NOTE_SCALE_NUM = "noteScaleNum";
    public static final String KEY_MARK_SUMMARY = "marksummary";
    public static final String KEY_MARK_POSITION = "markpostion";
    public static final String KEY_BOOKMARKS = "bookmarks";
    public static final String KEY_MARK_STYLE = "markstyle";
    public static final String KEY_MARK_TIME = "marktime";
    public static final String KEY_MARK_PERCENT = "markpercent";
    public static final String KEY_STYLE = "style";
    public static final String KEY_COLOR = "color";
    public static final String KEY_SUMMARY = "summary";
    public static final String KEY_REMARK = "remark";
    public static final String KEY_POSITION_END = "positionend";
    public static final String KEY_POSITION_END_L = "positionendl";
    public static final String KEY_POSITION_START = "positionstart";
    public static final String CLOUD_TAG = "Cloud";
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final String SIGN_KEY = "YOUR_SIGN_KEY";
    public static final String KEY_DEL_LIST_ALT = "delList";
    public static final String MD5_ALGORITHM = "MD5";
    public static final String SHA1_ALGORITHM = "SHA1";
    public static final String FIXED_SALT = "YOUR_SALT";

    public static final String BOOK_NOTES_KEY = "booknotes";
    public static final String BOOK_SCALE_NOTES_KEY = "bookScaleNotes";
    public static final String BOOKMARKS_KEY = "bookmarks";
    public static final String BOOK_BASE_KEY = "bookbase";
    public static final String UNIQUE_CHECK_KEY = "uniquecheck";
    public static final String UNIQUE_CHECKS_KEY = "uniquecheks";
    public static final String FROM_TYPE_KEY = "fromType";
    /**
     * Read with getString by parseBookInfo but with getInt by parseCloudBookList, so in list
     * responses the field must be a number or numeric string, or that entry is dropped.
     */
    public static final String BOOK_ID_KEY = "bookid";
    public static final String BOOK_NOTES_MD5_KEY = "booknotesmd5";
    public static final String BOOK_SCALE_NOTES_MD5_KEY = "bookScaleNotesMd5";
    public static final String BOOKMARKS_MD5_KEY = "bookmarksmd5";
    public static final String BOOK_NOTES_VER_LIST_KEY = "booknotesVerList";
    public static final String BOOKMARKS_VER_LIST_KEY = "bookmarksVerList";
    public static final String BOOK_SCALE_NOTES_VER_LIST_KEY = "bookScaleNotesVerList";
    public static final String USER_KEY = "usr";
    public static final String RGT_KEY = "rgt";

    /**
     * Orders bookmarks by book id followed by position
     */
    public static Comparator<BookMark> bookMarkComparator() {
        // Raw Comparator whose compare casts both arguments, so sorting a collection holding
        // anything other than BookMark fails with ClassCastException.
        return new Comparator() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareMarkPosition((BookMark) o1, (BookMark) o2);
            }

            public int compareMarkPosition(BookMark mark1, BookMark mark2) {
                // The key is the text of the book id followed directly by the position, compared
                // character by character, so ordering follows characters, not numeric value, and
                // two marks whose parts join to the same string compare equal.
                String pos1 = mark1.mBookID + mark1.mPositon;
                String pos2 = mark2.mBookID + mark2.mPositon;

                return pos1.compareTo(pos2);
            }
        };
    }

    /**
     * Orders highlights by book id, start and end position
     */
    public static Comparator<BookHighLight> bookHighLightComparator() {
        return new Comparator() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareHighLightPosition((BookHighLight) o1, (BookHighLight) o2);
            }

            public int compareHighLightPosition(BookHighLight highLight1, BookHighLight highLight2) {
                // Book id, start and end are joined with no separator and compared as text;
                // highlights of different books or spans can therefore compare equal when their
                // joined strings match.
                String pos1 = highLight1.bookId + highLight1.positionS + highLight1.positionE;
                String pos2 = highLight2.bookId + highLight2.positionS + highLight2.positionE;

                return pos1.compareTo(pos2);
            }
        };
    }

    /**
     * Orders percent ideas by book id followed by unique key
     */
    public static Comparator<PercentIdeaBean> percentIdeaComparator() {
        return new Comparator() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public int compare(Object o1, Object o2) {
                return comparePercentIdea((PercentIdeaBean) o1, (PercentIdeaBean) o2);
            }

            public int comparePercentIdea(PercentIdeaBean percentIdeaBean1, PercentIdeaBean percentIdeaBean2) {
                // Same text-join scheme as the bookmark comparator, using the idea's unique field
                // in place of a position.
                String pos1 = percentIdeaBean1.bookId + percentIdeaBean1.unique;
                String pos2 = percentIdeaBean2.bookId + percentIdeaBean2.unique;

                return pos1.compareTo(pos2);
            }
        };
    }

    /**
     * Orders highlights by style ASC
     */
    public static Comparator<BookHighLight> bookHighLightStyleComparator() {
        return new Comparator() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareHighLightStyleAsc((BookHighLight) o1, (BookHighLight) o2);
            }

            public int compareHighLightStyleAsc(BookHighLight highLight1, BookHighLight highLight2) {
                // Styles are widened to long and only the sign of their difference is returned, so
                // equal styles give 0 and smaller styles sort first; style 1 against 3 gives -2
                // and thus -1.
                long style1 = highLight1.style;
                long style2 = highLight2.style;
                if(style1 == style2){
                    return 0;
                }

                long ret = style1 - style2;
                if(ret > 0){
                    return 1;
                }else {
                    return -1;
                }
            }
        };
    }

    /**
     * Orders local ideas by style DESC
     */
    public static Comparator<LocalIdeaBean> localIdeaStyleComparator() {
        return new Comparator() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareLocalIdeaStyleDesc((LocalIdeaBean) o1, (LocalIdeaBean) o2);
            }

            public int compareLocalIdeaStyleDesc(LocalIdeaBean localIdeaBean1, LocalIdeaBean localIdeaBean2) {
                // Same scheme as the highlight style comparator with the signs swapped: style 3
                // against 1 gives a difference of 2 and returns -1, so larger styles sort first.
                long style1 = localIdeaBean1.style;
                long style2 = localIdeaBean2.style;
                if(style1 == style2){
                    return 0;
                }

                long ret = style1 - style2;
                if(ret > 0){
                    return -1;
                }else {
                    return 1;
                }
            }
        };
    }

    /**
     * Comparator for cloud Notes sort order
     * by update time DESC
     */
    public static Comparator<NoteBook> noteBookUpdateTimeComparator() {
        return new Comparator() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareNoteBookUpdateTime((NoteBook)o1, (NoteBook)o2);
            }

            public int compareNoteBookUpdateTime(NoteBook noteBook1, NoteBook noteBook2) {
                // Newest first: time 2000 against 1000 gives a positive difference and returns -1,
                // putting the later notebook ahead; equal times return 0, so a stable sort such as
                // Collections.sort keeps their input order.
                long time1 = noteBook1.mLastUpdateTime;
                long time2 = noteBook2.mLastUpdateTime;
                if(time1 == time2){
                    return 0;
                }

                long ret = time1 - time2;
                if(ret > 0){
                    return -1;
                }else {
                    return 1;
                }
            }
        };
    }



    /**
     * Comparator for cloud books sort order
     * by update time DESC
     */
    public static Comparator<CloudBookInfo> cloudBookTimeComparator() {
        return new Comparator() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareCloudBookTime((CloudBookInfo) o1, (CloudBookInfo) o2);
            }

            public int compareCloudBookTime(CloudBookInfo cloudBookInfo1, CloudBookInfo cloudBookInfo2) {
                // Same newest-first rule on updateTimeMillis, which parseBookInfo fills from the
                // updatetime string; parseBookInfo returns null rather than an info whose time
                // failed to parse.
                long time1 = cloudBookInfo1.updateTimeMillis;
                long time2 = cloudBookInfo2.updateTimeMillis;
                if(time1 == time2){
                    return 0;
                }

                long ret = time1 - time2;
                if(ret > 0){
                    return -1;
                }else {
                    return 1;
                }
            }
        };
    }

    /**
     * Generate the key of a book: its book id,
     * or the MD5 of its file
     */
    public static String getBookKey(BookItem book) {
        // A null book yields an empty key rather than null, as do a missing file, a type 9 or 10
        // book with id 0 and a failed hash below, so callers get an empty string for each of these
        // cases.
        if (book == null) {
            return "";
        }
        String result = "";

        // A book whose download-size field CartoonUtils counts as downloaded is keyed by its id at
        // once, without any check on the file.
        if (CartoonUtils.isDownloadedState(book.mDownTotalSize)) {
            return String.valueOf(book.mBookID);
        }

        // From here an id or hash is produced only when the path is non-empty and the file exists;
        // otherwise result stays empty.
        if (!StringUtil.isEmpty(book.mFile)) {
            if (FILE.isExist(book.mFile)) {

                switch (book.mType) {
                // Types 9 and 10 use the id only; with id 0 the key stays empty and no hash is
                // taken.
                case 9:
                case 10:

                    if (book.mBookID != 0)
                        result = String.valueOf(book.mBookID);
                    break;

                // Types 5 and 24 return the id when it is non-zero; with id 0 this case has no
                // break and falls into default, so the file's MD5 becomes the key.
                case 5:
                case 24:
                    if (book.mBookID != 0) {
                        return String.valueOf(book.mBookID);
                    }

                default:
                    // Every other type is keyed by the file's MD5 from core; any Throwable, Errors
                    // included, is logged and leaves the key empty.
                    try {
                        result = core.getFileMD5(book.mFile);
                    } catch (Throwable throwable) {
                        if (throwable != null) {
                            LOG.e(throwable);
                        }
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * extract book info from json object
     */
    public static CloudBookInfo parseBookInfo(JSONObject jsonObj){
        // A missing required field (bookid, name, type, downloadUrl, updatetime, suffix) throws
        // JSONException and a malformed time throws ParseException; both are logged and null is
        // returned, so callers check for null.
        try {
            CloudBookInfo info = new CloudBookInfo();
            info.bookId = jsonObj.getString(BOOK_ID_KEY);
            info.name = jsonObj.getString(KEY_NAME);
            info.type = jsonObj.getInt(KEY_TYPE);
            info.downloadUrl = jsonObj.getString(KEY_DOWNLOAD_URL);


            String timeStr = jsonObj.getString(KEY_UPDATE_TIME);
            info.suffix = jsonObj.getString(KEY_SUFFIX);

            // Optional fields take defaults: version 0, DRM auth true, note count 0, empty author,
            // chapterId and sid 1.
            info.version = jsonObj.optInt(KEY_VERSION, 0);

            info.getDrmAuth = jsonObj.optBoolean(KEY_GET_DRM_AUTH,true);
            info.noteCount = jsonObj.optInt(KEY_NOTE_COUNT, 0);
            info.author = jsonObj.optString(KEY_AUTHOR, "");

            info.chapterId = jsonObj.optInt(KEY_CHAPTER_ID, 1);
            info.sid = jsonObj.optInt(KEY_SID, 1);

            info.isSerialEpub = false;
            // The catalog arrives as a nested JSON string and fastjson maps it onto BookCatalog;
            // the null check below covers the case where no catalog object results.
            info.bookCatalog = JSON.parseObject(jsonObj.optString(KEY_BOOK_CATALOG),
                    BookCatalog.class);
            if(info.bookCatalog!=null){
                // Only downloadType 1 together with bookType 1 marks a serialized EPUB, and
                // openCloudBook branches on this flag.
                if(info.bookCatalog.downloadType
                        == 1
                        &&info.bookCatalog.bookType
                        == 1) {
                    info.isSerialEpub = true;
                }
            }

            // The time is parsed last, in the device's default time zone, into epoch milliseconds;
            // a bad value here discards the otherwise filled info.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            info.updateTimeMillis = df.parse(timeStr).getTime();
            return info;
        }catch (Exception e){
            LOG.e(e);
            return null;
        }

    }

    /**
     * extract cloud book list from json array
     */
    public static ArrayList<CloudBook> parseCloudBookList(JSONArray jsonArray){
        // Null or empty input returns null, not an empty list, while a non-empty array whose
        // entries all fail returns an empty list.
        if(jsonArray == null || jsonArray.length() <= 0){
            return null;
        }

        ArrayList<CloudBook> cloudBooks = new ArrayList<>();
        // One formatter serves every entry; it is created per call and never leaves this method.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        int listSize = jsonArray.length();
        for(int i = 0; i < listSize; i++){
            // Each entry is parsed on its own: a missing bookid, name, ctime or type, or a bad
            // time, logs the error and drops only that entry, so the result can be shorter than
            // the array.
            try {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                CloudBook book = new CloudBook();
                book.mBookId = jsonObj.getInt(BOOK_ID_KEY);
                book.mFileName = jsonObj.getString(KEY_NAME);
                book.mAuthor = jsonObj.optString(KEY_AUTHOR, "");
                String timeStr = jsonObj.getString(KEY_CTIME);
                book.mLastestCid = jsonObj.optInt(KEY_LCID);
                book.mResType = jsonObj.getInt(KEY_RES_TYPE);
                book.mStatus = jsonObj.optInt(KEY_STATUS);
                // Uses the file name just read; 1 means a type-1 resource whose file is absent
                // from the book directory.
                book.mEpubSerial = getEpubSerialState(book.mFileName, book.mResType);
                book.mRelEbkId = jsonObj.optInt(KEY_REL_EBK_ID);
                // Stored as an int flag: true becomes 1, false or a missing field becomes 0.
                book.mIsAsset = jsonObj.optBoolean(KEY_IS_ASSET) ? 1 : 0;

                //convert ctime to mUpdateTime
                book.mUpdateTime = df.parse(timeStr).getTime();
                cloudBooks.add(book);
            }catch (Exception e){
                LOG.e(e);
            }
        }

        return cloudBooks;
    }

    // 1 when the resource type is 1 and the file is missing from the book dir, else 0
    private static int getEpubSerialState(String fileName, int resType) {
        return resType == 1
                && !FILE.isExist(PATH.getBookDir() + fileName)
                ? 1 : 0;
    }

    /**
     * create cloud file info from the key string
     *
     * @param key key string in local cloud db
     * @return a file info instance
     */
    public static CloudFileInfo parseBookKey(String key) {
        // A null key throws inside the try and yields null; every other key shape still returns an
        // object.
        try {
            CloudFileInfo fileInfo = new CloudFileInfo();
            // Only the text before the first underscore becomes fileId, and the rest, starting at
            // that underscore, is kept as the name, e.g. "12_a#$$b" gives id "12" and name
            // "_a#$$b".
            String[] keyParts = key.split("_");
            fileInfo.fileId = keyParts[0];
            String fileName = key.substring(fileInfo.fileId.length());

            // The regex matches the literal separator #$$; two segments mean type 1 with the name
            // rebuilt unchanged, four mean type 2 with the first pair as name and the last as md5,
            // e.g. "_a#$$b#$$c#$$d" gives name "_a#$$b" and md5 "c#$$d".
            String[] nameSegs = fileName.split("#\\$\\$");
            if (nameSegs.length == 2) {
                fileInfo.fileType = 1;
                fileInfo.fileName = nameSegs[0] + "#$$" + nameSegs[1];
            } else if (nameSegs.length == 4) {
                fileInfo.fileType = 2;
                fileInfo.fileName = nameSegs[0] + "#$$" + nameSegs[1];
                fileInfo.fileMd5 = nameSegs[2] + "#$$" + nameSegs[3];
            }
            // Any other segment count, including a key with no underscore where the remainder is
            // empty, leaves fileType, fileName and fileMd5 unset but still returns the object with
            // fileId filled.
            return fileInfo;
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * join key and name with underscore, then append md5
     */
    public static String joinKey3(String key, String name, String md5) {
        // No separator goes between name and md5, e.g. ("7", "n", "m") gives "7_nm".
        return key + "_" + name + md5;
    }

    /**
     * Produces key_name; parseBookKey splits such keys at the first underscore.
     */
    public static String joinKey(String key, String name) {
        return key + "_" + name;
    }



    /**
     * Callbacks that openCloudBook posts through the caller's Handler, so they run on that
     * Handler's thread; which ones fire depends on the branch taken for the book.
     */
    public interface CloudOpenListener {
        /**
         * Fires when a serialized EPUB response switches the book, because the server id differs
         * or the local path ends in .epub; oldBookId is the id before the switch.
         */
        void onBookOpened(int oldBookId, CloudBook book);
        /**
         * Fires when the book's file already exists locally; cover is the ImageView given to
         * openCloudBook, passed through unchanged.
         */
        void onBookReady(CloudBook book, ImageView cover);
        /**
         * Fires after a chapter-pack or file download has been requested or resumed; isBuy is
         * false on every path in openCloudBook.
         */
        void onFileReady(String path, boolean isBuy);
        /**
         * Fires when a .zyepub path is switched back to the plain .epub path in the book
         * directory.
         */
        void onBookPathReady(int oldBookId, String epubPath);
    }


    public static void openCloudBook(CloudBook book, final Handler handler, final ImageView cover,
                                     final CloudOpenListener listener) {
        // Without a book or a listener nothing happens: no request is sent and no dialog is shown.
        if (book == null || listener == null) {
            return;
        }
        //try resume serial cachings
        if (book.isEpubSerial() && ReadOrderManager.getInstance().getEpubCacheHelper().hasTask(book.getFilePath())) {
            ReadOrderManager.getInstance().getEpubCacheHelper().toggleTaskStatus(book.getFilePath());
            return;
        }

        // The listener below handles the detail response; every CloudOpenListener call in it is
        // posted to handler rather than made directly.
        HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpEventListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object data) {
                switch (event) {
                // Event 5 carries the response body as a String; the dialog is hidden first, so it
                // closes even when data is null or parsing fails.
                case 5:
                    APP.hideProgressDialog();
                    if (data != null) {
                        try {
                            // get response JSON string
                            String resStr = (String) data;

                            // get book info
                            JSONObject jsonObj = new JSONObject(resStr);
                            // The record is nested: res holds a bookInfo field whose value is
                            // itself a JSON string, parsed a second time; a missing res or
                            // bookInfo throws and ends in the network-error toast below.
                            jsonObj = jsonObj.optJSONObject(KEY_RES);

                            String bookInfoStr = jsonObj.getString("bookInfo");

                            //extract json object & analyze
                            jsonObj = new JSONObject(bookInfoStr);
                            final CloudBookInfo info = parseBookInfo(jsonObj);
                            // parseBookInfo has already logged the cause; returning here shows no
                            // toast and fires no callback.
                            if (info == null) {
                                return;
                            }

                            if(
                                    // check if book is serial epub
                                    info.isSerialEpub
                                    ) {
                                // A non-numeric bookid throws NumberFormatException, which the
                                // catch turns into the error toast.
                                final int bookId = Integer.parseInt(info.bookId);
                                //switch book to serial epub if needed
                                if (bookId != book.mBookId || book.getFilePath().endsWith(".epub")) {
                                    // The old id is captured before it is overwritten so the
                                    // database replacement and onBookOpened both refer to the
                                    // previous record.
                                    final int oldBookId = book.mBookId;
                                    book.mBookId = bookId;
                                    book.mEpubSerial = 1;
                                    book.mResType = 1;
                                    // The new path is the serialized-EPUB directory for the new id
                                    // plus the book name and .zyepub; the database replacement is
                                    // requested before the callback is posted.
                                    book.setFilePath(PATH.getSerializedEpubBookDir(book.mBookId)
                                            + info.name + ".zyepub");

                                    //notify cloud database
                                    CloudDatabase.getInstance().replaceBook(oldBookId, book);

                                    //notify callback
                                    handler.post(new Runnable() {
                                        {
                                            if (Boolean.FALSE) {
                                                System.out.println(Predicate.class);
                                            }
                                        }

                                        @Override
                                        public void run() {
                                            listener.onBookOpened(oldBookId, book);
                                        }
                                    });
                                }

                                // Describes the chapter pack: file name, server id, first chapter
                                // index from sid (default 1) and download URL.
                                final ChapPackFeeInfo chapPackFeeInfo = new ChapPackFeeInfo();
                                chapPackFeeInfo.bookName = info.name + ".zyepub";
                                chapPackFeeInfo.bookId = bookId;
                                chapPackFeeInfo.startIndex = info.sid;
                                chapPackFeeInfo.downloadURL = info.downloadUrl;
                                // Posted after any onBookOpened runnable on the same handler, so
                                // listeners see the id switch before the file notice.
                                handler.post(new Runnable() {
                                    {
                                        if (Boolean.FALSE) {
                                            System.out.println(Predicate.class);
                                        }
                                    }

                                    @Override
                                    public void run() {
                                        // The observer only reports failure, showing a toast when
                                        // obj is false; success is silent.
                                        OrderDispatcher.getInstance().postChapPackDownloadWithListeners(info.bookCatalog,
                                                4,
                                                chapPackFeeInfo, new Observer2() {
                                                    {
                                                        if (Boolean.FALSE) {
                                                            System.out.println(Predicate.class);
                                                        }
                                                    }

                                                    @Override
                                                    public void update(Observable2 observable, boolean obj, Object arg) {
                                                        if(!obj){
                                                            APP.showToast(APP.getString(R.string.pack_accept_fail));
                                                        }
                                                    }
                                                }, null);


                                        // The book is marked as on the shelf and reported ready
                                        // with its .zyepub path right after the download is
                                        // posted, before it finishes.
                                        book.mIsInBookShelf = true;
                                        listener.onFileReady(book.getFilePath(), false);
                                    }
                                });


                            } else {
                                // A book stored in serialized form that the response no longer
                                // marks as serialized goes back to an .epub of the same base name
                                // in the book directory, and the listener is told the new path.
                                if(book.isEpubSerial() && book.getFilePath().endsWith(".zyepub")){
                                    //get real epub file path
                                    final String epubPath = PATH.getBookDir() + FILE.getNameNoPostfix(book.getFilePath()) + ".epub";
                                    book.setFilePath(epubPath);

                                    //notify callback
                                    handler.post(new Runnable() {
                                        {
                                            if (Boolean.FALSE) {
                                                System.out.println(Predicate.class);
                                            }
                                        }

                                        @Override
                                        public void run() {
                                            listener.onBookPathReady(book.mBookId, epubPath);
                                        }
                                    });
                                }

                                // Existence is checked on the path as possibly changed just above.
                                if (FILE.isExist(book.getFilePath())) {   //book existed, open it
                                    handler.post(new Runnable() {
                                        {
                                            if (Boolean.FALSE) {
                                                System.out.println(Predicate.class);
                                            }
                                        }

                                        @Override
                                        public void run() {
                                            listener.onBookReady(book, cover);
                                        }
                                    });
                                } else {  //book not existed, download it
                                    // An existing download task for this path is resumed instead
                                    // of starting a second one.
                                    if(DownloadManager.getInstance().hasTask(book.getFilePath())) {
                                        DownloadManager.getInstance().startTask(book.getFilePath());
                                    }else {
                                        // Extras carry DRM and version info to the downloader;
                                        // resource fields are added only when both the catalog and
                                        // its resource info are present.
                                        HashMap<String, Object> bookExtra = new HashMap<String, Object>();
                                        bookExtra.put("getDRMAuth", info.getDrmAuth);
                                        bookExtra.put("bookVersion", info.version);
                                        if(info.bookCatalog!=null && info.bookCatalog.catalogResInfo!=null) {

                                            bookExtra.put("resourceName", info.bookCatalog.catalogResInfo.resourceName);
                                            bookExtra.put("resourceId", info.bookCatalog.catalogResInfo.resourceId);
                                            bookExtra.put("resourceType", info.bookCatalog.type);
                                            bookExtra.put("resourceVersion", info.bookCatalog.catalogResInfo.resourceVersion);
                                        }


                                        // Downloads to the book's current path under its current
                                        // id, using the response's URL with the app's common
                                        // parameters appended.
                                        DownloadManager.getInstance().startBookDownloadSimple(book.
                                                        mBookId,
                                                book.getFilePath(),
                                                0,
                                                URL.appendURLParam
                                                        (info.downloadUrl),
                                                true,
                                                bookExtra);
                                    }

                                    // Set on the response callback's thread here, unlike the
                                    // serialized branch, which sets it inside the posted runnable;
                                    // onFileReady follows whether the task was resumed or new.
                                    book.mIsInBookShelf = true;
                                    handler.post(new Runnable() {
                                        {
                                            if (Boolean.FALSE) {
                                                System.out.println(Predicate.class);
                                            }
                                        }

                                        @Override
                                        public void run() {
                                            listener.onFileReady(book.getFilePath(), false);
                                        }
                                    });
                             }
                            }

                        } catch (Exception e) {
                            // Any JSON, number or runtime failure while handling the response
                            // gives the same network-error toast as a failed request.
                            APP.showToast(R.string
                                    .download_net_error_tips);
                            LOG.e(e);
                        }
                    }
                    break;
                // Event 0 is a failed request: the dialog closes and a toast shows, with no
                // listener callback; any other event number is ignored.
                case 0:
                    APP.hideProgressDialog();
                    APP.showToast(R.string
                            .download_net_error_tips);
                    break;
                }
            }
        });

        // cloudType is fixed at 1, and bookId and lcid are the values stored on the book before
        // the response handler can switch them.
        String commonParams = "?cloudType=1&bookId=" + book.mBookId + "&lcid="+ book
                .mLastestCid;
        String bookDetailUrl = URL.URL_CLOUDBOOK_DETAIL + commonParams;

        String urlStr = URL.appendURLParam(bookDetailUrl);

        // The dialog shown here is hidden only by events 5 and 0 in the listener.
        APP.showProgressDialog(APP.getString(R.string.opening_tip));

        channel.get2(urlStr);
    }

}
