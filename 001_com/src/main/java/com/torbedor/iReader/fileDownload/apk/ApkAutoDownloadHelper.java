/*
 * Runs the app's APK, plugin, font and book downloads through the shared FileDownloadManager
 * singleton, both when the user asks and in the background. The server JSON parsers turn each
 * entry into a FileDownloadInfor and register it with add(). Each parser then calls a sweep
 * (startAutoDownloadTasks, checkPluginDownloads or downloadBookFiles) that reads registered
 * entries back by type and starts only those that are missing, idle and allowed on the current
 * network. Every start goes through startDownloadByPath, which looks the entry up again by path,
 * so add() must always run first. State shared between calls lives in the manager, the
 * isAutoDownloading flag and SPHelperTemp keys.
 */
package com.torbedor.iReader.fileDownload.apk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.TempAssetManager;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadListLoader;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.DownloadExtras;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginInstallManager;
import com.torbedor.iReader.plugin.ZipPluginInstaller;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PatchUtil;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.readorder.OrderDispatcher;
import app.ui.returngift.ReturnGiftManager;
import app.voice.cache.VoiceDataLoader;
import app.webbridge.DownloadHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static. The synchronized entry points lock on the class object, so
 * toggleDownload, download and startDownload never run at the same time as each other, while the
 * parse and sweep methods take no lock.
 */
public class ApkAutoDownloadHelper {

    /**
     * Set to true only in downloadFileList, just before it starts a missing type 1 or type 7 file;
     * nothing in this class sets it back to false.
     */
    public static boolean isAutoDownloading = false;

    /**
     * Size limit in MB above which a download started off WiFi asks for confirmation first: a
     * "12.5M" file goes to the dialog (12.5 > 10), while a "9.8M" file starts at once.
     */
    private static final int LARGE_FILE_THRESHOLD_MB = 10;

    private static final int MAX_CONCURRENT_DOWNLOADS = 2;

    public ApkAutoDownloadHelper() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Checks the state of the copy registered under the same path, not the passed object, so one
     * call pauses a running task and the next call resumes it; null input is ignored without a
     * toast.
     */
    public static synchronized final void toggleDownload(Context context, FileDownloadInfor info) {
        if (info == null) {
            return;
        }

        String path = info.getFilePath();
        FileDownloadInfor downloadInfor = FileDownloadManager.getInstance().getProperty(path);
        // An info that was never registered has no registered copy, so it always goes down the
        // download branch.
        if (downloadInfor != null && downloadInfor.mDownload_INFO.downloadStatus == Download.STATUS_RUN) {
            FileDownloadManager.getInstance().pause(path);

        } else {
            download(context, info);
        }
    }

    /**
     * Passes false for checkLessSize, so the installed and needs-update checks in startDownload
     * always run for this entry point.
     */
    public static synchronized final void download(Context context, FileDownloadInfor info) {
        startDownload(context, info, false);
    }

