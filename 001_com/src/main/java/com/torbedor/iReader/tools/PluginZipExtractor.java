/*
 * Wraps ZipExtractor, using plugName and pathInfo only in the debug log line and returning the
 * extraction result unchanged.
 */
package com.torbedor.iReader.tools;

/**
 * 解压插件包到插件目录
 */
public class PluginZipExtractor {

    public boolean extract(String plugName, String pathInfo, String zipPath, String destDir, boolean overwrite) {
        boolean ok = new ZipExtractor().extract(zipPath, destDir, overwrite);
        LOG.D("PluginZipExtractor", plugName + " " + pathInfo + " extracted: " + ok);
        return ok;
    }
}
