/*
 * Reads the shelf from the shelfitem and booklist tables into three cached lists, and writes a
 * restored order back. load() runs one joined query and turns each row into a ShelfEntry. It reads
 * each folder's books with a second query, then ranks every loaded book by last read time with a
 * third. The lists are built in locals and assigned to the fields only at the end, so the getters
 * return either the old set or the new one, never a half-built one. replaceShelfEntries matches
 * books against those cached lists, and both methods are synchronized, so they never interleave.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync.ShelfEntry;
import com.torbedor.iReader.bookshelf.ui.BookShelfCursorHolder;
import com.torbedor.iReader.bookshelf.ui.BookShelfCursorWrapper;
import com.torbedor.iReader.bookshelf.ui.ShelfItemBean;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The shelf as the database holds it (tables shelfitem and booklist): the items of the shelf in
 * their order (books, and folders of type 2), the books of each folder, and the shelf's books by
 * the time they were last read. {@link #load()} reads them again; the restore of a cloud backup
 * writes its order and folders back with {@link #replaceShelfEntries(List)}.
 */
class ShelfDataStore {
    /** The class of the books that stand on the shelf itself, not in a folder. */
    private static final String SHELF_CLASS = "\u4e66\u67b6";
    /**
     * Type 3 rows are left out, so books inside folders arrive only through queryFolderBooks; rows
     * whose order equals 100000000 are left out too, and _id is taken from the booklist id.
     */
    private static final String SQL_SHELF_ENTRIES = "select *, y.id AS _id from shelfitem x"
            + " left join booklist y on x.shelfItemId = y.id"
            + " where x.shelfItemType <> 3 and x.shelfItemOrder <> 100000000"
            + " order by x.shelfItemOrder";
    /**
     * Unlike the shelf query this keeps type 3 rows, so books inside folders are ranked as well;
     * the inner join drops rows with no booklist entry.
     */
    private static final String SQL_RECENT_BOOKS = "select x.shelfItemId from shelfitem x"
            + " join booklist y on x.shelfItemId = y.id"
            + " where x.shelfItemType <> 2 and x.shelfItemOrder <> 100000000"
            + " order by y.readlasttime desc";

    /**
     * Shelf order as of the last load(); load() replaces this list whole rather than editing it.
     */
    private CopyOnWriteArrayList<ShelfEntry> shelfItems = new CopyOnWriteArrayList<ShelfEntry>();
    /**
     * Folder title mapped to that folder's books, in folder order.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<BookItem2>> folderBooks =
            new ConcurrentHashMap<String, CopyOnWriteArrayList<BookItem2>>();
    /**
     * Shelf and folder books, most recently read first, each wrapped as a type 1 entry.
     */
    private CopyOnWriteArrayList<ShelfEntry> recentItems = new CopyOnWriteArrayList<ShelfEntry>();

