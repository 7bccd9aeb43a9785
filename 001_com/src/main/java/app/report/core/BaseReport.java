/*
 * Builds one diagnostic report on disk. generate() creates a report work directory, fills the
 * shared params map with account and device fields, lets the subclass register files through
 * collectFiles(), writes the params to info.json, and zips every registered file into one archive.
 * Registered files live in fileFlags, each with a flag that says whether to delete it after
 * zipping, and addFile caps their combined size. The map given to the constructor is changed in
 * place and returned from generate(). Subclasses supply getSeverity() and collectFiles();
 * collectFiles runs after workDir and zipPath are set and before info.json is written.
 */
package app.report.core;

import android.os.Build;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.repair.DeviceParams;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.report.Severity;
import com.torbedor.report.report.ReportField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户错误报告基类，生成到ZIP目录
 */
public abstract class BaseReport {

    // 公参：用户id
    public static final String USER_ID_KEY = "user_id";
    // 公参：utdid
    public static final String DEVICE_ID_KEY = "device_id";
    // 公参：app版本
    public static final String APP_VERSION_KEY = "app_version";
    // 公参：网络类型
    public static final String NETWORK_KEY = "network";
    // 公参：渠道
    public static final String CHANNEL_ID_KEY = "channel_id";
    // 公参：平台
    public static final String APP_PLATFORM_KEY = "app_platform";
    // 公参：场景
    public static final String SCENE_KEY = "scene";
    public static final String MODEL_NUMBER_KEY = "model_number";
    // 公参：操作系统版本
    public static final String ANDROID_RELEASE_KEY = "android_release";
    // 公参：书ID
    public static final String BOOK_ID_KEY = "book_id";
    // 公参：时间戳
    public static final String TIMESTAMP_KEY = "ts";
    // 场景异常类型，开书生效
    public static final String SCENE_REASON_KEY = "scene_reason";
    public static final String SCENE_REASON_CODE_KEY = "scene_reason_code";
    public static final String ERROR_MSG_KEY = "error_msg";

    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes. This caps the sum of the sizes of the files accepted by
     * addFile before compression, not the size of the finished archive.
     */
    private static final long MAX_ZIP_SIZE = 4 * 1024 * 1024;
    private static final String ZIP_EXTENSION = ".iz";
    /**
     * 每条报告生成后的存放目录
     */
    protected String workDir;
    // 被压缩文件列表
    private ArrayMap<File, Boolean> fileFlags;
    // 压缩文件路径
    private String zipPath;
    /**
     * Running sum of the sizes of accepted files only; a file rejected by the cap is subtracted
     * back out.
     */
    private long totalSize;
    /**
     * The caller's own map is stored, not a copy. Common params, subclass putParam values and
     * scene_message all go into it, and generate() returns this same object.
     */
    protected Map<String, String> params;
    private ReportField reportField;
    // 标记
    private String reportTag;

    /**
     * @param params 采集信息的参数
     */
    public BaseReport(ReportField reportField, Map<String, String> params) {
        // If either argument is null, neither field is set and both stay null. addCommonParams,
        // writeInfoFile and putParam then return without doing anything.
        if (params == null || reportField == null) {
            return;
        }

        this.params = params;
        this.reportField = reportField;
    }