    /**
     * Precondition: context is non-null, because the first failure toast reads its string through
     * it. The checks run in order: missing data, file already on disk, already running, installed
     * version, then network, storage and size. The first check that matches decides the outcome.
     */
    public static synchronized final void startDownload(Context context, FileDownloadInfor info, boolean checkLessSize) {
        if (info == null) {
            APP.showToast(context.getString(R.string.apk_download_fail));
            return;
        }
        if (info.mFileInforExt == null) {
            APP.showToast(context.getString(R.string.apk_download_fail));
            return;
        }

        // A file already at the target path means an earlier download finished, so it is handed to
        // the installer instead of being fetched again.
        if (FILE.isExist(info.mDownload_INFO.filePathName)) {
            ApkInstaller.install(context, info.mDownload_INFO.filePathName);
            return;
        }

        String packageName = info.mFileInforExt.getApkPackageName();

        FileDownloadInfor download_Info = FileDownloadManager.getInstance().getProperty(info.getFilePath());
        // A running task keeps running. Clearing mAutoDownload marks it as user requested, which
        // startPluginDownload later needs to open the plugin flow, and re-adding stores that
        // change.
        if (download_Info != null && download_Info.mDownload_INFO.downloadStatus == Download.STATUS_RUN) {
            download_Info.mAutoDownload = false;
            FileDownloadManager.getInstance().add(download_Info);
            return;
        }

        // True when the path is not registered yet or its earlier download finished; a paused or
        // failed entry is false and skips the version checks.
        boolean isAdd = (download_Info == null) || (download_Info != null && download_Info.mDownload_INFO.downloadStatus == Download.STATUS_FINISH);

        // When an update is needed, the old task and its file are cancelled so the new entry
        // starts from nothing. When the same version is already installed, the method stops with a
        // toast and registers nothing.
        if (isAdd && !checkLessSize) {
            if (ApkInstaller.needUpdate(context, packageName, info.mFileInforExt.getVersionCode())) {
                FileDownloadManager.getInstance().cancel(info.mDownload_INFO.filePathName, true);
            } else if (ApkInstaller.isInstalled(context, packageName, info.mFileInforExt.getVersionCode())) {
                APP.showToast(R.string.txt_tip_have_install);
                return;
            }
        }

        // Shown only for a brand-new task the user started; resuming a known entry or an auto task
        // stays silent.
        boolean showToast = (download_Info == null) && !info.mAutoDownload;
        if (showToast) {
            APP.showToast(info.mShowName + " " + context.getString(R.string.market_add_task));
        }

        // Registered before the network and storage checks, so the task stays queued even when the
        // method returns early below.
        FileDownloadManager.getInstance().add(info);

        int netType = Device.getNetworkType(context);

        // -1 表示无网络
        if (netType == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }

        // Taken from the display size string; a missing or unreadable size counts as 0 MB, which
        // never triggers the large-file dialog.
        double fileSize = getFileSizeMb(info);

        // Compares free space with the file's size in MB and stops with a dialog when free space
        // is not strictly greater.
        boolean hasStorage = hasEnoughStorage(fileSize);
        if (!hasStorage) {
            APP.showDialog_OK(APP.getString(R.string.no_storage), APP.getString(R.string.storage_not_min_freeSpcae), null, null);
            return;
        }

        // 3 表示 WiFi
        if (netType != 3 && fileSize > LARGE_FILE_THRESHOLD_MB
                && info.mDownload_INFO.downloadStatus != Download.STATUS_RUN) {

            // The file path travels as the dialog's data argument and comes back in onEvent, so
            // the listener needs no reference to info.
            APP.showDialog(APP.getString(R.string.download), APP.getString(R.string.apk_download_tips),
                    R.array.apk_download_wifi_tips, new IDefaultFooterListener() {
                        {
                            if (Boolean.FALSE) {
                                System.out.println(Predicate.class);
                            }
                        }

                        @Override
                        public void onEvent(int which, Object data) {
                            // A value of 1 closes without action, and 11 starts the download; any
                            // other value also does nothing.
                            if (which == 1) {
                                return;
                            }
                            if (which == 11) {
                                startDownloadByPath((String) data);
                            }
                        }
                    }, info.mDownload_INFO.filePathName);

            return;
        }

        // Reached on WiFi, for files of 10 MB or less, or when the task is already marked running.
        startDownloadByPath(info.mDownload_INFO.filePathName);

    }

    /**
     * Expects a JSON array of objects with startTime, endTime, autoDswitch (default 1), AppData
     * and Url. Any exception, from bad JSON or a missing field, ends the loop silently and also
     * skips the final sweep.
     */
    public static final void parseAutoDownloadJson(String msg) {

        try {
            LOG.I("LOG", "onParserAutoDownload:" + msg);
            if (StringUtil.isEmpty(msg)) {
                return;
            }

            JSONArray json = new JSONArray(msg);

            int length = (json == null ? 0 : json.length());
            for (int i = 0; i < length; i++) {
                JSONObject obj = json.getJSONObject(i);
                String startTime = obj.optString("startTime", "");
                String endTime = obj.optString("endTime", "");
                int autoDownloadSwitch = obj.optInt("autoDswitch", 1);
                // The time window is checked only for auto entries that have both times. Entries
                // with autoDswitch set to something other than 1, or with a blank time, always
                // pass. An auto entry whose endTime has already passed is skipped.
                if (autoDownloadSwitch == 1 && !startTime.equalsIgnoreCase("") && !endTime.equalsIgnoreCase("")) {
                    long startT = DATE.getDateLong(startTime);
                    long endT = DATE.getDateLong(endTime);
                    long curT = System.currentTimeMillis();
                    if (curT < startT || curT > endT) {
                        continue;
                    }
                }
                JSONObject AppDataJson = obj.optJSONObject("AppData");
                FileDownloadInfor download_Info =
                        DownloadHelper.parseApkDownloadInfo(AppDataJson, obj.optString("Url", ""));

                download_Info.mAutoDownload = autoDownloadSwitch == 1;

                // This reduces to: auto entries are always added, and manual entries only replace
                // a task already registered at the same path, so the server cannot create a new
                // manual task here.
                if ((!download_Info.mAutoDownload
                        && FileDownloadManager.getInstance().getProperty(download_Info.getFilePath()) != null)
                        || (download_Info.mAutoDownload)) {
                    FileDownloadManager.getInstance().add(download_Info);
                }
            }

            // Runs once after every entry is registered, so the sweep sees the whole batch.
            startAutoDownloadTasks();

        } catch (Exception e) {
        }
    }

