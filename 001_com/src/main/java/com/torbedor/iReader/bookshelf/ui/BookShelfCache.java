/*
 * Holds one process-wide set of shelf items. Each add, remove or clear posts the new count to
 * registered listeners on the main thread. The cache also remembers the most recently added id and
 * the current shelf mode, builds a share list capped at MAX_SHARE_COUNT, and answers all-or-none
 * questions over the cached items. The predicate and lookup methods near the end are not
 * synchronized. They iterate the concurrent map directly, so they can see changes made while they
 * run.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.os.Handler;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cache of shelf items keyed by BookItem2.fileSize. The folders map holds the subset
 * whose sourcePath passes DBAdapter.isFolderTypeBookShelf, and the synchronized mutators keep both
 * maps changing together.
 */
public class BookShelfCache {
    /**
     * Cap applied in getShareableBooks: the first eligible item past it shows a toast and ends the
     * scan.
     */
    private static final int MAX_SHARE_COUNT = 100;

    public interface ShelfCountListener {
        void onCountChanged(int count);
    }

    private static BookShelfCache instance;
    private ConcurrentHashMap<Long, BookItem2> books = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Long, BookItem2> folders = new ConcurrentHashMap<>();
    
    /**
     * Guarded by this object's monitor; addListener, removeListener and notifyListeners all
     * synchronize on it.
     */
    private final LinkedList<ShelfCountListener> listeners = new LinkedList<>();

    private BookShelfFragment.ShelfMode shelfMode = BookShelfFragment.ShelfMode.Normal;
    public boolean selectMode;
    /**
     * Id of the item most recently accepted by addBook. It becomes -1 when that item is removed
     * and does not fall back to an earlier one.
     */
    private long lastBookId = -1;

    private BookShelfCache() {
    }

    /**
     * The lock is taken only while no instance exists yet, and the second check stops two racing
     * callers from both creating one.
     */
    public static BookShelfCache getInstance() {
        if (instance == null) {
            synchronized (BookShelfCache.class) {
                if (instance == null) {
                    instance = new BookShelfCache();
                }
            }
        }
        return instance;
    }

    /**
     * Null and duplicate keys return false without notifying. An item goes into folders too when
     * its version passes the folder test.
     */
    public synchronized boolean addBook(BookItem2 book) {
        if (book != null && !books.containsKey(book.fileSize)) {
            lastBookId = book.fileSize;
            books.put(book.fileSize, book);
            if (DBAdapter.isFolderTypeBookShelf(book.version)) {
                folders.put(book.fileSize, book);
            }
            notifyListeners();
            return true;
        }
        return false;
    }

    /**
     * ConcurrentHashMap rejects null keys, so a null id throws from containsKey. The comparison
     * with lastBookId unboxes the id.
     */
    public synchronized void removeBookById(Long id) {
        if (books.containsKey(id)) {
            if (lastBookId == id) {
                lastBookId = -1;
            }
            books.remove(id);
            if (folders.containsKey(id)) {
                folders.remove(id);
            }
            notifyListeners();
            return;
        }
    }

    public synchronized boolean removeBook(BookItem2 book) {
        if (book == null) {
            return false;
        }
        if (books.containsKey(book.fileSize)) {
            if (lastBookId == book.fileSize) {
                lastBookId = -1;
            }
            books.remove(book.fileSize);
            if (folders.containsKey(book.fileSize)) {
                folders.remove(book.fileSize);
            }
            notifyListeners();
            return true;
        }
        return false;
    }

    /**
     * Copies only rankScore, version and expireTime onto the cached object in place. It notifies
     * no one and does not move the item into or out of folders, even when the new version changes
     * the folder test.
     */
    public synchronized void updateBook(BookItem2 book) {
        if (book == null || books == null) {
            return;
        }
        BookItem2 cacheBook = books.get(book.fileSize);
        if (cacheBook != null && cacheBook.fileSize == book.fileSize) {
            cacheBook.rankScore = book.rankScore;
            cacheBook.version = book.version;
            cacheBook.expireTime = book.expireTime;
        }
    }

    /**
     * Touches only folders: the item stays in books and no listener is told.
     */
    public synchronized void removeFolderById(Long id) {
        if (folders.containsKey(id)) {
            folders.remove(id);
        }
    }

    /**
     * Accepts the item only if its key is already in books and its version passes the folder test.
     * The object stored is the argument, which may be a different instance from the one held in
     * books.
     */
    public synchronized void addFolder(BookItem2 book) {
        if (book == null) {
            return;
        }
        if (!folders.containsKey(book.fileSize)) {
            if (books.containsKey(book.fileSize)) {
                if (DBAdapter.isFolderTypeBookShelf(book.version)) {
                    folders.put(book.fileSize, book);
                }
            }
        }
    }

    public synchronized boolean containsBook(Long id) {
        return books.containsKey(id);
    }

    /**
     * lastBookId keeps its value here.
     */
    public synchronized void clearBooks() {
        books.clear();
        folders.clear();
        notifyListeners();
    }

    public synchronized int getBookCount() {
        return books.size();
    }

    public synchronized int getFolderCount() {
        return folders.size();
    }

    public synchronized int getBookCountOrZero() {
        if (books == null)
            return 0;

        return books.size();
    }

    /**
     * Live map: changes made through it bypass the folder bookkeeping and the listeners.
     */
    public ConcurrentHashMap<Long, BookItem2> getBooks() {
        return books;
    }

    /**
     * Shallow copy: the map is new, but the BookItem2 objects are shared with the cache.
     */
    public ConcurrentHashMap<Long, BookItem2> copyBooks() {
        // putAll over a ConcurrentHashMap is weakly consistent, so without the lock the copy may
        // include only part of a concurrent change.
        ConcurrentHashMap<Long, BookItem2> ret = new ConcurrentHashMap<Long, BookItem2>();
        ret.putAll(books);
        return ret;
    }

