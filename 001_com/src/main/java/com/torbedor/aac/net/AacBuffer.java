/*
 * Stores one stream's downloaded bytes in a file named tmp inside a per-item directory, and
 * records in a serialized CacheInfo (tmp.info) which start/end ranges have arrived. Reads are
 * served from an in-memory window of up to 240 KB. write puts bytes into the file, extends the
 * window when they follow it directly, and merges their range into the range list. read rejects
 * any range not fully recorded; otherwise it refills the window from the file when the request
 * falls outside it. getDownloadBuffer finds the next missing gap from a position. Window and
 * range-list updates are made under mLock. release closes the writer, stops further reads and
 * writes, then saves the range list.
 */
package com.torbedor.aac.net;

import debug.VLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 加锁读写的下载缓存文件
 * <p>
 * 记录已下载的区间，用于断点续传和判断是否已全部下载（isDownloadAll）。
 */
public class AacBuffer {

    /**
     * Window size is 1024 * 240 = 245,760 bytes; write and read both allocate mBuffer at this
     * size, and write stops appending once mPosition reaches it.
     */
    private static final int MAX_LENGTH = 1024 * 240;

    /**
     * 文件缓存数据
     */
    public static final String FILE_ABK = "tmp";
    /**
     * 文件缓存信息，下载进度
     */
    public static final String FILE_INFO = "tmp.info";
    /**
     * Opened by init in rws mode, so each write is pushed through to storage; read opens its own
     * read-only handle on each refill.
     */
    private RandomAccessFile mFileWriter;
    private Object mLock = new Object();
    /**
     * Set only by release; onFileDeleted checks it so a released buffer is not reopened.
     */
    private volatile boolean isReleased = false;
    private volatile boolean mCanWrite = true;
    private volatile boolean mCanRead = true;
    /**
     * Orders ranges by ascending mStart for getDownloadBuffer's scan.
     */
    private Comparator mComparator = new Comparator<BufferInfo>() {
        @Override
        public int compare(BufferInfo o1, BufferInfo o2) {
            return o1.mStart > o2.mStart ? 1 : -1;
        }
    };

    /**
     * 内存中供读取的缓存数据
     */
    private volatile byte mBuffer[];
    /**
     * File offset that mBuffer[0] holds.
     */
    private volatile int mOffset;
    /**
     * Count of valid bytes in mBuffer from mOffset; length() returns this, not the file size.
     */
    private volatile int mPosition;

    private String mDirPath;
    private CacheInfo mCacheInfo;

    /**
     * The info is loaded before init because loadCacheInfo may delete the tmp file, which init
     * then recreates and opens for writing.
     */
    public AacBuffer(File dir) {
        mDirPath = dir.getAbsolutePath();
        mCacheInfo = loadCacheInfo();
        init();
    }

    public void setContentLength(int length) {
        mCacheInfo.mContentLength = length;
    }

    public CacheInfo getCacheInfo() {
        return mCacheInfo;
    }

    public int length() {
        return mPosition;
    }

    public int getContentLength() {
        return mCacheInfo.mContentLength;
    }

    public boolean isDownloadAll() {
        return mCacheInfo.isDownloadAll();
    }

    /**
     * 写入时锁定BUFFER，避免刷新时覆盖问题
     */
    public void write(int offset, byte[] buffer, int start, int count) throws IOException {
        // Example: with mOffset 1000 and mPosition 500, a write at 1500 of 300 bytes is appended
        // and mPosition becomes 800; a write at 5000 only goes to the file and the range list.
        synchronized (mLock) {
            if (!mCanWrite) {
                return;
            }
            // Bytes land at their absolute file offset, so ranges may arrive out of order and
            // leave holes.
            mFileWriter.seek(offset);
            mFileWriter.write(buffer, start, count);
            /**
             * mBuffer 为空时新建缓存
             */
            if (mBuffer == null) {
                // The first write after the window is cleared anchors the window at that write's
                // offset.
                mBuffer = new byte[MAX_LENGTH];
                mOffset = offset;
            }
            /**
             * 如果下载的缓存是数据当前播放数据的拼接，则拼接mBuffer
             */
            if (mPosition < MAX_LENGTH && offset == mOffset + mPosition) {
                // Clamp to the space left: with mPosition 245,000 and count 2,000, only 760 bytes
                // are copied into the window, though all 2,000 go to the file.
                int len = Math.min(count, MAX_LENGTH - mPosition);
                System.arraycopy(buffer, start, mBuffer, offset - mOffset, len);
                mPosition += len;
            }
            /**
             * 下载数据及进度合并
             */
            addBufferInfo(new BufferInfo(offset, offset + count));
        }
    }

