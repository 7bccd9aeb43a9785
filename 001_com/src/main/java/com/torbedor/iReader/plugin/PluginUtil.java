/*
 * Collects static helpers for the reader's plugin system: it routes plugin names to storage
 * locations, builds the paths of their package, zip, diff, dex-cache and native-library files, and
 * deletes plugin files. The name prefix decides the layout: web and hotfix plugins live under the
 * inside-plugin path and use ".apk" packages, while other plugins live under the plugin base
 * directory and use ".jar". A per-plugin "pathinfo" text file, written by writePathInfo and read
 * back by getPathInfo, supplies the sub-name that getAPKPath and getLibFileInside put into their
 * paths. The remaining helpers load a plugin's resources through a fresh AssetManager when a
 * resource id's top byte maps to a known plugin, keep a shared map of bookstore listener flags,
 * read the newest server version from the slide manager, and apply window and activity animations.
 */
package com.torbedor.iReader.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.Slide.SlideRow;
import com.torbedor.iReader.Slide.SlideRowChildren;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.hotfix.SoNameResolver;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PluginZipExtractor;
import com.torbedor.iReader.tools.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PluginUtil {

    public static final int CPU_AMR = 1;
    public static final int CPU_X86 = 2;
    public static final int CPU_MIPS = 3;

    static int sCpuArchitecture = -1;

    public PluginUtil() {
        // 永不执行，仅保留对 Predicate 的引用
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * 粗放的，不考虑cpu指令集，x86，arm等等。
     *
     * @return CPU_AMR
     */
    public static int getCpuArchitecture() {
        // Returns the ARM constant on every call, so getLibFileInside always resolves to the ARM
        // library folder.
        int cpu_arch = CPU_AMR;
        return cpu_arch;
    }
    /**
     * Maps a CPU constant to a library sub-folder inside a plugin package; any value outside the
     * three constants falls through to the initial "lib/armeabi/" value.
     */
    public static String getLibFile(int cpu_architecture) {
        String temp="lib/armeabi/";
        switch (cpu_architecture) {
            case PluginUtil.CPU_AMR:// arm
                temp = "lib/armeabi";
                break;
            case PluginUtil.CPU_X86:// x86指令集
                temp = "lib/x86/";
                break;
            case PluginUtil.CPU_MIPS:// mips指令集
                temp = "lib/mips/";
                break;
            default:
                break;
        }
        return temp;
    }
    public static final String EXP_DICT = "plugin_dict2";
    public static final String EXP_DICT_OLD = "plugin_dict";
    public static final String EXP_TTS = "plugin_tts";
    public static final String EXP_PDF = "plugin_pdf";

    public static final String EXP_PDF_NEW = "pluginwebdiff_pdf";

    // 字典本地sp
    public static final String EXP_DICT_SP_KEY_VER = "plugin_dict2_version";

    public static final String EXP_OFFICE = "plugin_office";

    public static final String EXP_BOOKSHELF = "pluginwebdiff_bookshelf";
    public static final String EXP_BOOKSTORE = "pluginwebdiff_bookstore";
    public static final String EXP_BOOKSTORE3 = "pluginwebdiff_bookstore3";
    public static final String EXP_BOOKBROWSER = "pluginweb_bookbrowser";
    public static final String EXP_MOVIE = "pluginwebdiff_movie";
    public static final String EXP_VIDEO = "pluginwebdiff_video";
    public static final String EXP_CATEGORY = "pluginwebdiff_bookcategory";
    public static final String EXP_CIRCLEDETAIL = "pluginwebdiff_group";
    public static final String EXP_ZXING = "pluginwebdiff_zxing";
    public static final String EXP_BOOKSHELFCARD = "pluginwebdiff_bookshelfcard";
    public static final String EXP_GAME = "pluginwebdiff_game";

    public static final String EXP_BOOKSTORE2 = "pluginwebdiff_bookstore2";
    public static final String EXP_CONFIG = "pluginwebdiff_config";
    public static final String EXP_MINE = "pluginwebdiff_mine";
    public static final String EXP_COMMON = "pluginwebdiff_common";
    public static final String EXP_COMMON2 = "pluginwebdiff_common2";
    public static final String EXP_SEARCH = "pluginweb_search";
    public static final String EXP_BOOKDETAIL = "pluginwebdiff_bookdetail";

    public static final String EXP_AD = "pluginwebdiff_ad";
    public static final String EXP_BUSINESS = "pluginwebdiff_business";
    public static final String EXP_PERSONAL = "pluginwebdiff_personal";
    public static final String EXP_NET = "net";
    public static final String EXP_SOCIAL = "pluginwebdiff_social";
    public static final String EXP_GROUP = "pluginwebdiff_group";


    /**
     * The "pluginwebdiff" prefix also starts with this prefix, so isWebPlugin accepts both web and
     * web-diff plugin names.
     */
    public static final String EXP_PLUG_WEB_PREFIX = "pluginweb";
    public static final String EXP_PLUG_HOT_FIX_PREFIX = "hotfix";
    public static final String EXP_PLUG_WEB_DIFF_PREFIX = "pluginwebdiff";

    //热修复crash时间
    public static final String CRASH_TIME ="hotfix_crash_time";

    // hotfix下的主类class名
    public static final String EXP_CLASS = "hotfix_class";
    public static final String MAIN = "main";

    public static final String EXP_DEFAULT_FILENAME = "ireader_default_path";
    public static final String EXP_MORE_FILENAME = "ireader_more_path";
    // 同步插件下载记录数据文件
    public static final String DOWNLOAD_DB_NAME = "ireader_download";
    public static int DB_VERSION = 1;
    /**
     * Built once when the class initialises, e.g. backup dir + "ireader_download1.db"; assigning
     * DB_VERSION later does not change this path.
     */
    public static final String EXP_MANIFEST = PATH.getBackupDir() + DOWNLOAD_DB_NAME + DB_VERSION + ".db"; // 下载记录数据库存放位置
    /**
     * Static, unsynchronised and shared by every caller; entries are only ever added, set to true,
     * never removed.
     */
    public static Map<String, Boolean> booklistAddedMap = new HashMap<String, Boolean>(); // 判断bookstore插件是否已执行addBookListener方法

    public static final int PLUGIN_PDF = 1;
    public static final int PLUGIN_TTS = 2;
    public static final int PLUGIN_DICT = 3;
    public static final int PLUGIN_OFFICE = 4;
    public static final int PLUGIN_WEB = 5;
    public static final String PLUGIN_SUFF = ".i";

    public static final String PLUGIN_APK_SUFF = ".jar";
    public static final String PLUGINWEB_APK_SUFF = ".apk";

    public static final String PLUGIN_MAINIFEST_FILE = "plugin.meta";
    public static final String PLUGINWEB_MAINIFEST_FILE = "assets/plugin.meta";
    public static final String PLUGIN_LIB_PATH = "pathinfo";
    public static final String PLUGIN_BOOKSTORE_CONFIG_FILE = "assets/BookstoreConfig.txt";
    public static final String PLUGIN_BOOKSTORE_CONFIG = "BookstoreConfig";

    // 插件包分类：1,字体；2,皮肤；3，组件; 4,其他

    public static final int EXP_TYPE_FONT = 1; // 字体
    public static final int EXP_TYPE_SKIN = 2; // 皮肤
    public static final int EXP_TYPE_COMP = 3; // 组件
    public static final int EXP_OTHER = 4; // 其他

    public static final String PDF_MAIN_CLASS = "com.torbedor.iReader.PDF2.ui.ActivityPDF2"; // pdf插件的主类class名
    public static final String BOOKDETAIL_MAIN_CLASS = "com.torbedor.iReader.bookDetail.ui.fragment.BookDetailFragment"; // 书籍详情加载的class名
    public static final String COMMON_PLUGIN_MAIN_CLASS = "com.torbedor.common.plugin.CommonPlugin"; // 公共插件的主类class名

    public static final int NO_VERSION = 0;

    /**
     * Web and hotfix names resolve to the inside-plugin path, all others to the plugin base
     * directory, e.g. "plugin_pdf" gives base dir + "plugin_pdf/". The result always ends with
     * "/", so callers append file names directly.
     */
    public static String getPlugDir(String plugName) {
        if (isWebPlugin(plugName) || isHotFix(plugName)) { // 内置插件包路径
            return PATH.getInsidePluginPath() + plugName + "/";
        } else { // 外置插件包路径
            return PATH.getPluginBaseDir() + plugName + "/";
        }
    }

    public static String getInsidePlugDir(String plugName) {
        return PATH.getInsidePluginPath() + plugName + "/";
    }

    /**
     * e.g. targetPath "abc" and className "Foo" give dex cache dir + "abc/Foo.dex"; the parent
     * directory is created as a side effect.
     */
    public static String getDexCacheFilePath(String targetPath, String className) {
        return getDexCacheParentDirectPath(targetPath) + className + ".dex";
    }

    public static String getDexCacheParentDirectPath(String targetPath) {
        String dirPath;
        // An empty or null targetPath uses the dex cache root itself instead of a sub-folder.
        if (TextUtils.isEmpty(targetPath)) {
            dirPath = PATH.getDexCacheParentDirectPath();
        } else {
            dirPath = PATH.getDexCacheParentDirectPath() + targetPath + "/";
        }
        // Creates the folder on demand, so every caller gets a path whose directory already
        // exists.
        if (!FILE.isDirExist(dirPath)) {
            FILE.createDirWithFile(dirPath);
        }
        return dirPath;
    }

    /**
     * True for names starting with "pluginweb" (which includes "pluginwebdiff_...") or "module_";
     * null or empty names give false.
     */
    public static boolean isWebPlugin(String plugName) {
        return !TextUtils.isEmpty(plugName)
                && (plugName.startsWith(EXP_PLUG_WEB_PREFIX) || plugName.startsWith("module_"));
    }

    public static boolean isHotFix(String plugName) {
        return !TextUtils.isEmpty(plugName)
                && plugName.startsWith(EXP_PLUG_HOT_FIX_PREFIX);
    }

    /**
     * 获取plugin.jar目录
     *
     * @param plugName
     * @return
     */
    public static String getAPKPath(String plugName) {
        // Reads pathinfo from disk on every call; when several paths are needed, reading it once
        // and passing it to the two-argument overload avoids repeated reads.
        String pathinfo = getPathInfo(plugName);
        return getAPKPath(plugName, pathinfo);
    }

    /**
     * 获取plugin.jar目录,如果pathinfo不可控那么pathinfo=""
     *
     * @param plugName
     * @param pathinfo
     * @return
     */
    public static String getAPKPath(String plugName, String pathinfo) {
        // An empty pathinfo is replaced by the value stored on disk, so callers without a known
        // pathinfo can pass "".
        if (TextUtils.isEmpty(pathinfo)) {
            pathinfo = getPathInfo(plugName);
        }
        // e.g. "pluginwebdiff_bookstore" with pathinfo "v2" gives inside-plugin path +
        // "pluginwebdiff_bookstore/v2.apk"; "plugin_pdf" with "v2" gives base dir +
        // "plugin_pdf/v2.jar".
        if (isWebPlugin(plugName) || isHotFix(plugName)) {
            return getPlugDir(plugName) + pathinfo + PLUGINWEB_APK_SUFF;
        } else {
            return getPlugDir(plugName) + pathinfo + PLUGIN_APK_SUFF;
        }
    }


    public static String getZipPath(String plugName) {
        // Web and hotfix zips sit in the plugin's own folder under the plugin's name; other
        // plugins are taken from the download location.
        if (isWebPlugin(plugName) || isHotFix(plugName)) {
            return getPlugDir(plugName) + plugName;
        } else {
            return FileDownloadConfig.getDownloadFullPath(plugName);
        }
    }


    /**
     * 获取crash时间文件地址
     */
    @SuppressLint("SdCardPath")
    public static String getCrashTimeFilePath(Context context) {
        // getExternalCacheDir can return null when external storage is unavailable; the resulting
        // exception is caught and a fixed path under the package's data folder is returned
        // instead.
        try {
            String path = context.getExternalCacheDir().getAbsolutePath() + File.separator
                    + CRASH_TIME;
            return path;
        } catch (Throwable e) {
            return "/sdcard/Android/data/" + context.getPackageName()
                    + "/cache/" + CRASH_TIME;
        }
    }

    // 差异化zip包路径，zip+".diff"
    public static String getDiffZipPath(String plugName) {
        String diff = ".diff";

        // e.g. a web plugin "pluginweb_search" gives its folder + "pluginweb_search.diff".
        return getZipPath(plugName) + diff;
    }

    public static String getOldVersionZipPath(String plugName) {
        // Older packages were stored as a single file next to the plugin folders, e.g. base dir +
        // "plugin_dict.i".
        return PATH.getPluginBaseDir() + plugName + PLUGIN_SUFF;
    }

    /*
     * 获取插件路径
     */
    public static String getPathInfo(String plugName) {

        ByteArrayOutputStream result = null;
        BufferedInputStream in = null;
        String txt = null;
        try {
            // The pathinfo file sits directly in the plugin folder chosen by getPlugDir.
            String filePath = getPlugDir(plugName) + PLUGIN_LIB_PATH;
            // A missing file returns null, as does any read or decode error, because the catch
            // block swallows it and txt stays null.
            if (!FILE.isExist(filePath)) {
                return null;
            }
            in = new BufferedInputStream(new FileInputStream(filePath));
            result = new ByteArrayOutputStream();
            int length = 0;
            byte[] temp = new byte[4096];
            // Copies in 4 KB chunks until end of stream, then decodes the whole content as UTF-8
            // with no trimming, so stray whitespace in the file becomes part of the path.
            while ((length = in.read(temp, 0, temp.length)) > -1) {
                result.write(temp, 0, length);
            }

            txt = new String(result.toByteArray(), "UTF-8");
            result.close();
        } catch (Exception e) {
        } finally {
            FILE.close(in);
            FILE.close(result);
        }

        return txt;
    }

    public static String getLibFileInside(String plugName) {
        String pathInfo = getPathInfo(plugName);
        return getLibFileInside(plugName, pathInfo);
    }

    public static String getLibFileInside(String plugName, String pathInfo) {
        // e.g. plugin "pluginweb_search" with pathInfo "v2" gives inside-plugin path +
        // "pluginweb_search/v2/lib/armeabi"; this always uses the inside path, even for non-web
        // plugins.
        return PATH.getInsidePluginPath() + plugName + "/" + pathInfo + "/" + getLibFile(getCpuArchitecture());
    }

    /**
     * Deletes only plain files at the top level; sub-directories and their contents are left in
     * place.
     */
    public static void deleteFilesInDirectory(String path) {
        File f = new File(path);
        for (File file : f.listFiles()) {
            if (file.isFile()) {
                deleteFile(file);
            }
        }
    }

    public static void createDir(String path) {
        FILE.createDir(path);
    }

    private static void mkdirByShell(String path) {
        try {
            Runtime runtime = Runtime.getRuntime();
            runtime.exec("mkdir " + path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Depth-first removal: children are removed before their parent, because a directory must be
     * empty before it can be deleted. A path that is not a directory returns without deleting
     * anything.
     */
    public static void deleteDirectory(File dir) {
        if (!dir.isDirectory()) {
            return;
        }
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                deleteDirectory(file);
            } else {
                deleteFile(file);
            }
        }
        deleteFile(dir);
    }


    /**
     * The file is first renamed by appending the current millisecond time to its path, and then
     * the new name is deleted. The original is therefore removed only when the rename succeeds,
     * because renameTo's result is not checked.
     */
    public static void deleteFile(File file) {
        // 先改名再删除
        File file2 = new File(file.getAbsolutePath() + System.currentTimeMillis());
        file.renameTo(file2);
        file2.delete();
    }

    /**
     * 解压插件zip包
     *
     * @param plugName
     * @return
     */
    public static boolean unZipPlugin(String plugName, String pathInfo) {
        // Extracts the zip chosen by getZipPath into the folder chosen by getPlugDir, so both must
        // resolve consistently for the same name.
        PluginZipExtractor extractor = new PluginZipExtractor();
        return extractor.extract(plugName, pathInfo, getZipPath(plugName),
                getPlugDir(plugName), true);
    }

    /**
     * 写入插件路径
     */
    public static boolean writePathInfo(String plugName, String pathInfo) {

        // Overwrites any earlier pathinfo, since the stream is not opened in append mode.
        String filePath = getPlugDir(plugName) + PLUGIN_LIB_PATH;
        File file = new File(filePath);
        FileOutputStream out = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            out = new FileOutputStream(file);
            // Encodes with the platform default charset, while getPathInfo decodes as UTF-8; a
            // null pathInfo throws here and the method returns false.
            out.write(pathInfo.getBytes());
            return true;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            return false;
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                    LOG.E("log", e.getMessage());
                }
        }
    }

    /**
     * 获取服务器上插件的最新版本，如果当前的PluginRow为空，那么取0
     *
     * @param id
     * @return
     */
    public static double getPluginNewestVersion(String id) {
        // Returns 0 for an empty id, a missing or empty plugin row, an id not found, or a version
        // string that is not a number.
        double version = 0;

        if (TextUtils.isEmpty(id)) {
            return version;
        }
        SlideManager slideManager = SlideManager.getInstance();
        SlideRow row = slideManager.findPluginRow();
        if (row == null || row.isEmpty()) {
            return version;
        }

        for (SlideRowChildren children : row.mArrayList) {
            // Matching ignores case and stops at the first match, e.g. a child named "PLUGIN_PDF"
            // with version "2.5" returns 2.5 for id "plugin_pdf", and "abc" returns 0.
            if (children != null && id.equalsIgnoreCase(children.mName)) {
                try {
                    version = Double.parseDouble(children.mVersion);
                } catch (NumberFormatException e) {
                    version = 0;
                }
                break;
            }
        }
        return version;
    }

    // 获取最终so库名称
    public static String getFinalSoName(String pluginName, String oldSoName) {
        return SoNameResolver.resolveSoName(pluginName, oldSoName);
    }

    /**
     * 默认进入动画的animation
     */
    public static void activityLeftInLeftOut(Activity act) {
        Util.overridePendingTransition(act, R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 默认退出动画的animation
     */
    public static void activityRightInRightOut(Activity act) {
        Util.overridePendingTransition(act, R.anim.push_right_in, R.anim.push_right_out);
    }

    public static void activityBottomIn(Activity act) {
        Util.overridePendingTransition(act, R.anim.options_panel_enter, R.anim.options_panel_out);
    }

    public static void closeNavigationBar(Activity act) {
        // 不能沉浸式时使用 View.SYSTEM_UI_FLAG_LOW_PROFILE 隐藏。
        if (DeviceInfor.isCanImmersive(act.getApplicationContext()) && ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive) {
            SystemBarUtil.setNavVisibility(false, act);
        } else if (DeviceInfor.hasNavigationBar(act.getApplicationContext())) {
            View decorView = act.getWindow().getDecorView();
            int v = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            decorView.setSystemUiVisibility(v);
        }
    }

    // 设置bookstore插件的addBookListener方法已执行
    public static void setBooklistAdded(String pluginName) {
        booklistAddedMap.put(pluginName, true);
    }

    // 判断bookstore插件loadPlugin后，是否需要设置addBookListener
    public static boolean isBooklistAdded(String pluginName) {
        // The containsKey check keeps a missing name from unboxing a null Boolean; a name absent
        // from the map gives false.
        return booklistAddedMap.containsKey(pluginName) && booklistAddedMap.get(pluginName);
    }

    public static boolean isAutoUpdatePlugin(String pluginName) {
        // Only the bookstore plugin auto-updates; calling equals on the constant makes a null name
        // return false.
        return (EXP_BOOKSTORE.equals(pluginName));
    }

    public static void setBookDetailWindowAnim(Window window) {
        window.setWindowAnimations(R.style.Animation_menuMore);
    }

    public static void setBottomInWindowAnim(Window window) {
        window.setWindowAnimations(R.style.Animation_bottomIn);
    }

    /**
     * Returns null when the id's package byte maps to no plugin or when any step fails. Otherwise
     * it reports a custom crash naming the plugin and id, then builds Resources over that plugin's
     * loaded package.
     */
    public static Resources getPluginResource(int id) {
        try {
            String plugName = getPluginNameByResId(id);
            if (!TextUtils.isEmpty(plugName)) {
                CrashHandler.throwCustomCrash(new Exception("PluginResources getXXX NotFoundException on this plugin id: " + plugName + "，res id: " + id));
                // AssetManager has no public constructor or public addAssetPath, so both are
                // reached by reflection, pointing the new manager at the plugin's package file.
                AssetManager assetManager = AssetManager.class.newInstance();
                Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", String.class);
                // Uses the pathinfo of the loaded diff plugin. If that is empty, getAPKPath falls
                // back to the pathinfo file on disk.
                String pathinfo = PluginManager.getLoadedDiffPluginPathinfo(plugName);
                String apkPath = getAPKPath(plugName, pathinfo);
                addAssetPath.invoke(assetManager, apkPath);
                // Borrows the application's display metrics and configuration, so the plugin's
                // resources resolve for the same screen and locale.
                Resources resources = IreaderApplication.getInstance().getResources();
                return new Resources(assetManager, resources.getDisplayMetrics(), resources.getConfiguration());
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return null;
    }

    private static String getPluginNameByResId(int id) {
        // Android resource ids keep the package id in the top byte, so shifting right by 24 leaves
        // it. For example, 0x76010000 >> 24 = 118 selects EXP_BOOKSTORE. Each case maps one
        // package id to one plugin name, and any other value returns null.
        switch (id >> 24) {
            case 123:
                return EXP_PDF_NEW;
            case 116:
                return EXP_COMMON;
            case 104:
                return EXP_BOOKSHELF;
            case 118:
                return EXP_BOOKSTORE;
            case 114:
                return EXP_BOOKSTORE2;
            case 112:
                return EXP_BOOKSTORE3;
            case 117:
                return EXP_BOOKSHELFCARD;
            case 119:
                // EXP_GROUP and EXP_CIRCLEDETAIL hold the same string, so this case matches either
                // name.
                return EXP_GROUP;
            case 115:
                return EXP_MINE;
            case 124:
                return EXP_BOOKDETAIL;
            case 111:
                return EXP_AD;
            case 120:
                return EXP_CONFIG;
            case 105:
                return EXP_BOOKBROWSER;
            case 121:
                return EXP_SEARCH;
        }
        return null;
    }

}
