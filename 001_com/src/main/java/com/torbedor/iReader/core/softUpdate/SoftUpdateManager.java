/*
 * Drives the in-app update flow. It fetches an update config from the server or takes one through
 * parseUpdateInfo, keeps it in SPHelper keys, downloads a full APK or a ".diff" patch through
 * FileDownloadManager, merges patches with PatchUtil and hands the APK to ApkInstaller. Most entry
 * points first call syncDeviceVersion, which wipes the stored config and update tasks when the
 * built-in Device values no longer match the stored ones. refreshUpdateState then chooses between
 * a toast, an "updated" dialog, a Wi-Fi auto download and message 1111113. byAutoKey, set at each
 * entry, records whether the current check is automatic and silences user-facing messages.
 */
package com.torbedor.iReader.core.softUpdate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.DownloadExtras;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PatchUtil;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import dalvik.system.DexClassLoader;

import app.webbridge.WebActionDispatcher;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own besides key names: every method re-reads SPHelper and
 * FileDownloadManager, so results depend on what earlier calls wrote.
 */
public class SoftUpdateManager {
    private static final String fileNameKey = "SoftUpdateDownloadFileNAME";
    private static final String urlKey = "SoftUpdateDownloadURL";
    private static final String appSizeKey = "SoftUpdateAppSize";
    private static final String diffUrlKey = "SoftUpdateDiffDownloadURL";
    private static final String wifiStartKey = "SoftUpdateWifiStartDownload";
    private static final String desKey = "SoftUpdateDownloadDes";
    private static final String versionKey = "SoftUpdateDownloadVersion";

    /**
     * p2Key and p3Key hold the last-seen Device.APP_UPDATE_P2 and APP_UPDATE_VERSION, tipsTimeKey
     * the DATE.currDate() of the last prompt, and byAutoKey whether the latest check was
     * automatic.
     */
    private static final String forceKey = "SoftUpdateDownloadForce";
    private static final String p2Key = "SoftUpdateDownloadP2";
    private static final String p3Key = "SoftUpdateDownloadP3";
    private static final String tipsTimeKey = "SoftUpdateTipstime";
    private static final String byAutoKey = "SoftUpdateByAuto";


    //--------------------------------- 更新对话框展示

    public static final void showUpdateDialog(Activity activity) {
        // Writing today's date here is what lets shouldShowTips hold back a second automatic
        // prompt on the same day.
        String des = SPHelper.getInstance().getString(desKey, "");
        saveTipsTime();
        new SoftUpdateDialog(null).show(activity, des, SPHelper.getInstance().getString(versionKey, ""));
    }

    public static final void showUpdateFragmentDialog(BaseFragment fragment) {
        if (fragment == null)
            return;

        String des = SPHelper.getInstance().getString(desKey, "");
        saveTipsTime();
        // A null fragment returns early, so neither the dialog nor the tips date is touched.
        new SoftUpdateDialog(fragment).showForced(fragment.getActivity(), des, SPHelper.getInstance().getString(versionKey, ""));

    }

    //--------------------------------- 拉取检测版本更新

    /**
     * 检查版本更新
     */
    public static final void checkUpdate() {
        // Syncing first means a config saved under other built-in values is cleared before it is
        // examined.
        syncDeviceVersion();

        // 正在下载时不重复检查
        FileDownloadInfor property = FileDownloadManager.getInstance().getProperty(getDownloadFilePath());
        // Only the full-APK task is checked here; refreshUpdateState also checks the diff task.
        if (property != null && property.mDownload_INFO.downloadStatus == Download.STATUS_RUN) {
            APP.showToast(R.string.soft_update_downloading_status);
            return;
        }

        // A manual check: clearing the auto flag makes refreshUpdateState show toasts and the
        // "updated" dialog instead of staying silent.
        saveAutoFlag(false);

        // A stored config is reused without a request; otherwise a fetch is made, and with net
        // type -1 only an error toast is shown.
        if (hasValidUpdateInfo()) {
            refreshUpdateState();
        } else {
            // 失效升级包, 重新拉取升级配置
            if (Device.getNetType() == -1) {
                showNetError();
                return;
            }

            requestUpdateInfo();
        }
    }

