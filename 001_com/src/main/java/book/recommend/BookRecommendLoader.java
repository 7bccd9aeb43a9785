/*
 * Loads a book's recommendation entries from disk and schedules their background refresh.
 * refresh() unpacks a pending downloaded zip into a folder named by its version, or else falls
 * back to the highest version folder already on disk. dispatchFiles() then parses that folder's
 * info JSON and hands each html path and page offset to the callback, and older version folders
 * are removed. Unless a request for the book is already in flight, a thread-pool task then asks
 * the server for a new zip. A static list shared by all instances marks books with a request in
 * flight, and the listener unmarks them when the request ends.
 */
package book.recommend;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.BookRecommendRequest;
import com.torbedor.iReader.online.MagazineRecommendRequest;
import com.torbedor.iReader.online.RecommendRequest;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.ChapterPosition;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.ZipExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookRecommendLoader {
    private static final int NO_VERSION = -1;
    /**
     * Static, so every loader sees the same in-flight set; it is only touched through the
     * synchronized helpers below.
     */
    private static List<String> updatingBooks = new ArrayList();
    private RecommendCallback callback;
    /**
     * Minimum days between book update requests, read from preferences in the constructor with 1
     * as default.
     */
    private int updateDelayDays = 1;
    /**
     * Unmarks the book on both success and failure so a later refresh can start another update.
     */
    private RecommendRequest.OnUpdateListener updateListener = new RecommendRequest.OnUpdateListener() {
        @Override
        public void onUpdateFinished(String bookFile) {
            BookRecommendLoader.unmarkUpdating(bookFile);
        }

        @Override
        public void onUpdateFailed(String bookFile) {
            BookRecommendLoader.unmarkUpdating(bookFile);
        }
    };

    public interface RecommendCallback {
        /**
         * path is the version folder plus the entry's html name, position one of its page offsets,
         * index version*1000 plus a running counter.
         */
        void onRecommendFile(String path, int position, int index);
    }

    public BookRecommendLoader() {
        this.updateDelayDays = SPHelper.getInstance().getInt("BookRecommendUpdateDelay", 1);
    }

    /**
     * All file work runs on the caller's thread; only the network request goes to the thread pool.
     * While an update for this book is in flight, the pending zip is left alone and the newest
     * unpacked version is used.
     */
    public void refresh(BookItem book, ArrayList<String> bookFiles, int mode) {
        if (book == null) {
            return;
        }
        boolean updating = isUpdating(book.mFile);
        String dir = PATH.getBookRecomendPath(book.mFile);
        String zip = PATH.getBookRecomendTmpFile(book.mFile);
        // A delete signal file wipes the whole recommend folder before versions are scanned, so
        // nothing old is dispatched.
        if (FILE.isExist(PATH.getBookRecomendDelSignalFile(book.mFile))) {
            FILE.deleteDirectory(new File(dir));
        }
        int version = FILE.getMaxVersion(dir);
        String versionDir = FILE.getMaxVersionDir(dir);
        boolean dispatched = false;
        // a downloaded package is unpacked into its own version folder
        if (FILE.isExist(zip) && !updating) {
            // The version comes from the info entry inside the zip; for example version 3 unpacks
            // into dir + "3/". A result of -1 skips unpacking.
            version = readVersion(zip);
            if (version != -1) {
                String unzipDir = dir + version + "/";
                FILE.createDir(unzipDir);
                new ZipExtractor().unzip(zip, unzipDir, true);
                dispatched = dispatchFiles(version, unzipDir);
            }
            // Deleted whether or not unpacking worked, so a bad package is not retried on every
            // refresh.
            FILE.delete(zip);
        } else if (!TextUtils.isEmpty(versionDir)) {
            dispatched = dispatchFiles(version, versionDir);
        }
        if (!dispatched) {
            // A version that could not be dispatched is passed to the request as -1.
            version = -1;
        } else {
            // Only after a successful dispatch, so the folder just used stays the highest and
            // survives.
            deleteOldVersions(dir);
        }
        if (!updating) {
            if (book.isMagazine()) {
                startMagazineUpdate(book, dir, zip, version);
            } else {
                startOnlineUpdate(book, bookFiles, mode, dir, zip, version);
            }
        }
    }

    public void setPositionCallback(RecommendCallback callback) {
        this.callback = callback;
    }

    /**
     * An empty file name counts as updating, so such a book never unpacks its zip nor starts an
     * update.
     */
    private static synchronized boolean isUpdating(String file) {
        return TextUtils.isEmpty(file) || updatingBooks.contains(file);
    }

    private static synchronized void markUpdating(String file) {
        if (!TextUtils.isEmpty(file)) {
            updatingBooks.add(file);
        }
    }

    private static synchronized void unmarkUpdating(String file) {
        if (!TextUtils.isEmpty(file)) {
            updatingBooks.remove(file);
        }
    }

    /**
     * Returns false and deletes the folder when it has no info file; otherwise true, even for an
     * empty list or a null callback. Indices run across entries: with version 3 and two entries of
     * one and two offsets, the callback gets 3000, 3001 and 3002.
     */
    private boolean dispatchFiles(int version, String dir) {
        List<ChapterPosition> positions;
        String info = PATH.getBookRecomendInfoFile(dir);
        if (FILE.isExist(info)) {
            positions = parseRecommendInfo(dir, info);
        } else {
            FILE.deleteDirectory(new File(dir));
            return false;
        }
        int i = 0;
        for (ChapterPosition pos : positions) {
            if (pos != null) {
                for (int offset : pos.pageOffsets) {
                    if (this.callback != null) {
                        this.callback.onRecommendFile(pos.anchor, offset, (version * 1000) + i);
                        i++;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Expects {"files":[{"html":name,"position":[ints]}]}; names are appended to dir directly, so
     * dir needs a trailing separator, as refresh builds for unpacked zips.
     */
    private List<ChapterPosition> parseRecommendInfo(String dir, String file) {
        List<ChapterPosition> list = new ArrayList();
        String json = Util.readJson(file);
        try {
            JSONArray files = new JSONObject(json).getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                ChapterPosition pos = new ChapterPosition();
                JSONObject obj = (JSONObject) files.get(i);
                pos.anchor = dir + obj.getString("html");
                JSONArray array = obj.getJSONArray("position");
                pos.pageOffsets = new int[array.length()];
                for (int j = 0; j < array.length(); j++) {
                    pos.pageOffsets[j] = array.getInt(j);
                }
                list.add(pos);
            }
        } catch (Exception e) {
            // malformed info keeps the entries parsed so far
        }
        return list;
    }

    private void startOnlineUpdate(final BookItem book, final ArrayList<String> bookFiles, final int mode, final String dir, final String zip, final int finalVersion) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String file = PATH.getBookRecomendUpdateFile(dir);
                    // The marker file's modification time throttles requests; with a delay of 1
                    // day, a refresh 23 hours after the last request does nothing.
                    if (System.currentTimeMillis() - FILE.getLastModified(file) >= BookRecommendLoader.this.updateDelayDays * 24L * 3600 * 1000) {
                        FILE.createDir(dir);
                        // Rewriting the marker resets its timestamp before the request, so the
                        // wait starts now even if the request fails.
                        FILE.writeFile(new byte[]{(byte) 0, (byte) 0}, file);
                        // Marked before the request; the listener or the catch below clears it.
                        BookRecommendLoader.markUpdating(book.mFile);
                        BookRecommendRequest updater = new BookRecommendRequest(URL.URL_CPS_BOOK_RECOMEND);
                        updater.setListener(BookRecommendLoader.this.updateListener);
                        updater.setMode(mode);
                        updater.setBookFiles(bookFiles);
                        updater.request(book, zip, finalVersion);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Clears the mark when setup throws, so the book is not left marked as
                    // updating.
                    BookRecommendLoader.unmarkUpdating(book.mFile);
                }
            }
        });
    }

    /**
     * Unlike the book path there is no time throttle: each refresh without a request in flight
     * sends one, though the marker is still written.
     */
    private void startMagazineUpdate(final BookItem book, final String dir, final String zip, final int finalVersion) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String file = PATH.getBookRecomendUpdateFile(dir);
                    FILE.createDir(dir);
                    FILE.writeFile(new byte[]{(byte) 0, (byte) 0}, file);
                    BookRecommendLoader.markUpdating(book.mFile);
                    MagazineRecommendRequest updater = new MagazineRecommendRequest(URL.URL_MAGAZINE_BOOK_RECOMEND);
                    updater.setListener(BookRecommendLoader.this.updateListener);
                    updater.request(book, zip, finalVersion);
                } catch (Exception e) {
                    e.printStackTrace();
                    BookRecommendLoader.unmarkUpdating(book.mFile);
                }
            }
        });
    }

    /**
     * Reads only the info entry from the zip without extracting; a missing file, empty entry or
     * bad JSON gives -1.
     */
    private int readVersion(String zip) {
        if (!FILE.isExist(zip)) {
            return -1;
        }
        String content = new ZipExtractor().readEntry(zip, PATH.getBookRecomendInfoFileName());
        if (TextUtils.isEmpty(content)) {
            return -1;
        }
        int version = -1;
        try {
            return new JSONObject(content).getInt("version");
        } catch (Exception e) {
            return version;
        }
    }

    private void deleteOldVersions(String dir) {
        // Removes each version folder below the highest one as FILE reports them.
        for (String oldDir : FILE.getVersionDirBelowMax(dir)) {
            if (!TextUtils.isEmpty(oldDir) && FILE.isDirExist(oldDir)) {
                FILE.deleteDirectory(new File(oldDir));
            }
        }
    }
}
