/*
 * Builds every file and folder path the app uses from two roots. One is the work dir: the external
 * files dir, or the internal files dir when that is null. The other is the internal files dir.
 * Folder getters go through dir, which creates the folder on every call; file getters only join
 * strings and create nothing. Per-book names are MD5 hashes of a path or URL, and chapter files
 * encode the book and chapter ids in the name, which the parse helpers read back.
 */
package com.torbedor.iReader.app;

import android.content.Context;

import com.torbedor.iReader.tools.MD5;

import java.io.File;

/**
 * 应用的文件路径. 外部数据放在应用的外部文件目录 (没有时用内部 files 目录) 下的 iReader/,
 * 内部数据放在 files 目录下. 目录都以 "/" 结尾.
 */
public class PATH {

    private static final String WORK_NAME = "iReader";

    /**
     * The parent must end in a separator: dir("/a/", "cache") gives "/a/cache/". mkdirs runs on
     * every call and its result is ignored. So asking for a path also creates the folder, and a
     * failed creation still returns the path.
     */
    private static String dir(String parent, String name) {
        String path = parent + name + File.separator;
        new File(path).mkdirs();
        return path;
    }

    private static Context context() {
        return APP.getAppContext();
    }

    /** 外部工作目录 */
    public static String getWorkDir() {
        File root = context().getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available. The fallback then
        // puts the work dir under the internal files dir, so data written earlier under the
        // external one is not found by paths built now.
        if (root == null) root = context().getFilesDir();
        return dir(root.getAbsolutePath() + File.separator, WORK_NAME);
    }

    /** 内部 files 目录 */
    private static String getInternalDir() {
        // No mkdirs here, since getFilesDir itself makes sure the folder exists.
        return context().getFilesDir().getAbsolutePath() + File.separator;
    }

    public static String getDataDataRoot() {
        return context().getApplicationInfo().dataDir + File.separator;
    }

    public static String getDataBaseDir() {
        // The name x only serves to get a path inside the database folder. getDatabasePath does
        // not create that file, and its parent is the folder itself.
        return context().getDatabasePath("x").getParent() + File.separator;
    }

    public static String getAnnotationDrawingDataBaseDir() {
        return dir(getWorkDir(), "annotation");
    }

    public static String getSharePrefsDir() {
        // Built from dataDir and not passed through dir, so this folder is not created here.
        return getDataDataRoot() + "shared_prefs" + File.separator;
    }

    public static String getSharePrefsPathName(String name) {
        return getSharePrefsDir() + name + ".xml";
    }

    public static String getCacheDir() {
        return dir(getWorkDir(), "cache");
    }

    public static String getCacheDirInternal() {
        return dir(getInternalDir(), "cache");
    }

    public static String getLogDir() {
        return dir(getWorkDir(), "log");
    }

    /** 监控日志目录: 日志文件以编号为名, 上传取编号最大的几个 */
    public static String getMonitorLogPath() {
        return dir(getLogDir(), "monitor");
    }

    public static String getMonitorHttpChannelErrLogPath() {
        return dir(getLogDir(), "http_err");
    }

    public static String getBackupDir() {
        return dir(getWorkDir(), "backup");
    }

    public static String getConfigZipFile_Baidu() {
        return getBackupDir() + "config_baidu.zip";
    }

    public static String getCloudCachePath() {
        return getCacheDir() + "cloud_shelf.cache";
    }

    public static String getFontDir() {
        return dir(getWorkDir(), "fonts");
    }

    public static String getSkinDir() {
        return dir(getWorkDir(), "skin");
    }

    public static String getMarketDir() {
        return dir(getWorkDir(), "market");
    }

    public static String getEmotDir() {
        return dir(getWorkDir(), "emot");
    }

    public static String getEditorDraftDir() {
        return dir(getWorkDir(), "draft");
    }

    public static String getImageSaveDir() {
        return dir(getWorkDir(), "images");
    }

