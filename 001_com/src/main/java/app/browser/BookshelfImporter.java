/*
 * Turns a scanned file into a bookshelf database entry by reading the book properties embedded in
 * the file through LayoutCore and branching on the file's view-mode number to decide how the
 * BookItem is filled and where its cover comes from. importBook takes a FileItem and
 * importIndexedBook takes a FileIndexItem, and both run the same steps in order: read the
 * properties, build the item for its mode, apply shared defaults, then insert it through the
 * DBAdapter held in dbAdapter. The mode-12 branch registers the file with PDFBooksAdapter instead
 * and builds no BookItem. A ZYBookType of 2 in mode 5 hands the file to CartoonUtils and returns
 * early. Exceptions raised inside either method are logged and turned into the boolean result.
 */
package app.browser;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.PDFBooksAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.handwrite.engine.NoteEngine;
import com.torbedor.iReader.handwrite.engine.NoteInfo;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.Book_PDF;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;

import java.io.File;

/**
 * 文件导入书架
 */
public final class BookshelfImporter {
    /**
     * Singleton obtained once in the constructor; both import methods write their rows through it.
     */
    private DBAdapter dbAdapter;

    public BookshelfImporter() {
        dbAdapter = DBAdapter.getInstance();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Returns true when the file was stored, registered as a PDF or handed to CartoonUtils.
     * isLocal chooses between a plain insert and an insert under a folder-named class, and it is
     * also passed to the PDF store.
     */
    public boolean importBook(FileItem fileItem, boolean isImportAllFile, boolean isLocal) {
        // The && binds before the ||, so an unselected item is still imported when isImportAllFile
        // is true; only a null item, or an unselected one without import-all, returns false at
        // once.
        if (fileItem == null || !fileItem.mSelected && !isImportAllFile) {
            return false;
        }
        boolean result = false;
        try {
            String path = fileItem.getFullPath();
            // The cover path is computed from the book path alone, so importing the same file
            // again targets the same cover file.
            String coverPath = PATH.getCoverPathName(path);

            // This can be null; every branch checks it before reading author, id or type, and
            // otherwise leaves the BookItem defaults in place.
            Book_Property bookProperty = LayoutCore.getFileBookProperty(path);
            BookItem item = null;
            // The view-mode number selects the branch below and is later stored as the item's
            // type.
            int fileViewType = fileItem.getViewMode();
            switch (fileViewType) {
                case 2:
                    item = new BookItem(path);
                    if (bookProperty != null) {
                        item.mAuthor = bookProperty.getBookAuthor();
                        item.mBookID = bookProperty.getBookId();
                    }
                    // A cover is extracted only when the properties gave no book id (0) and no
                    // cover file exists yet. The core writes into a temporary file in the cover
                    // directory named after the path's hashCode, BitmapUtil2 rewrites it to
                    // coverPath, and the temporary file is then removed.
                    if (item.mBookID == 0 && !(new File(coverPath).exists())) {
                        String tempCover = PATH.getCoverDir() + item.mFile.hashCode();
                        boolean extractCoverResult = core.extractCover(item.mFile, tempCover);
                        if (extractCoverResult) {
                            try {
                                BitmapUtil2.saveBitmap(tempCover, coverPath);

                                FILE.delete(tempCover);
                            } catch (Exception e) {

                                // A failed conversion is only logged; mCoverPath is still set
                                // below whether or not a file was written there.
                                LOG.E("log", e.getMessage());
                            }
                        }
                    }
                    item.mCoverPath = coverPath;

                    break;


                case 24:
                    item = new BookItem(path);
                    int ttypeThaodoo = -1;
                    if (bookProperty != null) {
                        item.mAuthor = bookProperty.getBookAuthor();
                        item.mBookID = bookProperty.getBookId();
                        item.mName = bookProperty.getBookName();
                        ttypeThaodoo = bookProperty.getZYBookType();
                    }
                    // This uses the same cover rule as mode 2, but the name also comes from the
                    // properties, and a ZYBookType of 2 suppresses extraction. ttypeThaodoo stays
                    // -1 when there are no properties, which allows extraction.
                    if (item.mBookID == 0 && !(new File(coverPath).exists()) && ttypeThaodoo != 2) {
                        String tempCover = PATH.getCoverDir() + item.mFile.hashCode();
                        boolean extractCoverResult = core.extractCover(item.mFile, tempCover);
                        if (extractCoverResult) {
                            try {
                                BitmapUtil2.saveBitmap(tempCover, coverPath);

                                FILE.delete(tempCover);
                            } catch (Exception e) {

                                LOG.E("log", e.getMessage());
                            }
                        }
                    }
                    item.mCoverPath = coverPath;
                    break;

                case 12:
                    // Mode 12 builds no BookItem: the file is added to PDFBooksAdapter's store
                    // only if its identity is not yet recorded. result becomes true either way, so
                    // a repeat import still reports success while item stays null and the shared
                    // insert below is skipped.
                    if (!PDFBooksAdapter.getInstance().isFileIdentityExist(path)) {
                        // pdf导入书架
                        Book_PDF pdfBook = PDFBooksAdapter.getInstance().addBookToLocalBookStore(path, isLocal);
                        pdfBook.toBookItem().mCoverPath = pdfBook.getCoverPath();
                    }
                    result = true;

                    break;
                case 5:
                    item = new BookItem(path);
                    int ttype = -1;
                    if (bookProperty != null) {
                        item.mAuthor = bookProperty.getBookAuthor();
                        item.mBookID = bookProperty.getBookId();
                        item.mName = bookProperty.getBookName();
                        ttype = bookProperty.getZYBookType();
                        // ZYBookType 1 copies the magazine id and name into the resource fields.
                        // Type 2 passes the file to CartoonUtils.moveBookFile, keyed by the book
                        // id and paint id, and returns true at once, so no cover, defaults or
                        // database insert follow.
                        switch (ttype) {
                            case 1:
                                item.mResourceType = ttype;
                                item.mResourceId = bookProperty.getBookMagazineId();
                                item.mResourceName = bookProperty.getBookMagazineName();
                                break;
                            case 2:
                                int paintId = bookProperty.getCartoonPaintId();
                                CartoonUtils.moveBookFile(path, String.valueOf(item.mBookID),
                                        paintId, 1, 4);
                                return true;
                            default:
                                break;
                        }
                    }

                    // ttype is still -1 here when the file had no properties, so extraction then
                    // depends only on the id and cover checks.
                    if (item.mBookID == 0 && !(new File(coverPath).exists()) && ttype != 2) {
                        String tempCover = PATH.getCoverDir() + item.mFile.hashCode();
                        boolean extractCoverResult = core.extractCover(item.mFile, tempCover);
                        if (extractCoverResult) {
                            try {
                                BitmapUtil2.saveBitmap(tempCover, coverPath);

                                FILE.delete(tempCover);
                            } catch (Exception e) {

                                LOG.E("log", e.getMessage());
                            }
                        }
                    }
                    item.mCoverPath = coverPath;
                    break;

                case 8:
                case 9:
                case 10:
                    item = new BookItem(path);
                    if (bookProperty != null) {
                        item.mAuthor = bookProperty.getBookAuthor();
                        item.mBookID = bookProperty.getBookId();
                    }
                    // Modes 8, 9 and 10 do no extraction: if a cover exists at the path given by
                    // PATH.getCoverPathByOld, it is renamed to coverPath, and the rename result is
                    // ignored.
                    File oldCover = new File(PATH.getCoverPathByOld(path));
                    if (oldCover.exists()) {
                        oldCover.renameTo(new File(coverPath));
                    }
                    item.mCoverPath = coverPath;
                    break;

                case 29:
                    item = new BookItem(path);
                    // Mode 29 ignores bookProperty's fields. When NoteEngine loads note info, the
                    // book id is forced to 0, the title goes into mISBN and the note id into
                    // mAuthor.
                    NoteInfo noteInfo = NoteEngine.loadNoteInfo(path);
                    if (noteInfo != null) {
                        item.mBookID = 0;
                        item.mISBN = noteInfo.title;
                        item.mAuthor = noteInfo.noteId;
                    }
                    break;

                default:
                    // Any other mode only takes the author and id from the properties and gets no
                    // cover path.
                    item = new BookItem(path);
                    if (bookProperty != null) {
                        item.mAuthor = bookProperty.getBookAuthor();
                        item.mBookID = bookProperty.getBookId();
                    }
                    break;
            }
            // An item whose name is exactly "help" is never stored and leaves result false; item
            // is null only after the mode-12 branch.
            if (item != null && !item.mName.equals("help")) {
                // 图书内型默认一下
                item.mType = fileViewType;
                // These defaults overwrite whatever the branches left in mType and mClass. Every
                // stored import therefore carries its view mode as type, the source value 4, the
                // current time as read time, and the default shelf class unless the local-folder
                // rule below replaces it.
                item.mBookSrc = 4;
                item.mReadTime = System.currentTimeMillis();
                item.mClass = "书架"; // 手动导入的放到这里
                // For epub files the resource fields are refilled from the properties, overwriting
                // any resource values set inside the switch.
                if (bookProperty != null && fileItem.isEpub()) {
                    item.mResourceId = bookProperty.getBookMagazineId();
                    item.mResourceName = bookProperty.getBookMagazineName();
                    item.mResourceType = bookProperty.getZYBookType();

                }
                if(isLocal){
                    // Example: with storage dir "/storage/emulated/0", the file
                    // "/storage/emulated/0/Novels/a.txt" splits so that its parent folder name is
                    // "Novels", while the storage dir's last component is "0".
                    String[] strs = item.mFile.split("/");
                    String[] scanPath = StorageUtil.getStorageDir().split("/");
                    // The name falls back to "0" when the storage path splits into no parts, as
                    // "/" does.
                    String scanPathName = "0";
                    if(scanPath.length > 0) {
                        scanPathName = scanPath[scanPath.length - 1];
                    }
                    // A path with no slash, or a file whose parent folder name equals the storage
                    // dir's last component, gets a plain insert; "/storage/emulated/0/a.txt" has
                    // parent "0" and goes this way. Any folder elsewhere named "0" matches too.
                    if(strs.length < 2 || scanPathName.equals(strs[strs.length - 2])) {
                        dbAdapter.insertBook(item);
                    } else {
                        // Other files are filed under a class named after their parent folder,
                        // such as "Novels" in the example above, and inserted through
                        // localInsertBook with 3.
                        item.mClass = strs[strs.length - 2];
                        dbAdapter.localInsertBook(item,3);
                    }
                }else {
                    dbAdapter.insertBook(item);
                }
                result = true;
            }
            return result;
        } catch (Exception e) {
            // The returned result is as it stood when the exception was raised, which is false
            // unless the mode-12 branch had already set it.
            LOG.E("LOG", "LocalTryStream tryAnalyBook Error:" + e.getMessage());
            return result;
        }
    }

    /**
     * Runs the same import flow as importBook for a FileIndexItem, reading mSelect and mFilePath
     * directly. It differs only in the mode-29 branch and in the test that triggers the resource
     * refresh.
     */
    public boolean importIndexedBook(FileIndexItem fileItem, boolean importAllFile, boolean isLocal) {
        if (fileItem == null || !fileItem.mSelect && !importAllFile) {
            return false;
        }
        boolean result = false;
        try {
            String path = fileItem.mFilePath;
            String coverPath = PATH.getCoverPathName(path);

            Book_Property bookProperty = LayoutCore.getFileBookProperty(path);
            BookItem item = null;
            int fileViewType = fileItem.getViewMode();
            switch (fileViewType) {
                case 2:
                    item = new BookItem(path);
                    if (bookProperty != null) {
                        item.mAuthor = bookProperty.getBookAuthor();
                        item.mBookID = bookProperty.getBookId();
                    }
                    if (item.mBookID == 0 && !(new File(coverPath).exists())) {
                        String tempCover = PATH.getCoverDir() + item.mFile.hashCode();
                        boolean extractCoverResult = core.extractCover(item.mFile, tempCover);
                        if (extractCoverResult) {
                            try {
                                BitmapUtil2.saveBitmap(tempCover, coverPath);

                                FILE.delete(tempCover);
                            } catch (Exception e) {

                                LOG.E("log", e.getMessage());
                            }
                        }
                    }
                    item.mCoverPath = coverPath;

                    break;


                case 24:
                    int ttypeThaodoo = -1;
                    item = new BookItem(path);
                    if (bookProperty != null) {
                        item.mAuthor = bookProperty.getBookAuthor();
                        item.mBookID = bookProperty.getBookId();
                        item.mName = bookProperty.getBookName();
                        ttypeThaodoo = bookProperty.getZYBookType();
                    }

                    // This uses the same cover rule as in importBook: no id, no existing cover,
                    // and no ZYBookType of 2.
                    if (item.mBookID == 0 && !(new File(coverPath).exists()) && ttypeThaodoo != 2) {
                        String tempCover = PATH.getCoverDir() + item.mFile.hashCode();
                        boolean extractCoverResult = core.extractCover(item.mFile, tempCover);
                        if (extractCoverResult) {
                            try {
                                BitmapUtil2.saveBitmap(tempCover, coverPath);

                                FILE.delete(tempCover);
                            } catch (Exception e) {

                                LOG.E("log", e.getMessage());
                            }
                        }
                    }
                    item.mCoverPath = coverPath;
                    break;

                case 12:
                    if (!PDFBooksAdapter.getInstance().isFileIdentityExist(path)) {
                        // pdf导入书架
                        Book_PDF pdfBook = PDFBooksAdapter.getInstance().addBookToLocalBookStore(path, isLocal);
                        pdfBook.toBookItem().mCoverPath = pdfBook.getCoverPath();
                    }
                    result = true;

                    break;
                case 5:
                    item = new BookItem(path);
                    int ttype = -1;
                    if (bookProperty != null) {
                        item.mAuthor = bookProperty.getBookAuthor();
                        item.mBookID = bookProperty.getBookId();
                        item.mName = bookProperty.getBookName();
                        ttype = bookProperty.getZYBookType();
                        switch (ttype) {
                            case 1:
                                item.mResourceType = ttype;
                                item.mResourceId = bookProperty.getBookMagazineId();
                                item.mResourceName = bookProperty.getBookMagazineName();
                                break;
                            case 2:
                                int paintId = bookProperty.getCartoonPaintId();
                                CartoonUtils.moveBookFile(path, String.valueOf(item.mBookID),
                                        paintId, 1, 4);
                                // Like importBook, this returns before any database insert, so the
                                // cartoon file gets no bookshelf row here.
                                return true;
                            default:
                                break;
                        }
                    }

                    if (item.mBookID == 0 && !(new File(coverPath).exists()) && ttype != 2) {
                        String tempCover = PATH.getCoverDir() + item.mFile.hashCode();
                        boolean extractCoverResult = core.extractCover(item.mFile, tempCover);
                        if (extractCoverResult) {
                            try {
                                BitmapUtil2.saveBitmap(tempCover, coverPath);

                                FILE.delete(tempCover);
                            } catch (Exception e) {

                                LOG.E("log", e.getMessage());
                            }
                        }
                    }
                    item.mCoverPath = coverPath;
                    break;

                case 8:
                case 9:
                case 10:
                    item = new BookItem(path);
                    if (bookProperty != null) {
                        item.mAuthor = bookProperty.getBookAuthor();
                        item.mBookID = bookProperty.getBookId();
                    }
                    File oldCover = new File(PATH.getCoverPathByOld(path));
                    if (oldCover.exists()) {
                        oldCover.renameTo(new File(coverPath));
                    }
                    item.mCoverPath = coverPath;
                    break;

                // Unlike importBook, mode 29 does not load note info here, so the item keeps the
                // BookItem defaults apart from the shared fields set below.
                case 29:
                    item = new BookItem(path);
                    break;

                default:
                    item = new BookItem(path);
                    if (bookProperty != null) {
                        item.mAuthor = bookProperty.getBookAuthor();
                        item.mBookID = bookProperty.getBookId();
                    }
                    break;
            }
            if (item != null && !item.mName.equals("help")) {
                // 图书内型默认一下
                item.mType = fileViewType;
                item.mBookSrc = 4;
                item.mReadTime = System.currentTimeMillis();
                item.mClass = "书架"; // 手动导入的放到这里
                // The resource refresh applies when FileItem.getInitBookType reports 5 for the
                // path, in place of the isEpub test that importBook uses.
                if (bookProperty != null && FileItem.getInitBookType(fileItem.mFilePath) == 5) {
                    item.mResourceId = bookProperty.getBookMagazineId();
                    item.mResourceName = bookProperty.getBookMagazineName();
                    item.mResourceType = bookProperty.getZYBookType();

                }
                if(isLocal){
                    String[] strs = item.mFile.split("/");
                    String[] scanPath = StorageUtil.getStorageDir().split("/");
                    String scanPathName = "0";
                    if(scanPath.length > 0) {
                        scanPathName = scanPath[scanPath.length - 1];
                    }
                    if(strs.length < 2 || scanPathName.equals(strs[strs.length - 2])) {
                        dbAdapter.insertBook(item);
                    } else {
                        item.mClass = strs[strs.length - 2];
                        dbAdapter.localInsertBook(item,3);
                    }
                }else {
                    dbAdapter.insertBook(item);
                }
                result = true;
            }
            return result;
        } catch (Exception e) {
            LOG.E("LOG", "LocalTryStream tryAnalyBook Error:" + e.getMessage());
            return result;
        }
    }

}
