/*
 * Describes one cache lookup for a URL: where its file lives, whether disk data may be used or
 * must be fresh, and how to return the body. The dispatcher either reads the disk copy or calls
 * fetchFromNet. A network response is written to a temp file and renamed into place, then the
 * directory is trimmed and the decoded result goes to the callback set by the manager. Requests
 * order themselves in the priority queue by priority, then by sequence.
 */
package com.torbedor.net.httpCache;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;
import com.torbedor.net.httpCache.UIHttpCacheEventListener.From;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * 封装下载信息,支持排序
 * */
class HttpCacheRequest implements Comparable {
    private static final String FILE_PREFIX = "http_";

    enum Priority2 {
        LOW, NORMAL, HIGH, IMMEDIATE
    }

    private Integer sequence;
    private boolean cancelled;

    private HttpChannel channel;
    private HttpCacheCallback callback;
    private UIHttpCacheEventListener listener;

    private DiskCache diskCache;

    HttpCacheResponseType responseType;
    String key;
    boolean cacheable;
    boolean rejectExpired;
    String filePath;
    private String tempFilePath;

    /**
     * The file name is the MD5 hex of the URL. Example: base /c/cacheBase/ gives
     * /c/cacheBase/<hash>, while /c/cacheBase gives /c/cacheBase/http_<hash>. The temp file adds
     * .ip to either. Both flags start true.
     */
    HttpCacheRequest(String url, String cacheBaseDir, HttpCacheResponseType responseType) {
        this.responseType = responseType;
        this.key = url;
        this.cacheable = true;
        this.rejectExpired = true;
        String fileName = hashKey(url);
        File cacheBase = new File(cacheBaseDir);
        if (!cacheBase.exists() || !cacheBase.isDirectory()) {
            cacheBase.mkdir();
        }
        if (cacheBaseDir.endsWith("/")) {
            this.filePath = cacheBaseDir + fileName;
        } else {
            this.filePath = cacheBaseDir + File.separator + FILE_PREFIX + fileName;
        }
        this.tempFilePath = this.filePath + ".ip";
    }

    /**
     * cacheable decides whether the dispatcher may answer from disk and whether a network response
     * is stored.
     */
    HttpCacheRequest(String url, String cacheBaseDir, boolean cacheable, boolean rejectExpired,
            HttpCacheResponseType responseType) {
        this(url, cacheBaseDir, responseType);
        this.rejectExpired = rejectExpired;
        this.cacheable = cacheable;
    }

    void disableCache() {
        this.cacheable = false;
    }

    void allowExpired() {
        this.rejectExpired = false;
    }

    synchronized void setCallback(HttpCacheCallback callback) {
        this.callback = callback;
    }

    synchronized HttpCacheCallback getCallback() {
        return callback;
    }

    synchronized void setListener(UIHttpCacheEventListener listener) {
        this.listener = listener;
    }

    synchronized UIHttpCacheEventListener getListener() {
        return listener;
    }

    /**
     * Stops the current channel and marks the request, so the dispatcher skips it and the response
     * handlers return early.
     */
    void cancel() {
        if (channel != null) {
            channel.cancel();
        }
        channel = null;
        this.cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }

    /**
     * Each call replaces channel, so cancel() reaches only the latest one. Neither an error nor a
     * completed response is reported once cancelled.
     */
    void fetchFromNet() {
        channel = new HttpChannel();
        channel.setListener(new HttpChannelListener() {
            @Override
            public void onHttpEvent(HttpRequestTask httpRequestTask, int event, Object data) {
                switch (event) {
                    case 0:
                        // 请求出错
                        if (cancelled) {
                            return;
                        }
                        notifyError();
                        break;
                    case 6:
                        // 请求完成
                        if (cancelled) {
                            return;
                        }
                        if (data == null) {
                            notifyError();
                        } else {
                            byte[] contentBytes = (byte[]) data;
                            handleResponse(contentBytes, From.Net, channel.getResponseHeaders());
                        }
                        break;
                }
            }
        });
        channel.execute();
        channel.getIdentity(key);
    }

    final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    Priority2 getPriority() {
        return Priority2.NORMAL;
    }

    @Override
    public int compareTo(Object another) {
        return comparePriority((HttpCacheRequest) another);
    }

    /**
     * PriorityBlockingQueue takes the smallest element first. Equal priorities compare by
     * sequence, so 3 precedes 7. Otherwise the higher ordinal wins: HIGH (2) against LOW (0) gives
     * -2, so HIGH goes first. Since getPriority always returns NORMAL, order is by sequence alone.
     */
    public int comparePriority(HttpCacheRequest other) {
        Priority2 left = getPriority();
        Priority2 right = other.getPriority();
        return left == right ? this.sequence - other.sequence : right.ordinal() - left.ordinal();
    }

    protected void setDiskCache(DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    protected boolean existsOnDisk() {
        File picFile = new File(filePath);
        return picFile.exists();
    }

    /**
     * Caching happens before the cancel check, so a cancelled request still stores its response.
     * The stored entry keeps the body as received, and gzip is undone only for the result, which
     * is why the dispatcher checks gzip again when reading from disk.
     */
    private void handleResponse(byte[] data, From from, Map<String, String> headers) {
        final CacheEntry entry = CacheEntry.create(data, headers);
        // cached
        if (cacheable && null != entry) {
            // The entry is written under the temp name and only then renamed to filePath.
            diskCache.put(tempFilePath, entry);
            moveTempToFinal();
        }
        // 限制目录大小
        CacheDirectory.getInstance().trimCache();

        if (isCancelled()) {
            return;
        }
        // notify
        Object result = null;
        boolean gzip = CacheUtils.isGzip(headers);
        LOG.I("HttpChannelCache", "Cache By Http isGzip" + gzip);
        if (gzip) {
            data = CacheUtils.decompress(data);
        }
        try {
            // A response type other than Bytes or Strings leaves result null, and that null is
            // passed to the callback as is. Decoding failures are reported as Error.
            switch (responseType) {
            case Bytes:
                result = data;
                break;
            case Strings:
                result = new String(data, CacheUtils.getCharset(headers));
                break;
            }
            if (null != callback) {
                callback.onResult(this, responseType, result, from);
            }
        } catch (Exception e) {
            notifyError();
        }
    }

    private void notifyError() {
        if (null != callback) {
            callback.onResult(this, HttpCacheResponseType.Error, null, From.Net);
        }
    }

    /**
     * Returns whether the rename succeeded. The caller ignores this result.
     */
    private boolean moveTempToFinal() {
        File temp = new File(tempFilePath);
        File finalFile = new File(filePath);
        if (temp.exists()) {
            finalFile.deleteOnExit();
        }
        return temp.renameTo(finalFile);
    }

    /**
     * Returns the 32-character hex MD5 digest of the key's bytes in the platform default charset.
     */
    private String hashKey(String key) {
        if (key == null) {
            return "";
        }
        MessageDigest cacheKey;
        try {
            cacheKey = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        cacheKey.update(key.getBytes());
        return toHex(cacheKey.digest());
    }

    /**
     * Each byte becomes two lowercase hex digits: -1 becomes ff and 10 becomes 0a.
     */
    private String toHex(byte[] bytes) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            hexString.append(String.format("%02x", bytes[i]));
        }
        return hexString.toString();
    }
}
