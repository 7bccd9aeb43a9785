/*
 * Copies the selected cloud audio albums onto the local shelf on a background thread. It reports
 * to the listener with 0 before starting, 1 if cancelled partway through the loop, and 2 after the
 * loop finishes. Every shelf insert runs inside one DBAdapter transaction. cancel() only sets a
 * flag, which the loop checks before each album.
 */
package cloud.dalvetec;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.EvtaRen;

import java.util.HashMap;
import java.util.List;

import app.voice.cache.VoiceDataLoader;

/**
 * 描述： 云端书籍转移书架
 */
public class AlbumAddThread extends Thread {

    /**
     * Set by cancel() and read once per album, so an album that is already being added finishes
     * before the stop takes effect.
     */
    private boolean cancelled = false;
    protected List<EvtaRen> albums;
    private CloudFragment.OnBookOperationListener callback;

    public AlbumAddThread(CloudFragment.OnBookOperationListener callback, List<EvtaRen> list) {
        this.callback = callback;
        this.albums = list;
        this.cancelled = false;
    }

    @Override
    public void run() {
        super.run();

        if (callback != null) {
            callback.onOperationResult(0);
        }

        // A cancelled run returns without calling setTransactionSuccessful, but the finally block
        // still ends the transaction; a loop that completes marks it successful first.
        try {
            DBAdapter.getInstance().beginTransaction();

            // A null list counts as empty, so the run only reports 0 and then 2.
            int count = albums == null ? 0 : albums.size();
            for (int i = 0; i < count; i++) {
                if (cancelled) {
                    if (callback != null) {
                        callback.onOperationResult(1);
                    }
                    return;
                }

                EvtaRen album = albums.get(i);
                if (!album.mSelect || album.mIsInBookShelf) { //选中并且没有转移过，转移书籍
                    continue;
                }

                // Each qualifying album becomes a map holding the id as a decimal string, the
                // name, and the author stored under the "player" key; this map goes to
                // addBookToShelf together with the album type.
                String albumId = String.valueOf(album.id);
                HashMap<String, String> bookInfo = new HashMap();
                bookInfo.put("albumId", albumId);
                bookInfo.put("albumName", album.name);
                bookInfo.put("player", album.author);
                VoiceDataLoader.addBookToShelf(album.type, bookInfo);
            }

            DBAdapter.getInstance().setTransactionSuccessful();
        } finally {
            DBAdapter.getInstance().endTransaction();
        }

        // Reached only when the loop completes; if an exception is thrown inside the try, it
        // propagates after finally and 2 is never reported.
        if (callback != null) {
            callback.onOperationResult(2);
        }
    }

    public void cancel() {
        this.cancelled = true;
    }
}