    /**
     * Returns the number of bytes copied, or -1 when no single recorded range covers the request
     * or reading has been stopped; the coverage check runs before taking the lock.
     */
    public int read(int offset, byte[] buffer) {
        BufferInfo readInfo = new BufferInfo(offset, offset + buffer.length);
        /**
         * 读取区间不在已下载的缓存内时返回-1
         */
        if (!contaninBuffer(readInfo)) {
            VLogger.logError("Chw", "seek " + offset + " " + mCacheInfo.mBufferList.toString() + " " + readInfo.toString() + " " + contaninBuffer(readInfo)
                    + " " + mCacheInfo.mContentLength);
            return -1;
        }
        synchronized (mLock) {
            // Refill when there is no window or the request starts before it or ends past it; e.g.
            // window 0..245,760 and a read of 4,096 at 245,000 reloads from 245,000.
            if (mBuffer == null || offset + buffer.length > mOffset + mPosition || offset < mOffset) {
                try {
                    /**
                     * 释放后不再从文件读取
                     */
                    if (!mCanRead) {
                        return -1;
                    }
                    if (mBuffer == null) {
                        mBuffer = new byte[MAX_LENGTH];
                    }
                    File tmp = new File(mDirPath, FILE_ABK);
                    RandomAccessFile fileReader = new RandomAccessFile(tmp, "r");
                    fileReader.seek(offset);
                    mOffset = offset;
                    // Near the end of the file this can be fewer than MAX_LENGTH bytes.
                    mPosition = fileReader.read(mBuffer);
                    fileReader.close();
                    VLogger.logInfo("Chw3", "seek " + offset + " positon " + mPosition);
                } catch (Exception e) {
                    // A failure is only printed; the copy below then uses whatever window is
                    // current.
                    e.printStackTrace();
                }
            }
            int start = offset - mOffset;
            // May copy fewer bytes than buffer.length when the window ends early.
            int length = Math.min(mPosition - start, buffer.length);
            System.arraycopy(mBuffer, offset - mOffset, buffer, 0, length);
            return length;
        }
    }

    /**
     * Walks backward so remove(i) does not shift entries not yet visited; each range touching
     * newInfo is folded into it, widening it for later checks. Example: [0,100],[200,300] plus new
     * [100,200]: [200,300] joins to give [100,300], then [0,100] joins to give [0,300].
     */
    private void addBufferInfo(BufferInfo newInfo) {
        synchronized (mLock) {
            for (int i = mCacheInfo.mBufferList.size() - 1; i >= 0; i--) {
                BufferInfo info = mCacheInfo.mBufferList.get(i);
                /**
                 * 将相应条件的缓存合并
                 */
                if (info.connect(newInfo)) {
                    mCacheInfo.mBufferList.remove(i);
                    newInfo.append(info);
                }
            }
            mCacheInfo.mBufferList.add(newInfo);
        }
    }

