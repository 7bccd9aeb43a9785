/*
 * A background service that carries out the ad SDK's network work requested through AdManager
 * intents: downloading ad resources, fetching and saving the schedule, and posting signed log
 * reports with retries. Each request increments pendingCount and decrements it when its listener
 * sees event 0, which the code treats as a failed end, or a result event (5, or 7 for downloads).
 * A Handler on the main thread checks every 30 seconds and, once nothing is pending, stops the
 * service and ends the process. Downloads run setup on a single-thread executor and are tracked by
 * their temporary path in pendingUrls, so the same file is not fetched twice at once.
 */
package com.torbedor.ad;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.net.HttpRequestTask;
import com.torbedor.net.NetworkTypeProvider;
import com.torbedor.net.HttpChannelListener;

import app.net.LoggingRequest;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import ad.util.DeviceUtils;
import ad.util.ExternalCacheDirs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AdService extends Service {
    /**
     * Number of attempts per report when the intent has no max_retry extra.
     */
    private static final int DEFAULT_MAX_RETRY = 3;
    private static final int MSG_CHECK_EXIT = 10000;//退出消息
    /**
     * Delay in milliseconds between exit checks.
     */
    private static final int EXIT_DELAY_MS = 30000;

    /**
     * 提供网络类型的
     */
    private NetworkTypeProvider networkProvider;
    private Handler handler;

    /**
     * Count of requests in flight; it is changed only through the synchronized increment and
     * decrement methods.
     */
    private int pendingCount;

    /**
     * A single thread runs download setup one task at a time, so the check inside each task sees
     * the addPending of earlier tasks.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Temporary paths of downloads in progress, not their URLs.
     */
    private List<String> pendingUrls = new ArrayList<String>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // ExternalCacheDirs is initialised first, because the DeviceUtils path lookups depend on
        // it. The first exit check is scheduled here, so a service with nothing pending exits 30
        // seconds after it is created.
        super.onCreate();
        initAdSdk();
        initNetworkProvider();
        initHandler();
        //退出策略
        scheduleExitCheck();
        LOG.I("LOG", "AdService create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, which is why null
        // is checked. Unknown actions are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.torbedor.ad.download.resource")) {
                    handleDownloadResource(intent);
                } else if (action.equals("com.torbedor.ad.update.adschedule")) {
                    handleUpdateSchedule(intent);
                } else if (action.equals("com.torbedor.ad.report.log")) {
                    handleReportLog(intent);
                }
            }
        }
        return START_STICKY;
    }

    private void handleDownloadResource(Intent intent) {
        int type = intent.getIntExtra("type", 0);
        final String url = intent.getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The file is written to cachePath plus ".tmp" and renamed only when complete, so
        // cachePath, which the existence check tests, never holds a partial file; for example,
        // x.png downloads to x.png.tmp.
        final String cachePath = DeviceUtils.getCachedFilePath(url, type);
        final String tmpPath = cachePath + ".tmp";
        // Checked on the calling thread to skip early, and again inside the task, because an
        // earlier queued task may have started the same file by then.
        if (isPending(tmpPath) || new File(cachePath).exists()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (isPending(tmpPath) || new File(cachePath).exists()) {
                    return;
                }
                LoggingRequest request = new LoggingRequest(networkProvider);
                request.setListener(new HttpChannelListener() {
                    @Override
                    public void onHttpEvent(HttpRequestTask task, int event, Object data) {
                        // Both ending events decrement the count and release the temporary path,
                        // so a later intent can retry a failed download.
                        if (event == 0) {
                            decrementPending();
                            removePending(tmpPath);
                        } else if (event == 7) {
                            LOG.I("LOG", "downloaded ad file res");
                            if (FILE.isExist(tmpPath)) {
                                //有可以读取的
                                FILE.rename(tmpPath, cachePath);
                            }
                            decrementPending();
                            removePending(tmpPath);
                        }
                    }
                });
                // Counted before the download starts, so an exit check cannot end the process
                // during it.
                incrementPending();
                addPending(tmpPath);
                request.download(url, tmpPath);
            }
        });
    }


    /**
     * 请求并更新广告排期
     *
     * @param intent
     */
    private void handleUpdateSchedule(Intent intent) {
        // Posts the body built by AdManager to the given URL; a result event hands the response
        // text to handleScheduleResponse.
        String url = intent.getStringExtra("url");
        byte[] data = intent.getByteArrayExtra("data");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final String savePath = DeviceUtils.getScheduleFilePath(getApplicationContext());
        LoggingRequest request = new LoggingRequest(networkProvider);
        request.setListener(new HttpChannelListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int type, Object data) {
                if (type == 0) {
                    decrementPending();
                } else if (type == 5) {
                    handleScheduleResponse((String) data, savePath);
                    decrementPending();
                }
            }
        });
        incrementPending();
        request.postBytes(url, data);
    }

    /**
     * 处理更新后的路由情况
     *
     * @param content
     * @param savePath
     */
    private void handleScheduleResponse(String content, final String savePath) {
        // Expects JSON with code 0 and body.route. Route 0 means the response itself is the
        // schedule and is saved whole; route 1 means body.data holds a URL from which the schedule
        // is fetched. Other routes are ignored, and parse errors are swallowed.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(content);
            if (object.getInt("code") != 0) {
                return;
            }
            JSONObject body = object.getJSONObject("body");
            if (body == null) {
                return;
            }
            int route = body.getInt("route");
            LOG.I("LOG", "route:" + route);
            if (route == 0) {
                saveSchedule(content, savePath);
            } else if (route == 1) {
                String url = body.getString("data");
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                LoggingRequest request = new LoggingRequest(networkProvider);
                request.setListener(new HttpChannelListener() {
                    @Override
                    public void onHttpEvent(HttpRequestTask task, int type, Object data) {
                        if (type == 5) {
                            saveSchedule((String) data, savePath);
                        }
                    }
                });
                request.get2(url);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 获取到最新的安排就缓存起来
     *
     * @param newSchedule
     * @param savePath
     */
    private void saveSchedule(String newSchedule, final String savePath) {
        // The broadcast is sent only after the write succeeds, because an exception skips it.
        // Receivers learn that a new schedule is on disk.
        try {
            LOG.D("LOG", "newSchedule:" + newSchedule);
            FILE.writeFile(newSchedule.getBytes("utf-8"), savePath);
            //发现新的，通知更新
            Intent intent = new Intent("com.torbedor.ad.schedule.updated");
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 广告日志上报
     *
     * @param intent
     */
    private void handleReportLog(Intent intent) {
        // Reports made while offline are dropped, not queued.
        int maxRetry = intent.getIntExtra("max_retry", DEFAULT_MAX_RETRY);
        String url = intent.getStringExtra("url");
        byte[] data = intent.getByteArrayExtra("data");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        int type = networkProvider.getNetworkType();
        if (type == -1) {
            //无网
            return;
        }
        sendReport(url, data, maxRetry);
    }

    /**
     * Each failure starts a new attempt with retry - 1 and stops at 0, so the default of 3 allows
     * at most three requests. The retry is counted before the failed attempt decrements, so the
     * count never drops to zero between attempts.
     */
    private void sendReport(final String url, final byte[] data, final int retry) {
        if (retry <= 0) {
            return;
        }
        LoggingRequest request = new LoggingRequest(networkProvider);
        request.setListener(new HttpChannelListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int type, Object result) {
                if (type == 0) {
                    //继续尝试
                    sendReport(url, data, retry - 1);
                    decrementPending();
                } else if (type == 5) {
                    LOG.I("LOG", "report log success");
                    decrementPending();
                }
            }
        });
        incrementPending();
        // POST when a body is present, GET otherwise.
        if (data != null) {
            request.postBytes(url, data);
        } else {
            request.get2(url);
        }
    }

    /**
     * 初始化
     */
    private void initAdSdk() {
        ExternalCacheDirs.init(this);
    }

    /**
     * 初始化网络类型提供器
     */
    private void initNetworkProvider() {
        networkProvider = new NetworkTypeProvider() {
            @Override
            public int getNetworkType() {
                // Network type comes from DeviceUtils.getApnType; handleReportLog treats -1 as no
                // network.
                return DeviceUtils.getApnType(getApplicationContext());
            }
        };
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // With nothing pending, the service stops and System.exit(0) ends the whole
                // process; otherwise the check is rescheduled 30 seconds later.
                if (msg.what == MSG_CHECK_EXIT) {
                    if (pendingCount <= 0) {
                        AdService.this.stopSelf();
                        System.exit(0);
                    } else {
                        scheduleExitCheck();
                    }
                }
            }
        };
    }

    private void scheduleExitCheck() {
        handler.sendEmptyMessageDelayed(MSG_CHECK_EXIT, EXIT_DELAY_MS);
    }

    /**
     * Synchronized because the executor task and request listeners change the counter.
     */
    private synchronized void incrementPending() {
        pendingCount++;
    }

    private synchronized void decrementPending() {
        pendingCount--;
    }

    private synchronized void addPending(String url) {
        pendingUrls.add(url);
    }

    private synchronized void removePending(String url) {
        pendingUrls.remove(url);
    }

    /**
     * Matches by string equality on the temporary path.
     */
    private synchronized boolean isPending(String url) {
        return pendingUrls.contains(url);
    }
}