    //--------------------------------- 安装

    public static final void patchAndInstall(Context context) {
        // Merges the downloaded patch against the installed APK from getPackageCodePath into the
        // full path, then checks that the result parses as a package. A valid APK is installed, or
        // only the prompt state is refreshed when the diff task was an auto download. An invalid
        // one is deleted, both tasks are cancelled and a full download restarts.
        String full = getDownloadFilePath();
        String old = context.getPackageCodePath();
        String diff = getDiffFilePath();
        //开始补丁包合并
        PatchUtil.patch(old, full, diff);

        // The patch is deleted whatever the merge outcome, so a failed merge cannot be retried
        // from the same file.
        FILE.deleteFileSafe(new File(diff));

        //判断全量完整性
        PackageInfo info = IreaderApplication.getInstance().getPackageManager().getPackageArchiveInfo(full,
                PackageManager.GET_META_DATA);
        // A null PackageInfo or missing applicationInfo means the merged file is not a readable
        // APK.
        if (info != null && info.applicationInfo != null) {
            //安装
            FileDownloadInfor propertyA = FileDownloadManager.getInstance().getProperty(diff);
            boolean isAutoA = false;
            // Tasks started silently on Wi-Fi carry mAutoDownload; for those the user is prompted
            // through refreshUpdateState instead of the installer opening.
            if (propertyA != null && propertyA.mAutoDownload) {
                isAutoA = true;
            }


            if (isAutoA) {
                refreshUpdateState();
            } else {

                // 下载状态不对,不安装,避免文件锁定删除
                if (getDownloadStatus(context) == -1) {
                    APP.showToast(R.string.update_apk_error);
                    return;
                }

                ApkInstaller.install(context, full);
            }
        } else {
            //删除不完整文件
            FILE.deleteFileSafe(new File(full));
            // 停止下载任务
            FileDownloadManager.getInstance().cancel(diff, true);
            FileDownloadManager.getInstance().cancel(full, true);
            // 重新下载全量包
            startDownload(false);
        }
    }

    /**
     * Same install decision as patchAndInstall for an already complete APK, reading the auto flag
     * from the full-APK task instead of the diff task.
     */
    public static final void installApk(Context context) {
        String full = getDownloadFilePath();
        FileDownloadInfor propertyA = FileDownloadManager.getInstance().getProperty(full);
        boolean isAutoA = false;
        if (propertyA != null && propertyA.mAutoDownload) {
            isAutoA = true;
        }

        if (isAutoA) {
            refreshUpdateState();
        } else {

            // 下载状态不对,不安装,避免文件锁定删除
            if (getDownloadStatus(context) == -1) {
                APP.showToast(R.string.update_apk_error);
                return;
            }

            ApkInstaller.install(context, full);
        }
    }

    //--------------------------------- 自动检查更新

    /**
     * 自动检查更新
     */
    public static final void autoCheckUpdate() {
        // Unlike checkUpdate, this never fetches config: it exits quietly when none is stored or a
        // download is running, and every later step stays silent.
        saveAutoFlag(true);
        syncDeviceVersion();

        if (!hasValidUpdateInfo()) {
            return;
        }

        if (isDownloading()) {
            return;
        }

        // At most one automatic prompt per day unless the config is forced, and none when a Wi-Fi
        // auto download has just started.
        if (shouldShowTips()) {
            if (tryAutoDownload())
                return;

            APP.sendEmptyMessage(1111113);
        }
    }