    /**
     * 解析自动升级响应
     */
    public static final void parsePluginUpdateJson(String msg) {
        // Each entry gives type, version, downloadType, downloadUrl and an optional diffUrl. An
        // empty or non-numeric version makes Double.valueOf throw, which the outer catch swallows,
        // dropping that entry and all later ones.
        try {
            if (StringUtil.isEmpty(msg)) {
                return;
            }
            JSONArray json = new JSONArray(msg);

            int length = (json == null ? 0 : json.length());
            for (int i = 0; i < length; i++) {
                JSONObject obj = json.getJSONObject(i);
                String pluginType = obj.optString("type", "");
                String version = obj.optString("version", "");

                String downloadType = obj.optString("downloadType", "");
                String downloadUrl = obj.optString("downloadUrl", "");
                String diffUrl = "";

                ConcurrentHashMap<String, Plug_Manifest> installedPlugin = PluginManager.getInstalledPlugin();
                HashMap<String, Double> defaultPlugin = PluginManager.getDefaultPlugin();
                // For example, installed 3.0 and server "3.0" skips the entry, while server "3.1"
                // goes on to download.
                if ((installedPlugin != null && installedPlugin.get(pluginType) != null && installedPlugin.get(pluginType).getVersion() >= Double.valueOf(version))
                        || (defaultPlugin != null && defaultPlugin.get(pluginType) != null && defaultPlugin.get(pluginType) >= Double.valueOf(version))) {
                    // 已安装的版本不低于服务器版本，不需要下载
                    continue;
                }
                DownloadExtras extras = new DownloadExtras();
                extras.put("downloadtype", downloadType);
                String path = PluginUtil.getZipPath(pluginType);
                diffUrl = obj.optString("diffUrl", "");
                // With a diff, the file goes to the diff zip path and the full URL is kept under
                // updateURL, so retryPluginDownload can fall back to a full download. The
                // isDiffUpdate extra tells checkPluginDownloads to patch instead of installing
                // directly.
                if (!TextUtils.isEmpty(diffUrl)) {
                    extras.put("updateURL", downloadUrl);
                    path = PluginUtil.getDiffZipPath(pluginType);
                    extras.put("isDiffUpdate", "true");
                    downloadUrl = diffUrl;
                }
                // The plugin folder must exist before the manager writes the downloaded file into
                // it.
                FILE.createDir(PluginUtil.getPlugDir(pluginType));
                // pluginType goes in the slot that retryPluginDownload fills from mFileName, and
                // checkPluginDownloads uses mFileName as the key into the installed and default
                // plugin maps.
                FileDownloadInfor download_Info = new FileDownloadInfor(
                        8,
                        path,
                        0,
                        downloadUrl,
                        "",
                        pluginType,
                        "",
                        "",
                        "",
                        "",
                        Double.valueOf(version),
                        "",
                        true,
                        extras
                );
                download_Info.mAutoDownload = true;
                FileDownloadManager.getInstance().add(download_Info);
            }
            // Runs after the whole batch is registered, so files already downloaded are installed
            // and the rest are started.
            checkPluginDownloads();

        } catch (Exception e) {
        }
    }

