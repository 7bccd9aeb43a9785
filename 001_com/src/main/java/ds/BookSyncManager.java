/*
 * Tracks cloud-synced book downloads in one process-wide map from file path to DOWNLOAD_INFO,
 * changes their downloadStatus in place, and opens finished books. Cancelling only sets a state;
 * the entry stays readable until it is removed.
 */
package ds;

import com.torbedor.iReader.Entrance.BookBrowserLauncher;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.tools.FILE;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The books that come to the shelf by cloud sync (shelf type 29): their download state, by file
 * path, while they are fetched, and opening them once they are here.
 */
public class BookSyncManager {
    private static final BookSyncManager instance = new BookSyncManager();

    /**
     * ConcurrentHashMap allows calls from several threads but rejects null keys, hence the null
     * checks on every path argument.
     */
    private final Map<String, DOWNLOAD_INFO> downloads = new ConcurrentHashMap<String, DOWNLOAD_INFO>();

    public static BookSyncManager getInstance() {
        return instance;
    }

    /** The state of the sync download of that file, or null when none runs. */
    public DOWNLOAD_INFO getDownloadInfo(String filePath) {
        return filePath == null ? null : downloads.get(filePath);
    }

    /** The synced copy's path, or "" when it is not on this device. */
    public String getBookPath(BookItem2 item) {
        return item != null && FILE.isExist(item.filePath) ? item.filePath : "";
    }

    /** A running (1) or waiting (3) download pauses (2), a paused one runs again (Download's states). */
    public void toggleTaskStatus(String filePath) {
        DOWNLOAD_INFO info = getDownloadInfo(filePath);
        if (info == null) {
            return;
        }
        // The change is made in place on the shared DOWNLOAD_INFO, so every holder of that object
        // sees it; any other state, such as 0, is left as it is.
        if (info.downloadStatus == 1 || info.downloadStatus == 3) {
            info.downloadStatus = 2;
        } else if (info.downloadStatus == 2) {
            info.downloadStatus = 1;
        }
    }

    /** The download stops (state 0); its state stays until removeTask. */
    public void cancelTask(String filePath) {
        DOWNLOAD_INFO info = getDownloadInfo(filePath);
        if (info != null) {
            info.downloadStatus = 0;
        }
    }

    public void removeTask(String filePath) {
        if (filePath != null) {
            downloads.remove(filePath);
        }
    }

    public void openBook(String filePath) {
        // The path goes to the reader with the fixed arguments 0, false, false, false; whether the
        // file exists is not checked here.
        BookBrowserLauncher.openBookBrowser(filePath, 0, false, false, false);
    }
}