    /**
     * 设置公共参数。
     */
    private void addCommonParams(Map<String, String> params) {
        if (params == null) {
            return;
        }
        // put overwrites any value the caller already gave for these keys. For example, book_id is
        // reset to an empty string at 108. A subclass can set such keys again from collectFiles,
        // because that runs after this method.
        params.put(USER_ID_KEY, Account.getInstance().getUserName());
        params.put(DEVICE_ID_KEY, DeviceParams.getUtdid(APP.getAppContext()));
        params.put(APP_VERSION_KEY, Device.APP_UPDATE_VERSION);
        // Appending "" turns the value into a string, so a null result is stored as the text
        // "null".
        params.put(NETWORK_KEY, DeviceInfor.getNetAndApnType(APP.getAppContext()) + "");
        params.put(CHANNEL_ID_KEY, Device.CHANNEL_ID);
        params.put(APP_PLATFORM_KEY, Device.PLATFORM);
        params.put(SCENE_KEY, reportField.getCode() + "");
        params.put(MODEL_NUMBER_KEY, DeviceInfor.mModelNumber + "");
        params.put(ANDROID_RELEASE_KEY, Build.VERSION.RELEASE + "");
        params.put(BOOK_ID_KEY, "");
        params.put(TIMESTAMP_KEY, System.currentTimeMillis() + "");
    }

