/*
 * Loads cartoon page bitmaps on one background worker thread, serving each page from the in-memory
 * bitmap cache, from a local chapter file read through cartcore, or by downloading the page and
 * decoding it online. createTask passes work to handleTask, which answers cache hits at once and
 * queues everything else on the priority queue drained by PageWorkThread. Before a download the
 * worker calls waitForMode, which may block on the shared static pageLock until setMode answers a
 * network prompt; the same lock is then reused to wait for the download to finish. Bitmaps go out
 * as app message 910015 and failures as 910016, only for tasks whose type
 * CartoonUtils.isSpecialType accepts. stop() sets a flag, wakes every wait and queues an empty
 * task so the worker can exit.
 */
package com.torbedor.iReader.cartoon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.vellelor.xincao.likan.R;
import com.google.webp.libwebpJNI;
import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonPageTask;
import com.torbedor.iReader.core.drm.DrmFilePath;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.util.LinkedHashMap;
import java.util.concurrent.PriorityBlockingQueue;

public class CartoonPageLoader {
    /**
     * The mode values steer waitForMode: 0 falls back to the network-alert setting, 1 always
     * allows a download and 2 always refuses one, but net types -1 and 3 are checked first and
     * override any mode.
     */
    private static final int MODE_AUTO = 0;
    private static final int MODE_FORCE_OFF = 2;
    private static final int MODE_FORCE_ON = 1;
    /**
     * Static, so it is shared by every loader instance; it carries both the user's download answer
     * and the completion of the current download, and its succeeded flag is what isAllowed
     * reports.
     */
    private static final CartoonPageTask.WaitState pageLock = new CartoonPageTask.WaitState();
    /**
     * Static result holder reused by every online decode; decodeOnline resets it before filling
     * it, and stop() resets and notifies it.
     */
    private static final CartoonDrmTask.DrmSyncState decodeResult = new CartoonDrmTask.DrmSyncState();
    /**
     * Once set it is never cleared, so a stopped loader cannot be restarted; the worker returns at
     * its next check of it.
     */
    private boolean stopped;
    private int mode = 0;

    /**
     * Memory cache keyed by page path; cacheBitmap also uses it as its lock.
     */
    private imagecache.BitmapCache imageLoader = VolleyLoader.getInstance().getImageLoader().getEngine();

    /**
     * Started in the constructor and quit in stop(); the worker enqueues one CacheTask on it after
     * each page that is available locally or downloaded.
     */
    private CartoonDiskCacheThread loadQueue = new CartoonDiskCacheThread();
    private final PageWorkThread workThread;
    /**
     * The worker blocks in take() on this queue, which hands out tasks in the ordering
     * CartoonPageTask defines rather than in arrival order.
     */
    private final PriorityBlockingQueue<CartoonPageTask> pendingTasks = new PriorityBlockingQueue<>();
    /**
     * Keyed by page path; cacheTask, removeTask, clearTasks and stop change it only inside a block
     * synchronized on the map itself.
     */
    private final LinkedHashMap<String, CartoonPageTask> taskMap = new LinkedHashMap<>();

    /**
     * Both threads start here, so each loader owns two live threads until stop() is called.
     */
    public CartoonPageLoader() {
        this.loadQueue.start();
        this.workThread = new PageWorkThread();
        this.workThread.start();
    }

    /**
     * headInfo must be attached because the decode paths read chapter, startOffset and the region
     * fields from it; the task is returned even when handleTask answered it at once from the
     * cache.
     */
    public CartoonPageTask createTask(CartoonPaintHead.PageInfo pageinfo, String url, int type) {
        CartoonPageTask cartoonPageTask = new CartoonPageTask(url, pageinfo.chapter.mBookId, pageinfo.chapter.mChapID, pageinfo.pageId, pageinfo.pageWidth, type, pageinfo.imagePath);
        cartoonPageTask.headInfo = pageinfo;
        handleTask(cartoonPageTask);
        return cartoonPageTask;
    }

