/*
 * Base class for background file jobs. A subclass supplies run(), and the constructor binds a new
 * Thread to this object, so start() runs the job off the caller's thread. Jobs poll the cancelled
 * flag inside their loops, report progress through the Handler, and subclasses count handled items
 * in count.
 */
package fileimport;

import android.os.Handler;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.bookshelf.item.FileItem;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * 文件抽象算法
 * 
 */
public abstract class AbstractFileTask implements Runnable
{
    protected boolean cancelled = false;
    public int count = 0;
    protected Handler handler;
    protected Thread thread;
    protected int sortType;
    protected Comparator comparator;
    protected ArrayList<FileItem> items = null;

    public AbstractFileTask(Handler handler)
    {
        this.cancelled = false;
        this.handler = handler;
        this.thread = new Thread(this);
        this.count = 0;
        // Always false; only references Predicate
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public void cancel()
    {
        this.cancelled = true;
    }

    /**
     * The Thread is created once, in the constructor, so a task can only be started once. A second
     * call makes Thread.start throw IllegalThreadStateException.
     */
    public void start(int sortType)
    {
        this.cancelled = false;
        this.sortType = sortType;
        setSortType(this.sortType);
        if (this.thread != null)
            this.thread.start();
    }

    public void setSortType(int sortType)
    {
        this.sortType = sortType;
        // Values other than 1, 2 or 3 leave the previous comparator in place, which is null if
        // none was ever set.
        switch (this.sortType)
        {
            case 1:
                this.comparator = new FileItem.FileModifiedComparator();
                break;
            case 2:
                this.comparator = new FileItem.FilePinyinComparator();
                break;
            case 3:
                this.comparator = new FileItem.FileSizeComparator();
                break;
        }
    }

}