    synchronized void load() {
        CopyOnWriteArrayList<ShelfEntry> items = new CopyOnWriteArrayList<ShelfEntry>();
        ConcurrentHashMap<String, CopyOnWriteArrayList<BookItem2>> folders =
                new ConcurrentHashMap<String, CopyOnWriteArrayList<BookItem2>>();
        // Keyed by fileSize; gathers every book seen, on the shelf or in a folder, so loadRecent
        // reuses these objects instead of reading the books again.
        HashMap<Long, BookItem2> booksById = new HashMap<Long, BookItem2>();
        Cursor cursor = null;
        try {
            cursor = DBAdapter.getInstance().execRawQuery(SQL_SHELF_ENTRIES);
            if (cursor != null) {
                BookShelfCursorHolder holder = new BookShelfCursorHolder(cursor);
                BookShelfCursorWrapper wrapper = new BookShelfCursorWrapper(cursor);
                // holder and wrapper both address the cursor by row index, so each turn reads the
                // same row through both.
                for (int i = 0; i < cursor.getCount(); i++) {
                    ShelfItemBean info = holder.getShelfItemInfo(i);
                    if (info == null) {
                        continue;
                    }
                    ShelfEntry entry = new ShelfEntry();
                    entry.itemInfo = info;
                    // Type 2 is a folder: its books come from a separate query by title, and the
                    // entry takes its own copy of that list.
                    if (info.type == 2) {
                        CopyOnWriteArrayList<BookItem2> inFolder = queryFolderBooks(info.title);
                        folders.put(info.title, inFolder);
                        entry.folderBooks = new ArrayList<BookItem2>(inFolder);
                        for (BookItem2 book : inFolder) {
                            booksById.put(book.fileSize, book);
                        }
                    } else {
                        List<BookItem2> one = wrapper.loadBooks(i, 1);
                        // A row with no book or a fileSize of 0 is dropped, since fileSize is the
                        // key that loadRecent and localId match on.
                        if (one.isEmpty() || one.get(0).fileSize == 0) {
                            continue;
                        }
                        entry.book = one.get(0);
                        // version holds the book's class: the row's title, or SHELF_CLASS when the
                        // title is null.
                        entry.book.version = info.title == null ? SHELF_CLASS : info.title;
                        booksById.put(entry.book.fileSize, entry.book);
                    }
                    items.add(entry);
                }
            }
        } catch (Exception e) {
            // After a failure midway, the entries read so far are still assigned below, so the
            // shelf can come up short rather than empty.
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        shelfItems = items;
        folderBooks = folders;
        // Runs last because it depends on booksById being complete.
        recentItems = loadRecent(booksById);
    }

    private static CopyOnWriteArrayList<ShelfEntry> loadRecent(HashMap<Long, BookItem2> booksById) {
        CopyOnWriteArrayList<ShelfEntry> recent = new CopyOnWriteArrayList<ShelfEntry>();
        Cursor cursor = null;
        try {
            cursor = DBAdapter.getInstance().execRawQuery(SQL_RECENT_BOOKS);
            // A null cursor ends the loop at once and yields an empty list.
            while (cursor != null && cursor.moveToNext()) {
                // Ids with no loaded book, such as rows load() dropped, are passed over.
                BookItem2 book = booksById.get(cursor.getLong(0));
                if (book != null) {
                    ShelfEntry entry = new ShelfEntry();
                    entry.book = book;
                    entry.itemInfo = new ShelfItemBean();
                    entry.itemInfo.type = 1;
                    // The title carries the book's class: the folder name or SHELF_CLASS.
                    entry.itemInfo.title = book.version;
                    recent.add(entry);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return recent;
    }

    CopyOnWriteArrayList<ShelfEntry> getShelfItems() {
        // Returns the live list, not a copy; a later load() assigns a new one, so a caller holding
        // this one keeps the old state.
        return shelfItems;
    }

    ConcurrentHashMap<String, CopyOnWriteArrayList<BookItem2>> getFolderBooks() {
        return folderBooks;
    }

    CopyOnWriteArrayList<ShelfEntry> getRecentItems() {
        return recentItems;
    }

    /** The books of the shelf and of all its folders. */
    CopyOnWriteArrayList<BookItem2> getAllBooks() {
        // Built fresh on each call from the cached lists: shelf books first, then every folder's
        // books.
        CopyOnWriteArrayList<BookItem2> all = new CopyOnWriteArrayList<BookItem2>();
        for (ShelfEntry entry : shelfItems) {
            if (entry.book != null) {
                all.add(entry.book);
            }
        }
        for (CopyOnWriteArrayList<BookItem2> books : folderBooks.values()) {
            all.addAll(books);
        }
        return all;
    }

    int getBookCount() {
        // Builds the whole list just to count it; 3 shelf books and a folder of 2 give 5, and the
        // folder itself is not counted.
        return getAllBooks().size();
    }

    /** Reads the books of a folder, in their order in the folder. */
    CopyOnWriteArrayList<BookItem2> queryFolderBooks(String folderName) {
        CopyOnWriteArrayList<BookItem2> books = new CopyOnWriteArrayList<BookItem2>();
        Cursor cursor = null;
        try {
            cursor = DBAdapter.getInstance().queryShelfItemBooks(folderName, null, null);
            if (cursor != null) {
                BookShelfCursorWrapper wrapper = new BookShelfCursorWrapper(cursor);
                for (BookItem2 book : wrapper.loadBooks(0, cursor.getCount())) {
                    // Every book gets the folder name as its version, matching what load() gives
                    // shelf books from their title.
                    book.version = folderName;
                    books.add(book);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return books;
    }

    /**
     * Puts the local books in the order and folders of the given entries (a restored backup).
     * A book is matched by its local id, else by its book id; books that are not on this
     * phone's shelf are passed over.
     */
    synchronized void replaceShelfEntries(List<ShelfEntry> entries) {
        if (entries == null) {
            return;
        }
        // The cached lists are not changed here; the new order shows in them only after the next
        // load().
        DBAdapter db = DBAdapter.getInstance();
        // Comes from the last load(); before any load() it is empty and every book is passed over.
        List<BookItem2> local = getAllBooks();
        // Counts only entries that are written, so skipped ones leave no gap: a matched book, a
        // folder and an unknown book get 0, 1 and nothing.
        int order = 0;
        for (ShelfEntry entry : entries) {
            if (entry == null || entry.itemInfo == null) {
                continue;
            }
            if (entry.itemInfo.type == 2) {
                String folder = entry.itemInfo.title;
                if (folder == null) {
                    continue;
                }
                db.deleteShelfItemFolder(folder);
                // A folder is written and takes an order slot even when none of its books match.
                db.insertShelfItemFolder(folder, order);
                // Only matched books take a folder position, so positions run 0, 1, 2 without
                // gaps; they are written as type 3, which the shelf query leaves out.
                int inFolder = 0;
                if (entry.folderBooks != null) {
                    for (BookItem2 book : entry.folderBooks) {
                        long id = localId(book, local);
                        if (id > 0) {
                            db.updateBookClass(id, folder);
                            db.updateShelfItemAll(id, folder, inFolder++, -1, 3);
                        }
                    }
                }
            } else {
                long id = localId(entry.book, local);
                if (id <= 0) {
                    continue;
                }
                db.updateBookClass(id, SHELF_CLASS);
                // A shelf book is written as type 1 with the running order and -1 in the slot
                // where folder books get their position.
                db.updateShelfItemAll(id, SHELF_CLASS, -1, order, 1);
            }
            order++;
        }
    }

    /**
     * Two passes, so a fileSize match anywhere beats a bookId match; a zero on the backup side
     * never matches. A backup book with fileSize 0 and bookId 42 skips the first pass and returns
     * the fileSize of the local book with bookId 42. The result is a local fileSize or -1, and
     * callers accept only values above 0.
     */
    private static long localId(BookItem2 book, List<BookItem2> local) {
        if (book == null) {
            return -1;
        }
        for (BookItem2 item : local) {
            if (book.fileSize != 0 && item.fileSize == book.fileSize) {
                return item.fileSize;
            }
        }
        for (BookItem2 item : local) {
            if (book.bookId != 0 && item.bookId == book.bookId) {
                return item.fileSize;
            }
        }
        return -1;
    }
}
