/*
 * Wraps PackageManager lookups and activity launches for other packages: checking whether a
 * package is installed and at which version, installing or uninstalling an APK through the system
 * screens, launching an app and opening links. Every lookup goes through getPackageInfo, which
 * turns a null context, an empty name or a missing package into null, so the version helpers give
 * 0 or false instead of throwing. Every launch goes through start, which gives false when no
 * activity handles the intent. Many public methods are plain aliases that forward to another
 * method with the same behavior.
 */
package com.torbedor.iReader.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;

/**
 * 应用包: 安装 apk, 查是否已装与版本, 打开其他应用或链接
 */
public class ApkInstaller {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Flags 0 asks only for the basic fields, such as versionCode and versionName, which the
     * helpers below read.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) return null;
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        // 0 stands for not installed, so it compares below any real version code.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        // Requires a non-null context, because getPackageName is called before the lookup's own
        // null check; an empty string stands for missing info.
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** 包名最后一段, 如 com.a.b -> b */
    public static String getAppNameSuffix(Context context) {
        String name = context.getPackageName();
        // With no dot in the name, lastIndexOf gives -1, so the whole name is returned.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** 本应用的标识: 包名与版本 */
    public static String getAppIdentifier(Context context) {
        // e.g. package com.a.b at version 12 gives "com.a.b_12"; the version part is 0 when the
        // lookup fails.
        return context.getPackageName() + "_" + getVersionCode(context, context.getPackageName());
    }

    /** 本应用的签名 */
    public static String getKey(Context context) {
        // Falls back to the package name when Util gives no signature, so the result is non-null
        // whenever getPackageName is.
        String signature = Util.getPackageSignatureByPackageName(context, context.getPackageName());
        return signature == null ? context.getPackageName() : signature;
    }

    public static boolean isInstalled(Context context, String packageName) {
        return getPackageInfo(context, packageName) != null;
    }

    /** 已装且版本不低于 versionCode */
    public static boolean isInstalled(Context context, String packageName, int versionCode) {
        PackageInfo info = getPackageInfo(context, packageName);
        // e.g. installed 5 against required 5 passes; a package that is not installed always
        // fails.
        return info != null && info.versionCode >= versionCode;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return isInstalled(context, packageName);
    }

    public static boolean isAppInstalled(Context context, String packageName, int versionCode) {
        return isInstalled(context, packageName, versionCode);
    }

    public static boolean isVersionAtLeast(Context context, String packageName, int minVersion) {
        return isInstalled(context, packageName, minVersion);
    }

    /** 已装但版本低于 versionCode */
    public static boolean needUpdate(Context context, String packageName, int versionCode) {
        PackageInfo info = getPackageInfo(context, packageName);
        // A package that is not installed gives false, so this is not the negation of isInstalled
        // with a version: a missing app is not reported as needing an update.
        return info != null && info.versionCode < versionCode;
    }

    /** apk 文件能被解析 */
    public static boolean isApkValid(Context context, String apkPath) {
        // Existence is checked first, so the archive parser never sees a missing path;
        // getPackageArchiveInfo gives null for a file it cannot parse as an APK.
        return FILE.isExist(apkPath) && context.getPackageManager().getPackageArchiveInfo(apkPath, 0) != null;
    }

    public static boolean install(Context context, String apkPath) {
        return installApk(context, apkPath, true);
    }

    public static boolean installApk(Context context, String apkPath) {
        return installApk(context, apkPath, true);
    }

    /** 打开系统安装界面; checkValid 为 true 时先验证 apk */
    public static boolean installApk(Context context, String apkPath, boolean checkValid) {
        if (context == null || !FILE.isExist(apkPath)) return false;
        // With checkValid false the parse is skipped, but the file must still exist.
        if (checkValid && !isApkValid(context, apkPath)) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The read-grant flag added below passes read permission on this uri to the installer
        // activity.
        Uri uri = Util.getFileUrl(context, new File(apkPath));
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is required because context may be a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return start(context, intent);
    }

    public static boolean uninstallApp(Context context, String packageName) {
        // The package: scheme tells the system uninstall screen which app to remove.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(context, intent);
    }

    public static boolean openApp(Context context, String packageName) {
        return launchApp(context, packageName, null);
    }

    public static boolean startApp(Context context, String packageName) {
        return launchApp(context, packageName, null);
    }

    /** 打开应用, data 不空时作为 uri 交给它 */
    public static boolean launchApp(Context context, String packageName, String data) {
        if (context == null || TextUtils.isEmpty(packageName)) return false;
        // Gives null when the package is not installed or has no launcher activity, and the method
        // then returns false.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) return false;
        // The data string is parsed and set as the intent's uri, so the launched activity can read
        // it from its intent.
        if (!TextUtils.isEmpty(data)) intent.setData(Uri.parse(data));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(context, intent);
    }

    public static boolean openBrowser(Context context, String url) {
        return openLink(context, url);
    }

    public static boolean openLink(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(context, intent);
    }

    /**
     * Only ActivityNotFoundException is caught and mapped to false; any other exception from
     * startActivity propagates.
     */
    private static boolean start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LOG.e(e);
            return false;
        }
    }
}