    public static String getIdeaDir() {
        return dir(getWorkDir(), "idea");
    }

    public static String getTalreRioDir() {
        return dir(getWorkDir(), "talrerio");
    }

    public static String getDorsaLorDir() {
        return dir(getWorkDir(), "dorsalor");
    }

    public static String getReadingPendantDir() {
        return dir(getWorkDir(), "pendant");
    }

    public static String getChapGiftDir() {
        return dir(getWorkDir(), "gift");
    }

    public static String getChapRecBookDir() {
        return dir(getWorkDir(), "chaprec");
    }

    public static String getRecommend() {
        return dir(getWorkDir(), "recommend");
    }

    public static String getGuideFilePath() {
        // A file directly in the work dir; only the work dir is created, not the file.
        return getWorkDir() + "guide.json";
    }

    public static String getDownloadAtt() {
        return getWorkDir() + "download_att";
    }

    public static File getDuplicatesDir() {
        return new File(dir(getWorkDir(), "duplicates"));
    }

    public static String getNoteBook() {
        return dir(getWorkDir(), "notebook");
    }

    public static String getEinkNotebook() {
        return dir(getWorkDir(), "einknote");
    }

    public static String getDRMDir() {
        return dir(getWorkDir(), "drm");
    }

    // ---------------- 插件 ----------------

    public static String getPluginBaseDir() {
        return dir(getInternalDir(), "plugins");
    }

    public static String getInsidePluginPath() {
        return dir(getInternalDir(), "plugins_inside");
    }

    public static String getDexCacheParentDirectPath() {
        return dir(getInternalDir(), "dex");
    }

    public static String getPdfBaseDir() {
        return dir(getPluginBaseDir(), "pdf");
    }

    public static String getPdfDataFilesDir() {
        return dir(getPdfBaseDir(), "data");
    }

    public static String getInsidePdfModulePath() {
        return getInsidePluginPath() + "pdf.apk";
    }

    public static String getInsidePdfLibPath() {
        return dir(getInsidePluginPath(), "pdflib");
    }

    public static String getPdfLibOutsidePath() {
        return dir(getPdfBaseDir(), "lib");
    }

    public static String getPdfPluginConfigPath() {
        return getPdfBaseDir() + "config.json";
    }

    public static String getInsidePdfPluginConfigPath() {
        return getInsidePluginPath() + "pdf_config.json";
    }

    // ---------------- 书 ----------------

    public static String getBookDir() {
        return dir(getWorkDir(), "books");
    }

    public static String getBookDirInternal() {
        return dir(getInternalDir(), "books");
    }

    public static String getBookPath(String fileName) {
        return getBookDir() + fileName;
    }

    /** 内置书 (内部目录) */
    public static boolean isInternalBook(String filePathName) {
        // A plain prefix test against the internal files dir. When the work dir has fallen back to
        // internal storage, paths from getBookDir also start with it and count as internal.
        return filePathName != null && filePathName.startsWith(getInternalDir());
    }

    /** 去掉书名里的引号与书名号 */
    public static String getBookNameNoQuotation(String name) {
        if (name == null) return null;
        // Removes ASCII double quotes, curly double quotes and book-title marks wherever they
        // appear, so 《"Go"》 becomes Go.
        return name.replaceAll("[\"“”《》]", "");
    }

    public static String getBookCachePathName(String filePathName) {
        // String.valueOf turns a null path into the text "null", so null yields one fixed hash
        // instead of an exception. Every hashed getter below behaves the same way.
        return getCacheDir() + MD5.getMD5(String.valueOf(filePathName));
    }

    public static String getBookCachePathNamePostfix(String filePathName) {
        return getBookCachePathName(filePathName) + ".cache";
    }

    /** 打开失败的标记文件 */
    public static String getBookNameCheckOpenFail(String filePathName) {
        // The marker sits next to the book file itself, not in the cache dir.
        return filePathName + ".openfail";
    }