    public synchronized void addListener(ShelfCountListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(ShelfCountListener listener) {
        listeners.remove(listener);
    }

    /**
     * Each listener gets its own Runnable on the main looper. The count is read when the Runnable
     * runs, not when the change happened, so three quick additions can deliver the final count
     * three times.
     */
    private synchronized void notifyListeners() {
        Handler handler = new Handler(APP.getAppContext().getMainLooper());

        for (final ShelfCountListener listener : listeners) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCountChanged(books.size());
                }
            });
        }
    }

    /**
     * Snapshot in the map's iteration order, which is not insertion order; the same holds for the
     * two list builders below.
     */
    public synchronized List<Long> getBookIds() {
        List<Long> ret = new ArrayList<>();
        for (Map.Entry<Long, BookItem2> entry : books.entrySet()) {
            ret.add(entry.getKey());
        }
        return ret;
    }

    public synchronized List<BookItem2> getBookList() {
        List<BookItem2> ret = new ArrayList<>();
        for (Map.Entry<Long, BookItem2> entry : books.entrySet()) {
            ret.add(entry.getValue());
        }
        return ret;
    }

    public synchronized LinkedList<BookItem2> getBookLinkedList() {
        LinkedList<BookItem2> ret = new LinkedList<>();
        for (BookItem2 bookItem : books.values()) {
            ret.add(bookItem);
        }
        return ret;
    }

    public synchronized BookShelfFragment.ShelfMode getShelfMode() {
        return shelfMode;
    }

    public synchronized void setShelfMode(BookShelfFragment.ShelfMode shelfMode) {
        this.shelfMode = shelfMode;
    }

    /**
     * Items whose bookId is 0 are skipped. With 150 eligible items the first 100 in iteration
     * order are returned and one toast is shown. With exactly 100, no toast appears.
     */
    public synchronized ArrayList<BookItem2> getShareableBooks() {
        ArrayList<BookItem2> ret = new ArrayList<>();

        for (Map.Entry<Long, BookItem2> entry : books.entrySet()) {
            BookItem2 book = entry.getValue();
            if ("0".equalsIgnoreCase(String.valueOf(book.bookId))) {
                continue;
            }
            if (ret.size() >= MAX_SHARE_COUNT) {
                APP.showToast(APP.getString(R.string.bookshelf_share_most_book));
                break;
            }
            ret.add(book);
        }

        return ret;
    }

    /**
     * An empty map returns true, and so does isNoneSelected, because neither loop runs.
     */
    public boolean isAllSelected() {
        if (books == null) {
            return true;
        }

        for (BookItem2 position : books.values()) {
            boolean in = CloudBookshelfSync.getInstance().isSimilarCandidate(position);

            if (!in) {
                return false;
            }
        }

        return true;
    }

    public boolean isNoneSelected() {
        if (books == null) {
            return false;
        }

        for (BookItem2 position : books.values()) {
            boolean in = CloudBookshelfSync.getInstance().isSimilarCandidate(position);
            if (in) {
                return false;
            }
        }

        return true;
    }

    /**
     * An item passes when its bookId is 0, whatever its type, or when its type is 26 or 27 with a
     * positive bookId. {bookId 0, type 3} and {bookId 5, type 26} pass, while {bookId -2, type 26}
     * fails. An empty map passes.
     */
    public boolean isAllFolderLike() {
        if (books == null) {
            return false;
        }
        for (BookItem2 position : books.values()) {
            if (position == null || position.bookId != 0 && (position.bookType != 26 && position.bookType != 27 || position.bookId <= 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stricter than isAllFolderLike: each item needs type 26 or 27 and a positive bookId, so
     * bookId 0 fails here.
     */
    public boolean isAllFolder() {
        if (books == null) {
            return false;
        }
        for (BookItem2 position : books.values()) {
            if (position == null || (position.bookType != 26 && position.bookType != 27) || position.bookId <= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * An item passes when its bookId is 0 or its type is 29; a null item fails.
     */
    public boolean isAllEmptyOrSpecial() {
        if (books == null) {
            return false;
        }
        for (BookItem2 position : books.values()) {
            if (position == null || position.bookId != 0 && position.bookType != 29) {
                return false;
            }
        }
        return true;
    }

    public boolean isAllAdded() {
        if (books == null) {
            return false;
        }
        return false;
    }

    /**
     * Matches the voice player's current chapter by bookId, not by the fileSize key. With no
     * current chapter the answer is false.
     */
    public boolean isPlayingBookOnShelf() {
        if (books == null) {
            return false;
        }

        ChapterBean chapter = VoicePlayer.getInstance().currentChapter;
        if (chapter != null) {
            long playingBookId = chapter.mBookId;
            for (BookItem2 book : books.values()) {
                if (book != null && book.bookId == playingBookId) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts non-null items whose type is neither 26 nor 27.
     */
    public int countNonFolderBooks() {
        if (books == null) {
            return 0;
        }

        int count = 0;
        for (BookItem2 book : books.values()) {
            if (book != null && book.bookType != 26 && book.bookType != 27) {
                count++;
            }
        }
        return count;
    }

    public int getRawBookCount() {
        if (books == null) {
            return 0;
        }
        return books.size();
    }

    /**
     * "First" means first in the map's iteration order, not earliest added. It returns that item's
     * key, or -1 when the map is empty.
     */
    public long getFirstBookId() {
        if (books == null) {
            return -1;
        }
        for (BookItem2 book : books.values()) {
            if (book != null) {
                return book.fileSize;
            }
        }
        return -1;
    }

    public long getLastBookId() {
        return lastBookId;
    }

}