    // 服务器自动检测升级包返回
    public static final void parseUpdateInfo(String result, boolean isAutoCheck) {
        saveAutoFlag(isAutoCheck);
        LOG.E("LOG", "onParser msg:" + result + " isAuto:" + isAutoCheck);
        // An empty body or "ok" means no new update; state is re-evaluated with the stored config,
        // which for a manual check with no config shows the "updated" dialog.
        if (StringUtil.isEmpty(result) || result.equalsIgnoreCase("ok")) {
            syncDeviceVersion();
            refreshUpdateState();
            return;
        }

        try {
            JSONObject obj = new JSONObject(result);
            if (obj != null) {
                String VesionId = obj.optString("VesionId", "");
                String FileName = obj.optString("FileName", "");
                if (TextUtils.isEmpty(FileName)) {
                    // Without FileName the save name comes from the version, e.g. VesionId "120"
                    // gives "ireader_120.apk".
                    FileName = "ireader_" + VesionId + ".apk";// 兼容下载保存文件名
                }

                String UpdateUrl = obj.optString("UpdateUrl", "");
                String diffFileUrl = obj.optString("diffFileUrl", "");
                // An empty URL or name throws into the catch below, which keeps the old config and
                // still reaches refreshUpdateState.
                if (StringUtil.isEmptyNull(UpdateUrl) || StringUtil.isEmptyNull(FileName))
                    throw new JSONException("---JSON Parser Fail---");

                JSONArray arr = obj.optJSONArray("Updateinfo");
                String savePath = FileDownloadConfig.getDownloadFullPath(FileName);
                boolean force = obj.optBoolean("Force", false);
                boolean isAutoDownload = obj.optBoolean("IsWIFIAuth", false);
                String AppSize = obj.optString("PackageSize", "");

                // 已保存的下载文件与新的保存路径相同时, 重置升级状态
                String downFileName = SPHelper.getInstance().getString(fileNameKey, "");
                // On a match, the P2/P3 marks, config and update tasks are wiped before the new
                // values are written.
                if (!StringUtil.isEmpty(downFileName) && downFileName.equals(savePath)) {
                    resetUpdateState();
                }

                SPHelper.getInstance().setBoolean(wifiStartKey, isAutoDownload);
                SPHelper.getInstance().setBoolean(forceKey, force);
                SPHelper.getInstance().setString(fileNameKey, FileName);
                SPHelper.getInstance().setString(versionKey, VesionId);
                // The Updateinfo array is stored as JSON text and later passed to the dialog as
                // its description.
                SPHelper.getInstance().setString(desKey, arr == null ? "" : arr.toString());
                SPHelper.getInstance().setString(urlKey, UpdateUrl);
                SPHelper.getInstance().setString(diffUrlKey, diffFileUrl);
                SPHelper.getInstance().setString(appSizeKey, AppSize);

                // Runs after the new flags are saved, so existing update tasks pick up the new
                // IsWIFIAuth value.
                updateAutoDownloadFlags();
            }
        } catch (Exception ex) {
            LOG.e(ex);
            syncDeviceVersion();
        }

        refreshUpdateState();
    }

    // ==========================================================================

    /**
     * 开始下载,正在下载时不重复下载
     */
    protected static final void startDownload(boolean allowDiff) {
        // 正在下载不需要重复下载
        String fileName = getDownloadFilePath();
        // Only the full-APK task is checked for a running state; tryAutoDownload also checks the
        // diff task through isDownloading before calling.
        FileDownloadInfor property = FileDownloadManager.getInstance().getProperty(fileName);
        if (property != null && property.mDownload_INFO.downloadStatus == Download.STATUS_RUN) {
            return;
        }

        String fileSize = SPHelper.getInstance().getString(appSizeKey, "");
        String diffFileName = getDiffFilePath();
        String url = SPHelper.getInstance().getString(urlKey, "");
        String diffUrl = SPHelper.getInstance().getString(diffUrlKey, "");

        DownloadExtras extra = new DownloadExtras();

        // With allowDiff and a diff URL, the task is saved at the ".diff" path and fetches
        // diffUrl, while the full URL travels in the extras as updateURL.
        if (allowDiff && !TextUtils.isEmpty(diffUrl)) {
            extra.put("isDiffUpdate", "true");
            extra.put("updateURL", url);

            fileName = diffFileName;
            url = diffUrl;
        }


        String des = SPHelper.getInstance().getString(desKey, "");
        String version = SPHelper.getInstance().getString(versionKey, "");
        String saveName = SPHelper.getInstance().getString(fileNameKey, "");

        boolean isAutoA = false;
        // Marked auto only for an automatic check with Wi-Fi auto download allowed; the install
        // methods read this mark to decide whether to open the installer.
        if (isAutoMode() && isWifiAutoDownload()) {
            isAutoA = true;
        }

        String reportUrl = WebActionDispatcher.buildApkReportUrl(version);
        // Category 6 is the value getFilePropertys(6) uses to find update tasks in
        // cleanDownloadTasks and updateAutoDownloadFlags.
        FileDownloadInfor propertyA = new FileDownloadInfor(6, fileName, url, "",
                saveName, fileSize, 0.0, "\u7acb\u770b", true);
        propertyA.mAutoDownload = isAutoA;
        extra.fillFields(reportUrl, "", version, -1, true, true, false);
        extra.put("appId", version);
        propertyA.mFileInforExt = extra;
        propertyA.mIntroduce = des;

        // The task is keyed by its file path, which is what later getProperty lookups use.
        FileDownloadManager.getInstance().add(propertyA);
        FileDownloadManager.getInstance().start(propertyA.mDownload_INFO.filePathName);
    }