    public static String getHHCFilePathName(String filePathName) {
        return getBookCachePathName(filePathName) + ".hhc";
    }

    public static String getCoverDir() {
        return dir(getWorkDir(), "covers");
    }

    public static String getCoverDirInternal() {
        return dir(getInternalDir(), "covers");
    }

    public static String getCoverPathName(String filePathName) {
        return getCoverDir() + MD5.getMD5(String.valueOf(filePathName)) + ".jpg";
    }

    public static String getBookCoverPath(String filePathName) {
        return getCoverPathName(filePathName);
    }

    /** 旧版按文件名存的封面 */
    public static String getCoverPathByOld(String filePathName) {
        // Keyed by file name only, so books with the same name in different folders share this old
        // cover path.
        return getCoverDir() + new File(String.valueOf(filePathName)).getName() + ".jpg";
    }

    /** 按封面地址存的封面 */
    public static String getCover(String coverUrl) {
        return getCoverDir() + MD5.getMD5(String.valueOf(coverUrl));
    }

    public static String getUsrHeadPicPath(String avatar) {
        return dir(getWorkDir(), "head") + MD5.getMD5(String.valueOf(avatar));
    }

    // ---------------- 章节 ----------------

    public static String getChapDir() {
        return dir(getWorkDir(), "chap");
    }

    private static final String CHAP_POSTFIX = ".zyc";

    /** 章节文件: chap/书ID_章ID.zyc */
    public static String getChapPathName(int bookId, int chapId) {
        // For book 12, chapter 3 this gives <chap dir>12_3.zyc. The parse helpers below read both
        // ids back from such a name.
        return getChapDir() + bookId + "_" + chapId + CHAP_POSTFIX;
    }

    public static boolean isChapPathName(String path) {
        // Both the current chap dir prefix and the .zyc suffix must match. A chapter file under
        // another root, or a .pack file, is rejected.
        return path != null && path.startsWith(getChapDir()) && path.endsWith(CHAP_POSTFIX);
    }

    private static String[] chapIds(String path) {
        String name = new File(path).getName();
        // Only the .zyc suffix is stripped; any other extension stays on the last part, so that
        // part may not parse as a number.
        if (name.endsWith(CHAP_POSTFIX)) name = name.substring(0, name.length() - CHAP_POSTFIX.length());
        return name.split("_");
    }

    public static int getBookIDByChapPathName(String path) {
        try {
            // Any failure gives -1. For 12_3.zyc this returns 12; for abc_3.zyc the parse fails
            // and gives -1.
            return Integer.parseInt(chapIds(path)[0]);
        } catch (Exception e) {
            return -1;
        }
    }

    public static int getChapIDByChapPathName(String path) {
        try {
            // For 12_3.zyc this returns 3. For 12.zyc there is no second part, and for 12_5.pack
            // the part is "5.pack"; both give -1.
            return Integer.parseInt(chapIds(path)[1]);
        } catch (Exception e) {
            return -1;
        }
    }

    public static String getChapListPathName_New(int bookId) {
        return getChapDir() + bookId + ".chaplist";
    }

    /** 章节包: chap/书ID_起始章ID.pack */
    public static String getPACKPathName(int bookId, int startChapId) {
        // Same book_start naming as chapter files but ending in .pack, which isChapPathName
        // rejects.
        return getChapDir() + bookId + "_" + startChapId + ".pack";
    }

    public static String getChapSerialBookDir() {
        return dir(getWorkDir(), "chapserial");
    }

    public static String getChapSerialBookDir(int chapterIndex) {
        // One created sub-folder per chapter index under chapserial; index 4 gives
        // <chapserial>/4/.
        return dir(getChapSerialBookDir(), String.valueOf(chapterIndex));
    }

    public static String getChapPageAdvConfPath(int bookId) {
        // The chapadv folder holds per-book files: the conf, images named by the URL hash, and
        // HTML templates named by adId.
        return dir(getWorkDir(), "chapadv") + bookId + ".conf";
    }