    /**
     * If the font list was never fetched, existing type 1 (font) auto tasks are cancelled first.
     * Then, when auto download is enabled, runAutoDownload is posted on the application handler
     * after 3 minutes (1000 * 60 * 3 = 180000 ms). The flag is read once here and captured for the
     * delayed run. Nothing is scheduled when the handler is null.
     */
    public static final void scheduleAutoDownload() {
        // 字体列表尚未拉取过时，取消已有的字体自动下载任务
        boolean exists = SPHelperTemp.getInstance().getBoolean("KEY_FONT_LIST", false);
        if (!exists) {
            ArrayList<FileDownloadInfor> downloadInfors = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(1);
            if (downloadInfors != null && downloadInfors.size() > 0) {
                for (int i = 0; i < downloadInfors.size(); i++) {
                    FileDownloadInfor downloadInfor = downloadInfors.get(i);
                    if (downloadInfor != null && downloadInfor.mDownload_INFO != null) {
                        FileDownloadManager.getInstance().cancel(downloadInfor.mDownload_INFO.filePathName, true, false);
                    }
                }
            }
        }

        if (!isAutoDownloadEnabled()) {
            return;
        }

        if (IreaderApplication.getInstance().getHandler() != null) {
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void run() {
                    runAutoDownload(exists);
                }
            }, 1000 * 60 * 3);
        }
    }

    /**
     * Plugins and type 9 books are handled first, then type 6 entries. The first pass sums the
     * sizes of entries that are allowed now: a diff package whose path ends in ".diff", or any
     * entry on WiFi. Disallowed tasks that are running are paused, so full downloads pause when
     * the device leaves WiFi.
     */
    public static final void startAutoDownloadTasks() {
        LOG.I("LOG", "startAutoDownload startAutoDownload");

        int count;

        checkPluginDownloads();
        downloadBookFiles();

        // 自动下载
        ArrayList<FileDownloadInfor> downloadInfors = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(6);
        count = downloadInfors == null ? 0 : downloadInfors.size();

        // 当前网络
        int currentNetType = Device.getCurrentNetType();

        // The sum starts at -1 as a marker that nothing was added. With "5M" and "3M" eligible it
        // becomes -1 + 5 + 3 = 7; with no eligible entries, or only zero sizes, it stays -1 and
        // the method returns below.
        double fileSizeMb = -1;
        FileDownloadInfor download_Info;
        for (int i = 0; i < count; i++) {
            download_Info = downloadInfors.get(i);
            if (((download_Info.mFileInforExt != null && download_Info.mFileInforExt.isDiffPackage() && download_Info
                    .getFilePath().endsWith(".diff")) || (currentNetType == 3))) {
                fileSizeMb += getFileSizeMb(download_Info);
            } else {
                if (download_Info.mDownload_INFO.downloadStatus == Download.STATUS_RUN) {
                    FileDownloadManager.getInstance().pause(download_Info.getFilePath());
                }
            }
        }
        // The storage check receives the summed value, including the -1 starting offset.
        boolean hasStorage = StorageUtil.hasEnoughSpace(fileSizeMb);
        if (fileSizeMb == -1 || !hasStorage) {
            return;
        }

        Context context = APP.getAppContext();
        if (context == null) {
            return;
        }

        for (int i = 0; i < count; i++) {
            download_Info = downloadInfors.get(i);
            String path = download_Info.getFilePath();

            // A file already on disk needs no download.
            if (FILE.isExist(path)) {
                continue;
            }

            // 差分包或 WiFi 下才下载
            if (((download_Info.mFileInforExt.isDiffPackage() && path.endsWith(".diff")) || (currentNetType == 3))) {
            } else {
                continue;
            }
            if (download_Info.mDownload_INFO.downloadStatus == Download.STATUS_RUN) {
                continue;
            }

            // 差分包对应的完整包已存在则不重复下载
            if (path == null || (!path.endsWith(".diff"))
                    || !FILE.isExist(path.substring(0, path.lastIndexOf(".diff")))) {
                if (!ApkInstaller.isAppInstalled(context, download_Info.mFileInforExt.getApkPackageName(),
                        download_Info.mFileInforExt.getVersionCode())) {
                    startDownloadByPath(path);
                }
            }
        }
    }

    /**
     * For each type 8 entry, compares a downloaded file against the installed and default
     * versions, installs it when it is newer, and then either cancels the entry or starts the
     * download. A fallback to a full download ends the whole pass with return, because
     * retryPluginDownload runs a new pass itself.
     */
    public static final void checkPluginDownloads() {
        ArrayList<FileDownloadInfor> downloadInfors =
                FileDownloadManager.getInstance().getFileAutoDownloadPropertys(8);
        int count = downloadInfors == null ? 0 : downloadInfors.size();

        Context context = APP.getAppContext();

        if (context == null) {
            return;
        }

        for (int i = 0; i < count; i++) {
            FileDownloadInfor download_Info = downloadInfors.get(i);
            String path = download_Info.getFilePath();

            boolean isFileExist = true;
            // -1 stands for "not present", so any real version compares higher.
            Double installVersion = -1D;
            Double defaultVersion = -1D;
            if (PluginManager.getInstalledPlugin().containsKey(download_Info.mFileName)) {
                installVersion = PluginManager.getInstalledPlugin().get(download_Info.mFileName).getVersion();
            }
            if (PluginManager.getDefaultPlugin().containsKey(download_Info.mFileName)) {
                defaultVersion = PluginManager.getDefaultPlugin().get(download_Info.mFileName);
            }
            if (!TextUtils.isEmpty(download_Info.mFileInforExt.get("isDiffUpdate"))) {
                // 增量下载，需要合成完整包
                if (!FILE.isExist(path)) {
                    isFileExist = false;
                } else {
                    // The plugin's APK path, its full zip path and the downloaded diff path go to
                    // PatchUtil.patch, and the code after it expects the full zip to exist.
                    PatchUtil.patch(PluginUtil.getAPKPath(download_Info.mFileName), PluginUtil.getZipPath(download_Info.mFileName), path);
                    // The diff is deleted whatever the patch result, so a failed patch falls back
                    // to a full download instead of retrying the same diff.
                    FILE.deleteFileSafe(new File(download_Info.getFilePath()));   // 将差分包删除
                    if (!FILE.isExist(PluginUtil.getZipPath(download_Info.mFileName))) {
                        retryPluginDownload(download_Info);
                        return;
                    } else {
                        // 验证完整包是否可用
                        PackageInfo info = IreaderApplication.getInstance().getPackageManager()
                                .getPackageArchiveInfo(PluginUtil.getZipPath(download_Info.mFileName),
                                        PackageManager.GET_META_DATA);
                        // getPackageArchiveInfo returns no application info for an archive it
                        // cannot parse, which here means the patched zip is unusable.
                        if (info == null || info.applicationInfo == null) {
                            // patch 后的完整包解析失败，删除后改为全量下载
                            FILE.deleteFileSafe(new File(PluginUtil.getZipPath(download_Info.mFileName)));
                            retryPluginDownload(download_Info);
                            return;
                        }
                        ZipPluginInstaller pluginInstaller = (ZipPluginInstaller) PluginFactory.createPlugin(
                                download_Info.mFileName);
                        Plug_Manifest plug_manifest = pluginInstaller.loadManifest();
                        // Installs only when the zip's manifest version is at least the requested
                        // one and strictly above both the default and the installed versions. With
                        // requested 2.0, installed 1.5 and no default (-1), a manifest of 2.0
                        // installs, while 1.5 deletes the file and downloads again.
                        if (plug_manifest != null
                                && (plug_manifest.getVersion() >= download_Info.mVersion
                                && plug_manifest.getVersion() > defaultVersion
                                && plug_manifest.getVersion() > installVersion)) {
                            PluginInstallManager.getInstance().install(pluginInstaller, download_Info);
                        } else {
                            // Marked missing so the download is started again at the end of this
                            // iteration.
                            isFileExist = false;
                            FILE.deleteFileSafe(new File(path));
                        }
                    }
                }
            } else {
                // 全量下载
                if (!FILE.isExist(path)) {
                    isFileExist = false;
                } else {
                    ZipPluginInstaller pluginInstaller = (ZipPluginInstaller) PluginFactory.createPlugin(
                            download_Info.mFileName);
                    Plug_Manifest plug_manifest = pluginInstaller.loadManifest();
                    if (plug_manifest != null
                            && (plug_manifest.getVersion() >= download_Info.mVersion
                            && plug_manifest.getVersion() > defaultVersion
                            && plug_manifest.getVersion() > installVersion)) {
                        PluginInstallManager.getInstance().install(pluginInstaller, download_Info);
                    } else {
                        isFileExist = false;
                        FILE.deleteFileSafe(new File(path));
                    }
                }
            }
            // 下载版本不高于已安装或内置版本时无需下载
            if (download_Info.mVersion <= installVersion || download_Info.mVersion <= defaultVersion) {
                isFileExist = true;
            }

            // Cancelling with true removes the entry, so the next sweep does not see it again.
            if (isFileExist) {
                // 已安装或无需下载
                FileDownloadManager.getInstance().cancel(download_Info.getFilePath(), true);
            } else {
                if (download_Info.mDownload_INFO.downloadStatus == Download.STATUS_RUN) {
                    continue;
                }
                startDownloadByPath(path);
            }
        }
    }

    /**
     * Removing isDiffUpdate from the same extras object that the new entry receives makes the new
     * entry a full download. The URL comes from updateURL, which parsePluginUpdateJson stores only
     * for diff entries, so this is meant only for entries that came from a diff update.
     */
    public static void retryPluginDownload(FileDownloadInfor infor) {
        FileDownloadManager.getInstance().cancel(infor.getFilePath(), true);
        infor.mFileInforExt.remove("isDiffUpdate");

        FileDownloadInfor download_Info = new FileDownloadInfor(
                8,
                PluginUtil.getZipPath(infor.mFileName),
                0,
                infor.mFileInforExt.get("updateURL"),
                "",
                infor.mFileName,
                "",
                "",
                "",
                "",
                infor.mVersion,
                "",
                true,
                infor.mFileInforExt
        );
        download_Info.mAutoDownload = true;
        FileDownloadManager.getInstance().add(download_Info);
        // Runs a new pass so the full download starts right away; the caller then returns from its
        // own pass.
        checkPluginDownloads();
    }

    /**
     * Fetches the font list when it was never fetched or no type 1 entries are registered;
     * otherwise the registered ones are processed. Type 7 entries follow: with none registered, a
     * list is requested only on WiFi, and otherwise the registered entries are processed.
     */
    public static final void runAutoDownload(final boolean exists) {
        if (!exists) {
            downloadFontList();
        } else {
            ArrayList<FileDownloadInfor> downloadInfors =
                    FileDownloadManager.getInstance().getFileAutoDownloadPropertys(1);
            int count = downloadInfors == null ? 0 : downloadInfors.size();
            if (count == 0) {
                downloadFontList();
            } else {
                downloadFileList(downloadInfors);
            }
        }
        ArrayList<FileDownloadInfor> bookDownloadInfors =
                FileDownloadManager.getInstance().getFileAutoDownloadPropertys(7);
        int bookcount = bookDownloadInfors == null ? 0 : bookDownloadInfors.size();
        if (bookcount == 0) {
            if (Device.getCurrentNetType() != 3) {
                return;
            }
            // 无下载数据，则请求一把
            new FileDownloadListLoader(new FileDownloadListLoader.DownloadListCallback() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onResult(int errCode, ArrayList<FileDownloadInfor> result) {
                    downloadFileList(result);
                }
            }).requestDownloadListWithMode(7, true);
        } else {
            downloadFileList(bookDownloadInfors);
        }
    }

    /**
     * Needs all three: the auto font download setting, an application context, and network type 3
     * (WiFi).
     */
    private static boolean isAutoDownloadEnabled() {

        boolean autoF = ConfigMgr.getInstance().getGeneralConfig().mAutoDownloadFont;
        if (!autoF) {
            return false;
        }

        if (APP.getAppContext() == null) {
            return false;
        }

        int currentNetType = Device.getCurrentNetType();

        return currentNetType == 3;
    }

    /**
     * The flag is set after every callback, even with an error code or an empty list, so
     * scheduleAutoDownload stops cancelling font tasks after the first response.
     */
    private static void downloadFontList() {
        new FileDownloadListLoader(new FileDownloadListLoader.DownloadListCallback() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onResult(int errCode, ArrayList<FileDownloadInfor> result) {
                downloadFileList(result);
                SPHelperTemp.getInstance().setBoolean("KEY_FONT_LIST", true);
            }
        }).requestDownloadListWithMode(1, true);
    }

    /**
     * Null entries are dropped. Type 1 entries whose file exists are marked finished in memory
     * before the WiFi check, so that marking happens even off WiFi. The rest runs only on WiFi.
     */
    private static void downloadFileList(ArrayList<FileDownloadInfor> result) {
        ArrayList<FileDownloadInfor> infors = new ArrayList<>();
        int count = result == null ? 0 : result.size();
        for (int i = 0; i < count; i++) {
            FileDownloadInfor infor = result.get(i);
            if (infor != null) {
                if (infor.mType == 1 && FILE.isExist(infor.getFilePath())) {
                    infor.mDownload_INFO.downloadStatus = Download.STATUS_FINISH;
                }
                infors.add(infor);
            }
        }
        int currentNetType = Device.getCurrentNetType();

        if (currentNetType != 3) {
            return;
        }

        FileDownloadInfor downloadInfor;
        count = infors.size();
        // Same -1 marker as in startAutoDownloadTasks: if nothing is missing, or every size reads
        // as 0, the method returns without starting anything.
        double fileSizeMb = -1;
        for (int i = 0; i < count; i++) {
            downloadInfor = infors.get(i);
            if (!FILE.isExist(downloadInfor.getFilePath())) {
                fileSizeMb += getFileSizeMb(downloadInfor);
            } else if (downloadInfor.mDownload_INFO.downloadStatus == Download.STATUS_RUN) {
                FileDownloadManager.getInstance().pause(downloadInfor.getFilePath());
            }
        }
        boolean hasStorage = StorageUtil.hasEnoughSpace(fileSizeMb);
        if (fileSizeMb == -1 || !hasStorage) {
            return;
        }

        for (int i = 0; i < count; i++) {
            FileDownloadInfor dfi = infors.get(i);
            // Only type 1 and type 7 entries are started; other types in the list only add to the
            // size sum.
            if ((dfi.mType == 1 || dfi.mType == 7)
                    && !FILE.isExist(dfi.getFilePath())) {
                if (dfi.mDownload_INFO.downloadStatus == Download.STATUS_RUN) {
                } else {
                    isAutoDownloading = true;
                    startDownloadByPath(dfi.getFilePath());
                }
            }
        }

    }

    /**
     * The path must already be registered with the manager; otherwise nothing happens. The start
     * uses the registered entry's own file path.
     */
    private static void startDownloadByPath(String path) {

        Context context = APP.getAppContext();
        FileDownloadInfor infor = FileDownloadManager.getInstance().getProperty(path);
        if (context == null || infor == null) {
            return;
        }
        FileDownloadManager.getInstance().start(infor.mDownload_INFO.filePathName);
        startPluginDownload(infor);
    }

    private static void startPluginDownload(FileDownloadInfor infor) {
        if (infor == null || infor.mFileInforExt == null) {
            return;
        }
        // Only user-started plugin downloads open the plugin download flow; auto downloads stay
        // silent.
        if (infor.mFileInforExt.isPluginDownload() && !infor.mAutoDownload) {
            Plugin.startDownload(APP.getCurrActivity(), null);
        }
    }

    /**
     * Any failure gives 0, for example a null info or "abcM", which makes parseDouble throw.
     */
    public static double getFileSizeMb(FileDownloadInfor infor) {
        try {
            return parseSizeToMb(infor.mShowSize);
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean hasEnoughStorage(double requireSize) {
        return StorageUtil.getAvailableSpace() > requireSize;
    }

    /**
     * Reads a suffix case-insensitively: "12.5MB" gives 12.5 and "512k" gives 512 / 1024 = 0.5. A
     * value with no suffix or another unit, such as "1.2G", gives 0. Bad digits throw, and
     * getFileSizeMb turns that into 0.
     */
    private static double parseSizeToMb(String showSize) {
        if (StringUtil.isEmpty(showSize)) {
            return 0;
        }
        showSize = showSize.toLowerCase();
        if (showSize.endsWith("m")) {
            return Double.parseDouble(showSize.substring(0, showSize.length() - 1));
        } else if (showSize.endsWith("mb")) {
            return Double.parseDouble(showSize.substring(0, showSize.length() - 2));
        } else if (showSize.endsWith("k")) {
            return Double.parseDouble(showSize.substring(0, showSize.length() - 1)) / 1024;
        } else if (showSize.endsWith("kb")) {
            return Double.parseDouble(showSize.substring(0, showSize.length() - 2)) / 1024;
        }
        return 0;
    }

    /**
     * Each entry takes one of three routes. With no catalog and bookType 2, 26 or 27, a shelf item
     * is created and a type 9 task is added. A catalog with bookType 1 triggers a header download
     * plus a chapter pack. Anything else uses the old flat-file route. With uiType 2, the entry is
     * saved as a recommendation instead of being downloaded.
     */
    public static void parseBookDownloadJson(String msg) {
        try {
            if (StringUtil.isEmpty(msg)) {
                return;
            }
            JSONArray json = new JSONArray(msg);
            int length = (json == null ? 0 : json.length());
            for (int i = 0; i < length; i++) {
                JSONObject obj = json.getJSONObject(i);
                int bid = obj.optInt("bid");
                String fileName = obj.optString("fileName");
                String bookName = obj.optString("bookName");
                String downloadUrl = obj.optString("url");
                String feeUnit = obj.optString("feeUnit");
                int bookTag = obj.optInt("bookTag");
                int from = obj.optInt("bookFrom");
                long limitFreeTime = obj.optLong("limitFreeTime");

                String bookCatalogStr = obj.optString("bookCatalog");

                // 预下载书籍的书籍类型，会影响保存进书架的方式等
                int bookType = obj.optInt("bookType", -1);

                int uiType = obj.optInt("uiType");//uiType为2，则以精品推荐的形式推荐给用户
                // In FreeControl mode 1, uiType is forced to 1, which turns off the recommendation
                // route for every entry.
                if (FreeControl.getInstance().getCurrentMode() == 1) {
                    uiType = 1;
                }
                // This check runs for every entry, so a later entry that is not a recommendation
                // clears one saved by an earlier entry in the same array.
                if (2 != uiType) {
                    //非推荐模式，清除标记
                    long time = SPHelperTemp.getInstance().getLong("sp_rec_book_time", 0);
                    if (time > 0) {
                        clearRecommendBook();
                    }
                }

                if (StringUtil.isEmpty(bookCatalogStr)) {
                    // bookType 2 uses the one-argument bookshelf check; 26 and 27 also pass the
                    // type.
                    if (2 == bookType || 26 == bookType || 27 == bookType) {
                        boolean existBookshelf = 2 == bookType ? PluginRely.isExistInBookshelf(bid)
                                : PluginRely.isExistInBookshelf(bookType, bid);
                        if (existBookshelf) {
                            continue;
                        }
                        if (2 == uiType) {
                            //精品推荐
                            saveRecommendBook(bid, bookName, bookType);
                            continue;
                        }
                        String bookId = String.valueOf(bid);
                        // bookType 2 uses the paint path with chapter -1; the others ask
                        // FileDownloadManager for the path that matches their type.
                        String filePath = (2 == bookType) ? PATH.getPaintPath(bookId, String.valueOf(-1)) : FileDownloadManager.getFilePath(bookType, bookId);
                        FileDownloadInfor downloadInfor = new FileDownloadInfor(
                                9,
                                filePath,
                                0,
                                downloadUrl,
                                "",
                                bookId,
                                "",
                                "",
                                "",
                                "",
                                0,
                                "",
                                true,
                                null
                        );
                        downloadInfor.mAutoDownload = false;
                        FileDownloadManager.getInstance().add(downloadInfor);
                        if (2 == bookType) {
                            CartoonUtils.saveBookItem(bookId, -1, 1, bookName, 2, false, "");
                        } else {
                            HashMap<String, String> stringHashMap = new HashMap<>();
                            stringHashMap.put("albumId", bookId);
                            stringHashMap.put("albumName", bookName);
                            stringHashMap.put("player", obj.optString("player", ""));
                            stringHashMap.put("bookSrc", String.valueOf(2));
                            VoiceDataLoader.addBookToShelf(bookType, stringHashMap);
                        }
                        APP.sendEmptyMessage(3004);
                        continue;
                    }
                } else {
                    // A catalog that fails to parse, or that has any bookType other than 1, falls
                    // through to the old route below.
                    BookCatalog bookCatalog = JSON.parseObject(bookCatalogStr, BookCatalog.class);
                    if (bookCatalog != null && bookCatalog.bookType == 1) {
                        if (bookTag == 1) {// 限时免费
                            // Stores the free-until time under the book id.
                            TempAssetManager.getInstance().put(String.valueOf(bid), limitFreeTime);
                        }
                        if (2 == uiType) {
                            //精品推荐
                            boolean existBookshelf = PluginRely.isExistInBookshelf(bid);
                            if (!existBookshelf) {
                                saveRecommendBook(bid, bookName, bookType);
                            }
                            continue;
                        }
                        String realBookName = PATH.getRealSerializedepubBookName(bookName);
                        String bookDir = PATH.getSerializedEpubBookDir(bid);
                        String path = bookDir + realBookName;
                        // Skips file names that resolve outside the book folder, such as "../x".
                        if (!isInsideDir(bookDir, path))
                            continue;
                        if (FILE.isExist(path))
                            continue;
                        String headerUrl = URL.appendURLParam(URL.URL_EPUB_HEADER_DOWNLOAD + bid);// 根据bid获取链接
                        DownloadExtras extras = new DownloadExtras();
                        extras.put("bookId", String.valueOf(bid));
                        FileDownloadInfor infor = new FileDownloadInfor(
                                9,
                                path,
                                0,
                                headerUrl,
                                "",
                                bid + "",
                                "",
                                "",
                                "",
                                "",
                                0,
                                "",
                                true,
                                extras
                        );
                        infor.mAutoDownload = false;
                        FileDownloadManager.getInstance().add(infor);
                        // 预下载；开始下载
                        ChapPackFeeInfo bookInfo = new ChapPackFeeInfo();
                        bookInfo.bookName = fileName;
                        bookInfo.bookId = bid;
                        bookInfo.downloadURL = downloadUrl;
                        bookInfo.startIndex = 1;
                        bookInfo.endIndex = -1;
                        OrderDispatcher.getInstance().postChapPackDownload(bookCatalog, 6, bookInfo);
                        continue;
                    }
                }

                //书籍老接口
                if (2 == uiType) {
                    boolean existBookshelf = PluginRely.isExistInBookshelf(bid);
                    if (!existBookshelf) {
                        //精品推荐
                        saveRecommendBook(bid, bookName, bookType);
                    }
                } else {
                    String bookDir = PATH.getBookDir();
                    String path = bookDir + fileName;
                    if (!isInsideDir(bookDir, path))
                        continue;
                    if (FILE.isExist(path))
                        continue;
                    DownloadExtras extras = new DownloadExtras();
                    extras.put("bookId", String.valueOf(bid));
                    FileDownloadInfor infor = new FileDownloadInfor(
                            9,
                            path,
                            0,
                            downloadUrl,
                            "",
                            bid + "",
                            "",
                            "",
                            "",
                            "",
                            0,
                            "",
                            true,
                            extras
                    );
                    // Unlike the two routes above, this task is registered as an auto download.
                    infor.mAutoDownload = true;
                    FileDownloadManager.getInstance().add(infor);
                }
            }
            // Runs after every entry is registered, so all new type 9 tasks start in one sweep.
            downloadBookFiles();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Canonical paths resolve "." and ".." segments, and symlinks where the platform supports
     * them. The separator is appended so that "/books2/a" is not accepted as inside "/books". An
     * IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keeps only the title between 《 and 》: "《Title》Vol.1" becomes "Title". Then stores the
     * recommendation keys and posts message 26.
     */
    private static void saveRecommendBook(int bid, String bookName, int bookType) {
        int indexSmall = bookName.indexOf("《");
        // When 《 is the last character, the name is left as it is instead of being cut to an empty
        // string.
        if (indexSmall > -1 && indexSmall + 1 < bookName.length()) {
            bookName = bookName.substring(indexSmall + 1);
        }
        int indexBig = bookName.indexOf("》");
        if (indexBig > -1)
            bookName = bookName.substring(0, indexBig);

        SPHelperTemp.getInstance().setLong("sp_rec_book_time", System.currentTimeMillis());
        SPHelperTemp.getInstance().setInt("sp_rec_book_id", bid);
        SPHelperTemp.getInstance().setString("sp_rec_book_name", bookName);

        // 无效的 bookType 记为 0
        if (bookType < 0) {
            bookType = 0;
        }
        SPHelperTemp.getInstance().setInt("sp_rec_book_type", bookType);
        SPHelperTemp.getInstance().setString("sp_rec_book_desc", "");
        SPHelperTemp.getInstance().setString("sp_rec_book_enc", "");

        APP.sendEmptyMessage(26);
    }

    /**
     * Removes every key that saveRecommendBook writes, plus the tag, author and listen-book keys
     * that it does not write, and then resets ReturnGiftManager.
     */
    public static void clearRecommendBook() {
        SPHelperTemp.getInstance().remove("sp_rec_book_time");
        SPHelperTemp.getInstance().remove("sp_rec_book_id");
        SPHelperTemp.getInstance().remove("sp_rec_book_name");
        SPHelperTemp.getInstance().remove("sp_rec_book_type");
        SPHelperTemp.getInstance().remove("sp_rec_book_desc");
        SPHelperTemp.getInstance().remove("sp_rec_book_enc");

        SPHelperTemp.getInstance().remove("sp_rec_book_tag");

        SPHelperTemp.getInstance().remove("sp_rec_book_author");

        SPHelperTemp.getInstance().remove("sp_rec_book_listen_book_id");

        ReturnGiftManager.getInstance().reset();
    }

    /**
     * Starts every type 9 entry whose file is missing and that is not running; finished and active
     * entries are left alone. Nothing starts without an application context.
     */
    private static void downloadBookFiles() {
        ArrayList<FileDownloadInfor> downloadInfors =
                FileDownloadManager.getInstance().getFileAutoDownloadPropertys(9);
        int count = downloadInfors == null ? 0 : downloadInfors.size();
        Context context = APP.getAppContext();
        if (context == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            FileDownloadInfor download_Info = downloadInfors.get(i);
            String path = download_Info.getFilePath();
            if (FILE.isExist(path)) {
            } else {
                if (download_Info.mDownload_INFO.downloadStatus == Download.STATUS_RUN) {
                } else {
                    startDownloadByPath(path);
                }
            }
        }
    }
}
