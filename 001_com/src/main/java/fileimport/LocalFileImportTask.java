/*
 * Adds the selected items of a file list to the bookshelf on a background thread. It posts 809
 * with a hint and imports each selected item through BookshelfImporter. It then posts 805 with the
 * number that succeeded and, if notifyOnFinish is set, also sends 3002 through APP. Items are
 * updated in place, so the caller's list shows which ones were imported.
 */
package fileimport;

import android.os.Handler;
import android.os.Message;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.LOG;

import app.browser.BookshelfImporter;

import java.util.ArrayList;

/**
 * read file task 异步导入
 */
public class LocalFileImportTask extends AbstractFileTask
{

    private boolean notifyOnFinish;

    /**
     * notifyOnFinish defaults to false, so only the 805 result is posted.
     */
    public LocalFileImportTask(ArrayList<FileItem> items, Handler handler)
    {
        super(handler);
        this.items = items;
        notifyOnFinish = false;
        // Always false; only references Predicate
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public LocalFileImportTask(ArrayList<FileItem> items, Handler handler, boolean notifyOnFinish)
    {
        super(handler);
        this.items = items;
        this.notifyOnFinish = notifyOnFinish;
        // Always false; only references Predicate
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    @SuppressWarnings("deprecation")
    public void run()
    {
       
        long start = System.currentTimeMillis();
        LOG.I("LOG", "---------Thread Local File Add 2 Shelf---------------");

        Message msg = handler.obtainMessage();
        msg.arg1 = 5;
        msg.obj = APP.getString(R.string.tip_add_book);
        msg.what = 809; 
        handler.sendMessage(msg);
        BookshelfImporter importer = new BookshelfImporter();
        int size;
        if ((this.items != null) && ((size = this.items.size()) > 0) )
        {
            // Cancellation is checked before each item, so an import already in progress finishes.
            // A null or empty list still posts 809 and then 805 with a count of 0.
            for (int i = 0; (i < size) && (!this.cancelled); i++)
            {
                FileItem fileItem = items.get(i);
                if (fileItem == null || fileItem.mSelected == false)
                {
                    continue;
                }
                if (importer.importBook(fileItem, false, false))
                {
                    // A successful import clears mSelected and sets mImport, so a later pass over
                    // the same list skips it. Failed items stay selected.
                    fileItem.mSelected = false;
                    fileItem.mImport = true;
                    count++;
                }
            }
        }
        long end = System.currentTimeMillis();
        LOG.I("LOG", "---------Thread Local File Add 2 Shelf-  end --" + (end - start));

        Message finishMessage = handler.obtainMessage();
        finishMessage.what = 805;
        // arg1 is the number of items imported; for example, 3 of 5 selected items succeeding
        // gives 3. This message is sent even after cancellation.
        finishMessage.arg1 = count;
        handler.sendMessage(finishMessage);
        if (notifyOnFinish)
        {
            Message appMessage = new Message();
            appMessage.what = 3002;
            appMessage.obj = 0;
            APP.sendMessage(appMessage);
        }
    }
}