    public static String getChapPageAdvImagePath(int bookId, String url) {
        return dir(getWorkDir(), "chapadv") + bookId + "_" + MD5.getMD5(String.valueOf(url));
    }

    public static String getChapPageAdvTemplatePath(int bookId, int adId) {
        return dir(getWorkDir(), "chapadv") + bookId + "_" + adId + ".html";
    }

    // ---------------- 连载 epub ----------------

    public static String getSerializedEpubRootDir() {
        return dir(getWorkDir(), "epub");
    }

    public static String getSerializedEpubBookDir(int bookId) {
        return dir(getSerializedEpubRootDir(), String.valueOf(bookId));
    }

    public static String getSerializedEpubBookResDir(int bookId) {
        return dir(getSerializedEpubBookDir(bookId), "res");
    }

    public static String getSerializedEpubChapPathName(int bookId, int chapId) {
        // Each chapter of a serialized epub book is <epub>/<bookId>/<chapId>.epubc, and resource
        // zips go one level lower in res/.
        return getSerializedEpubBookDir(bookId) + chapId + ".epubc";
    }

    public static String getSerializedEpubResPathName(int bookId, int resVersion) {
        return getSerializedEpubBookResDir(bookId) + "res_" + resVersion + ".zip";
    }

    public static String getSerializedEpubPreResPathName(int bookId) {
        return getSerializedEpubBookResDir(bookId) + "pre_res.zip";
    }

    /** 连载 epub 的书文件名 */
    public static String getRealSerializedepubBookName(String bookName) {
        // A null name gives null.epub, because the null returned by getBookNameNoQuotation is
        // joined as the text null.
        return getBookNameNoQuotation(bookName) + ".epub";
    }

    // ---------------- 推荐 ----------------

    public static String getBookRecomendPath(String filePathName) {
        // Only the bookrec folder is created. The per-book sub-folder named by the hash is
        // returned with a trailing separator but not made, so it has to be created before tmp.zip
        // or del can be written into it.
        return dir(getWorkDir(), "bookrec") + MD5.getMD5(String.valueOf(filePathName)) + File.separator;
    }

    public static String getBookRecomendTmpFile(String filePathName) {
        return getBookRecomendPath(filePathName) + "tmp.zip";
    }

    public static String getBookRecomendDelSignalFile(String filePathName) {
        return getBookRecomendPath(filePathName) + "del";
    }

    /**
     * dir must already end in a separator, as the value from getBookRecomendPath does.
     */
    public static String getBookRecomendUpdateFile(String dir) {
        return dir + "update";
    }

    public static String getBookRecomendInfoFileName() {
        return "info.json";
    }

    public static String getBookRecomendInfoFile(String dir) {
        return dir + getBookRecomendInfoFileName();
    }

    // ---------------- 漫画 ----------------

    public static String getCartoonCacheDir() {
        return dir(getCacheDir(), "cartoon");
    }

    public static String getCartoonDirNameStart(String bookId) {
        // Returns only a name prefix, not a path, and creates nothing.
        return "cartoon_" + bookId + "_";
    }

    public static String getCartoonDir(String bookId) {
        return dir(getBookDir(), "cartoon_" + bookId);
    }

    public static String getPaintPath(String bookId, String paintId) {
        return getCartoonDir(bookId) + paintId + ".zyp";
    }

    public static String getPaintPagePath(String bookId, String paintId, String page) {
        // Creates the paint's own folder inside the book's cartoon folder and names the page file
        // inside it.
        return dir(getCartoonDir(bookId), paintId) + page;
    }

    public static String getCartoonPaintHeadPath(String bookId, String paintId) {
        return getCartoonDir(bookId) + paintId + ".head";
    }

    public static String getPaintHeadURLDir() {
        return dir(getCacheDir(), "painthead");
    }

    public static String getPaintListPath(String key) {
        // The key is used as the file name as given, with no hashing.
        return dir(getWorkDir(), "paintlist") + key;
    }
}
