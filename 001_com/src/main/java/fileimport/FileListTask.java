/*
 * Lists book candidates under a directory on a background thread and reports them through the
 * Handler. run() posts 809 with a hint and 807 with the path. It then scans either the whole tree
 * or one level, sorts with the comparator chosen from the saved fileSortType (default 2), and
 * finally replaces any queued 809 with a 802 result. Items are also streamed to an optional
 * FileItemListener as they are found. The one-level scan also starts a FileObserver on that
 * directory, which posts 803 and 804 until stopWatching is called.
 */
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
    /**
     * Observer on the directory of the latest one-level scan; each scanFlat call stops it and
     * replaces it.
     */
    protected EventObserver watcher;
    /**
     * Reset to zero at the start of run() and raised from inside the filter callbacks while the
     * scan is running.
     */
    public int importableCount;
    private FileItemListener listener;
    protected Matcher matcher;

    public FileListTask(String path, Handler handler, String[] extensions, boolean recursive)
    {
        super(handler);
        this.path = "";
        this.path = path;
        this.recursive = recursive;
        this.extensions = extensions;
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
     * null when the flat scan gives up. arg1 holds the sort type and arg2 holds importableCount. If the
     * task is cancelled before it starts, nothing is posted.
     */
    public void run()
    {
        this.importableCount = 0;
        if (this.cancelled)
            return;
        Message message = this.handler.obtainMessage();
        message.what = 809;
        // arg1 tells the receiver whether this is a recursive scan (1) or a one-level scan (0).
        message.arg1 = (this.recursive ? 1 : 0);
        message.obj = APP.getString(R.string.file_come_frist);
        this.handler.sendMessage(message);
        // One trailing slash is dropped, for example "/sdcard/Books/" becomes "/sdcard/Books". The
        // path sent in 807 and the path being watched therefore have no trailing slash.
        if (this.path.endsWith("/"))
            this.path = this.path.substring(0, -1 + this.path.length());

        notifyPath();
        // The recursive scan fills this list in place. The one-level scan replaces it with its own
        // list, or with null.
        ArrayList fileItems = new ArrayList();
        if (this.recursive)
            scanRecursive(new File(this.path), fileItems);
        else
            fileItems = scanFlat();
        // Sorting is skipped for a null or empty result or when no comparator is set. If the
        // comparator throws, the error is logged and the list is posted in scan order.
        if ((fileItems != null) && (!fileItems.isEmpty()) && (this.comparator != null))
        {
            try
            {
                Collections.sort(fileItems, this.comparator);
            }
            catch (Throwable e)
            {
                if (e != null)
                    LOG.e(e);
            }
        }
        // Removing the queued 809 first keeps a pending hint from being delivered after the
        // result.
        this.handler.removeMessages(809);
        Message resultMessage = this.handler.obtainMessage();
        resultMessage.what = 802;
        resultMessage.obj = fileItems;
        resultMessage.arg1 = this.sortType;
        resultMessage.arg2 = this.importableCount;
        this.handler.sendMessage(resultMessage);
    }

    /**
     * Runs before any scanning. scanFlat may later switch the path to "/" without posting 807
     * again.
     */
    private void notifyPath()
    {
        Message message = this.handler.obtainMessage();
        message.what = 807;
        message.obj = this.path;
        this.handler.sendMessage(message);
    }

    /**
     * Walks the tree depth first, using the listFiles filter callback as the visitor. The array
     * listFiles returns is ignored; all the work happens in accept.
     */
    @SuppressWarnings("deprecation")
    private void scanRecursive(File directory, final ArrayList<FileItem> fileItemList)
    {
        if (this.cancelled)
            return;

        try
        {
            directory.listFiles(new ExtensionFilter(this.extensions, false)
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
                    // A matching importable file is collected as unselected. A rejected entry
                    // whose lastFile is a directory is descended into.
                    boolean accepted = super.accept(dir, filename);
                    if (accepted)
                    {
                        FileItem fileItem = new FileItem(lastFile);
                        if (fileItem.canImport())
                        {
                            if (cancelled)
                                return false;
                            // importableCount is the running number of importable files and goes to the
                            // listener with each item.
                            importableCount++;
                            fileItem.mSelected = false;
                            fileItemList.add(fileItem);
                            if (listener != null)
                                listener.onItemSelected(fileItem, importableCount);
                        }
                    }
                    else if (lastFile.isDirectory())
                    {
                        // The recursion happens inside accept, so a directory's whole subtree is
                        // scanned before its remaining siblings are visited.
                        scanRecursive(lastFile, fileItemList);
                    }
                    return accepted;
                }
            });
        }
        catch (Throwable e)
        {
            // A failure is logged and stops only this directory's listing; items found so far stay
            // in the list, and a caller one level up continues with its siblings.
            LOG.e(e);
        }
    }

    /**
     * Lists one directory and starts watching it. Returns the items, or null when the path is
     * already "/" and not a usable directory, or when listing throws a NullPointerException or
     * SecurityException.
     */
    @SuppressWarnings("deprecation")
    private ArrayList<FileItem> scanFlat()
    {
        try
        {
            this.importableCount = 0;
            File directory = new File(this.path);
            // A missing or non-directory path falls back to the root, for example a removed
            // "/sdcard/old" becomes "/". This also rewrites this.path, and the watcher uses the
            // new value.
            if ((!directory.exists()) || (!directory.isDirectory()))
            {
                if (this.path.equals("/"))
                    return null;
                this.path = "/";
                directory = new File(this.path);
            }
            // The previous observer is stopped before the new one is made, so only the latest
            // scanned directory keeps sending 803 and 804.
            stopWatching();
            this.watcher = new EventObserver(this.path, 3008);
            this.watcher.startWatching();
            final ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
            // Only this one level is read; nothing here opens subdirectories.
            directory.listFiles(new ExtensionFilter(this.extensions, true)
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
                    boolean accepted = super.accept(dir, filename);
                    if (accepted)
                    {
                        if (cancelled)
                            return false;
                        // Unreadable entries are rejected. Readable matches are all listed, but
                        // only importable ones raise importableCount.
                        if (!lastFile.canRead())
                            return false;
                        FileItem fileItem = new FileItem(lastFile);
                        if (fileItem.canImport())
                            importableCount++;
                        fileItems.add(fileItem);
                        if (listener != null)
                            listener.onItemSelected(fileItem, importableCount);
                    }
                    return accepted;
                }
            });
            

            // The array listFiles returns is discarded; the result is the list filled inside
            // accept.
            return fileItems;
        }
        catch (NullPointerException e)
        {
            LOG.e(e);
        }
        catch (SecurityException e)
        {
            LOG.e(e);
        }
        return null;
    }

    /**
     * run() leaves the observer running after it posts 802, so events keep arriving until this is
     * called. The reference is kept after stopping.
     */
    protected final void stopWatching()
    {
        if (this.watcher != null)
        {
            this.watcher.stopWatching();
        }
    }

    /**
     * Forwards changes in the watched directory to the enclosing task's Handler, putting the
     * changed name in obj: 803 for CREATE and 804 for DELETE.
     */
    protected class EventObserver extends FileObserver
    {
        String path;

        public EventObserver(String path)
        {
            super(path);
            this.path = path;
            // Always false; only references Predicate
            if (Boolean.FALSE)
            {
                System.out.println(Predicate.class);
            }
        }

        public EventObserver(String path, int mask)
        {
            super(path, mask);
            this.path = path;
            // Always false; only references Predicate
            if (Boolean.FALSE)
            {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onEvent(int event, String path)
        {
            Message message = new Message();
            // Only events with a non-null name whose top four bits equal 0x40000000 pass. For
            // example, 0x40000100 passes, while a plain 0x00000100 is dropped.
            if ((path != null) && ((0xF0000000 & event) == 1073741824))
            {
                message.obj = path;
                // The low 28 bits pick the action. Any action other than CREATE or DELETE returns
                // without sending, and DELETE falls out of the switch to the shared send below.
                switch (0xFFFFFFF & event)
                {           
                    default:
                        return;
                    case FileObserver.CREATE:
                        message.what = 803;
                        FileListTask.this.handler.sendMessage(message);
                        return;
                    case FileObserver.DELETE:
                        message.what = 804;
                }
                FileListTask.this.handler.sendMessage(message);
            }
        }
    }
}
