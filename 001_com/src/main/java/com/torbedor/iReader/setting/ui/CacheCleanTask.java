/*
 * Deletes the given cache directory and the internal cache directory on its own thread, then sends
 * 900 to the supplied handler so its owner can drop its reference.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Handler;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import app.browser.FileUtils;

public class CacheCleanTask implements Runnable {
    private Handler handler;
    private String cacheDir;
    private FileUtils cleaner;
    private Thread thread;

    public CacheCleanTask(Handler handler, String cacheDir) {
        this.handler = handler;
        this.cacheDir = cacheDir;
        this.cleaner = new FileUtils();
        this.thread = new Thread(this);
    }

    public void start() {
        thread.start();
    }

    /**
     * Only sets the flag on the shared FileUtils. run sets it back to false when it starts, so a
     * cancel made before that point has no effect.
     */
    public synchronized void cancel() {
        if (cleaner != null) {
            cleaner.setCancelled(true);
        }
    }

    @Override
    public void run() {
        if (handler != null) {
            APP.sendMessage(3, APP.getString(R.string.tip_hint_cache_clean));
        }
        BEvent.event("mu0506");
        cleaner.setCancelled(false);
        cleaner.deletePath(cacheDir, false);
        cleaner.deletePath(PATH.getCacheDirInternal(), false);

        // tells SettingPresenter that cleaning is done
        if (handler != null) {
            handler.sendEmptyMessage(900);
        }
    }

}
