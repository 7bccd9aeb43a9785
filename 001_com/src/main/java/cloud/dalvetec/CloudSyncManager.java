/*
 * Entry point for cloud work. Each backup, restore, list or delete call builds the matching task
 * or loader with the signed-in account's user name and user type, starts it at once, and some
 * calls return it so the caller can cancel it or check isRunning. Book backup, layout restore and
 * queued deletions do nothing while mEnableAutoCloud is off. Deletions can also be queued in
 * pendingIds, a per-user list of title MD5 strings guarded by the instance lock, read back with
 * getPendingIds and dropped with clearPending.
 */
package cloud.dalvetec;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.CloudListCallback;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.cloud3.vo.NoteBookCallback;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * cloud模块对外交互的入口
 */
public class CloudSyncManager {

    private static CloudSyncManager instance;

    /**
     * Maps a user name to that user's queued title MD5 strings; being a LinkedHashMap, it keeps
     * users in first-insertion order.
     */
    private LinkedHashMap<String, ArrayList<String>> pendingIds;

    private CloudSyncManager() {
        pendingIds = new LinkedHashMap<>();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static CloudSyncManager getInstance() {
        if (instance == null) {
            synchronized (CloudSyncManager.class) {
                instance = new CloudSyncManager();
            }
        }

        return instance;
    }

    /**
     * 备份书籍
     */
    public void backupBook(long id, String titleMd5) {
        // The automatic-cloud setting is checked first, and an id of 0 is skipped, before any task
        // is built.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
            return;
        }
        if (id == 0) {
            return;
        }
        // The single id is wrapped in a one-element list because the task takes a list of ids.
        ArrayList<Long> list = new ArrayList<Long>();
        list.add(id);

        BookVersionSyncTask task = new BookVersionSyncTask(list, URL.appendURLParam(URL.URL_BACKUP),
                Account.getInstance().getUserName(), Account.getInstance().getUserType(), titleMd5);
        task.startTask();
    }

    /**
     * Unlike backupBook, this runs regardless of the automatic-cloud setting.
     */
    public void backupNote(NoteBook book, LocalIdeaBean idea, String titleMd5) {
        NoteUploadTask task = new NoteUploadTask(book, idea, URL.appendURLParam(URL.URL_BACKUP),
                Account.getInstance().getUserName(), Account.getInstance().getUserType(), titleMd5);
        task.startTask();
    }

    public void restoreLayout(LayoutCore lc, long id, NoteBookCallback callback) {
        if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
            return;
        }
        if (id == 0) {
            return;
        }

