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
    private ArrayList<FileItem> items2;

    /**
     * Wraps the single item in a new list, so only that item can be removed.
     */
    public DeleteBooksTask(FileItem paramFileItem, Handler paramHandler)
    {
        super(paramHandler);
        this.items2 = new ArrayList<FileItem>();
        this.items2.add(paramFileItem);
        this.remover = new FileUtils();
        // Always false; only references Predicate
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    /**
     * The caller's list itself is used, and deleted items are removed from it.
     */
    public DeleteBooksTask(ArrayList<FileItem> paramArrayList, Handler paramHandler)
    {
        super(paramHandler);
        this.items2 = paramArrayList;
        this.remover = new FileUtils();
        // Always false; only references Predicate
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public void run()
    {
        // A null or empty list still sends 806 so the caller always gets a finish signal.
        if ((this.items2 == null) || (this.items2.size() <= 0))
        {
            this.handler.sendEmptyMessage(806);
            return;
        }
        Message localMessage = this.handler.obtainMessage();
        localMessage.arg1 = 5;
        localMessage.obj = APP.getResources().getString(R.string.tip_hint_book_del);
        localMessage.what = 809;
        this.handler.sendMessage(localMessage);

        DBAdapter localDBAdapter = DBAdapter.getInstance();
        int i = 0;
        FileItem localFileItem;
        do
        {
            int j = this.items2.size();
            if (i >= j)
                break;
            localFileItem = items2.get(i);
            if (this.cancelled)
                break;
            if ((!localFileItem.canImport()) ||(!localFileItem.mSelected))
            {
                ++i;
                continue;
            }
              // Drops any pending 810 so at most one progress update is queued.
              this.handler.removeMessages(810);
                if (this.remover.deleteContents(localFileItem.mFile))
                {

                    // The DB row goes only after the files are deleted. Removing the item shifts
                    // the next one into index i, so i is not advanced.
                    localDBAdapter.deleteBook(localFileItem.getFullPath());
                    this.items2.remove(i);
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