    public void stop() {
        // The flag is set before anything is woken so the worker, once released, sees it and
        // returns instead of going on.
        this.stopped = true;
        try {
            // an empty task wakes the work thread blocked on the queue
            handleTask(new CartoonPageTask("", "", 0, 0, 0, 0, ""));
            // Resetting before notifying clears succeeded, so a worker blocked in waitForMode or
            // on a download wakes with a refusal and then exits on the stopped check.
            synchronized (pageLock) {
                pageLock.reset();
                pageLock.notifyAll();
            }
            synchronized (decodeResult) {
                decodeResult.reset();
                decodeResult.notifyAll();
            }
            synchronized (this.taskMap) {
                this.taskMap.clear();
            }
            // Any exception from these steps is swallowed, so stop() never throws to its caller.
            if (this.loadQueue != null) {
                this.loadQueue.quit();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A cache hit ends here: only special types get an immediate 910015 message, other types are
     * simply dropped. Without a hit, a task already held under the same path is upgraded to the
     * new type and signalled when that type differs and is special; otherwise the task is queued.
     */
    private void handleTask(CartoonPageTask cartoonPageTask) {
        String pagePath = cartoonPageTask == null ? "" : cartoonPageTask.getPagePath();
        if (cartoonPageTask == null) {
            return;
        }
        Bitmap bitmap = this.imageLoader.getBitmap(pagePath);
        // A recycled bitmap from the first lookup triggers one more lookup before the page is
        // treated as missing.
        if (BitmapUtil2.isRecycled(bitmap)) {
            bitmap = this.imageLoader.getBitmap(pagePath);
        }
        if (!BitmapUtil2.isRecycled(bitmap)) {
            if (!CartoonUtils.isSpecialType(cartoonPageTask.type)) {
                return;
            }
            CartoonDownloadResult cartoonDownloadResult = new CartoonDownloadResult(cartoonPageTask.bookId, cartoonPageTask.chapterId, cartoonPageTask.pageIndex);
            cartoonDownloadResult.mBitmap = bitmap;
            APP.sendMessage(910015, cartoonDownloadResult);
        } else if (this.taskMap.containsKey(pagePath)) {
            CartoonPageTask existingTask = this.taskMap.get(pagePath);
            // Read as: upgrade only when an existing task is present, its type differs, and the
            // new type is special.
            if (!(existingTask == null || existingTask.type == cartoonPageTask.type || !CartoonUtils.isSpecialType(cartoonPageTask.type))) {
                existingTask.setType(cartoonPageTask.type);
                existingTask.signal();
            }
        } else {
            this.pendingTasks.add(cartoonPageTask);
        }
    }

    /**
     * Keeps the first task per path; a later task with the same path does not replace it, and a
     * null task is stored under the empty path.
     */
    private void cacheTask(CartoonPageTask cartoonPageTask) {
        String pagePath = cartoonPageTask == null ? "" : cartoonPageTask.getPagePath();
        synchronized (this.taskMap) {
            if (!this.taskMap.containsKey(pagePath)) {
                this.taskMap.put(pagePath, cartoonPageTask);
            }
        }
    }

    private void removeTask(String str) {
        synchronized (this.taskMap) {
            this.taskMap.remove(str);
        }
    }

    /**
     * Queued pages are dropped without any message; a task the worker has already taken still runs
     * to the end.
     */
    public void clearTasks() {
        synchronized (this.taskMap) {
            this.taskMap.clear();
            this.pendingTasks.clear();
        }
    }

    private void cacheBitmap(String str, Bitmap bitmap) {
        // Recycled bitmaps and empty keys are not stored.
        synchronized (this.imageLoader) {
            if (!BitmapUtil2.isRecycled(bitmap) && !StringUtil.isEmpty(str)) {
                this.imageLoader.putBitmap(str, bitmap);
            }
        }
    }

    /**
     * Leaves its decision in pageLock.succeeded. Example: net type 1, mode 0, alert enabled:
     * succeeded becomes false, message 910025 is posted after 1000 ms and the thread waits;
     * setMode(true) then sets succeeded true and mode 1, so later pages on the same loader skip
     * the prompt.
     */
    public final void waitForMode() {
        synchronized (pageLock) {
            int netType = Device.getNetType();
            // Net type -1 always refuses and net type 3 always allows, whatever the mode.
            if (netType == -1) {
                pageLock.reset();
            } else if (netType == 3) {
                pageLock.markSucceeded();
            } else if (this.mode == MODE_FORCE_ON) {
                pageLock.markSucceeded();
            } else if (this.mode == MODE_FORCE_OFF) {
                pageLock.reset();
            } else if (this.mode == 0) {
                if (CartoonHelper.isNetworkAlertEnabled()) {
                    pageLock.succeeded = false;
                    try {
                        Handler currHandler = APP.getCurrHandler();
                        if (currHandler != null) {
                            // ask the user, setMode() wakes this wait
                            currHandler.sendEmptyMessageDelayed(910025, 1000L);
                            pageLock.wait();
                        } else {
                            pageLock.reset();
                        }
                    } catch (InterruptedException e) {
                        LOG.e(e);
                    }
                } else {
                    pageLock.markSucceeded();
                }
            }
        }
    }

    /**
     * The answer is stored as a forced mode so later pages are not prompted again; notify wakes
     * the single worker thread waiting in waitForMode.
     */
    public final void setMode(boolean allowed) {
        synchronized (pageLock) {
            pageLock.succeeded = allowed;
            if (allowed) {
                this.mode = MODE_FORCE_ON;
            } else {
                this.mode = MODE_FORCE_OFF;
            }
            pageLock.notify();
        }
    }

    /**
     * Returns to automatic mode, so the next download can prompt again; the write is not done
     * under pageLock.
     */
    public final void resetMode() {
        this.mode = 0;
    }

    /**
     * Undoes a refusal only; a forced allow stays in place.
     */
    public final void clearForcedOff() {
        if (this.mode == MODE_FORCE_OFF) {
            this.mode = 0;
        }
    }

    /**
     * Reads the static lock, so it reflects the last decision made by any loader instance.
     */
    public static final boolean isAllowed() {
        return pageLock.succeeded;
    }

    /**
     * Decodes only a rectangle of the image whose top, right and bottom come from headInfo's
     * endOffset, pageType and sortOrder, with left fixed at 0.
     */
    private final Bitmap decodeCartoonLine(CartoonPageTask cartoonPageTask, byte[] data, int offset, int length, String path) {
        BitmapRegionDecoder bitmapRegionDecoder = null;
        try {
            bitmapRegionDecoder = BitmapRegionDecoder.newInstance(data, 0, length, false);
            Rect rect = new Rect();
            rect.left = 0;
            rect.top = cartoonPageTask.headInfo.endOffset;
            rect.right = cartoonPageTask.headInfo.pageType;
            rect.bottom = cartoonPageTask.headInfo.sortOrder;
            return bitmapRegionDecoder.decodeRegion(rect, null);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } catch (Throwable th) {
            if (VolleyLoader.getInstance().getImageLoader() != null) {
                VolleyLoader.getInstance().getImageLoader().onLowMemory();
            }
            return null;
        } finally {
            if (bitmapRegionDecoder != null && !bitmapRegionDecoder.isRecycled()) {
                bitmapRegionDecoder.recycle();
            }
        }
    }

    /**
     * A zero length returns null at once; WebP data goes through libwebpJNI, everything else
     * through BitmapFactory with the shared decode options.
     */
    private final Bitmap decodeBitmap(byte[] data, int offset, int length, String path) {
        if (length == 0) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            if (isWebP(data)) {
                int[] width = {0};
                int[] height = {0};
                libwebpJNI.webPGetInfo(data, length, width, height);
                // The size from webPGetInfo sizes an RGB_565 bitmap that the native call fills in
                // place; if that fails the bitmap is recycled and the page is decoded again as int
                // pixels to build a new one.
                bitmap = Bitmap.createBitmap(width[0], height[0], Bitmap.Config.RGB_565);
                if (!libwebpJNI.webPDecodeRGB565ToBitmap(data, length, width, height, bitmap)) {
                    if (!BitmapUtil2.isRecycled(bitmap)) {
                        bitmap.recycle();
                    }
                    int[] pixels = libwebpJNI.webPDecodeRGBA(data, length, width, height);
                    if (pixels != null && pixels.length > 0) {
                        bitmap = Bitmap.createBitmap(pixels, width[0], height[0], Bitmap.Config.RGB_565);
                    }
                }
            } else {
                bitmap = BitmapFactory.decodeByteArray(data, offset, length, CartoonUtils.getDecodeOptions());
            }
            boolean enableBitmapEdger = ConfigMgr.getInstance().getReadConfig().mEnableBitmapEdger;
        } catch (OutOfMemoryError e) {
            final Activity currActivity = APP.getCurrActivity();
            if (currActivity != null) {
                currActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        APP.showToast(APP.getResources().getString(R.string.low_memory_tip));
                        currActivity.finish();
                    }
                });
            }
        } catch (Throwable th) {
            LOG.e(th);
        }
        return bitmap;
    }

    // "RIFF" at 0 and "WEBP" at 8
    private final boolean isWebP(byte[] data) {
        // The comparisons are the ASCII codes of those letters; bytes 4 to 7 are not checked, and
        // a buffer of 12 bytes or fewer is rejected.
        if (data == null || data.length <= 12 || data[0] != 82 || data[1] != 73 || data[2] != 70 || data[3] != 70 || data[8] != 87 || data[9] != 69 || data[10] != 66 || data[11] != 80) {
            return false;
        }
        return true;
    }

    /**
     * Only result code 20708 produces a message: 412 to the current handler with the chapter id,
     * the given status, the error text and the DRM status in its bundle. Any other code, or no
     * handler, sends nothing.
     */
    private void sendDrmError(int chapterId, CartoonDownloadResult cartoonDownloadResult, int status) {
        if (20708 == cartoonDownloadResult.mCode) {
            Handler currHandler = APP.getCurrHandler();
            if (currHandler != null) {
                Message message = currHandler.obtainMessage();
                message.what = 412;
                message.arg1 = chapterId;
                message.arg2 = status;
                message.obj = cartoonDownloadResult.mErrorStr;
                Bundle data = new Bundle();
                data.putInt("KEY_DRM_STATUS", cartoonDownloadResult.mStatus);
                message.setData(data);
                currHandler.sendMessage(message);
            }
        }
    }

    /**
     * The single consumer of pendingTasks; activeCount is reset to 0 for each task and caps the
     * retries inside openAndDecode and decodeOnline.
     */
    private class PageWorkThread extends Thread {
        /**
         * Example: first decode attempt sees 0 and raises it to 1; a token refresh (result 2 or 3)
         * recurses and sees 1, still allowed, raising it to 2; a second refresh recurses, sees 2
         * and sends 910016 instead.
         */
        private int activeCount;

        private PageWorkThread() {
            super("---Cartoon PageWork Thread");
        }

        @Override
        public void run() {
            CartoonPageTask cartoonPageTask = null;
            while (true) {
                try {
                    if (stopped) {
                        return;
                    }
                    // Blocks until a task arrives; an interrupt lands in the catch below and the
                    // loop goes on unless the loader is stopped.
                    cartoonPageTask = pendingTasks.take();
                    // The sentinel is recognised by a blank book id together with chapter id 0.
                    if (cartoonPageTask != null && StringUtil.isBlank(cartoonPageTask.bookId) && cartoonPageTask.chapterId == 0) {
                        // empty task queued by stop()
                        if (stopped) {
                            return;
                        }
                    } else {
                        // Cleared per task so the previous page's outcome cannot leak into this
                        // one.
                        pageLock.reset();
                        this.activeCount = 0;
                        String pagePath = cartoonPageTask.getPagePath();
                        Bitmap bitmap = imageLoader.getBitmap(pagePath);
                        if (BitmapUtil2.isRecycled(bitmap)) {
                            bitmap = imageLoader.getBitmap(pagePath);
                        }
                        if (!BitmapUtil2.isRecycled(bitmap)) {
                            LOG.I("LOG", "onPageFinish Cache:" + pagePath);
                            sendBitmap(cartoonPageTask, bitmap);
                        } else if (FILE.isExist(PATH.getPaintPath(cartoonPageTask.bookId, String.valueOf(cartoonPageTask.chapterId)))) {
                            openAndDecode(cartoonPageTask);
                        } else {
                            // With no local page file, the network decision comes first; a refusal
                            // sends 910016 for special types and skips the page, while the finally
                            // block still removes it from taskMap.
                            if (!FILE.isExist(cartoonPageTask.getLocalPath())) {
                                waitForMode();
                                if (!isAllowed()) {
                                    if (CartoonUtils.isSpecialType(cartoonPageTask.type)) {
                                        APP.sendMessage(910016, new CartoonDownloadResult(cartoonPageTask.bookId, cartoonPageTask.chapterId, cartoonPageTask.pageIndex));
                                    }
                                    continue;
                                }
                                if (stopped) {
                                    return;
                                }
                                // The lock is reset and handed to the task before download() so
                                // this download's outcome is recorded on it and not an earlier
                                // one.
                                pageLock.reset();
                                cartoonPageTask.setWaiter(pageLock);
                                cartoonPageTask.download();
                            } else {
                                // The page file is already on disk, so the lock is marked
                                // succeeded and the wait below is skipped.
                                pageLock.markSucceeded();
                            }
                            synchronized (pageLock) {
                                // Checking done inside the lock means a download that completed
                                // before this point is not waited for.
                                if (!pageLock.done) {
                                    pageLock.wait();
                                }
                            }
                            if (stopped) {
                                return;
                            } else if (pageLock.succeeded) {
                                // A successful page gets a disk-cache task queued and its bytes
                                // decoded through the DRM layer; a failed one only sends 910016.
                                loadQueue.enqueue(new CartoonDiskCacheThread.CacheTask());
                                decodeOnline(cartoonPageTask, cartoonPageTask.readBytes());
                            } else {
                                sendError(cartoonPageTask);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    if (stopped) {
                        return;
                    }
                } finally {
                    // Runs on every exit from an iteration, including continue and return, so the
                    // page path never stays in taskMap.
                    if (cartoonPageTask != null) {
                        removeTask(cartoonPageTask.getPagePath());
                    }
                }
            }
        }

        private void sendBitmap(CartoonPageTask cartoonPageTask, Bitmap bitmap) {
            if (CartoonUtils.isSpecialType(cartoonPageTask.type)) {
                CartoonDownloadResult cartoonDownloadResult = new CartoonDownloadResult(cartoonPageTask.bookId, cartoonPageTask.chapterId, cartoonPageTask.pageIndex);
                cartoonDownloadResult.mBitmap = bitmap;
                APP.sendMessage(910015, cartoonDownloadResult);
            }
        }

        private void sendResult(CartoonPageTask cartoonPageTask, CartoonDownloadResult cartoonDownloadResult) {
            if (CartoonUtils.isSpecialType(cartoonPageTask.type)) {
                APP.sendMessage(910015, cartoonDownloadResult);
            }
        }

        /**
         * The cartcore for a local chapter is cached under a key built with false, separate from
         * the online one, and gets its token only when first created. While the token status is
         * unset, openBook's code is turned into a DrmSyncState result that decides between marking
         * the token valid, refreshing it and retrying, or reporting a failure.
         */
        private void openAndDecode(CartoonPageTask cartoonPageTask) {
            cartcore cachedCartcore = CartoonBookSession.CartCache.getCart(CartoonBookSession.CartCache.buildCachePath(cartoonPageTask.bookId, cartoonPageTask.chapterId, false));
            if (cachedCartcore == null) {
                cachedCartcore = new cartcore(PATH.getPaintPath(cartoonPageTask.bookId, String.valueOf(cartoonPageTask.chapterId)));
                CartoonBookSession.CartCache.putCart(CartoonBookSession.CartCache.buildCachePath(cartoonPageTask.bookId, cartoonPageTask.chapterId, false), cachedCartcore);
                cachedCartcore.setToken(DrmFilePath.getZyesnPartFile(Integer.parseInt(cartoonPageTask.bookId), cartoonPageTask.chapterId));
            }
            CartoonDownloadResult cartoonDownloadResult = new CartoonDownloadResult(cartoonPageTask.bookId, cartoonPageTask.chapterId, cartoonPageTask.pageIndex);
            // allows one retry after the token was refreshed
            if (this.activeCount <= 1) {
                this.activeCount++;
                if (!cachedCartcore.isTokenStatus()) {
                    int openBook = cachedCartcore.openBook();
                    CartoonDrmTask.DrmSyncState drmSyncState = new CartoonDrmTask.DrmSyncState();
                    // 0 is success, 405 and 407 request a token (407 with the flag set), 406
                    // starts a download and 408 maps straight to result 5.
                    switch (openBook) {
                        case 0:
                            drmSyncState.result = 1;
                            break;
                        case 405:
                            new CartoonDrmTask(cartoonPageTask.bookId, cartoonPageTask.chapterId, false, drmSyncState).requestDrmToken();
                            break;
                        case 406:
                            new CartoonDrmTask(cartoonPageTask.bookId, cartoonPageTask.chapterId, false, drmSyncState).download();
                            break;
                        case 407:
                            new CartoonDrmTask(cartoonPageTask.bookId, cartoonPageTask.chapterId, true, drmSyncState).requestDrmToken();
                            break;
                        case 408:
                            drmSyncState.result = 5;
                            break;
                    }
                    cartoonDownloadResult.mCode = drmSyncState.code;
                    cartoonDownloadResult.mErrorStr = drmSyncState.message;
                    cartoonDownloadResult.mStatus = drmSyncState.errorCode;
                    switch (drmSyncState.result) {
                        case 1:
                            cachedCartcore.setTokenStatus(true);
                            break;
                        // Results 2 and 3 reload the token and retry; the retry is counted by
                        // activeCount, so at most two attempts are made per task.
                        case 2:
                        case 3:
                            cachedCartcore.setToken(DrmFilePath.getZyesnPartFile(Integer.parseInt(cartoonPageTask.bookId), cartoonPageTask.chapterId));
                            openAndDecode(cartoonPageTask);
                            return;
                        case 4:
                            CartoonPageLoader.this.sendDrmError(cartoonPageTask.chapterId, cartoonDownloadResult, drmSyncState.status);
                            if (CartoonUtils.isSpecialType(cartoonPageTask.type)) {
                                APP.sendMessage(910016, cartoonDownloadResult);
                                break;
                            }
                            break;
                        case 5:
                            if (CartoonUtils.isSpecialType(cartoonPageTask.type)) {
                                APP.sendMessage(910016, cartoonDownloadResult);
                                break;
                            }
                            break;
                    }
                }
                if (cachedCartcore.isTokenStatus()) {
                    Bitmap bitmap = null;
                    // A pageNumber of 0 falls back to a 512000-byte buffer; getImageData returns
                    // how many bytes it filled, which becomes the decode length.
                    int i = cartoonPageTask.pageNumber == 0 ? 512000 : cartoonPageTask.pageNumber;
                    byte[] bArr = new byte[i];
                    // Locking on the cartcore class serialises native reads across every instance
                    // and thread.
                    synchronized (cartcore.class) {
                        // Line-type chapters are read from headInfo.startOffset and cropped to a
                        // region; other chapters are read by page index and decoded whole.
                        if (cartoonPageTask.headInfo.chapter.isCartoonLine()) {
                            int imageData = cachedCartcore.getImageData(cartoonPageTask.headInfo.startOffset, i, bArr);
                            bitmap = CartoonPageLoader.this.decodeCartoonLine(cartoonPageTask, bArr, 0, imageData, cartoonPageTask.filePath);
                        } else {
                            bitmap = CartoonPageLoader.this.decodeBitmap(bArr, 0, cachedCartcore.getImageData(cartoonPageTask.pageIndex, i, bArr), cartoonPageTask.filePath);
                        }
                    }
                    CartoonPageLoader.this.cacheBitmap(cartoonPageTask.getPagePath(), bitmap);
                    if (CartoonUtils.isSpecialType(cartoonPageTask.type)) {
                        cartoonDownloadResult.mBitmap = bitmap;
                        sendResult(cartoonPageTask, cartoonDownloadResult);
                    }
                }
            } else if (CartoonUtils.isSpecialType(cartoonPageTask.type)) {
                APP.sendMessage(910016, cartoonDownloadResult);
            }
        }

        /**
         * Only special types are told about the failure.
         */
        private void sendError(CartoonPageTask cartoonPageTask) {
            if (CartoonUtils.isSpecialType(cartoonPageTask.type)) {
                APP.sendMessage(910016, new CartoonDownloadResult(cartoonPageTask.bookId, cartoonPageTask.chapterId, cartoonPageTask.pageIndex));
            }
        }

        /**
         * Mirrors openAndDecode for downloaded bytes, but uses a cartcore cached under the true
         * key, sets the token on every call and records the result in the shared static
         * decodeResult.
         */
        private void decodeOnline(CartoonPageTask cartoonPageTask, byte[] bArr) {
            LOG.I("LOG", "onPageFinish:" + cartoonPageTask.pageIndex + " FeeType:" + cartoonPageTask.type);
            CartoonDownloadResult cartoonDownloadResult = new CartoonDownloadResult(cartoonPageTask.bookId, cartoonPageTask.chapterId, cartoonPageTask.pageIndex);
            if (this.activeCount <= 1) {
                this.activeCount++;
                cartcore cachedCartcore = CartoonBookSession.CartCache.getCart(CartoonBookSession.CartCache.buildCachePath(cartoonPageTask.bookId, cartoonPageTask.chapterId, true));
                if (cachedCartcore == null) {
                    cachedCartcore = new cartcore(PATH.getPaintPath(String.valueOf(cartoonPageTask.bookId), String.valueOf(cartoonPageTask.chapterId)));
                    CartoonBookSession.CartCache.putCart(CartoonBookSession.CartCache.buildCachePath(cartoonPageTask.bookId, cartoonPageTask.chapterId, true), cachedCartcore);
                }
                String zyesnPartFile = DrmFilePath.getZyesnPartFile(Integer.parseInt(cartoonPageTask.bookId), cartoonPageTask.chapterId);
                cachedCartcore.setToken(zyesnPartFile);
                try {
                    cartoonPageTask.getPagePath();
                    // bookId is parsed as an int here; a non-numeric id throws and is reported as
                    // 910016 by the catch below.
                    int decodeOnlinePage = cachedCartcore.decodeOnlinePage(Integer.parseInt(cartoonPageTask.bookId), cartoonPageTask.chapterId, bArr);
                    CartoonPageLoader.decodeResult.reset();
                    switch (decodeOnlinePage) {
                        case 0:
                            CartoonPageLoader.decodeResult.result = 1;
                            break;
                        case 405:
                            new CartoonDrmTask(cartoonPageTask.bookId, cartoonPageTask.chapterId, false, CartoonPageLoader.decodeResult).requestDrmToken();
                            break;
                        case 406:
                            new CartoonDrmTask(cartoonPageTask.bookId, cartoonPageTask.chapterId, false, CartoonPageLoader.decodeResult).download();
                            break;
                        case 407:
                            new CartoonDrmTask(cartoonPageTask.bookId, cartoonPageTask.chapterId, true, CartoonPageLoader.decodeResult).requestDrmToken();
                            break;
                        case 408:
                            CartoonPageLoader.decodeResult.result = 5;
                            break;
                    }
                    cartoonDownloadResult.mCode = CartoonPageLoader.decodeResult.code;
                    cartoonDownloadResult.mErrorStr = CartoonPageLoader.decodeResult.message;
                    cartoonDownloadResult.mStatus = CartoonPageLoader.decodeResult.errorCode;
                    switch (CartoonPageLoader.decodeResult.result) {
                        case 1:
                            cachedCartcore.setTokenStatus(true);
                            // After a successful decodeOnlinePage the same byte array is decoded
                            // over its full length, cached under the page path and sent to special
                            // types.
                            Bitmap decodedBitmap = cartoonPageTask.headInfo.chapter.isCartoonLine() ? CartoonPageLoader.this.decodeCartoonLine(cartoonPageTask, bArr, 0, bArr.length, cartoonPageTask.filePath) : CartoonPageLoader.this.decodeBitmap(bArr, 0, bArr.length, cartoonPageTask.filePath);
                            CartoonPageLoader.this.cacheBitmap(cartoonPageTask.getPagePath(), decodedBitmap);
                            cartoonDownloadResult.mBitmap = decodedBitmap;
                            sendResult(cartoonPageTask, cartoonDownloadResult);
                            break;
                        case 2:
                        case 3:
                            // The token is set again from the same file path before the retry,
                            // which activeCount limits just as in openAndDecode.
                            cachedCartcore.setToken(zyesnPartFile);
                            decodeOnline(cartoonPageTask, bArr);
                            break;
                        case 4:
                            CartoonPageLoader.this.sendDrmError(cartoonPageTask.chapterId, cartoonDownloadResult, CartoonPageLoader.decodeResult.status);
                            if (CartoonUtils.isSpecialType(cartoonPageTask.type)) {
                                APP.sendMessage(910016, cartoonDownloadResult);
                                return;
                            }
                            return;
                        case 5:
                            if (CartoonUtils.isSpecialType(cartoonPageTask.type)) {
                                APP.sendMessage(910016, cartoonDownloadResult);
                                return;
                            }
                            return;
                    }
                } catch (Exception e) {
                    if (CartoonUtils.isSpecialType(cartoonPageTask.type)) {
                        APP.sendMessage(910016, cartoonDownloadResult);
                    }
                    LOG.e(e);
                }
            } else if (CartoonUtils.isSpecialType(cartoonPageTask.type)) {
                APP.sendMessage(910016, cartoonDownloadResult);
            }
        }
    }
}
