/*
 * Keeps one shared instance per process that fetches a signed configuration from one of ten
 * config-center URLs, stores the parsed DnsConfig, and keeps a map from each domain to one
 * randomly picked backup address. start hands a CheckTask to BookListAllTask; the task calls
 * requestConfig at a random URL index, and each failure event moves to the next index until
 * MAX_RETRY extra attempts are used up. Until a response has parsed, dnsConfig and resolvedHosts
 * stay null and the rewrite methods return their input unchanged. resolveUrl and getOriginalHost
 * map hosts forward and back through resolvedHosts, while resolveCdnUrl and replaceHostByFileType
 * do the same through the per-file-type CDN backup lists.
 */
package app.dns;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.app.BookListAllTask;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import app.dns.model.DnsConfig;
import app.dns.net.DnsConfigParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DnsManager {
    public static final String TAG = "DnsManager";

    /**
     * Created once, on the first getInstance call.
     */
    private static DnsManager instance;

    private static final String HTTP_PREFIX = "http://";
    /**
     * Config-center endpoints; requestConfig wraps its position modulo this list's size, so the
     * order only decides which URL follows a failed one.
     */
    private ArrayList<String> cloudConfUrls = new ArrayList<String>();
    /**
     * Last config that parsed and passed verification; replaced whole on each successful response
     * and read by the CDN rewrite methods.
     */
    private DnsConfig dnsConfig;


    /**
     * Maps an original domain to one backup address chosen at random per config load; a new map is
     * built on each successful parse, so picks from an older config do not linger.
     */
    private ConcurrentHashMap<String, String> resolvedHosts;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The outer null check skips locking once the instance exists; the inner check stops two
     * threads that both saw null from each creating an instance.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            synchronized (DnsManager.class) {
                if (instance == null) {
                    instance = new DnsManager();
                }
            }
        }
        return instance;
    }

    private DnsManager() {
        //初始化配置中心
        cloudConfUrls.add("https://domain01.mirror-a.example/cloudconf/confs");
        cloudConfUrls.add("https://domain02.mirror-a.example/cloudconf/confs");
        cloudConfUrls.add("https://domain01.mirror-b.example/cloudconf/confs");
        cloudConfUrls.add("https://domain01.mirror-c.example/cloudconf/confs");
        cloudConfUrls.add("https://domain03.mirror-a.example/cloudconf/confs");
        cloudConfUrls.add("https://domain02.mirror-b.example/cloudconf/confs");
        cloudConfUrls.add("https://domain02.mirror-c.example/cloudconf/confs");
        cloudConfUrls.add("https://domain03.mirror-c.example/cloudconf/confs");
        cloudConfUrls.add("https://domain03.mirror-b.example/cloudconf/confs");
        cloudConfUrls.add("https://domain04.mirror-a.example/cloudconf/confs");
    }

    /**
     * Fetches config only when the current process name equals the package name; any other process
     * of the app returns early. If reading process info throws, the error is logged and the fetch
     * still goes ahead.
     */
    public void start() {
        try {
            ActivityManager am = (ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> apps = am
                    .getRunningAppProcesses();
            String activeApp = IreaderApplication.getInstance().getPackageName();
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : apps) {
                if (process.pid == pid && !(process.processName.equals(activeApp))) {
                    LOG.d("not UI or nocket process... " + activeApp);
                    return;
                }
            }
        } catch (Throwable e) {
            LOG.e(" get process info::", e);
        }

        BookListAllTask BookListAllTask = new BookListAllTask(new DnsManager.CheckTask());
        BookListAllTask.execute();
    }

    public DnsConfig getDnsConfig() {
        return dnsConfig;
    }

    private class CheckTask implements Runnable {
        @Override
        public void run() {
            LOG.v("startCheck");
            // Resets the shared retry budget before each new round, then starts at a random URL so
            // requests spread across the config centers.
            retryCount = 0;
            requestConfig(randomIndex(cloudConfUrls.size()));
        }
    }

    /**
     * Failures allowed after the first attempt of a round; with a value of 3 a round tries at most
     * four URLs.
     */
    private int retryCount = 0;
    private static final int MAX_RETRY = 3;

    /**
     * retry is a growing position rather than a count: the URL index is retry % size, so with ten
     * URLs a round starting at 8 tries 8, 9, 0 and 1.
     */
    private void requestConfig(int retry) {
        // A new UUID on each request makes every request URL distinct.
        String random = UUID.randomUUID().toString();
        HttpChannel http = new HttpChannel();
        http.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int what, Object param) {
                switch (what) {
                    // 5: response received as a String
                    case 5: {
                        if (param instanceof String) {
                            String result = (String) param;
                            // Parsing yields null on a non-zero code, a failed signature check or
                            // malformed JSON; in that case the previous config and host map are
                            // kept.
                            DnsConfig config = DnsConfigParser.parseConfig(result);
                            if (null != config ) {
                                dnsConfig = config;
                                resolvedHosts = new ConcurrentHashMap<>();

                                for (String replaceDomain : dnsConfig.replaceDomains.keySet()) {
                                    DnsConfig.ReplaceRule rule = dnsConfig.replaceDomains.get(replaceDomain);
                                    if (rule == null) {
                                        continue;
                                    }
                                    // Only rules with replaceType 0 and at least one backup get an
                                    // entry; for example backups [a, b, c] with random index 2 map
                                    // the domain to c. An empty pick is skipped, so that domain is
                                    // left unmapped.
                                    if (rule.replaceType == 0 && rule.backups != null && rule.backups.size() > 0) {
                                        int index = randomIndex(rule.backups.size());
                                        String replaceDomainIP = rule.backups.get(index);
                                        if (!TextUtils.isEmpty(replaceDomainIP)) {
                                            resolvedHosts.put(replaceDomain, replaceDomainIP);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                    // 0: request failed, try the next config url
                    case 0: {
                        // Each failure uses one retry from the shared budget and moves to the next
                        // URL; once the budget is spent the round ends, leaving whatever config
                        // was loaded before.
                        if (retryCount < MAX_RETRY) {
                            retryCount++;
                            requestConfig(retry + 1);
                        }
                    }
                    break;
                }
            }
        });
        int size = cloudConfUrls.size();
        int index = retry % size;
        StringBuilder builder = new StringBuilder(cloudConfUrls.get(index));
        builder.append("?random=").append(random);
        builder.append("&p2=").append(Device.P2);
        builder.append("&p3=").append(Device.APP_UPDATE_VERSION);

        String url = builder.toString();

        http.setMode(0);
        http.getUrlString(url);
    }

    public String resolveUrl(String url) {
        if (TextUtils.isEmpty(url) || resolvedHosts == null || resolvedHosts.size() == 0) {
            return url;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String ipUrl = null;
        if (!TextUtils.isEmpty(host) && resolvedHosts.containsKey(host)) {
            String ip = resolvedHosts.get(host);
            if (!TextUtils.isEmpty(ip)) {
                ipUrl = url.replace(host, ip);
                LOG.e(ipUrl);
            }
        }
        return !TextUtils.isEmpty(ipUrl) ? ipUrl : url;
    }

    /**
     * count is the attempt number: 0 uses the first backup in the host's list for this file type,
     * 1 the second and 2 the third. A count above 2, or one past the end of the list, returns the
     * URL unchanged.
     */
    public String resolveCdnUrl(String url, String fileType, int count) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileType)) {
            return url;
        }

        if (count > 2) {
            return url;
        }

        if (dnsConfig == null || dnsConfig.cdnBackups == null || dnsConfig.cdnBackups.size() == 0) {
            return url;
        }

        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        int port = uri.getPort();
        if (port != -1) {
            // A port of -1 means the URL has none, so the lookup key stays the bare host;
            // otherwise host:8080 and host are separate entries.
            host += ":" + port;
        }
        String cdnUrl = null;
        if (!TextUtils.isEmpty(host) && dnsConfig.cdnBackups.containsKey(fileType)) {
            ConcurrentHashMap<String, CopyOnWriteArrayList<String>> cdnMap = dnsConfig.cdnBackups.get(fileType);
            if (cdnMap != null && cdnMap.containsKey(host)) {
                CopyOnWriteArrayList<String> ipList = cdnMap.get(host);
                if (ipList != null && ipList.size() >= count + 1) {
                    String ip = ipList.get(count);
                    if (!TextUtils.isEmpty(ip)) {
                        cdnUrl = url.replace(host, ip);
                    }
                }
            }
        }
        return !TextUtils.isEmpty(cdnUrl) ? cdnUrl : url;
    }

    /**
     * Returns host:port when the URL names a positive port, the bare host otherwise, and null if
     * parsing throws.
     */
    public String getHostWithPort(String url) {
        try {
            Uri uri = Uri.parse(url);
            int port = uri.getPort();
            if (port > 0) {
                return uri.getHost() + ":" + port;
            }
            return uri.getHost();
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return null;
    }

    /**
     * Reverses resolveCdnUrl: if the URL's host equals any backup listed under this file type, the
     * domain owning that backup is put back. The first match in map iteration order wins when a
     * backup appears under two domains.
     */
    public String replaceHostByFileType(String url, String type) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(type)) {
            return url;
        }
        if (dnsConfig == null || dnsConfig.cdnBackups == null || dnsConfig.cdnBackups.size() == 0) {
            return url;
        }

        Uri uri = Uri.parse(url);
        String host = uri.getHost();

        if (dnsConfig.cdnBackups.containsKey(type)) {
            ConcurrentHashMap<String, CopyOnWriteArrayList<String>> cdnList = dnsConfig.cdnBackups.get(type);
            for (String domain : cdnList.keySet()) {
                CopyOnWriteArrayList<String> ipList = cdnList.get(domain);
                if (ipList != null) {
                    for (int i = 0; i < ipList.size(); i++) {
                        if (host.equals(ipList.get(i))) {
                            url = url.replace(host, domain);
                            return url;
                        }
                    }
                }
            }
        }
        return url;
    }

    /**
     * Reverse lookup in resolvedHosts that ignores case; because containsValue compares with exact
     * case, a host that differs only in case is returned unchanged.
     */
    public String getOriginalHost(String currentHost) {
        if (!TextUtils.isEmpty(currentHost) && resolvedHosts != null && resolvedHosts.containsValue(currentHost)) {
            for (String key : resolvedHosts.keySet()) {
                if (currentHost.equalsIgnoreCase(resolvedHosts.get(key))) {
                    return key;
                }
            }
        }
        return currentHost;
    }

    /**
     * True only when the URL's host is one of the backup addresses picked into resolvedHosts.
     */
    public boolean isResolvedHost(String url) {
        // url为空
        if (TextUtils.isEmpty(url) || resolvedHosts == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();

        // 域名为空
        if (TextUtils.isEmpty(host) || !resolvedHosts.containsValue(host)) {
            return false;
        }
        return true;
    }

    /**
     * Returns a value from 0 to length-1; callers here pass only non-empty sizes.
     */
    private int randomIndex(int length) {
        // 随机获得
        return (int) (Math.random() * length);
    }
}
