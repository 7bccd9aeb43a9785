/*
 * Wraps the base HTTP task with a file cache, URL rewriting and request statistics. A cached load
 * sets the cache mode and builds a key from the URL without its session and signature parameters.
 * It sends the request only when the mode forces the network, or when the mode falls back because
 * no usable cached value was found. Every event then passes through an inner forwarder, which
 * updates stats, hands the event to the caller's listener and, with FLAG_CACHE_WRITE, writes
 * string or byte replies to the entry under that key. Each request method first resolves its URL
 * through DnsManager.
 */
package com.torbedor.net;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import app.dns.DnsManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;

public class HttpChannel extends HttpRequestTask {
    /**
     * Bits of cacheMode, combined with |: read the cache, always request, request only when the
     * cache gave nothing usable, and write replies to the cache.
     */
    public static final int FLAG_CACHE_READ = 0x1;
    public static final int FLAG_FORCE_NET = 0x2;
    public static final int FLAG_CACHE_FALLBACK = 0x4;
    public static final int FLAG_CACHE_WRITE = 0x8;

    /**
     * Stands between the base task and the caller's listener, which setListener puts in delegate.
     * It reads the enclosing channel's cache fields directly, so a mode or key set later applies
     * to events still to come.
     */
    class CacheEventForwarder implements HttpEventListener {
        HttpEventListener delegate;