        // The callback is set before startTask, so the new thread sees it when it reports.
        BaseSyncTask task = new BaseSyncTask(lc, id, URL.appendURLParam(URL.URL_RESTORE),
                Account.getInstance().getUserName(), Account.getInstance().getUserType());
        task.setCallback(callback);
        task.startTask();
    }

    /**
     * Runs even with automatic cloud off, and returns the started task so the caller can cancel
     * it.
     */
    public CloudTask restoreNote(String titleMd5, NoteBookCallback callback) {
        BookInfoUploadTask syncTask = new BookInfoUploadTask(titleMd5, URL.appendURLParam(URL.URL_RESTORE),
                Account.getInstance().getUserName(), Account.getInstance()
                        .getUserType());
        syncTask.setCallback(callback);
        syncTask.startTask();

        return syncTask;
    }

    /**
     * cloudType is ignored; the names are only queued under userName, and only while automatic
     * cloud is on.
     */
    public void queueDeletion(int cloudType, String userName, ArrayList<String> fileNames) {
        if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
            return;
        }
        addPendingIds(userName, fileNames);
    }

    /**
     * Passes both the given userName and the signed-in account's name to the task, and sends the
     * request immediately without checking the setting.
     */
    public CloudTask deleteFromCloud(int cloudType, String userName, ArrayList<String> fileNames, NoteBookCallback callback) {
        CloudTask task = new BookDeleteTask2(cloudType, userName, fileNames, Account.getInstance().getUserName(),
                Account.getInstance().getUserType(), URL.appendURLParam(URL.URL_CLOUD_DEL));
        task.setCallback(callback);
        task.startTask();
        return task;
    }

    /**
     * Same effect as queueDeletion, with the argument order swapped.
     */
    public void queueDeletionByKey(String userName, int cloudType, ArrayList<String> fileNames) {
        if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
            return;
        }
        addPendingIds(userName, fileNames);
    }

    public void syncBookListPage(CloudListCallback callback, int page) {
        // The cloud type is fixed at 1. For page 3, the query string gets
        // "?cloudType=1&pageIndex=3" before appendURLParam adds its parameters.
        BookListTask task = new BookListTask(callback, 1, Account.getInstance().getUserName(), Account.getInstance().getUserType(),
                URL.appendURLParam(URL.URL_CLOUDBOOKLIST + "?cloudType=" + 1 + "&pageIndex=" + page));
        task.startTask();
    }

    public CloudTask syncAllBooks(CloudListCallback callback, long updateTime) {
        // updateTime is sent as a query parameter together with cloudType 1.
        BookListTask2 task = new BookListTask2(callback, 1, Account.getInstance().getUserName(), Account.getInstance().getUserType(),
                URL.appendURLParam(URL.URL_CLOUDBOOKLIST_ALL + "?cloudType=" + 1 + "&updateTime=" + updateTime));
        task.startTask();
        return task;
    }

    public EvtaRenLoader syncAlbums(CloudListCallback callback, long updateTime) {
        // Here updateTime is appended directly to the album URL without appendURLParam, and the
        // loader is started through load rather than startTask.
        EvtaRenLoader task = new EvtaRenLoader(callback, 1, Account.getInstance().getUserName(),
                Account.getInstance().getUserType(), URL.URL_CLOUD_ALBUM_LIST_ALL + "updateTime=" + updateTime);
        task.load();
        return task;
    }

    public CloudTask syncNoteBooks(NoteBookCallback callback) {
        // "&queryType=2" is appended after appendURLParam, so it follows the parameters that call
        // adds.
        String url = URL.appendURLParam(URL.URL_CLOUD_MY_NOTEBOOK) + "&queryType=2";
        CloudTask task = new NoteBookListTask(url, Account.getInstance().getUserName(), Account.getInstance().getUserType());
        task.setCallback(callback);
        task.startTask();
        return task;
    }

    /**
     * Skips empty MD5s and ones already queued for this user. The list is put back into the map so
     * that a user's first entry creates the key.
     */
    public synchronized void addPendingId(String userName, String bookTitleMd5) {
        if (StringUtil.isEmpty(bookTitleMd5)) {
            return;
        }
        if (pendingIds != null) {
            ArrayList<String> list = pendingIds.get(userName);
            if (list == null) {
                list = new ArrayList<String>();
            }
            // Deduplication happens only here, so a repeated MD5 leaves the list unchanged.
            if (list.contains(bookTitleMd5)) {
                return;
            }
            list.add(bookTitleMd5);
            pendingIds.put(userName, list);
        }
    }

    /**
     * Ignores an empty user name or an empty or null list. The names are appended without checking
     * for duplicates, unlike addPendingId.
     */
    public synchronized void addPendingIds(String userName, ArrayList<String> bookTitleMd5s) {
        if (StringUtil.isEmpty(userName) || bookTitleMd5s == null || bookTitleMd5s.isEmpty()) {
            return;
        }
        if (pendingIds != null) {
            ArrayList<String> list = pendingIds.get(userName);
            if (list == null) {
                list = new ArrayList<String>();
            }
            list.addAll(bookTitleMd5s);
            pendingIds.put(userName, list);
        }
    }

    /**
     * Drops the whole queue for one user; an empty user name is ignored.
     */
    public synchronized void clearPending(String userName) {
        if (StringUtil.isEmpty(userName)) {
            return;
        }
        pendingIds.remove(userName);
    }

    public synchronized ArrayList<String> getPendingIds(String userName) {
        if (StringUtil.isEmpty(userName))
            return null;

        // Returns the stored list itself, not a copy, or null if nothing is queued for this user.
        return pendingIds.get(userName);
    }

}
