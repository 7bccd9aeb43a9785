/*
 * Defines the base type for an open book. The constructor loads the book's database row for the
 * file, or inserts a new one, and `createBook` picks a subclass by file extension. After
 * `setLayoutCore` injects a `LayoutCore`, paging, positions, chapters and highlights are passed
 * through to it. Getters fall back to defaults while no layout is set, but the navigation methods
 * call it directly, so `setLayoutCore` must come first. Static helpers remove a book's row,
 * bookmarks, highlights and cached files from disk.
 */
package com.torbedor.iReader.read.Book;

import android.database.Cursor;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import server.LayoutConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseBook {

    // Book type start
    public static final int KIND_NONE = 0;
    public static final int KIND_TEXT = 1;
    public static final int KIND_BOOK = 2;
    public static final int KIND_CARTOON = 3;
    public static final int KIND_EPUB = 4;
    public static final int KIND_UMD = 5;
    public static final int KIND_CHM = 6;
    public static final int KIND_OPUB = 7;
    public static final int KIND_MOBI = 8;
    public static final int KIND_SERIALIZED = 9;
    public static final int KIND_MAGAZINE = 10;

    public static final int FORMAT_TXT_CODE = 0x50E3;
    public static final int FORMAT_EBK3_CODE = 0x50E0;
    public static final int FORMAT_ZYEPUB_CODE = 0x50E2;//zyepub
    public static final int FORMAT_EPUB_CODE = 0x50E4;

    // Book type end
    // Book state

    protected static final int STATE_CLOSED = 0;
    protected static final int STATE_LOADING = 1;
    protected static final int STATE_OPEN = 2;
    protected static final int STATE_ERROR = 3;

    /** 处理成功 */
    public static final int RESULT_OK = 0;
    /** 文件不存在 */
    public static final int ERROR_BOOK_NOT_FOUND = 405;
    /** 文件加密，不能使用 */
    public static final int ERROR_BOOK_LOCKED = 406;
    /** 文件损坏 */
    public static final int ERROR_BOOK_DAMAGED = 407;
    /** 文件类型不支持 */
    public static final int ERROR_UNSUPPORTED = 408;


    /**
     * Never null after construction: the constructor either finds the row for the file or creates
     * and inserts one.
     */
    protected BookItem mBookItem;
    protected int mReadState = STATE_LOADING;
    protected LayoutConfig mLayoutConfig;
    protected List<ChapterItem> mChapters;

    /**
     * True only when the constructor found no database row for the file and inserted one.
     */
    protected boolean mIsNewBook; // 新书
    /**
     * Filled from the file's `Book_Property` for init types 24 and 5. `isSpecialLayout` reads it
     * for book types 5 and 24.
     */
    protected boolean mIsFineBook;
    protected boolean mIsDirty; // 排版更新标志

    /**
     * Null until `setLayoutCore`. Getters return defaults ("", 0, null) without it, but the paging
     * and goto methods dereference it directly.
     */
    protected LayoutCore mLayoutCore;
    /**
     * While null, `isZyEpubTrail` gives false and `getLayoutType` gives 0, which makes
     * `isVerticalLayout` defer to `isSpecialLayout`.
     */
    protected Book_Property mBookProperty;
    /**
     * Seeded from the row's `mReadPosition` in the constructor. `setLastReadPosition` replaces it.
     */
    protected String mLastReadPosition;
    protected String mLocationTag;

    protected WeakReference<IdeaManager> mIdeaCallbackRef;

    protected BaseBook(String file) {
        super();

        // 数据库本子信息
        mBookItem = DBAdapter.getInstance().queryBook(file);
        // The init type is derived from the file path and drives both property lookups below.
        int initBookType = FileItem.getInitBookType(file);
        // New-row path. `getBookType()` is a subclass override called during base construction, so
        // it must not rely on subclass fields, which are not yet initialised. `mBookSrc` 4 marks a
        // local book, and `mID` takes whatever `insertBook` returns.
        if (mBookItem == null) { // 新本子
            mIsNewBook = true;
            mBookItem = new BookItem(file);
            mBookItem.mType = getBookType();
            mBookItem.mBookSrc = 4;
            mBookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            mBookItem.mID = DBAdapter.getInstance().insertBook(mBookItem);
            // Only for a newly inserted row of init type 10 or 9, the book id is read from the
            // file's own property. A missing property leaves it unset.
            if (initBookType == 10 || initBookType == 9) {
                Book_Property book_property = LayoutCore.getFileBookProperty(file);
                if (book_property != null) {
                    mBookItem.mBookID = book_property.getBookId();
                }
            }
        }

        // Unlike the block above, this runs for existing rows too, so init types 24 and 5 refresh
        // their resource id, name and type from the file on every construction.
        if (initBookType == 24 || initBookType == 5) {
            Book_Property book_property = LayoutCore.getFileBookProperty(file);
            if (book_property != null) {
                mBookItem.mResourceId = book_property.getBookMagazineId();
                mBookItem.mResourceName = book_property.getBookMagazineName();
                mBookItem.mResourceType = book_property.getZYBookType();
                mIsFineBook = book_property.isFineBookNotFromEbk;
                if (mLayoutCore != null) {
                    mLayoutCore.setFineBook(book_property.isFineBookNotFromEbk);
                }
            }
        }

        // Snapshot of the stored position, taken after the row is known to exist.
        mLastReadPosition = mBookItem.mReadPosition;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }


    /**
     * 新建线程打开本子
     */
    public void openBookAsync() {
        // Does nothing without a layout or when the layout already holds the book open. The result
        // code of `openBook` is discarded on the worker thread.
        if (mLayoutCore == null || mLayoutCore.isBookOpened()) {
            return;
        }

        new Thread(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                openBook();
            }
        }).start();

    }

    public void setIdeaCallbackRef(WeakReference<IdeaManager> ref) {
        mIdeaCallbackRef = ref;
    }

    /**
     * Opens the stored file path through the layout with a null second argument and returns the
     * layout's result code.
     */
    protected int openBook() {
        return mLayoutCore.openBook(mBookItem.mFile, null);
    }

    /**
     * 工厂方法
     */
    public static BaseBook createBook(String fileSrc) {
        // Returns null for a null path or a file that does not exist. Otherwise it matches the
        // extension exactly. For example, "x.mobi" gives a `LocalBook`, and an unmatched extension
        // such as "x.doc" falls through to `FeatureBook`, the same class used for "txt".
        if (fileSrc == null) {
            return null;
        }

        // 文件检查
        if (!FILE.isExist(fileSrc)) {
            return null;
        }

        // 创建本子对象
        String ext = FILE.getExt(fileSrc);

        if ("ebk3".equals(ext)) {
            return new Ebk3Book(fileSrc);
        }
        if ("txt".equals(ext)) {
            return new FeatureBook(fileSrc);
        }
        if ("epub".equals(ext)) {
            return new EpubBook(fileSrc);
        }
        if ("ebk2".equals(ext)) {
            return new BasicBook(fileSrc);
        }
        if ("umd".equals(ext)) {
            return new SimpleBook(fileSrc);
        }
        if ("chm".equals(ext)) {
            return new ChmBook(fileSrc);
        }
        if ("opub".equals(ext)) {
            return new OtherBook(fileSrc);
        }
        if ("mobi".equals(ext)) {
            return new LocalBook(fileSrc);// mobi电子书
        }
        if ("zyepub".equals(ext)) {
            return new SerializedEpubBook(fileSrc);
        }
        return new FeatureBook(fileSrc);
    }

    /**
     * Always passes true, so the book's own row is deleted along with its files.
     */
    public static boolean deleteBook2(BookItem item) {
        return deleteBookAndFiles(item, true);
    }

    /**
     * 删除书籍需要删除书籍pathkey为文件名（含后缀）的缓存chapbuf、textcache笔记、书签等书籍附带文件
     */
    public static boolean deleteBookAndFiles(BookItem item, boolean rebuildTable) {
        // With `rebuildTable` false, the book row survives, but its bookmarks, highlights and
        // files are still removed.
        if (item == null) {
            return false;
        }

        long bookId = item.mID;
        String file = item.mFile;//文件全名
        // 删除数据库记录
        if (rebuildTable) {
            DBAdapter.getInstance().deleteBook(bookId);
        }
        // 删除书签 划线
        DBAdapter.getInstance().deleteBookMark(bookId);
        DBAdapter.getInstance().deleteHighLight(bookId);


        // Type 24 books live in a directory named by `mBookID`. The id is recovered from the path
        // first, pending chapter-pack tasks for it are cancelled, and then the whole directory
        // goes.
        if (item.mType == 24) {
            parseSerializedEpubId(item);
            SerializedEpubHelper.cancelChapPackTasks(item.mBookID);
            FILE.deleteDirectorySafe(new File(PATH.getSerializedEpubBookDir(item.mBookID))); // 删除book 根目录
        } else {
            // Other types delete the book file itself. The chapter cache, keyed by `mBookID`, is
            // cleared later on the thread pool.
            FILE.deleteFileSafe(file); // 删除原始文件
            // 删除sd卡中的chap缓存(放子线程)
            ThreadPool.execute(new Runnable() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void run() {
                    FILE.clearChapCache(item.mBookID); // 删除sd卡chap缓存
                }
            });
        }

        // 删除书籍包含chaplist在内的其他附属文件
        FILE.deleteFileSafe(PATH.getBookCachePathNamePostfix(file)); // 删除sd卡中的text缓存
        FILE.deleteFileSafe(PATH.getCoverPathName(file)); // 删除sd卡中的封面图片缓存

        FILE.deleteFileSafe(PATH.getChapListPathName_New(item.mBookID));

        // 删除漫画
        if (CartoonUtils.isDownloadedState(item.mDownTotalSize)) { // 已经下载
            new Thread(new Runnable() { // 删除本地缓存
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void run() {
                    FILE.deleteDirectorySafe(new File((PATH.getCartoonDir(String.valueOf(item.mBookID)))));
                }
            }).start();
        }
        // True for any non-null item. The results of the individual deletes and of the background
        // tasks are not checked.
        return true;
    }


    public static void parseSerializedEpubId(BookItem item) {

        if (item.mType != 24) {
            return;
        }

        // Only fills in `mBookID` when it is 0 and the file lies under the serialized-epub root.
        // The id is taken from the name of the file's parent directory.
        if (item.mBookID == 0 && !StringUtil.isEmpty(item.mFile) && item.mFile.startsWith(PATH.getSerializedEpubRootDir())) {
            // 从文件所在目录名解析 item.mBookID
            try {
                // Example: for a path like `root/12345/book.zyepub`, `end` is the last separator,
                // `star` is the one before it, and the substring is "12345", so `mBookID` becomes
                // 12345. A non-numeric directory name throws, which is caught and logged, and
                // `mBookID` stays 0.
                int end = item.mFile.lastIndexOf(File.separator);
                int star = item.mFile.lastIndexOf(File.separator, end - 1);
                String substring = item.mFile.substring(star + 1, end);
                item.mBookID = Integer.parseInt(substring);
            } catch (Exception e) {
                LOG.e(e);
            }
        }

    }


    /**
     * Reads the property straight from the file, independent of any book instance or layout.
     */
    public static Book_Property getBookProperty(String filePath) {
        return LayoutCore.getFileBookProperty(filePath);
    }

    // 工厂方法结束
    public boolean isFineBook() {
        return mIsFineBook;
    }

    /**
     * False while `mBookProperty` is null.
     */
    public boolean isZyEpubTrail() {
        return mBookProperty != null ? mBookProperty.isZYEpubTrail() : false;
    }

    /**
     * Null when no layout is set. Otherwise the layout resolves the position string to a chapter
     * name.
     */
    public String getChapterName(String position) {
        if (mLayoutCore == null) {
            return null;
        }
        return mLayoutCore.getChapterNameByPosition(position);
    }

    // 设置layout的引用
    public void setLayoutCore(LayoutCore mLayoutCore) {
        this.mLayoutCore = mLayoutCore;
    }

    public abstract int getBookType();

    /**
     * 更新 layout model
     */
    public void onLayoutRefresh(int model) {
    }

    /**
     * 获取上次退出时的位置信息
     */
    public String getLastReadPosition() {
        return mLastReadPosition;
    }

    /**
     * 清除本子状态
     */
    public void onClose() {
    }

    /**
     * 获取某组位置信息
     */
    public abstract long getChapterOffset(String filter, int pageId);

    /**
     * 获得当前位置信息
     */
    public String getPosition() {
        // Empty string when no layout is set.
        if (mLayoutCore == null) {
            return "";
        }
        return mLayoutCore.getPosition();
    }

    /**
     * 获取当前章节Index
     */
    public int getCurrentChapterIndex() {
        // 0 when no layout is set, which is indistinguishable from the first chapter.
        if (mLayoutCore == null) {
            return 0;
        }
        return mLayoutCore.getChapIndexCur();
    }

    /**
     * 获取目录Index，小于0时取0
     */

    public int normalizeChapterIndex(int index) {
        // Only when the layout's book info has type 5 or 24 is the index mapped through the
        // catalog, and a negative result is clamped to 0. For example, a mapping of -1 becomes 0.
        // Other types, or missing book info, return the index unchanged, even if it is negative.
        if (mLayoutCore == null) {
            return 0;
        }
        if (mLayoutCore.getBookInfo() != null && (mLayoutCore.getBookInfo().mBookType == 5 || mLayoutCore.getBookInfo().mBookType == 24)) {
            index = mLayoutCore.getChapterCatalogIndex(index);
            if (index < 0) {
                index = 0;
            }
        }

        return index;
    }


    /**
     * 获取用于展示的目录ID
     */
    public int getCatalogIndex(int index) {
        // Same catalog mapping as `normalizeChapterIndex`, but without the clamp, so a type 5 or
        // 24 book can yield a negative index.
        if (mLayoutCore == null) {
            return 0;
        }
        if (mLayoutCore.getBookInfo() != null && (mLayoutCore.getBookInfo().mBookType == 5 || mLayoutCore.getBookInfo().mBookType == 24)) {
            index = mLayoutCore.getChapterCatalogIndex(index);
            return index;
        }
        return index;
    }

    /**
     * 设置上次退出时的位置信息
     */
    public void setLastReadPosition(String pos) {
        mLastReadPosition = pos;
    }

    /**
     * 设置位置信息
     *
     * @param locTag
     */
    public void setLocationTag(String locTag) {
        mLocationTag = locTag;
    }

    public void setDirty(boolean refresh) {
        mIsDirty = refresh;
    }

    /**
     * 获取位置信息
     */
    public String getLocationTag() {
        return mLocationTag;
    }

    /**
     * 获取章节信息
     */
    public abstract ArrayList<ChapterItem> getChapters(boolean create);

    /**
     * 获取书签信息
     */
    public abstract ArrayList<BookMark> getBookmarks();

    /**
     * 获取划线信息
     */
    public abstract ArrayList<BookHighLight> getHighlights();

    public abstract void addHighlight(BookHighLight highlight, int type);

    /**
     * Copies each stored highlight row into the layout. Without a layout, nothing is queried. The
     * "remark" column holds the highlight type string that `BookHighLight.getType` converts.
     */
    public void loadHighlights() {
        if (mLayoutCore != null) {
            Cursor cursor = DBAdapter.getInstance().queryHighLights(mBookItem.mID);
            if (cursor == null) {
                return;
            }
            try {
                // If a row fails partway through, the highlights already added stay in the layout,
                // the error is logged, and the cursor is still closed in `finally`.
                while (cursor.moveToNext()) {
                    // 获取划线id
                    long id = cursor.getLong(cursor.getColumnIndex("id"));
                    // 获取划线起始位置
                    String startPos = cursor.getString(cursor.getColumnIndex("positionstart"));
                    // 获取划线结束位置
                    String endPos = cursor.getString(cursor.getColumnIndex("positionend"));
                    // 获取划线类型
                    int lineColor = BookHighLight.getType(cursor.getString(cursor.getColumnIndex("remark")));
                    mLayoutCore.addHighlightItem(id, lineColor, startPos, endPos);
                }
            } catch (Exception ex) {
                LOG.e(ex);
            } finally {
                Util.close(cursor);
            }
        }
    }

    /**
     * 获取笔记信息
     */
    public abstract ArrayList<LocalIdeaBean> getIdeas();

    public abstract void addIdea(LocalIdeaBean idea);

    public abstract void updateIdea(LocalIdeaBean idea, String summary);

    public abstract String getPageText(String position);

    /**
     * 选区设置
     */
    public abstract void setSelectionRange(Object anchorPoint, float offsetX, float offsetY);


    /* ****************************** INFO ********************************** */

    /**
     * 是否已打开
     */
    public final boolean isBookOpened() {
        // False both before `setLayoutCore` and while the layout has not opened the book.
        return mLayoutCore != null && mLayoutCore.isBookOpened();
    }

    public boolean isBookLoading() {
        return false;
    }

    /**
     * True once the layout no longer holds the book open (closed, or not opened yet), so late
     * results for it are dropped.
     */
    public boolean isClosed() {
        return !isBookOpened();
    }

    /**
     * Writes the book item back to its row, e.g. after the book got its id. With moveToFront the
     * book also goes to the front of the shelf order.
     */
    public void syncBookInfo(boolean moveToFront) {
        DBAdapter.getInstance().updateBook(mBookItem);
        if (moveToFront) {
            DBAdapter.getInstance().pushBookToFirstOrder(mBookItem.mID);
        }
    }

    /**
     * EPUB books (types 5 and 24) name their own fonts, so after pagination the reader checks
     * which of them are missing.
     */
    public boolean needCheckFonts() {
        return getBookType() == 5 || getBookType() == 24;
    }

    public abstract boolean isLayoutReady();

    public final boolean isNewBook() {
        return mIsNewBook;
    }

    public final BookItem getBookItem() {
        return mBookItem;
    }

    public abstract String getFilePath();

    public abstract boolean isCached();

    public abstract boolean canZoom();

    public abstract boolean isPaginated();

    public abstract boolean hasOutline();

    public abstract boolean isTrial();

    public abstract boolean isEncrypted();

    public abstract boolean isSelectionMode();

    public abstract boolean hasSelection();

    public abstract boolean addBookmark(BookMark mark);

    public abstract boolean addBookmarkAt(String position, float x, float y);


    public abstract boolean removeBookmarkAt(String position, float x, float y);

    public abstract int getPageCount();

    public abstract int getTotalPages();

    public abstract LayoutConfig getLayoutConfig();

    public abstract void reload();

    public abstract void release();

    public final int getReadState() {
        return mReadState;
    }

    public abstract Positon parsePosition(String position);

    public int getFirstPageIndex() {
        return 0;
    }

    public int getCurrentPageIndex() {
        return 0;
    }

    /**
     * 0 when there is no property. Only 2 and 1 have fixed meanings in `isVerticalLayout`.
     */
    public int getLayoutType() {
        return mBookProperty == null ? 0 : mBookProperty.getLayoutType();
    }

    /**
     * Layout type 2 forces vertical and 1 forces horizontal. Anything else is vertical only for a
     * special-layout book when the reader config has vertical layout on. For example, with no
     * property a type 1 book follows `mIsVLayout`, while a type 3 book is always horizontal.
     */
    public boolean isVerticalLayout() {
        if (getLayoutType() == 2) {
            return true;
        }
        if (getLayoutType() == 1) {
            return false;
        }
        return isSpecialLayout() && ConfigMgr.getInstance().getReadConfig().mIsVLayout;
    }


    public abstract boolean addBookmarks(ArrayList<BookMark> marks);


    /**
     * Types 5 and 24 count as special only when they are not fine books. Types not listed here
     * return false.
     */
    public boolean isSpecialLayout() {
        switch (getBookType()) {
            case 1:
            case 2:
            case 8:
            case 9:
            case 10:
            case 25:
                return true;
            case 5:
                return !isFineBook();
            case 24:
                return !isFineBook();
            default:
                return false;
        }
    }

    /**
     * These four always return true whatever the layout does, and need `setLayoutCore` to have
     * been called first.
     */
    public boolean prevPage(int skipType, int hasSelection) {
        mLayoutCore.onPrevPage(skipType, hasSelection);
        return true;
    }

    public boolean nextPage(int skipType, int hasSelection) {
        mLayoutCore.onNextPage(skipType, hasSelection);
        return true;
    }

    public boolean nextChapter() {
        mLayoutCore.onNextChap();
        return true;
    }

    public boolean prevChapter() {
        mLayoutCore.onPrevChap();
        return true;
    }

    /**
     * Null or empty positions are rejected before they reach the layout. Otherwise the layout's
     * own result is returned.
     */
    public boolean gotoPosition(String position) {
        if (StringUtil.isEmptyNull(position)) {
            return false;
        }

        return mLayoutCore.onGotoPosition(position);
    }

    public boolean gotoPercent(float percent) {
        // Both ends are inclusive: 0 and 1.0 pass, while -0.01 and 1.01 return false without
        // touching the layout.
        if (percent < 0 || percent > 1) {
            return false;
        }

        return mLayoutCore.onGotoPercent(percent);
    }

    public boolean gotoPage(int pageIndex) {
        // Only negative indexes are rejected here. Any upper bound is left to the layout.
        if (pageIndex < 0) {
            return false;
        }

        return mLayoutCore.onGotoPage(pageIndex);
    }

    /**
     * Both chapter checks call the layout directly, with no null guard.
     */
    public boolean hasNextChapter() {
        return mLayoutCore.hasNextChap();
    }

    public boolean hasPrevChapter() {
        return mLayoutCore.hasPrevChap();
    }

    public abstract void setReadOffset(float offsetX, float offsetY);
}
