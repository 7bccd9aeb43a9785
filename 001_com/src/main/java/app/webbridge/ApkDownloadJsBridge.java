/*
 * Bridges commands from H5 pages to the app's APK download, install and launch services, and
 * reports app status back to the page through JavaScript callbacks. The page-facing entry points
 * (handleApkAction, handleWebAction, checkAppStatus) parse JSON arguments, turn them into
 * FileDownloadInfor records via DownloadHelper, and hand them to ApkAutoDownloadHelper,
 * ApkInstaller or FileDownloadManager. Status replies are built by AppStatus.buildStatusJson,
 * which merges the download manager's record with what the package manager reports as installed.
 * Progress pushes (sendAppStatus, onDownloadEvent) only reach the page after it has registered a
 * callback on the web view with a RegisterProgressCallback action.
 */
package app.webbridge;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;

import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.apk.ApkAutoDownloadHelper;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkDownloadJsBridge {
    /**
     * Action names are compared case-insensitively, so "Download" and "DOWNLOAD" both match.
     */
    private String downloadAction = "download";
    private String openAction = "open";
    private String installAction = "install";
    private String pauseAction = "pause";
    private String uninstallAction = "uninstall";

    public ApkDownloadJsBridge() {
    }

    /**
     * Applies one page action to the APK described by apkInfo; "open" and "install" fall back to
     * starting a download when the app or file is not yet present.
     */
    public void handleApkAction(Activity activity, String action, String apkInfo) {
        try {
            // Parsing runs before the empty check below, so an empty or malformed apkInfo ends in
            // the catch block and is only logged.
            JSONObject jsonObject = new JSONObject(apkInfo);
            // The download URL comes from the "ApkUrl" field and defaults to an empty string when
            // the field is absent.
            FileDownloadInfor downloadInfor = DownloadHelper.parseApkDownloadInfo(jsonObject, jsonObject.optString("ApkUrl", ""));
            if (StringUtil.isEmpty(action) || StringUtil.isEmpty(apkInfo)) {
                return;
            }

            if (action.equalsIgnoreCase(downloadAction)) {
                ApkAutoDownloadHelper.download(activity, downloadInfor);
            } else if (action.equalsIgnoreCase(openAction)) {
                // Launches the app only when the record carries package data and that package is
                // installed; otherwise the download is started or resumed instead.
                if (downloadInfor.mFileInforExt != null && ApkInstaller.isInstalled(activity, downloadInfor.mFileInforExt.getApkPackageName())) {
                    //如果已经安装，则启动安装的应用
                    ApkInstaller.openApp(activity, downloadInfor.mFileInforExt.getApkPackageName());
                } else {
                    ApkAutoDownloadHelper.download(activity, downloadInfor);
                }
            } else if (action.equalsIgnoreCase(installAction)) {
                String filePath = downloadInfor.getFilePath();
                // Installs straight from the local file when it is already on disk, which avoids
                // downloading it again.
                if (FILE.isExist(filePath)) {
                    ApkInstaller.installApk(activity, filePath);
                } else {
                    ApkAutoDownloadHelper.download(activity, downloadInfor);
                }
            } else if (action.equalsIgnoreCase(pauseAction)) {
                // The download manager keys tasks by their local file path, so pausing needs the
                // same path that the download was started with.
                FileDownloadManager.getInstance().pause(downloadInfor.getFilePath());
            } else if (action.equalsIgnoreCase(uninstallAction)) {
                //卸载不做处理
            }
        } catch (JSONException e) {
            LOG.e(e);
        }
    }

    /**
     * 打开Data中的地址
     */
    public void openEntrance(Activity activity, JSONObject args) {
        String data = "";
        if (args != null) {
            data = args.optString("Data", "");
        }
        if (!StringUtil.isEmpty(data)) {
            // Uses startWebPage with true, while openPage below goes through startPageOrWeb;
            // nothing happens when "Data" is missing or empty.
            OnlineNavigator.startWebPage(activity, data, true);
        }
    }

    /**
     * 打开Data对应地址的链接
     */
    public void openPage(Activity activity, JSONObject args) {
        String data = "";
        if (args != null) {
            data = args.optString("Data", "");
        }
        if (!StringUtil.isEmpty(data)) {
            OnlineNavigator.startPageOrWeb(activity, data, false, false, -1);
        }
    }

    /**
     * Entry point for generic page actions; a null data object or an empty action is ignored
     * before any dispatch.
     */
    public void handleWebAction(Activity activity, AbsDownloadWebView webView, String action, JSONObject data) {
        if (StringUtil.isEmpty(action) || data == null) {
            return;
        }
        if (action.equalsIgnoreCase("addSoft")) {
            addSoftware(activity, data);
        } else if (action.equalsIgnoreCase("UseApp")) {
            handleAppAction(activity, webView, data);
        }
    }

    private void addSoftware(Activity activity, JSONObject data) {
        FileDownloadInfor downloadInfor = DownloadHelper.parseDownloadInfo(data);
        ApkAutoDownloadHelper.download(activity, downloadInfor);
    }

    /**
     * Routes on the "AppAction" field; any exception from a branch is caught and logged, so a bad
     * command never reaches the page as an error.
     */
    private void handleAppAction(Activity activity, AbsDownloadWebView webView, JSONObject data) {
        try {
            //App地址
            String url = data.optString("Url", "");
            //应用操作的指令
            String appAction = data.optString("AppAction", "");
            if (appAction.equalsIgnoreCase("apkDown")) {
                // "AppData" is read with optJSONObject, so it is null when the field is absent or
                // is not an object.
                useApp(activity, url, data.optJSONObject("AppData"));
            } else if (appAction.equalsIgnoreCase("apkPage")) {
                OnlineNavigator.startPageOrWeb(activity, url, false, false, -1);
            } else if (appAction.equalsIgnoreCase("CheckAppStatus")) {
                checkAppStatus(activity, webView, data);
            } else if (appAction.equalsIgnoreCase("RegisterDownloadedCallback")) {
                //不做处理
            } else if (appAction.equalsIgnoreCase("BeginHtmlGame")) {
                OnlineNavigator.startPageOrWeb(activity, url, false, false, -1);
            } else if (appAction.equalsIgnoreCase("OpenApp")) {
                ApkInstaller.openApp(activity, data.optString("packName"));
            } else if (appAction.equalsIgnoreCase("RegisterProgressCallbackSingle")) {
                //注册单个应用的进度回调
                AbsDownloadWebView.RegisteredApkMethod apkMethod = new AbsDownloadWebView.RegisteredApkMethod();
                apkMethod.parse(data);
                webView.registerApkMethod(apkMethod);
            } else if (appAction.equalsIgnoreCase("RegisterProgressCallbackBatch")) {
                //注册批量应用的进度回调
                AbsDownloadWebView.RegisteredApkMethod apkMethod = new AbsDownloadWebView.RegisteredApkMethod();
                apkMethod.parse(data);
                webView.registerApkMethod(apkMethod);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 指定app的安装状态
     */
    public void checkAppStatus(Activity activity, final WebView webView, JSONObject data) {
        try {
            final String callback = data.optString("Callback", "");//回调方法
            // getJSONArray throws when "AppList" is missing, so the catch below runs and the page
            // gets no callback at all.
            JSONArray list = data.getJSONArray("AppList");
            int size = list == null ? 0 : list.length();
            JSONObject response = new JSONObject();
            JSONArray result = new JSONArray();
            for (int i = 0; i < size; i++) {
                JSONObject item = list.getJSONObject(i);
                // PackageName and Id are read with getString, so an item missing either one
                // throws, aborts the loop and sends no response; items with an empty package name
                // are skipped.
                String packageName_ = item.getString(AppStatus.KEY_PACKAGE_NAME);
                String id = item.getString(AppStatus.KEY_ID);
                String apkName = item.optString(AppStatus.KEY_APK_NAME, "");
                String installSource = item.optString(AppStatus.KEY_INSTALL_SOURCE);
                if (!StringUtil.isEmpty(packageName_)) {
                    AppStatus appStatus = new AppStatus(packageName_, id, apkName, installSource);
                    JSONObject statusJson = appStatus.buildStatusJson(activity);
                    if (statusJson != null) {
                        result.put(statusJson);
                    }
                }
            }

            response.put("result", result);

            //将结果发送给h5页面
            final String resultJson = response.toString();
            // The callback is posted to the UI thread because a WebView may only be called from
            // the main thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebActionDispatcher.invokeJsCallback(webView, callback, resultJson);
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * 发送应用安装的状态
     *
     * @param packageName 那个应用的状态
     */
    public void sendAppStatus(CustomWebView webView, String packageName) {
        if (StringUtil.isEmpty(packageName) || webView == null) {
            return;
        }

        //单个应用的状态查看
        AppStatus appStatus = new AppStatus(packageName, "", "", "");
        AbsDownloadWebView.RegisteredApkMethod method = webView.getRegisterApkMethod();
        // Unlike onDownloadEvent, this path checks neither isActive nor the registered package
        // filter.
        if (method == null) {
            return;
        }

        JSONObject statusJson = appStatus.buildStatusJson(webView.getContext());
        WebActionDispatcher.invokeJsCallback(webView, method.callback, statusJson.toString());
    }

    /**
     * Status snapshot for one app; the numeric codes are sent to the page in the "Status" field,
     * and 301 (updatable) is only ever reached from 300 (installed).
     */
    public static final class AppStatus {
        private static final String KEY_PACKAGE_NAME = "PackageName";
        private static final String KEY_ID = "Id";
        private static final String KEY_STATUS = "Status";
        private static final String KEY_VERSION = "Version";
        private static final String KEY_PROGRESS = "Progress";
        private static final String KEY_APK_NAME = "ApkName";
        private static final String KEY_INSTALL_SOURCE = "InstallSource";
        public static final int STATUS_NOT_INSTALLED = 100;
        public static final int STATUS_PENDING = 200;
        public static final int STATUS_INSTALLED = 300;
        public static final int STATUS_DOWNLOADED = 400;
        public static final int STATUS_PAUSED = 500;
        public static final int STATUS_FAILED = 600;
        public static final int STATUS_UPDATABLE = 301;
        public String packageName;//应用包名
        public String id;
        public String apkName;
        public String installSource;

        private AppStatus(String packageName, String id, String apkName, String installSource) {
            this.packageName = packageName;
            this.id = id;
            this.apkName = apkName;
            this.installSource = installSource;
        }

        /**
         * Builds {PackageName, Id, Status, Version, Progress}; Version stays -1 unless the package
         * is installed, and Progress stays 0 unless a download record is found.
         */
        protected JSONObject buildStatusJson(Context context) {
            JSONObject result = new JSONObject();
            // The path is derived even when apkName is empty; it is then used only by the
            // file-exists fallback near the end.
            String filePath = FileDownloadConfig.getDownloadFullPath(apkName);
            int versionCode = -1;
            int status = STATUS_NOT_INSTALLED;
            double percentage = 0;
            FileDownloadInfor downloadInfor = null;
            try {
                //apk文件名不为空时根据文件名获取下载信息，否则需要遍历下载列表
                if (StringUtil.isEmpty(apkName)) {
                    //遍历下载列表，找到对应packagename的下载信息
                    ArrayList<FileDownloadInfor> infors = FileDownloadManager.getInstance().getFilePropertys(6);
                    int size = infors == null ? 0 : infors.size();
                    // Takes the first record whose package name equals this one; records without
                    // extension data or without a package name never match.
                    for (int i = 0; i < size; i++) {
                        FileDownloadInfor infor = infors.get(i);
                        if (infor.mFileInforExt != null && !StringUtil.isEmpty(packageName) &&
                                !StringUtil.isEmpty(infor.mFileInforExt.getApkPackageName()) && infor.mFileInforExt.getApkPackageName().equals(packageName)) {
                            downloadInfor = infor;
                            break;
                        }
                    }
                } else {
                    downloadInfor = FileDownloadManager.getInstance().getProperty(filePath);
                }
                //根据下载信息确定状态
                if (downloadInfor != null) {
                    percentage = downloadInfor.mDownload_INFO.mPercentage;

                    // Maps the manager's status codes: 1 becomes pending, 2 becomes paused, and 4
                    // becomes downloaded only if the file still exists; every other code is
                    // treated as not installed.
                    switch (downloadInfor.mDownload_INFO.downloadStatus) {
                        case 1:
                            // Automatic downloads report not-installed while running or paused, so
                            // the page does not show them as its own pending tasks.
                            if (downloadInfor.mAutoDownload) {
                                status = STATUS_NOT_INSTALLED;
                            } else {
                                status = STATUS_PENDING;
                            }
                            break;
                        case 2:
                            if (downloadInfor.mAutoDownload) {
                                status = STATUS_NOT_INSTALLED;
                            } else {
                                status = STATUS_PAUSED;
                            }
                            break;
                        case 4:
                            if (FILE.isExist(downloadInfor.getFilePath())) {
                                status = STATUS_DOWNLOADED;
                            } else {
                                status = STATUS_NOT_INSTALLED;
                            }
                            break;
                        default:
                            status = STATUS_NOT_INSTALLED;
                            break;
                    }
                } //不在下载中时，使用包名去查询确定是否安装过
                // Only the not-installed and downloaded states are checked against the package
                // manager; pending and paused states are returned unchanged.
                if (status == STATUS_NOT_INSTALLED || status == STATUS_DOWNLOADED) {
                    PackageInfo info = ApkInstaller.getPackageInfo(context, packageName);
                    if (info != null) {
                        versionCode = info.versionCode;
                        //没有下载信息，或下载信息中的版本号与安装的版本号相等，代表已安装
                        if (downloadInfor != null && (downloadInfor.mFileInforExt == null || downloadInfor.mFileInforExt.getVersionCode() != info.versionCode)) {
                            // 保持下载状态
                        } else {
                            status = STATUS_INSTALLED;
                        }

                        if (status == STATUS_INSTALLED) {
                            //安装来源不为空，且安装项的版本名以安装来源结尾
                            if (!StringUtil.isBlank(installSource) &&
                                    !StringUtil.isBlank(info.versionName) &&
                                    info.versionName.endsWith(installSource)) {
                                status = STATUS_UPDATABLE;
                            }
                        }
                    } else {
                        //如果安装文件存在，代表已经下载完成
                        if (FILE.isExist(filePath)) {
                            status = STATUS_DOWNLOADED;
                        }
                    }
                }
                result.put(KEY_PACKAGE_NAME, packageName);
                result.put(KEY_ID, id);
                result.put(KEY_STATUS, status);
                result.put(KEY_VERSION, versionCode);
                result.put(KEY_PROGRESS, percentage);
            } catch (JSONException e) {

            }
            return result;
        }
    }

    /**
     * 根据应用数据和地址下载应用
     */
    private void useApp(Activity activity, String url, JSONObject data) {
        FileDownloadInfor downloadInfor = DownloadHelper.parseApkDownloadInfo(data, url);
        ApkAutoDownloadHelper.download(activity, downloadInfor);
    }

    /**
     * 网络查探
     */
    public void checkNetwork(final AbsDownloadWebView webView) {
        // A net type of -1 is treated as offline, so the page's netWorkCheck receives true
        // whenever any network type is reported.
        final boolean noNetwork = Device.getNetType() == -1;
        // Posting to the view runs loadUrl on its UI thread whichever thread calls this method.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:netWorkCheck(" + !noNetwork + ")");
            }
        });
    }

    /**
     * 启动Capture页面
     */
    public void startCapture(JSONObject args) {
        IPlatform platform = new PlatForm();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pos", "2");
        platform.event("sd05", params);
        platform.startCaptureActivity(APP.getCurrActivity());
    }

    /**
     * Turns a download broadcast into a status push for the page's registered callback; only
     * events for the registered package, or for any package when none is registered, get through.
     */
    protected void onDownloadEvent(final CustomWebView webView, String action, Bundle extras) {
        if (webView == null || extras == null) {
            return;
        }
        String fileName = extras.getString("FileName");
        if (StringUtil.isEmpty(fileName)) {
            return;
        }
        AppStatus appStatus = null;
        AbsDownloadWebView.RegisteredApkMethod apkMethod;
        String filePath;
        // uptimeMillis does not change when the wall clock is adjusted, so the debounce interval
        // below cannot be skipped or stretched by a time change.
        long currClickTime = SystemClock.uptimeMillis();
        if (StringUtil.isEmpty(action)) {
            return;
        } else if (action.equals("com.torbedor.iReader.download.Change")) {
            // Change events arriving within 500 ms of the last one are dropped; with the last one
            // at 10000, an event at 10400 is ignored and one at 10600 passes and becomes the new
            // baseline.
            if (currClickTime <= WebActionDispatcher.lastClickTime + 500) {
                return;
            }
            // lastClickTime is a static field in WebActionDispatcher, so the 500 ms window is
            // shared across all web views.
            WebActionDispatcher.lastClickTime = currClickTime;
        } else if (action.equals("com.torbedor.iReader.download.Cancel")) {
            //删除
            //删除的应用包名
            String packageNames_ = extras.getString("PackageName");
            if (StringUtil.isEmpty(packageNames_)) {
                packageNames_ = "";
            }
            // After a cancel the status is built from the package name carried in the broadcast,
            // with fileName as apkName; the download record is not looked up here.
            appStatus = new AppStatus(packageNames_, "", fileName, "");
            apkMethod = webView.getRegisterApkMethod();
            if (apkMethod == null || !apkMethod.isActive()) {
                return;
            } else if (!StringUtil.isEmpty(apkMethod.packageName) && !apkMethod.packageName.equals(packageNames_)) {
                return;
            }
            JSONObject jsonObject = appStatus.buildStatusJson(webView.getContext());
            WebActionDispatcher.invokeJsCallback(webView, apkMethod.callback, jsonObject.toString());
            return;
        }
        // Change events and any other action continue here and resolve the package name through
        // the download record for the file.
        filePath = FileDownloadConfig.getDownloadFullPath(fileName);
        FileDownloadInfor infor = FileDownloadManager.getInstance().getProperty(filePath);
        // Files that have no record, or no package data, cannot be matched to a page app and are
        // skipped.
        if (infor == null || infor.mFileInforExt == null) {
            return;
        }
        appStatus = new AppStatus(infor.mFileInforExt.getApkPackageName(), "", fileName, "");
        apkMethod = webView.getRegisterApkMethod();
        if (apkMethod == null || !apkMethod.isActive()) {
            return;
        }
        if (!StringUtil.isEmpty(apkMethod.packageName) && !apkMethod.packageName.equals(infor.mFileInforExt.getApkPackageName())) {
            return;
        }
        JSONObject jsonObject = appStatus.buildStatusJson(webView.getContext());
        // The callback is called on whatever thread delivered the event; checkAppStatus, by
        // contrast, switches to the UI thread first.
        WebActionDispatcher.invokeJsCallback(webView, apkMethod.callback, jsonObject.toString());
    }
}
