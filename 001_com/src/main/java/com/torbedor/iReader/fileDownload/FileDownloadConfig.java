/*
 * Static paths and the shared counter for file downloads. Its methods map download URLs, skin and
 * font keys, and icon URLs to local paths under directories from PATH. Null or empty inputs give
 * "" rather than a path. It also holds the AtomicInteger from which FileDownload draws sequence
 * numbers.
 */
package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicInteger;

public class FileDownloadConfig {

    /**
     * incrementAndGet from an initial 0 makes the first task's sequence 1.
     */
    public static final AtomicInteger SequenceGenerator = new AtomicInteger();

    @Deprecated
    public static final String DOWNLOAD_ROOT_PATH = PATH.getMarketDir();
    public static final String DOWNLOAD_ROOT_ICON_PATH = PATH.getCacheDir();

    public static final String DOWNLOAD_DB_PATH = PATH.getMarketDir() + "DB_FileDownload_1119.db";

    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0");

    public FileDownloadConfig() {
    }

    /**
     * The plugin key, matched ignoring case, creates the plugin directory and returns its zip
     * path; an exception there is logged and falls through to the normal path. Otherwise an APK
     * URL gets an "i" suffix without doubling, so a name ending "apk" becomes "apki" and one
     * already ending "apki" is kept.
     */
    public static final String getDownloadFullPath(String mDownloadURL) {
        if (mDownloadURL == null || mDownloadURL.equals("")) {
            return "";
        }

        try {
            if (mDownloadURL.equalsIgnoreCase("pluginwebdiff_pdf")) {
                FILE.createDir(PluginUtil.getPlugDir("pluginwebdiff_pdf"));
                return PluginUtil.getZipPath("pluginwebdiff_pdf");
            }
        } catch (Exception e) {
            LOG.e(e);
        }

        boolean isApk = FILE.isApk(mDownloadURL);
        String filePathName = PATH.getMarketDir() + Util.getLegalFileName(mDownloadURL);
        return isApk ? (filePathName.endsWith("apki") ? filePathName : filePathName + "i") : filePathName;
    }

    /**
     * The argument is appended as given, with none of the legal-name conversion above.
     */
    public static final String getDownloadFullPathFix(String mDownloadURL) {
        return PATH.getMarketDir() + mDownloadURL;
    }

    public static final String getSkinUnzipDstPath(String key) {
        if (key == null || key.equals("")) {
            return "";
        }
        return PATH.getSkinDir() + key;
    }

    public static final String getFontUnzipDstPath(String key) {
        if (key == null || key.equals("")) {
            return "";
        }
        return PATH.getFontDir() + key + ".ttf";
    }

    /**
     * Names the file by the MD5 of the URL. The two hashCode variants below give each other's path
     * for the same input but never this one, and they may contain a leading minus sign.
     */
    public static final String getDownloadFullIconPath(String mIconUrl) {
        if (mIconUrl == null || mIconUrl.equals("")) {
            return "";
        }
        return DOWNLOAD_ROOT_ICON_PATH + MD5.getMD5(mIconUrl);
    }


    public static final String getDownloadFullIconPathHashCode(String mIconUrl) {
        if (mIconUrl == null || mIconUrl.equals("")) {
            return "";
        }
        return DOWNLOAD_ROOT_ICON_PATH + mIconUrl.hashCode();
    }

    public static final String getDownloadFullIconByUrlPath(String url) {
        if (url == null || url.equals("")) {
            return "";
        }
        return DOWNLOAD_ROOT_ICON_PATH + url.hashCode();
    }
}
