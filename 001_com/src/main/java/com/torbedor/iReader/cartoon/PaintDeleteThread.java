/*
 * Deletes the downloaded files of the given paints of one book on its own thread. For each index
 * it removes the paint file, its head-cache page, its download-edit selection and the download
 * manager's record. After the loop the head cache is flushed once, and message 202 carries the
 * indexes actually deleted.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.PaintHeadCache;
import com.torbedor.iReader.cartoon.ui.CartoonSelectionManager;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.ArrayList;

public class PaintDeleteThread extends Thread {
    private boolean cancelled;
    private String bookId;
    private ArrayList<Integer> paintIndexes;

    public PaintDeleteThread(String bookId, ArrayList<Integer> paintIndexes) {
        this.bookId = bookId;
        this.paintIndexes = paintIndexes;
        cancelled = false;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        int count = paintIndexes == null ? 0 : paintIndexes.size();
        ArrayList deletedIndexes = new ArrayList();
        int index = 0;
        // cancel is checked only between paints, so a paint already in progress is finished and
        // still reported.
        while (index < count && !cancelled) {
            int paintIndex = paintIndexes.get(index).intValue();
            String paintPath = PATH.getPaintPath(bookId, String.valueOf(paintIndex));
            FILE.deleteFileSafe(new File(paintPath));
            PaintHeadCache.getInstance().removePage(bookId, paintIndex);
            CartoonSelectionManager.removeSelection("Cartoon_Download_Edit", Integer.valueOf(paintIndex));
            CartoonDownloadManager.getInstance().deletePaint(bookId, paintIndex);
            deletedIndexes.add(Integer.valueOf(paintIndex));
            ++index;
        }
        // Runs even after cancellation, so receivers get the partial list.
        PaintHeadCache.getInstance().flush(bookId);
        APP.sendMessage(202, deletedIndexes);
    }
}
