package fileimport;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.LOG;

import app.browser.ExtensionFilter;
import app.browser.FileItemListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;

/**
 * 遍历文件夹列表 线程
 */
public class FileListTask extends AbstractFileTask
{
    private boolean recursive;
    private String[] extensions;
    private String path;
    protected EventObserver watcher;
    public int count2;
    private FileItemListener listener;
    protected Matcher matcher;

    /**
     * The sort type comes from the stored fileSortType preference, with 2 (pinyin) as the default.
     */
    public FileListTask(String paramString, Handler paramHandler, String[] paramArrayOfString, boolean paramBoolean)
    {
        super(paramHandler);
        this.path = "";
        this.path = paramString;
        this.recursive = paramBoolean;
        this.extensions = paramArrayOfString;
        setSortType(SPHelper.getInstance().getInt("fileSortType", 2));
        // Always false; only references Predicate
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public void setListener(FileItemListener fileItemListener)
    {
        this.listener = fileItemListener;
    }

    /**
     * Scans path, recursively or one level deep, then posts 802. obj holds the list, which may be
     * null when the flat scan gives up. arg1 holds the sort type and arg2 holds count2. If the
     * task is cancelled before it starts, nothing is posted.
     */
    public void run()
    {
        this.count2 = 0;
        if (this.cancelled)
            return;
        Message localMessage = this.handler.obtainMessage();
        localMessage.what = 809;
        localMessage.arg1 = (this.recursive ? 1 : 0);
        localMessage.obj = APP.getString(R.string.file_come_frist);
        this.handler.sendMessage(localMessage);
        // One trailing slash is dropped, so "/" becomes an empty path, which scanFlat then resets
        // to "/".
        if (this.path.endsWith("/"))
            this.path = this.path.substring(0, -1 + this.path.length());

        notifyPath();
        ArrayList localArrayList = new ArrayList();
        if (this.recursive)
            scanRecursive(new File(this.path), localArrayList);
        else
            localArrayList = scanFlat();
        // A sorting error is logged and the list is sent unsorted.
        if ((localArrayList != null) && (!localArrayList.isEmpty()) && (this.comparator != null))
        {
            try
            {
                Collections.sort(localArrayList, this.comparator);
            }
            catch (Throwable localThrowable)
            {
                if (localThrowable != null)
                    LOG.e(localThrowable);
            }
        }
        // Any queued progress 809 is removed so it cannot arrive after the result.
        this.handler.removeMessages(809);
        Message localMessage2 = this.handler.obtainMessage();
        localMessage2.what = 802;
        localMessage2.obj = localArrayList;
        localMessage2.arg1 = this.sortType;
        localMessage2.arg2 = this.count2;
        this.handler.sendMessage(localMessage2);
    }

    private void notifyPath()
    {
        Message localMessage = this.handler.obtainMessage();
        localMessage.what = 807;
        localMessage.obj = this.path;
        this.handler.sendMessage(localMessage);
    }

    /**
     * Walks the tree depth-first inside the filter's accept(), and the array listFiles returns is
     * never used. Importable matches are added deselected. A rejected entry that is a directory is
     * descended into. Cancellation stops both adding and descending.
     */
    @SuppressWarnings("deprecation")
    private void scanRecursive(File paramFile, final ArrayList<FileItem> fileItemList)
    {
        if (this.cancelled)
            return;

        try
        {
            paramFile.listFiles(new ExtensionFilter(this.extensions, false)
            {
                {
                    // Always false; only references Predicate
                    if (Boolean.FALSE)
                    {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public boolean accept(File dir, String filename)
                {

                    if (cancelled)
                        return false;
                    boolean bool = super.accept(dir, filename);
                    if (bool)
                    {
                        FileItem localFileItem = new FileItem(lastFile);
                        if (localFileItem.canImport())
                        {
                            if (cancelled)
                                return false;
                            // count2 is the running number of importable files and goes to the
                            // listener with each item.
                            count2++;
                            localFileItem.mSelected = false;
                            fileItemList.add(localFileItem);
                            if (listener != null)
                                listener.onItemSelected(localFileItem, count2);
                        }
                    }
                    else if (lastFile.isDirectory())
                    {
                        scanRecursive(lastFile, fileItemList);
                    }
                    return bool;
                }
            });
        }
        catch (Throwable localThrowable)
        {
            LOG.e(localThrowable);
        }
    }

    /**
     * Lists one directory and starts watching it. A missing or non-directory path falls back to
     * "/". Returns null if "/" itself fails, or on a NullPointerException or SecurityException.
     */
    @SuppressWarnings("deprecation")
    private ArrayList<FileItem> scanFlat()
    {
        try
        {
            this.count2 = 0;
            File localFile = new File(this.path);
            if ((!localFile.exists()) || (!localFile.isDirectory()))
            {
                if (this.path.equals("/"))
                    return null;
                this.path = "/";
                localFile = new File(this.path);
            }
            // The earlier watcher is stopped first so only the current directory reports changes.
            stopWatching();
            this.watcher = new EventObserver(this.path, 3008);
            this.watcher.startWatching();
            final ArrayList<FileItem> localArrayList = new ArrayList<FileItem>();
            localFile.listFiles(new ExtensionFilter(this.extensions, true)
            {
                {
                    // Always false; only references Predicate
                    if (Boolean.FALSE)
                    {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public boolean accept(File dir, String filename)
                {

                    if (cancelled)
                        return false;
                    boolean bool = super.accept(dir, filename);
                    if (bool)
                    {
                        if (cancelled)
                            return false;
                        // Unreadable entries are rejected. Readable matches are all listed, but
                        // only importable ones raise count2.
                        if (!lastFile.canRead())
                            return false;
                        FileItem localFileItem = new FileItem(lastFile);
                        if (localFileItem.canImport())
                            count2++;
                        localArrayList.add(localFileItem);
                        if (listener != null)
                            listener.onItemSelected(localFileItem, count2);
                    }
                    return bool;
                }
            });
            

            return localArrayList;
        }
        catch (NullPointerException localNullPointerException)
        {
            LOG.e(localNullPointerException);
        }
        catch (SecurityException localSecurityException)
        {
            LOG.e(localSecurityException);
        }
        return null;
    }

    protected final void stopWatching()
    {
        if (this.watcher != null)
        {
            this.watcher.stopWatching();
        }
    }

    /**
     * Turns events in the watched directory into handler messages: 803 for CREATE and 804 for
     * DELETE. Other kinds are ignored.
     */
    protected class EventObserver extends FileObserver
    {
        String path;

        public EventObserver(String paramString)
        {
            super(paramString);
            this.path = paramString;
            // Always false; only references Predicate
            if (Boolean.FALSE)
            {
                System.out.println(Predicate.class);
            }
        }

        public EventObserver(String paramString, int paramInt)
        {
            super(paramString, paramInt);
            this.path = paramString;
            // Always false; only references Predicate
            if (Boolean.FALSE)
            {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onEvent(int paramInt, String paramString)
        {
            Message localMessage = new Message();
            // Events without a name, or whose top four bits differ from 0x40000000, are dropped.
            // The low 28 bits select the event kind.
            if ((paramString != null) && ((0xF0000000 & paramInt) == 1073741824))
            {
                localMessage.obj = paramString;
                switch (0xFFFFFFF & paramInt)
                {           
                    default:
                        return;
                    case FileObserver.CREATE:
                        localMessage.what = 803;
                        FileListTask.this.handler.sendMessage(localMessage);
                        return;
                    case FileObserver.DELETE:
                        localMessage.what = 804;
                }
                FileListTask.this.handler.sendMessage(localMessage);
            }
        }
    }
}
