/*
 * Downloads one cartoon page image and reads it back. download writes to a ".tmp" file next to the
 * page path, compares its size with the content length reported on connect, renames it to the
 * local path and records the outcome in a WaitState. The waiter must be set before download
 * because signal(boolean) locks on it. compareWith puts special-type tasks first in ascending
 * order, then newer tasks first. For line cartoons the local file name uses headInfo.startOffset
 * instead of pageIndex.
 */
package com.torbedor.iReader.cartoon.download;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CartoonPageTask implements Comparable {
    /**
     * Download threads set done and succeeded under this object's monitor and then notify the
     * threads waiting on it.
     */
    public static class WaitState {
        public boolean done;
        public boolean succeeded;

        public void reset() {
            done = false;
            succeeded = false;
        }

        public void markSucceeded() {
            done = true;
            succeeded = true;
        }
    }

    private final Object lock = new Object();

    private static final int FLAG_NONE = 0;
    private WaitState waiter;

    public String bookId;
    public int chapterId;
    public int pageIndex;
    public int pageNumber;
    public int type;
    /**
     * Set by the constructor and refreshed by updateTime; it is the order key once the
     * special-type test ties.
     */
    public long createdTime;

    public String url;
    public String filePath;
    /**
     * getLocalPath dereferences this, so it must be set before a download finishes successfully or
     * readBytes runs.
     */
    public CartoonPaintHead.PageInfo headInfo;

    /**
     * Filled in on event 10. If that event never comes it stays 0, and any non-empty temp file is
     * then rejected on event 7.
     */
    private int contentLength = 0;

    public CartoonPageTask(String url, String bookId, int chapterId, int pageIndex, int pageNumber, int type,
                           String filePath) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.pageIndex = pageIndex;
        this.pageNumber = pageNumber;
        this.type = type;
        this.url = url;
        this.filePath = filePath;

        updateTime();
    }

    public void setWaiter(WaitState waiter) {
        this.waiter = waiter;
    }

    public void updateTime() {
        createdTime = System.currentTimeMillis();
    }


    public void setType(int type) {
        this.type = type;
    }

    /**
     * 开始下载漫画
     */
    public void download() {
        // The temp name always comes from getPagePath, even for line cartoons, whose final name
        // comes from getLocalPath.
        final String tmpPath = getPagePath() + ".tmp";
        if (TextUtils.isEmpty(url)) {
            signal(false);
            return;
        }

        HttpChannel channel = new HttpChannel();

        channel.setListener(new HttpChannelListener() {

            @Override
            public void onHttpEvent(HttpRequestTask task, int what, Object msg) {
                switch (what) {
                    // 出错
                    case 0:
                        signal(false);
                        break;

                    // 数据已就绪
                    case 7:
                        // Example: if 204800 bytes were reported and 204800 are on disk, the file
                        // is renamed and success is signalled; if 204000 are on disk, the file is
                        // deleted and failure is signalled.
                        if (contentLength != FILE.getSize(tmpPath)) {
                            FILE.delete(tmpPath);
                            signal(false);
                        } else {
                            if (FILE.isExist(tmpPath)) {
                                FILE.rename(tmpPath, getLocalPath());
                            }
                            signal(true);
                        }
                        break;
                    // 已连接，记录内容长度
                    case 10:
                        contentLength = channel.getContentLength();
                        break;
                }
            }

        });
        channel.download(url, tmpPath);
    }

    /**
     * A single read of up to 4096 bytes from the page path, not getLocalPath, is enough because
     * only the first 12 bytes are checked. A read error or a file of 12 bytes or fewer gives
     * false.
     */
    public boolean isWebp() {
        InputStream fi = null;
        ByteArrayOutputStream os = null;
        byte[] bytes = null;

        try {
            fi = new FileInputStream(getPagePath());
            byte[] temp = new byte[4 * 1024];
            int len = 0;
            os = new ByteArrayOutputStream();
            if ((len = fi.read(temp, 0, temp.length)) > 0) {
                os.write(temp, 0, len);
                bytes = os.toByteArray();
            }
        } catch (IOException e) {
        } finally {
            FILE.close(os);
            FILE.close(fi);
        }

        if (bytes != null && bytes.length > 12) {
            // RIFFxxxxWEBP
            // 52 49 46 46 xx xx xx xx 57 45 42 50
            if (bytes[0] == 'R'
                    && bytes[1] == 'I'
                    && bytes[2] == 'F'
                    && bytes[3] == 'F'
                    && bytes[8] == 'W'
                    && bytes[9] == 'E'
                    && bytes[10] == 'B'
                    && bytes[11] == 'P'
            ) {
                return true;
            }
        }

        return false;
    }
 
    /**
     * Reads the whole local file and returns null on any error, including a missing file or an
     * unset headInfo, because Throwable is caught.
     */
    public byte[] readBytes() {
        byte[] ret = null;
        InputStream is = null;
        ByteArrayOutputStream os = null;
        try {
            is = new FileInputStream(getLocalPath());
            byte[] temp = new byte[4 * 1024];
            int len = 0;
            os = new ByteArrayOutputStream();
            while (true) {
                len = is.read(temp, 0, temp.length);
                if (len == -1) {
                    break;
                }
                os.write(temp, 0, len);
            }
            ret = os.toByteArray();
            FILE.close(os);
            FILE.close(is);
        } catch (Throwable e) {
            FILE.close(os);
            FILE.close(is);
        }
        return ret;
    }

    /**
     * Wakes the thread waiting on this task, after its type was raised.
     */
    public void signal() {
        // done and succeeded are left unchanged, and a null waiter is ignored.
        if (this.waiter != null) {
            synchronized (this.waiter) {
                this.waiter.notifyAll();
            }
        }
    }

    /**
     * There is no null check here. Only one waiting thread is woken, unlike signal() and
     * CartoonHeadTask.notifyWaiter, which call notifyAll.
     */
    private void signal(boolean isSucceeded) {
        synchronized (this.waiter) {
            this.waiter.done = true;
            this.waiter.succeeded = isSucceeded;
            this.waiter.notify();
        }
    }

    /**
     * Returns 1, 0 or -1. It gives 1 when only the other task has a special type, or both agree on
     * being special and the other task has a later creation time; -1 in the mirrored cases.
     */
    public int compareWith(CartoonPageTask another) {
        if (another.type != this.type) {
            boolean anotherSpecial = CartoonUtils.isSpecialType(another.type);
            if (anotherSpecial != CartoonUtils.isSpecialType(this.type)) {
                return anotherSpecial ? 1 : -1;
            }
        }

        // Example: this task created at 1000 and another at 2000 gives 1, so the newer one sorts
        // first.
        if (another.createdTime > this.createdTime) {
            return 1;
        } else if (another.createdTime < this.createdTime) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int compareTo(Object another) {
        // Any argument that is not a CartoonPageTask throws ClassCastException.
        return compareWith((CartoonPageTask) another);
    }

    public String getLocalPath() {
        if (this.headInfo.chapter.isCartoonLine()) {
            return getLinePagePath();
        } else {

            return getPagePath();
        }
    }
    public String getPagePath() {
        return PATH.getPaintPagePath(bookId, String.valueOf(chapterId), String.valueOf(pageIndex));
    }

    public String getLinePagePath() {
        return PATH.getPaintPagePath(bookId, String.valueOf(chapterId), String.valueOf(headInfo.startOffset));
    }
}