    /**
     * 获取当前下载状态
     */
    protected static final int getDownloadStatus(Context context) {
        // A present full file wins over any task state and yields 4, which onUpdateButtonClick
        // treats as ready to install; otherwise the full task's status is returned, or 0 with no
        // task.
        syncDeviceVersion();
        int status = 0;
        String path = getDownloadFilePath();
        if (FILE.isExist(path)) {
            return 4;
        }

        FileDownloadInfor property = FileDownloadManager.getInstance().getProperty(path);
        if (property != null) {
            status = property.mDownload_INFO.downloadStatus;
        }
        // 下载状态完成,文件不存在重置
        if (status == 4 && !FILE.isExist(path)) {
            status = 0;
        }

        return status;
    }

    // =========================保存升级相关==========================

    protected static void saveAutoFlag(boolean isAutoCheck) {
        SPHelper.getInstance().setBoolean(byAutoKey, isAutoCheck);
    }

    protected static final void saveTipsTime() {
        SPHelper.getInstance().setInt(tipsTimeKey, DATE.currDate());
    }

    protected static final boolean isForceUpdate() {
        return SPHelper.getInstance().getBoolean(forceKey, false);
    }

    protected static final String getDownloadFilePath() {
        String fileName = SPHelper.getInstance().getString(fileNameKey, "");
        // With no stored file name an empty string comes back instead of a resolved path.
        if (StringUtil.isEmpty(fileName)) {
            return "";
        }

        return FileDownloadConfig.getDownloadFullPathFix(fileName);
    }

    protected static final String getDiffFilePath() {
        // The patch always sits beside the full APK, e.g. a.apk and a.apk.diff;
        // HotfixInstallReceiver relies on the same rule through toDiffPath.
        return getDownloadFilePath() + ".diff";
    }

    protected static final String toDiffPath(String filePath) {
        return filePath + ".diff";
    }


    // =========================升级配置处理==========================

    /**
     * 请求更新配置
     */
    private static HttpChannel requestUpdateInfo() {
        // The progress dialog's cancel stops this channel. Event 0 hides the dialog and shows a
        // net error; event 5 hides it and parses the body as a manual check; other events leave
        // the dialog up.
        HttpChannel channel = new HttpChannel();
        APP.showProgressDialog(APP.getString(R.string.request_software_update), new APP.ProgressCancelListener() {
            @Override
            public void onCancel(Object obj) {
                if (channel != null)
                    channel.cancel();
            }
        }, null);
        channel.setListener(new HttpChannelListener() {
            @Override
            public void onHttpEvent(HttpRequestTask requestTask, int eventAction, Object object) {
                switch (eventAction) {
                    case 0:
                        APP.hideProgressDialog();
                        showNetError();
                        break;
                    case 5:
                        APP.hideProgressDialog();
                        String msg = (String) object;
                        parseUpdateInfo(msg, false);

                        break;
                }
            }
        });
        channel.get2(URL.appendURLParam(URL.getUpdateURl()));
        return channel;
    }

