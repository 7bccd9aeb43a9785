/*
 * Saves where the reader left off when the external office viewer reports that a document has
 * closed. The broadcast is accepted only when its ThirdPackage extra equals this app's package,
 * which is the value OfficeManager.openFile hands to the viewer. The receiver then maps the
 * reported path to a local one, loads or builds the BookItem, converts the view extras back into
 * the units the book stores, and updates the database record. Message 10010 is posted through APP
 * in every case that gets this far, whether or not a record was written.
 */
package com.torbedor.iReader.office;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StorageUtil;

public class OfficeCloseReceiver extends BroadcastReceiver
{
    public OfficeCloseReceiver()
    {
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        DBAdapter db = DBAdapter.getInstance();
        if (!db.isOpen())
        {
            return;
        }

        String ThirdPackage = intent.getStringExtra("ThirdPackage");
        // A missing extra or a different package means this app did not request the broadcast, so
        // it is ignored.
        if (ThirdPackage == null || !ThirdPackage.equals(context.getPackageName()))
        {
            return;
        }

        String filePath = intent.getStringExtra("CloseFile");
        // A reported path such as /root_dir/books/a.doc becomes getStorageDir() followed by
        // books/a.doc, so it matches the path the book was stored under.
        if (!TextUtils.isEmpty(filePath) && filePath.startsWith("/root_dir/")) {
            filePath = filePath.replaceFirst("/root_dir/", StorageUtil.getStorageDir());
        }
        BookItem book = db.queryBook(filePath);
        if (book == null)
        {
            book = new BookItem(filePath);
            int type = FileItem.getBookType(FILE.getExt(filePath));
            book.mType = type;
            book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
        }

        float progress = intent.getFloatExtra("ViewProgress", 0f);
        float zoomScale = intent.getFloatExtra("ViewScale", 1f);
        int scrollX = intent.getIntExtra("ViewScrollX", 0);
        int scrollY = intent.getIntExtra("ViewScrollY", 0);

        // This undoes WpsOpener's scaling. ViewProgress 40 becomes 0.4, and ViewScale 1.5 becomes
        // mReadZoom 150, which are the units OfficeManager passes back to setProgress and
        // setZoomScale.
        book.mReadPercent = (progress / 100f);
        book.mReadZoom = (int)(zoomScale * 100);
        book.mReadOffsetX = (float)scrollX;
        book.mReadOffsetY = (float)scrollY;
        book.mReadTime = System.currentTimeMillis();

        // A book whose mID is -1 is not written, so its freshly filled fields are discarded.
        if (book.mID != -1)
        {
            db.updateBook(book);
        }
        Message msg = new Message();
        msg.what = 10010;
        APP.sendMessage(msg);
    }
}