    /**
     * 写入信息到info.json文件
     */
    private void writeInfoFile(Map<String, String> params) {
        if (params == null) {
            return;
        }
        try {
            // Added just before serialization, so it ends up both in info.json and in the map that
            // generate() returns.
            params.put("scene_message", reportField.getValue());
            String infoFile = workDir + File.separator + "info.json";
            File tempFile = new File(infoFile);
            // The file is only created when missing; FILE.writeFile then supplies its content.
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }
            JSONObject obj = new JSONObject();
            // Each map entry becomes one string field of a flat JSON object.
            Iterator<?> keys = params.entrySet().iterator();
            Map.Entry<String, String> pair = null;
            while (keys.hasNext()) {
                pair = (Entry<String, String>) keys.next();
                obj.put(pair.getKey(), pair.getValue());
            }

            FILE.writeFile(obj.toString().getBytes(), tempFile.getAbsolutePath());
            // Registered with deleteAfter true, so info.json is removed once zipping succeeds.
            // Because it is added last, it still counts against the 4 MiB cap and is skipped if
            // the files collected earlier leave no room for it.
            addFile(tempFile, true);
        } catch (JSONException e) {
            LOG.e("JSONException", e);
        } catch (IOException e) {
            LOG.e("IOException", e);
        }
    }

    /**
     * 压缩文件到ZIP包
     *
     * @return ZIP包文件
     */
    protected File compressFiles() {
        // Returns null if generate() has not set zipPath yet, or if nothing was registered (for
        // example, no collected files and info.json failed to write).
        if (zipPath == null || fileFlags == null || fileFlags.isEmpty()) {
            return null;
        }
        ZipOutputStream out = null;
        File zipFile = null;

        try {
            zipFile = new File(zipPath);
            if (!zipFile.exists()) {
                // Opening a FileOutputStream truncates the file, so any earlier archive at the
                // same path is replaced.
                zipFile.createNewFile();
            }
            out = new ZipOutputStream(new FileOutputStream(zipFile));

            Iterator<Entry<File, Boolean>> iterator = fileFlags.entrySet().iterator();
            // A registered directory puts its children under its own name as a prefix, while a
            // plain file sits at the archive root. For example, directory "logs" holding "a.txt"
            // gives the entry "logs" + File.separator + "a.txt". Registered paths that no longer
            // exist are skipped.
            for (File file : fileFlags.keySet()) {
                if (!file.exists()) {
                    continue;
                }
                if (file.isDirectory()) {
                    File[] subFiles = file.listFiles();
                    for (File subFile : subFiles) {
                        addToZip(out, subFile, file.getName() + File.separator);
                    }
                } else {
                    addToZip(out, file, "");
                }
            }

            // finish() writes the zip's closing directory. Temporary files are deleted only after
            // that succeeds, so a failure anywhere above leaves them on disk.
            out.finish();

            deleteTempFiles();
        } catch (Exception e) {
            // On any exception the partial archive is deleted and the method returns null.
            if (zipFile != null) {
                zipFile.delete();
                zipFile = null;
            }
            LOG.e("compressFile::" + e);
        } finally {
            Util.close(out);
        }

        return zipFile;
    }

    /**
     * Walks a tree recursively. A file is copied in 1 KB chunks into an entry named dir + its
     * name. A directory recurses, adding its own name and a separator to the prefix, so nested
     * paths are kept.
     */
    private static void addToZip(ZipOutputStream out, File file, String dir)
            throws Exception {
        if (!file.isDirectory()) {
            byte[] buf = new byte[1024];
            InputStream input = new FileInputStream(file);
            out.putNextEntry(new ZipEntry(dir + file.getName()));

            int len;

            while ((len = input.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

            out.closeEntry();
            input.close();
        } else {
            File[] files = file.listFiles();
            for (File subFile : files) {
                addToZip(out, subFile, dir + file.getName() + File.separator);
            }
        }
    }

    /**
     * Deletes only entries flagged true, which are those added with deleteAfter set. Files added
     * through addFile(File) stay on disk.
     */
    private void deleteTempFiles() {
        if (fileFlags == null || fileFlags.isEmpty()) {
            return;
        }

        for (Entry<File, Boolean> entry : fileFlags.entrySet()) {
            if (entry.getValue()) {
                entry.getKey().delete();
            }
        }
    }

    /**
     * 添加被压缩文件路径列表
     *
     * @param file 文件
     */
    public void addFile(File file) {
        addFile(file, false);
    }

    /**
     * 添加被压缩文件路径列表
     *
     * @param file        文件
     * @param deleteAfter 压缩结束后，是否删除文件
     */
    public void addFile(File file, boolean deleteAfter) {
        // A null or missing file is ignored without any log.
        if (file == null || !file.exists()) {
            return;
        }

        if (fileFlags == null) {
            fileFlags = new ArrayMap<File, Boolean>();
        }

        // The size is added first and rolled back if the cap is exceeded. For example, with 3 MiB
        // already accepted, a 2 MiB file gives 5 MiB, which is over 4 MiB, so it is skipped and
        // the total returns to 3 MiB. A later 1 MiB file still fits. Adding the same File twice
        // keeps one map entry but counts its size twice.
        long fileSize = FILE.getFileSize(file);
        totalSize += fileSize;
        if (totalSize <= MAX_ZIP_SIZE) {
            fileFlags.put(file, deleteAfter);
        } else {
            totalSize -= fileSize;
            LOG.d("文件过大...");
        }
    }

    /**
     * 添加参数
     *
     * @param key   键名
     * @param value 当前值
     */
    public void putParam(String key, String value) {
        if (params != null) {
            params.put(key, value);
        }
    }

    /**
     * Holds whatever a subclass set, typically as a side effect of getSeverity(); null until then.
     */
    public String getReportTag() {
        return reportTag;
    }

    /**
     * 设置标记
     */
    public void setReportTag(String reportTag) {
        this.reportTag = reportTag;
    }

    public String getZipPath() {
        return zipPath;
    }

    public abstract Severity getSeverity();

    /**
     * 收集错误日志文件
     */
    public abstract void collectFiles();

    /**
     * 生成日志压缩包并返回参数
     */
    public final Map<String, String> generate() {
        // Order matters. workDir and zipPath must exist before collectFiles and writeInfoFile use
        // them. Common params come before collectFiles, so subclass putParam values override them.
        // info.json is written after collectFiles, so it includes those values. The File returned
        // by compressFiles is not used here; the archive location is available from getZipPath().
        workDir = PATH.getWorkDir() + "report";
        FILE.createDir(workDir);
        // The name comes from the account user name and the device id only. Each report generated
        // by the same user on the same device therefore writes to the same path and replaces the
        // earlier archive.
        zipPath = workDir + File.separator + Account.getInstance().getUserName()
                + "_" + DeviceParams.getUtdid(APP.getAppContext()) + ZIP_EXTENSION;
        addCommonParams(params);
        collectFiles();
        writeInfoFile(params);
        compressFiles();

        return params;
    }
}