        CacheEventForwarder() {
            // Never runs; only keeps a reference to Predicate
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        public void setDelegate(HttpEventListener listener) {
            this.delegate = listener;
        }

        @Override
        public void onHttpEvent(HttpRequestTask task, int eventType, Object data) {
            // Stats are updated even when no delegate is set.
            if (recordStats) {
                stats.update(requestInfo);
            }
            // The delegate sees each event before any cache write, and with no delegate, as after
            // release, nothing is written to the cache.
            if (delegate != null) {
                delegate.onHttpEvent(task, eventType, data);
            } else {
                return;
            }

            try {
                // Events 5 and 6 carry the reply as a string or bytes; byte replies are decoded as
                // UTF-8 before writing, and data of any other type is not written.
                if ((eventType == 5 || eventType == 6)
                        && (cacheMode & FLAG_CACHE_WRITE) == FLAG_CACHE_WRITE) {
                    if (cache == null) {
                        cache = new FileCacheEntry(cacheKey);
                    }
                    if (data instanceof String) {
                        cache.write((String) data);
                    } else if (data instanceof byte[]) {
                        try {
                            String strData = new String((byte[]) data, "UTF-8");
                            cache.write(strData);
                        } catch (Throwable e) {
                            LOG.e(e);
                        }
                    }
                } else if (eventType == 0 && cache != null) {
                    cache.onRequestSubmitted();
                }
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    @Override
    protected HttpLogger createLogger() {
        // Routes the base task's log lines to LOG, errors without an exception.
        return new com.torbedor.net.HttpLogger() {
            {
                // Never runs; only keeps a reference to Predicate
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void info(String tag, String msg) {
                LOG.I(tag, msg);
            }

            @Override
            public void error(String tag, String msg) {
                LOG.E(tag, msg, null);
            }
        };
    }

    @Override
    protected NetworkTypeProvider createNetworkState() {
        // The base task reads the current network type from Device.
        return new com.torbedor.net.NetworkTypeProvider() {
            {
                // Never runs; only keeps a reference to Predicate
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public int getNetworkType() {
                return Device.getNetType();
            }
        };
    }


    /**
     * Entry for cacheKey, made by checkCache when reading or by the forwarder on its first write;
     * prepare and release drop it.
     */
    private CacheEntry cache;
    private int cacheMode = 0;
    private String cacheKey = "";
    private boolean skipUrlProcessing = false;
    /**
     * When null, any non-empty cached value counts as usable.
     */
    private CacheAvailabilityListener cacheValidator;
    private CacheEventForwarder eventForwarder = new CacheEventForwarder();
    /** The last request's figures, kept when the channel records its stats (setRecordStats). */
    public final ChannelStats stats = new ChannelStats();

    public HttpChannel() {
        super();
        // Never runs; only keeps a reference to Predicate
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Example: cacheMode 5 (read and fallback) with an empty entry makes checkCache return false,
     * so get2 runs; with a usable entry nothing is requested. Mode 2 requests in either case.
     */
    public void loadWithCache(String url, int cacheMode, int cacheTime) {
        this.cacheMode = cacheMode;
        boolean loadRemote = false;
        loadRemote = checkCache(url, cacheMode, cacheTime, "");
        if ((this.cacheMode & FLAG_FORCE_NET) == FLAG_FORCE_NET
                || (this.cacheMode & FLAG_CACHE_FALLBACK) == FLAG_CACHE_FALLBACK && !loadRemote) {
            get2(url);
        }
    }

    /**
     * Same decision as loadWithCache, but the request goes through getIdentity.
     */
    public void loadWithCacheRetry(String url, int cacheMode, int cacheTime) {
        this.cacheMode = cacheMode;
        boolean loadRemote = false;
        loadRemote = checkCache(url, cacheMode, cacheTime, "");
        if ((cacheMode & FLAG_FORCE_NET) == FLAG_FORCE_NET
                || (cacheMode & FLAG_CACHE_FALLBACK) == FLAG_CACHE_FALLBACK && !loadRemote) {
            getIdentity(url);
        }
    }

    public void postWithCache(String url, byte[] params, int cacheMode, int cacheTime) {
        this.cacheMode = cacheMode;
        boolean loadRemote = false;
        // The body, decoded with the platform's default charset, joins the key so different bodies
        // are cached apart.
        loadRemote = checkCache(url, cacheMode, cacheTime, params == null ? "" : new String(params));
        if ((cacheMode & FLAG_FORCE_NET) == FLAG_FORCE_NET
                || (cacheMode & FLAG_CACHE_FALLBACK) == FLAG_CACHE_FALLBACK && !loadRemote) {
            postBytes(url, params);
        }
    }

    /**
     * Returns true only when FLAG_CACHE_READ is set, the entry holds a non-empty value and the
     * validator, if any, accepts it; a rejected value is invalidated first. The key is the
     * filtered URL, then cacheTime, then params.
     */
    private boolean checkCache(String url, int cacheMode, int cacheTime, String params) {
        this.cacheKey = buildCacheKey(url) + cacheTime + params;
        boolean loadRemote = true;
        if ((cacheMode & FLAG_CACHE_READ) == FLAG_CACHE_READ) {
            cache = new FileCacheEntry(cacheKey);
            String value = cache.read();
            if (!TextUtils.isEmpty(value)) {
                // The cached value goes only to the validator here.
                loadRemote = cacheValidator != null ? !cacheValidator.isCacheAvailable(value) : false;
                if (loadRemote) {
                    cache.invalidate();
                }
            }
        }
        return !loadRemote;
    }

    /**
     * Returns the cache entry's timestamp, or 0 when there is no entry.
     */
    public long isCanceled() {
        long rtn = 0;
        if (cache != null) {
            rtn = cache.getTimestamp();
        }
        return rtn;
    }

    /**
     * The forwarder keeps the caller's listener and is itself what the base task receives, so
     * every event goes through the cache logic.
     */
    @Override
    public void setListener(final HttpEventListener listener) {
        eventForwarder.setDelegate(listener);
        super.setListener(eventForwarder);
    }

    public void setCacheValidator(CacheAvailabilityListener cacheValidator) {
        this.cacheValidator = cacheValidator;
    }

    /*
     * The channel's callers name some of its calls otherwise; these hand them on.
     */
    public HttpChannel(HttpEventListener listener) {
        this();
        setListener(listener);
    }

    public void setOnHttpEventListener(HttpEventListener listener) {
        setListener(listener);
    }

    public void setHttpChannelListener(HttpEventListener listener) {
        setListener(listener);
    }

    public void setCacheAvailabilityListener(CacheAvailabilityListener cacheValidator) {
        setCacheValidator(cacheValidator);
    }

    public void cancel() {
        cancelCall();
    }

    /** Keeps the request's figures in stats (and the failure's exception name in requestInfo), for a diagnostic report. */
    public void setRecordStats(boolean record) {
        recordStats = record;
    }

    /**
     * Sets the flags without checkCache, so the key and entry stay as they are.
     */
    public void setMode(int mode) {
        cacheMode = mode;
    }

    /** Readies the channel for its request, as prepare() does. */
    public void execute() {
        prepare();
    }

    public void stop() {
        cancelCall();
    }

    /** Lets go of the caller's listener and the cache entry: a released channel reports nothing more. */
    public void release() {
        eventForwarder.setDelegate(null);
        cache = null;
    }

    public void getUrlString(String url) {
        get2(url);
    }

    public void get(String url) {
        get2(url);
    }

    public void post(String url, byte[] body) {
        postBytes(url, body);
    }

    public void post(String url, java.util.Map<String, String> params) {
        postForm(url, params);
    }

    public void downloadFile(String url, String filePath) {
        download(url, filePath);
    }

    /** Readies the channel for a new request: no cache entry, mode or key is left from an earlier one. */
    public void prepare() {
        // Clearing cacheMode also turns off cache writing for events still to come.
        cache = null;
        cacheMode = 0;
        cacheKey = "";
    }

    /** A GET with these request headers (properties); the reply comes as a string (event 5). */
    public void getUrlStringWithProperties(String url, java.util.Map<String, String> properties) {
        addHeaders(properties);
        get2(url);
    }

    /** A GET, or a POST of postData when there is any; the reply comes as bytes (event 6). */
    public void getUrlByteArray(String url, byte[] postData) {
        // Only this overload resolves the URL; getRaw and postBytesRaw are not overridden here.
        url = DnsManager.getInstance().resolveUrl(url);
        if (postData == null) {
            getRaw(url);
        } else {
            postBytesRaw(url, postData);
        }
    }

    /** Same decision as loadWithCache; the reply comes as bytes (event 6). */
    public void getUrlByteArray(String url, int cacheMode, int cacheTime) {
        // Calls the overload above with null, so the request is always a GET via getRaw.
        this.cacheMode = cacheMode;
        boolean loadRemote = checkCache(url, cacheMode, cacheTime, "");
        if ((cacheMode & FLAG_FORCE_NET) == FLAG_FORCE_NET
                || (cacheMode & FLAG_CACHE_FALLBACK) == FLAG_CACHE_FALLBACK && !loadRemote) {
            getUrlByteArray(url, null);
        }
    }

    /**
     * Example: for a?x=1&sign=9&y=2 the key starts a?x=1&y=2& and ends with the account's auth
     * params. A URL with no ? makes substring(0, -1) throw, so the whole URL becomes the key; a ?
     * at index 0 keeps no query items.
     */
    protected String buildCacheKey(String url) {
        StringBuilder builder = new StringBuilder();
        int p, n;
        try {
            p = url.indexOf("?");
            n = url.length();
            builder.append(url.substring(0, p));
            builder.append("?");
            if (p > 0) {
                String names[] = url.substring(p + 1, n).split("&");
                for (String item : names) {
                    // Matching is by prefix, so any item starting with usr or rgt is dropped,
                    // whatever follows.
                    boolean usr = item.startsWith("usr");
                    boolean rgt = item.startsWith("rgt");
                    boolean ses = item.startsWith("zysid");
                    boolean eis = item.startsWith("zyeid");
                    boolean deviceIdFlag = item.startsWith("p1=");
                    boolean extraInfoFlag = item.startsWith("p3=");
                    boolean timestamp = item.startsWith("p21=");
                    boolean time2 = item.startsWith("timestamp=");
                    boolean sign = item.startsWith("sign=");
                    boolean zysign = item.startsWith("zysign=");
                    // Session and signature parameters are left out of the key
                    if (!(usr || rgt || ses || eis || deviceIdFlag || extraInfoFlag || timestamp
                            || time2 || sign || zysign)) {
                        builder.append(item);
                        builder.append("&");
                    }
                }
            }
            builder.append(Account.getInstance().getAuthParams());

        } catch (Exception e) {
            builder.setLength(0);
            builder.append(url);
        }
        return builder.toString();
    }

    /**
     * Each request override below resolves its URL through DnsManager before handing it to the
     * base task.
     */
    @Override
    public void get2(String url) {
        url = DnsManager.getInstance().resolveUrl(url);
        super.get2(url);
    }

    @Override
    public void postBytesToFile(String url, byte[] postData, String outputFile) {
        url = DnsManager.getInstance().resolveUrl(url);
        super.postBytesToFile(url, postData, outputFile);
    }

    @Override
    public void postBytes(String url, byte[] postBytes) {
        url = DnsManager.getInstance().resolveUrl(url);
        super.postBytes(url, postBytes);
    }

    @Override
    public void getIdentity(String url) {
        url = DnsManager.getInstance().resolveUrl(url);
        super.getIdentity(url);
    }

    @Override
    public void postBytesIdentity(String url, byte[] postData) {
        url = DnsManager.getInstance().resolveUrl(url);
        super.postBytesIdentity(url, postData);
    }

    @Override
    public void head(String url) {
        url = DnsManager.getInstance().resolveUrl(url);
        super.head(url);
    }

    @Override
    public void postBytesAsync(String url, byte[] postBytes) {
        url = DnsManager.getInstance().resolveUrl(url);
        super.postBytesAsync(url, postBytes);
    }

    /**
     * Unless setSkipUrlProcessing(true) was called, URLs are passed through
     * HttpsUrlRewriter.rewriteToHttps.
     */
    @Override
    protected String resolveUrl(String url) {
        if (skipUrlProcessing) {
            return url;
        }
        return HttpsUrlRewriter.rewriteToHttps(url);
    }

    public void setSkipUrlProcessing(boolean skip) {
        skipUrlProcessing = skip;
    }

    public enum CacheMode {
        CACHE_THEN_NET,
        CACHE_ELSE_NET,
        CACHE_ONLE,
        NET_ONLY;

        CacheMode() {
            // Never runs; only keeps a reference to Predicate
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        /**
         * The values are cacheMode bits: 1 reads only; 10 is force-net and write; 11 reads, always
         * requests and writes; 13 reads, requests only without a usable entry and writes. Each
         * constant has a case, so default is not reached.
         */
        public int getRequstType() {
            switch (this) {
                case CACHE_ONLE:
                    return 1;
                case NET_ONLY:
                    return 10;
                case CACHE_THEN_NET:
                    return 11;
                case CACHE_ELSE_NET:
                    return 13;
                default:
                    return 11;
            }
        }
    }
}