    /**
     * @param info
     * @return true包含
     */
    private boolean contaninBuffer(BufferInfo info) {
        for (int i = 0; i < mCacheInfo.mBufferList.size(); i++) {
            BufferInfo bufferInfo = mCacheInfo.mBufferList.get(i);
            if (bufferInfo.contain(info)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the gap after the recorded data at info.mStart, up to the next range. Example:
     * ranges [0,100],[300,500] and info.mStart 50 give start 100 from the first range, end 300
     * from the second, so [100,300]; with no later range, end stays Integer.MAX_VALUE.
     */
    public BufferInfo getDownloadBuffer(BufferInfo info) {
        List mList = Arrays.asList(mCacheInfo.mBufferList.toArray());
        Collections.sort(mList, mComparator);
        int start = 0;
        int end = Integer.MAX_VALUE;
        for (int i = 0; i < mList.size(); i++) {
            BufferInfo tempInfo = (BufferInfo) mList.get(i);
            if (tempInfo.mEnd <= info.mStart) {
                start = info.mStart;
            } else {
                if (tempInfo.contain(info.mStart)) {
                    start = tempInfo.mEnd;
                }
            }
            if (tempInfo.mStart >= start) {
                end = tempInfo.mStart;
                break;
            }
        }
        /**
         * start = 0 ,end = max 情况
         */
        if (start < mCacheInfo.mContentLength || mCacheInfo.mContentLength == 0) {
            return new BufferInfo(start, end);
        }
        return null;

    }

    private CacheInfo loadCacheInfo() {
        File infoFile = new File(mDirPath, FILE_INFO);
        CacheInfo bookCacheInfo = null;
        ObjectInputStream oinput;
        try {
            // resolveClass accepts only CacheInfo, BufferInfo and CopyOnWriteArrayList; any other
            // class name throws InvalidClassException, caught below, leaving bookCacheInfo null.
            oinput = new ObjectInputStream(new FileInputStream(infoFile)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!CacheInfo.class.getName().equals(name)
                            && !BufferInfo.class.getName().equals(name)
                            && !CopyOnWriteArrayList.class.getName().equals(name)) {
                        throw new InvalidClassException(name, "Unexpected class in cache info");
                    }
                    return super.resolveClass(desc);
                }
            };
            bookCacheInfo = (CacheInfo) oinput.readObject();
            oinput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        /**
         * 信息文件不存在或解析异常时删除缓存，重新下载
         */
        if (bookCacheInfo == null || !infoFile.exists()) {
            new File(mDirPath, FILE_ABK).delete();
            infoFile.delete();
            bookCacheInfo = null;
        }
        if (bookCacheInfo == null) {
            bookCacheInfo = new CacheInfo();
        }
        return bookCacheInfo;
    }

    private void saveCacheInfo() {
        try {
            File info = new File(mDirPath, FILE_INFO);
            ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(info));
            output.writeObject(mCacheInfo);
            output.flush();
            output.close();
            // After saving, the directory is dropped from AacCache's private-storage LRU, which
            // deletes it there if it was tracked.
            AacCache.instance().removePrivate(mDirPath);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public void release() {
        VLogger.logInfo("Chw", "release");
        // Flags are cleared and the writer closed under the lock, so a write or read in progress
        // finishes first; the info is saved after the lock is released.
        synchronized (mLock) {
            isReleased = true;
            mCanWrite = false;
            mCanRead = false;
            mBuffer = null;
            try {
                if (mFileWriter != null) {
                    mFileWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        saveCacheInfo();
        VLogger.logError("Chw", "release AacBuffer");
    }

    /**
     * Recreates and reopens the tmp file, empties the window and forgets every range, so later
     * reads return -1 until data is written again.
     */
    public void onFileDeleted() {
        synchronized (mLock) {
            if (!isReleased) {
                mCanWrite = false;
                init();
                mCanWrite = true;
                mOffset = 0;
                mPosition = 0;
                mBuffer = null;
                mCacheInfo.mBufferList.clear();
            }
        }
    }


    /**
     * Creates the tmp file and its parent directories if missing and sets its modification time to
     * now; failures are only printed, and mFileWriter then keeps its earlier value.
     */
    private void init() {
        VLogger.logInfo("Chw", "AacBuffer init");
        File tmp = new File(mDirPath, FILE_ABK);
        if (!tmp.exists()) {
            tmp.getParentFile().mkdirs();
            try {
                tmp.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        tmp.setLastModified(System.currentTimeMillis());
        try {
            mFileWriter = new RandomAccessFile(tmp, "rws");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 缓存信息
     */
    public static class CacheInfo implements Serializable {

        /**
         * 0 means the length is not yet known.
         */
        volatile int mContentLength;
        /**
         * 已下载的缓存区间
         */
        public CopyOnWriteArrayList<BufferInfo> mBufferList = new CopyOnWriteArrayList<>();


        /**
         * 是否全文已下载
         */
        boolean isDownloadAll() {
            // Sums merged range lengths; e.g. [0,500],[600,1000] give 900, which is short of a
            // length of 1000, so the result is false.
            if (mContentLength == 0) {
                return false;
            }
            int allDataSize = 0;
            for (BufferInfo bufferInfo : mBufferList) {
                allDataSize += bufferInfo.mEnd - bufferInfo.mStart;
            }
            return (allDataSize >= mContentLength);
        }

    }

    /**
     * 下载缓存数据详细信息
     */
    public static class BufferInfo implements Serializable {
        /**
         * 断点起始位置
         */
        public int mStart;
        /**
         * 断点结束位置
         */
        public int mEnd;

        public BufferInfo(int start, int end) {
            this.mStart = start;
            this.mEnd = end;
        }

        /**
         * Inclusive at both ends, so a range ending at 100 contains 100; this lets connect join
         * touching ranges.
         */
        public boolean contain(int offset) {
            return offset >= mStart && offset <= mEnd;
        }

        public boolean contain(BufferInfo info) {
            return mStart <= info.mStart && mEnd >= info.mEnd;
        }

        /**
         * True for overlapping, touching or nested ranges.
         */
        public boolean connect(BufferInfo info) {
            /**
             * 端点落在区间内（相连或相交）时才合并缓存
             */
            return contain(info.mStart) || contain(info.mEnd) || info.contain(mStart);
        }

        /**
         * Sets both this range and the argument to their union, so the argument is changed too;
         * ranges that do not connect are left as they are.
         */
        public BufferInfo append(BufferInfo info) {
            if (connect(info)) {
                mStart = info.mStart = Math.min(mStart, info.mStart);
                mEnd = info.mEnd = Math.max(mEnd, info.mEnd);
            }
            return this;
        }

        /**
         * Equal when both mStart and mEnd match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            BufferInfo info = (BufferInfo) o;

            if (mStart != info.mStart) {
                return false;
            }
            return mEnd == info.mEnd;
        }

        @Override
        public String toString() {
            return "BufferInfo{" + "mStart=" + mStart + ", mEnd=" + mEnd + '}';
        }
    }
}
