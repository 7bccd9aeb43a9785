/*
 * Deletes the selected, importable files in a list on a background thread and removes each one's
 * bookshelf record. It posts 809 with a hint string when it begins, 810 after each successful
 * deletion, and 806 when it is done or has nothing to do. Deleted items are removed from the list
 * the caller passed in, so that list shrinks while the task runs.
 */
package fileimport;

import android.os.Handler;
import android.os.Message;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;

import app.browser.FileUtils;

import java.util.ArrayList;

/**
 * read file task 批量删除线程
 */
public class DeleteBooksTask extends AbstractFileTask
{
    private FileUtils remover;
    private ArrayList<FileItem> fileItems;

    /**
     * Wraps the single item in a new list, so run() treats both constructors alike.
     */
    public DeleteBooksTask(FileItem fileItem, Handler handler)
    {
        super(handler);
        this.fileItems = new ArrayList<FileItem>();
        this.fileItems.add(fileItem);
        this.remover = new FileUtils();
        // Always false; only references Predicate
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public DeleteBooksTask(ArrayList<FileItem> fileItems, Handler handler)
    {
        super(handler);
        this.fileItems = fileItems;
        this.remover = new FileUtils();
        // Always false; only references Predicate
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public void run()
    {
        if ((this.fileItems == null) || (this.fileItems.size() <= 0))
        {
            this.handler.sendEmptyMessage(806);
            return;
        }
        Message message = this.handler.obtainMessage();
        message.arg1 = 5;
        message.obj = APP.getResources().getString(R.string.tip_hint_book_del);
        message.what = 809;
        this.handler.sendMessage(message);

        DBAdapter dbAdapter = DBAdapter.getInstance();
        int i = 0;
        FileItem fileItem;
        // The index advances only past skipped or failed items. After a successful delete the list
        // is shortened at i, so the next item slides into slot i and is read next. For example,
        // deleting item 0 of [a,b,c] leaves [b,c] with i still 0.
        do
        {
            if (i >= this.fileItems.size())
                break;
            fileItem = fileItems.get(i);
            // Cancellation ends the loop but still falls through to the final 806.
            if (this.cancelled)
                break;
            if ((!fileItem.canImport()) ||(!fileItem.mSelected))
            {
                ++i;
                continue;
            }
              // Clearing any queued 810 before each attempt means at most one progress message
              // from this task waits in the queue.
              this.handler.removeMessages(810);
                if (this.remover.deleteContents(fileItem.mFile))
                {

                    dbAdapter.deleteBook(fileItem.getFullPath());
                    this.fileItems.remove(i);
                    this.count += 1;
                    this.handler.sendEmptyMessage(810);
                }
                else
                {
                    ++i;
                }
        }
       while (true);
        this.handler.sendEmptyMessage(806);
    }
}