    /**
     * P配置更新,代码SP覆盖更新配置值
     */
    private static void syncDeviceVersion() {
        String P2Filed = SPHelper.getInstance().getString(p2Key, "0");
        String P3Filed = SPHelper.getInstance().getString(p3Key, "0");

        String dP2 = Device.APP_UPDATE_P2;
        String dP3 = Device.APP_UPDATE_VERSION;
        // A difference in either field stores the built-in values and clears config and all update
        // tasks, so a config written under other values is never acted on.
        if (!dP3.equals(P3Filed) || !dP2.equals(P2Filed)) {
            SPHelper.getInstance().setString(p2Key, dP2);
            SPHelper.getInstance().setString(p3Key, dP3);

            cleanDownloadTasks();
        }
    }

    /**
     * 重置升级状态
     */
    private static void resetUpdateState() {
        // Unless the built-in values are themselves "0", these marks make the next
        // syncDeviceVersion see a mismatch and clean again.
        SPHelper.getInstance().setString(p2Key, "0");
        SPHelper.getInstance().setString(p3Key, "0");

        clearUpdateConfig();
        cleanDownloadTasks();
    }

    private static void cleanDownloadTasks() {
        try {
            // Config is cleared first, then every category-6 task flagged isIreader has its file
            // deleted and its task cancelled; exceptions are only logged.
            clearUpdateConfig();
            ArrayList<FileDownloadInfor> propertysA = FileDownloadManager.getInstance().getFilePropertys(6);
            if (propertysA != null && propertysA.size() > 0) {
                for (FileDownloadInfor infor : propertysA) {
                    DownloadExtras extraA = infor.mFileInforExt;
                    if (extraA != null && extraA.isIreader()) {
                        String path = infor.mDownload_INFO.filePathName;

                        FILE.delete(path);

                        FileDownloadManager.getInstance().cancel(path, true);
                    }
                }
            }
        } catch (Exception ex) {
            LOG.e(ex);
        }

    }

    private static void updateAutoDownloadFlags() {
        try {
            boolean isWifiAutoDownload = false;
            // Same auto condition as startDownload, written onto every existing update task and
            // saved.
            if (isAutoMode() && isWifiAutoDownload()) {
                isWifiAutoDownload = true;
            }

            ArrayList<FileDownloadInfor> propertys = FileDownloadManager.getInstance().getFilePropertys(6);
            if (propertys != null && propertys.size() > 0) {
                for (FileDownloadInfor infor : propertys) {
                    DownloadExtras extra = infor.mFileInforExt;
                    if (extra != null && extra.isIreader()) {
                        infor.mAutoDownload = isWifiAutoDownload;

                        String path = infor.mDownload_INFO.filePathName;
                        FileDownloadManager.getInstance().saveTask(path);
                    }
                }
            }
        } catch (Exception ex) {
            LOG.e(ex);
        }
    }

    // ===================处理提示状态==============================

    /**
     * 根据升级配置和下载情况刷新提示状态
     */
    public static void refreshUpdateState() {
        syncDeviceVersion();
        boolean hasConfig = hasValidUpdateInfo();
        boolean isAuto = isAutoMode();

        // Without config an automatic check stays silent, while a manual one closes the progress
        // dialog and shows the "updated" dialog.
        if (!hasConfig) {

            if (!isAuto) {
                APP.hideProgressDialog();
                showUpdatedDialog();
            }

            return;
        } else {

            // 存在配置,校验下载情况

            String fileName = getDownloadFilePath();
            FileDownloadInfor propertyA = FileDownloadManager.getInstance().getProperty(fileName);
            String diffFileName = getDiffFilePath();
            FileDownloadInfor propertyD = FileDownloadManager.getInstance().getProperty(diffFileName);

            // 正在下载
            if (propertyA != null && propertyA.mDownload_INFO.downloadStatus == Download.STATUS_RUN) {
                if (!isAuto)
                    APP.showToast(R.string.soft_update_downloading_status);
                return;
            }

            if (propertyD != null && propertyD.mDownload_INFO.downloadStatus == Download.STATUS_RUN) {
                if (!isAuto)
                    APP.showToast(R.string.soft_update_downloading_status);
                return;
            }

            // Message 1111113 is sent only when a prompt is allowed today and tryAutoDownload
            // neither found nor started a download.
            if (shouldShowTips()) {
                // 只有自动检测才默认开启下载
                if (tryAutoDownload())
                    return;

                APP.sendEmptyMessage(1111113);
            }
        }
    }

