/*
 * Treats the plugin as a separate Android package, so its installed state is whether the package
 * named by OfficePluginInfo is on the device, not whether any files exist. Install wipes and
 * recreates the plugin directory, records a timestamp as the version, and hands the downloaded zip
 * to ApkInstaller. Uninstall removes the package, the zip and the directory. It reports type 4,
 * which PluginInstallManager uses to skip the success toast, and it never offers an update or a
 * version number.
 */
package com.torbedor.iReader.plugin;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.office.OfficePluginInfo;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

public class ApkPlugin extends AbsPlugin {

    public ApkPlugin(String pluginId) {
        super(pluginId);
    }

    @Override
    public boolean isInstall(double nativeVersion, boolean isConflict) {
        // Both arguments are ignored; the answer depends only on the package lookup.
        return ApkInstaller.isAppInstalled(APP.getAppContext(), OfficePluginInfo.getPackageName());
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public String getPluginName() {
        return null;
    }

    /**
     * 是否存在apk文件
     *
     * @return bool
     */
    public boolean hasApkFile() {
        String currentPath = PluginUtil.getPlugDir(pluginId);
        // The directory string is used as a prefix with no separator added, so for plugin id x the
        // file checked is that directory string followed by x.apk.
        return new File(currentPath + pluginId + ".apk").exists();
    }


    @Override
    protected boolean install() {

        // 删除当前目录下的文件
        try {
            File unzipDirectory = new File(PluginUtil.getPlugDir(pluginId));

            // Whatever kind of entry sits at the plugin path is removed, so the directory can be
            // recreated empty below; a failure is only logged and install continues.
            if (!unzipDirectory.isDirectory()) {
                PluginUtil.deleteFile(unzipDirectory);
            } else {
                PluginUtil.deleteDirectory(unzipDirectory);
            }

        } catch (Exception e) {
            LOG.e(e);
        } finally {
            // 清理插件上下文
            PlatForm.clearPluginContext(pluginId);
        }


        String currentPath = PluginUtil.getPlugDir(pluginId);
        PluginUtil.createDir(currentPath);


        // 构造apk路径
        String apkPath = currentPath + pluginId + ".apk";


        // 记录安装的version
        String currentVersion = String.valueOf(System.currentTimeMillis());
        // The version becomes the current time in milliseconds, so every install gets a new value;
        // it is set even when install then returns false because the zip is missing.
        version = currentVersion;

        String zipPath = PluginUtil.getZipPath(pluginId);

        /** 判断Zip文件是否存在 */
        if (FILE.isExist(zipPath)) {
            PluginUtil.writePathInfo(pluginId, currentVersion);
        } else {
            return false;
        }
        // The zip path itself is passed to the installer, not the apk path built above, and true
        // is returned without waiting for any result from it.
        ApkInstaller.installApk(APP.getAppContext(), zipPath, false);
        return true;
    }

    @Override
    public boolean uninstall() {
        try {

            ApkInstaller.uninstallApp(APP.getAppContext(), OfficePluginInfo.getPackageName());

            // 删除Zip文件
            String zip = PluginUtil.getZipPath(pluginId);
            FILE.delete(zip);

            // 删除当前目录下的文件
            File unzipDirectory = new File(PluginUtil.getPlugDir(pluginId));
            PluginUtil.deleteDirectory(unzipDirectory);

            // 清理插件上下文
            PlatForm.clearPluginContext(pluginId);

        } catch (Exception e) {

            LOG.e(e);

            // A failure in any step skips the remaining deletions; the finally block still clears
            // the plugin context.
            return false;

        } finally {

            // 清理插件上下文
            PlatForm.clearPluginContext(pluginId);

        }

        return true;
    }

    @Override
    public boolean hasUpdate(double currVerison) {
        // Updates are never reported, so a failed install always leaves the download in the
        // stopped state.
        return false;
    }

    @Override
    public double getCurrVersion() {
        return 0;
    }


}
