/*
 * Manages the PDF plugin, which is a native library plus a config.json that holds its version.
 * Install extracts the downloaded zip into the PDF base directory, then copies the extracted
 * library and config from their outside paths into the app's internal PDF paths. hasUpdate,
 * isInstall and getCurrVersion all read the internal config through getConfigContent, so a missing
 * or unreadable config makes the version 0. It reports type 1, which PluginInstallManager uses to
 * store the new version and recheck the PDF plugin after an install.
 */
package com.torbedor.iReader.plugin;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ZipExtractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.browser.FileUtils;

import org.json.JSONObject;

public class PdfPlugin extends AbsPlugin {

    public PdfPlugin(String pluginId) {
        super(pluginId);
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String getPluginName() {
        return null;
    }

    @Override
    public boolean hasUpdate(double currVerison) {
        boolean hasUpdate = false;
        // Only an installed plugin can have an update. The version is read as a string, with 3.1
        // used when the key is absent, so a config of {} against a newest version of 3.2 gives 3.1
        // < 3.2 and reports an update. A missing config makes the JSON parse throw, which yields
        // false.
        if (isInstall(0, false)) {
            String configString = getConfigContent();
            try {
                double cfgVersion = Double.parseDouble(new JSONObject(configString)
                        .optString("version", "3.1"));
                if (cfgVersion < currVerison) {
                    hasUpdate = true;
                } else {
                    hasUpdate = false;
                }
            } catch (Exception e) {
                hasUpdate = false;
            }

        }
        return hasUpdate;
    }


    @Override
    public boolean isInstall(double nativeVersion, boolean isConflict) {
        String libPath = PATH.getInsidePdfLibPath();// 内置库路径
        File libFile = new File(libPath);

        // A native version of 0 checks only that the library is present; any other value also
        // requires the installed config version to equal it exactly.
        if (nativeVersion == 0) {
            return libFile.exists() && libFile.isFile();
        }

        return libFile.exists() && libFile.isFile() && matchesVersion(nativeVersion);
    }


    @Override
    public boolean install() {

        if (FILE.isExist(PluginUtil.getZipPath(pluginId))) {
            // Extraction is tried only when the zip exists, and its result is ignored; install
            // then depends only on whether the outside library path exists, which the extraction
            // may have filled.
            unzipToPdfBase(PluginUtil.getZipPath(pluginId));
        }

        if (FILE.isExist(PATH.getPdfLibOutsidePath())) {
            // 将so拷入内置路径
            String destLibPath = PATH.getInsidePdfLibPath();
            // An existing internal library is deleted first so the copy replaces it.
            if (FILE.isExist(destLibPath)) {
                FILE.delete(destLibPath);
            }

            // so库拷入内置pdf目录的默认路径
            String pdfLibDir = PATH.getInsidePdfModulePath();
            FILE.createDir(pdfLibDir);

            int r0 = FILE.copy(PATH.getPdfLibOutsidePath(), destLibPath);
            // A negative copy result counts as failure; by this point the internal library has
            // already been deleted.
            if (r0 < 0) {
                return false;
            }

            // config.json拷入内置应用的默认路径下
            if (FILE.isExist((PATH.getInsidePdfPluginConfigPath()))) {
                FILE.delete(PATH.getInsidePdfPluginConfigPath());
            }
            int r1 = FILE.copy(PATH.getPdfPluginConfigPath(), PATH.getInsidePdfPluginConfigPath());
            if (r1 < 0) {
                return false;
            }

            // Only the outside config is removed after copying; the outside library stays until
            // uninstall deletes it.
            FILE.delete(PATH.getPdfPluginConfigPath());

            return true;
        }

        return false;
    }

    @Override
    public boolean uninstall() {
        String zipPath = PluginUtil.getZipPath(pluginId);
        File delZipFile = new File(zipPath);
        // The zip is removed first, so it is gone even when uninstall then returns false because
        // the library is missing.
        if (delZipFile.exists() && delZipFile.isFile()) {
            FILE.delete(zipPath);
        }

        String soPath = PATH.getInsidePdfLibPath();
        File delSoFile = new File(soPath);
        if (delSoFile.exists() && delSoFile.isFile()) {
            FILE.delete(soPath);
        } else {
            return false;
        }


        /** 删除目录前判断是否有文件存在 */
        String tempSoPath = PATH.getPdfLibOutsidePath();
        // The outside library and the PDF data directory are removed only when that library still
        // exists; a failure in the recursive delete is logged and uninstall still returns true.
        if (FILE.isExist(tempSoPath)) {
            FILE.delete(tempSoPath);
            File dest = new File(PATH.getPdfDataFilesDir());
            if (dest.exists()) {
                try {
                    FileUtils.deleteRecursively(dest);
                } catch (IOException e) {
                    LOG.E("log", e.getMessage());
                }
            }
        }
        return true;

    }

    @Override
    public double getCurrVersion() {
        String configString = getConfigContent();
        // Returns 0 for a missing, empty or unparsable config; a config with no version key gives
        // 3.1.
        if (!TextUtils.isEmpty(configString)) {
            try {
                return Double.parseDouble(new JSONObject(configString)
                        .optString("version", "3.1"));
            } catch (Exception e) {
                return 0;
            }
        }

        return 0;
    }

    private boolean matchesVersion(double currVerison){
        boolean after = false;
            double orgVerison = getCurrVersion();
            // Uses exact double equality, and a version of 0 from an unreadable config never
            // matches; with a config version of 3.1, a requested 3.1 matches and 3.2 does not.
            if (orgVerison != 0 && orgVerison == currVerison) {
                after = true;
            } else {
                after = false;
            }

        return after;
    }

    private String getConfigContent() {

        String configPath = PATH.getInsidePdfPluginConfigPath();
        File configFile = new File(configPath);

        if (configFile.exists()) {
            InputStream is = null;
            ByteArrayOutputStream out = null;
            try {
                is = new FileInputStream(configFile);
                int buffersize = 512;
                out = new ByteArrayOutputStream();
                byte[] buffer = new byte[buffersize];
                int count = 0;
                long total = 0;
                // Reads the whole file in 512-byte chunks; read returns -1 at end of file, which
                // ends the loop.
                while ((count = is.read(buffer, 0, buffersize)) > 0) {
                    out.write(buffer, 0, count);
                    total += count;
                }
                // An empty file returns null like a missing one, and any read or decode exception
                // is swallowed and also gives null.
                if (total > 0) {
                    String jsonString = new String(out.toByteArray(), "UTF-8");
                    return jsonString;
                }
            } catch (Exception e) {
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        LOG.E("log", e.getMessage());
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        LOG.E("log", e.getMessage());
                    }
                }
            }
        }

        return null;
    }

    private boolean unzipToPdfBase(String zipPath) {
        // Returns the extractor's result unchanged; install ignores it.
        return new ZipExtractor().extract(zipPath,
                PATH.getPdfBaseDir(), true) ? true : false;
    }


}
