/*
 * Holds one process-wide opener and uses it to open a document in the external office viewer at
 * the reader's last saved position. setOpener must run first; until then openFile returns false.
 * openFile configures the shared opener and finds or creates the book's database record. It then
 * restores the book's progress, zoom and scroll, logs a bk event with the book id, source and
 * name, and returns whether the viewer was launched.
 */
package com.torbedor.iReader.office;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;

public class OfficeManager
{
    /**
     * After setOpener has run, this is always an OfficeOpenTracker wrapping the real opener.
     * Settings made on it persist from one open to the next.
     */
    private static OfficeOpener sOpener;
    private static final int WPS_MODE = 0;

    public OfficeManager()
    {
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Only mode 0 is supported. Any other mode yields null, and setOpener replaces a null opener
     * with a WpsOpener.
     */
    public static OfficeOpener createOpener(int mode, Context context)
    {
        if (mode == WPS_MODE)
        {
            return new WpsOpener(context);
        }

        return null;
    }

    public static void setOpener(OfficeOpener opener, Context context)
    {
        if (opener == null)
        {
            opener = new WpsOpener(context);
        }

        sOpener = new OfficeOpenTracker(opener);
    }

    public static OfficeOpener getOpener()
    {
        return sOpener;
    }

    public static boolean openFile(String filePath)
    {
        return openFile(filePath, 0);
    }

    public static boolean openFile(String filePath, int bookSrc)
    {
        if (sOpener == null || TextUtils.isEmpty(filePath))
        {
            return false;
        }

        // Mode 2 maps to ReadMode in WpsOpener.modeToString. Requesting the close broadcast and
        // naming this package is what makes OfficeCloseReceiver accept the viewer's report.
        sOpener.setOpenMode(2);
        sOpener.setSendCloseBroad(true);
        sOpener.setThirdPackage(APP.getPackageName());
        sOpener.setAutoJump(true);

        DBAdapter db = DBAdapter.getInstance();
        BookItem book = db.queryBook(filePath); // 查询阅读记录
        // A file opened for the first time gets a new record whose mID comes from insertBook, so
        // the close receiver can update it later.
        if (book == null)
        {
            book = new BookItem(filePath);
            int type = FileItem.getBookType(FILE.getExt(filePath));
            book.mBookSrc = bookSrc;
            book.mType = type;
            book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            book.mID = db.insertBook(book);
        }
        else
        {
            // Reopening a known book moves it to the front only when the shelf is sorted by time.
            if (BookSHUtil.isTimeSort())
            {
                db.pushBookToFirstOrder(book.mID);
            }
        }
        // mReadPercent is a fraction and mReadZoom a percentage (150 for 1.5x); the opener
        // rescales both.
        sOpener.setProgress(book.mReadPercent); // 当前进度
        sOpener.setZoomScale(book.mReadZoom); // 当前缩放
        sOpener.setScrollX((int)book.mReadOffsetX); // 当前显示的位置
        sOpener.setScrollY((int)book.mReadOffsetY); // 当前显示的位置

        // 行为
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("bid", String.valueOf(book.mBookID));
        params.put("src", String.valueOf(bookSrc));
        params.put("bookname", book.mName);
        BEvent.event("bk", params);

        return sOpener.openInWps(filePath);

    }
}