    /**
     * Returns true when nothing more should be shown: a download is running or one was just
     * started. A new one needs an automatic check, Wi-Fi auto download allowed, no full APK on
     * disk and net type 3, and it prefers the patch.
     */
    private static boolean tryAutoDownload() {
        if (isDownloading()) {
            return true;
        }

        if (isAutoMode()) {
            if (isWifiAutoDownload()) {
                String fileName = getDownloadFilePath();
                if (!FILE.isExist(fileName)) {
                    if (Device.getNetType() == 3) {
                        startDownload(true);

                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static boolean isDownloading() {
        String fileName = getDownloadFilePath();
        FileDownloadInfor propertyA = FileDownloadManager.getInstance().getProperty(fileName);

        String diffFileName = getDiffFilePath();
        FileDownloadInfor propertyD = FileDownloadManager.getInstance().getProperty(diffFileName);

        if (propertyA != null && propertyA.mDownload_INFO != null && propertyA.mDownload_INFO.downloadStatus == Download.STATUS_RUN) {
            return true;
        }

        if (propertyD != null && propertyD.mDownload_INFO != null && propertyD.mDownload_INFO.downloadStatus == Download.STATUS_RUN) {
            return true;
        }

        return false;
    }

    /**
     * 自动检测且非强制更新时, 同一天内不重复提示
     */
    private static boolean shouldShowTips() {
        // Example: an automatic check with tipsTimeKey equal to today and a non-forced config
        // returns false; a forced config or any manual check returns true.
        boolean isAuto = isAutoMode();
        if (!isAuto) {
            return true;
        }

        int date = SPHelper.getInstance().getInt(tipsTimeKey, 0);
        if (date == DATE.currDate() && !SPHelper.getInstance().getBoolean(forceKey, false)) {
            return false;
        }

        return true;
    }

    private static boolean isAutoMode() {
        return SPHelper.getInstance().getBoolean(byAutoKey, false);
    }

    /**
     * 清除升级配置
     */
    public static void clearUpdateConfig() {
        // Leaves p2Key, p3Key, tipsTimeKey and byAutoKey as they are; afterwards
        // hasValidUpdateInfo is false and getDownloadFilePath returns an empty string.
        SPHelper.getInstance().setBoolean(wifiStartKey, false);
        SPHelper.getInstance().setBoolean(forceKey, false);

        SPHelper.getInstance().setString(versionKey, "");
        SPHelper.getInstance().setString(desKey, "");

        SPHelper.getInstance().setString(fileNameKey, "");
        SPHelper.getInstance().setString(urlKey, "");
        SPHelper.getInstance().setString(appSizeKey, "");
        SPHelper.getInstance().setString(diffUrlKey, "");
    }

    private static boolean isWifiAutoDownload() {
        return SPHelper.getInstance().getBoolean(wifiStartKey, false);
    }

    private static boolean checkNewerDexVersion(Context context, String dexPath) {
        // 校验文件版本为最新
        boolean needDownload = true;
        try {
            String dexOutputDir = context.getApplicationInfo().dataDir;
            if (!FILE.isExist(dexPath)) {
                return false;
            }

            ClassLoader clsLoad = ClassLoader.getSystemClassLoader();
            DexClassLoader loader = new DexClassLoader(dexPath, dexOutputDir, null, clsLoad);
            Class<?> dev = loader.loadClass("com.torbedor.iReader.app.Device");
            Object instance = dev.newInstance();

            Field devicePV = dev.getField("APP_UPDATE_VERSION");
            String dp3 = (String) devicePV.get(instance);
            int devP3Version = (Integer.parseInt(dp3));
            int p3Version = Integer.parseInt(Device.APP_UPDATE_VERSION);

            // 不允许低降,老版本升级
            if (devP3Version <= p3Version) {
                resetUpdateState(); // 清空升级配置,不弹窗
                FILE.delete(dexPath);

                needDownload = false;
            }
        } catch (Throwable th) {
            LOG.e(th);
        }

        return needDownload;
    }

    private static boolean hasValidUpdateInfo() {
        String version = SPHelper.getInstance().getString(versionKey, "");
        String url = SPHelper.getInstance().getString(urlKey, "");
        String diffUrl = SPHelper.getInstance().getString(diffUrlKey, "");
        String fileName = SPHelper.getInstance().getString(fileNameKey, "");
        // Valid needs a version, a file name and at least one of the full or diff URLs.
        return !StringUtil.isEmpty(version) && (!StringUtil.isEmpty(url) || !StringUtil.isEmpty(diffUrl)) && !StringUtil.isEmpty(fileName);
    }

    private static void showNetError() {
        APP.showToast(R.string.tip_net_error);
    }

    private static void showUpdatedDialog() {
        APP.showDialog_OK(APP.getString(R.string.tanks_tip), APP.getString(R.string.updated),
                null, null);
    }

    /**
     * 根据升级补丁 还是 apk启动安装
     */
    public static void installDownloaded(Context context) {
        // Prefers an existing full APK. Otherwise it merges an existing patch into the full path,
        // deletes the patch, and installs only if the result parses, deleting it if not. Unlike
        // patchAndInstall, a bad merge does not restart a download.
        if (FILE.isExist(getDownloadFilePath())) {
            // 安装Apk
            ApkInstaller.install(context, getDownloadFilePath());
        } else if (FILE.isExist(getDiffFilePath())) {
            // 合并补丁,并启动安装
            PatchUtil.patch(context.getPackageCodePath(), getDownloadFilePath(), getDiffFilePath());
            FILE.deleteFileSafe(new File(getDiffFilePath()));
            //判断全量完整性
            PackageInfo info = IreaderApplication.getInstance().getPackageManager().getPackageArchiveInfo(getDownloadFilePath(),
                    PackageManager.GET_META_DATA);
            if (info != null && info.applicationInfo != null) {
                ApkInstaller.install(context, getDownloadFilePath());
            } else {
                //删除不完整文件
                FILE.deleteFileSafe(new File(getDownloadFilePath()));
            }
        }
    }

    /**
     * 当前文件状态:不存在/等待下载/文件安装
     */
    public static void onUpdateButtonClick(Context context) {
        int status = SoftUpdateManager.getDownloadStatus(context);

        // Status -1 and 1 only show a toast and 4 installs; any other value, including 0 for no
        // task, starts a download after the storage and network checks.
        switch (status) {
            case -1:
                APP.showToast(R.string.update_apk_error);
                break;
            case 1:
                APP.showToast(R.string.update_downloading_msg);
                break;
            case 4:
                SoftUpdateManager.installDownloaded(context);
                break;
            default:
                boolean sdcardRW = StorageUtil.hasSdcard();
                boolean sdCardFreeSpace = StorageUtil.hasEnoughFreeSpace();
                if (!sdcardRW) {
                    APP.showToast(R.string.tip_sdcard_error);
                    return;
                }
                if (!sdCardFreeSpace) {
                    APP.showToast(R.string.storage_not_min_freeSpcae);
                    return;
                }

                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.tip_net_error);
                    return;
                }

                // 开始下载
                APP.showToast(R.string.soft_update_start_download);
                // A tap counts as a manual check, so startDownload does not mark the new task as
                // auto.
                saveAutoFlag(false);
                // 开始下载,允许差量包
                SoftUpdateManager.startDownload(true);

                break;
        }
    }
}
