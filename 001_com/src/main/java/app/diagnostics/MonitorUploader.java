/*
 * Collects log files from one directory, picks the newest ones within a file count and byte limit,
 * packs them into a zip, optionally AES-encrypts it and posts it to a log server. loadConfig must
 * be called before upload, because upload reads the compress, encrypt, file count, byte limit and
 * meta data fields that it fills. upload runs the steps in order and reports each failure to
 * NetworkErrorReporter. Its finally block deletes the temporary files and calls the listener
 * whether the upload succeeded or not. When encryption is on, the random AES key travels with the
 * data, encrypted with RSA, inside a length-prefixed frame.
 */
package app.diagnostics;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.Platform.FileUtils;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.AesUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.report.ReportManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.belderix.NetworkErrorReporter;
import org.json.JSONObject;
import sync.logupload.LogUploader;
import sync.logupload.TopicNames;

public class MonitorUploader {
    public static final String TAG = "MonitorUploader";
    public static final String KEY_COMPRESS = "compress";
    public static final String KEY_ENCRYPT = "encrypt";
    public static final String KEY_META_DATA = "metaData";
    public static final String KEY_MAX_FILES = "maxFiles";
    public static final String KEY_MAX_SIZE = "maxSize";
    /**
     * RSA public key used in uploadZip to encrypt the per-upload AES key.
     */
    public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCoGH8Tu/s3vsV6EIcMwHjRP3ZcOoeWW+B+Sd+dM6ekcKTDfTZD2bCH+QtorYUHL7nDYgWluapPPeol7RClS/GYOaIc5iSusOZgu2CxILE5UijsUw5jjxeXDI5UbACbUNFIMrBn76Q15ycyK5IByhuo/eYXWZc1IXGQCQttzEblZwIDAQAB";
    protected static final String CHARSET_UTF8 = "utf-8";

    protected String uploadUrl;
    protected String logPath;
    protected String fileSuffix;
    protected boolean encrypt;
    protected boolean compress;
    /**
     * Upper bound on how many of the highest-numbered files go into one upload.
     */
    protected int maxFiles;
    protected String metaData;
    /**
     * Total byte limit for the chosen files; 0 disables the limit.
     */
    protected int maxSize;
    protected String channel;
    public static final String TEMP_ZIP_NAME = "mtmp.zip";
    public static final String ENCRYPTED_ZIP_NAME = "menc.zip";
    //zip文件中数据块名称
    protected static final String ZIP_ENTRY_LOG_DATA = "LogData";
    protected static final String ZIP_ENTRY_META_DATA = "MetaData";
    public static final int DEFAULT_MAX_FILES = 2;

    public static interface UploadListener {
        public void onUploadStart(final MonitorUploader monitorUploader);

        public void onUploadFinish(final MonitorUploader monitorUploader, boolean success);
    }

    protected UploadListener listener;

    /**
     * Only the NETWORKING_EXCEPTION channel uses the given URL. Other channels get a URL built
     * from ReportManager.randomDomain() with the user name and current time as query parameters.
     * The empty checks run after this choice, so an empty URL argument is only rejected for that
     * channel.
     */
    public MonitorUploader(String path, String fileSuffix, String uploadUrl, String channel) {
        logPath = path;
        this.channel = channel;
        this.fileSuffix = fileSuffix;
        if (TopicNames.NETWORKING_EXCEPTION.equalsIgnoreCase(channel)) {
            this.uploadUrl = uploadUrl;
        } else {
            this.uploadUrl = ReportManager.randomDomain() + "log_agent/pflog?user_id=" + Account.getInstance().getUserName() + "&ts=" + System.currentTimeMillis();
        }
        if (TextUtils.isEmpty(logPath) || TextUtils.isEmpty(this.channel) || TextUtils.isEmpty(this.uploadUrl)) {
            throw new IllegalArgumentException("MonitorUpload <init>");
        }
    }

    /**
     * Missing keys read as false and null, DEFAULT_MAX_FILES for the count and 0 for the size,
     * meaning no byte limit.
     */
    public void loadConfig(Bundle bundle) {
        compress = bundle.getBoolean(KEY_COMPRESS);
        encrypt = bundle.getBoolean(KEY_ENCRYPT);
        metaData = bundle.getString(KEY_META_DATA);
        maxFiles = bundle.getInt(KEY_MAX_FILES, DEFAULT_MAX_FILES);
        maxSize = bundle.getInt(KEY_MAX_SIZE, 0);
    }

    public void upload() {
        String filePath = null;
        boolean success = false;
        // maxSize 0 means any total size is accepted in the selection loop.
        boolean limitSize = (maxSize != 0);
        LOG.E("LOG", "MonitorLogPath" + ":" + logPath);
        LOG.E("LOG", "MonitorLogUploadUrl" + ":" + uploadUrl);
        LOG.E("LOG", "MonitorLogMaxSize" + ":" + maxSize);
        LOG.E("LOG", "MonitorLogCompress" + ":" + compress);
        LOG.E("LOG", "MonitorLogEncrypt" + ":" + encrypt);
        // The plain zip goes to the internal cache directory and the encrypted copy to the cache
        // directory returned by getCacheDir.
        String zipTmp = PATH.getCacheDirInternal() + TEMP_ZIP_NAME;
        String encryptedPath = PATH.getCacheDir() + ENCRYPTED_ZIP_NAME;
        try {
            if (listener != null) {
                listener.onUploadStart(this);
            }

            List<File> files = listLogFiles();

            if (files == null || files.isEmpty()) {
                LOG.E("LOG", "No file to upload");
                NetworkErrorReporter.getInstance().reportNetError(uploadUrl, new NullPointerException("No file to upload"), 0);
                return;
            }

            // 按文件名中的编号排序
            Collections.sort(files, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareFiles((File) o1, (File) o2);
                }

                public int compareFiles(File file1, File file2) {
                    int file1Int = 0;
                    int file2Int = 0;
                    try {
                        file1Int = Integer.parseInt(file1.getName());
                        file2Int = Integer.parseInt(file2.getName());
                    } catch (Exception e) {
                    }
                    if (!file1.equals(file2)) {
                        return file1Int - file2Int;
                    }
                    return 0;
                }
            });

            int size = files.size();

            //最多取 maxFiles 个文件，不足则取全部
            int fileCount = size > maxFiles ? maxFiles : size;
            List<File> sizeableFiles = files.subList(size - fileCount, size);
            if (sizeableFiles.isEmpty()) {
                NetworkErrorReporter.getInstance().reportNetError(uploadUrl, new NullPointerException("sizeableFiles.isEmpty()"), 0);
                return;
            }

            int readSize = 0;
            int i = sizeableFiles.size() - 1;
            fileCount = 0;
            // Walks from the newest file backward and stops at the first one that pushes the total
            // past maxSize. Example with maxSize 102400: a newest file of 50000 bytes counts
            // (total 50000), but a next file of 60000 brings the total to 110000 and ends the
            // loop, so fileCount is 1.
            for (; i >= 0; i--) {
                File file = sizeableFiles.get(i);
                readSize += file.length();
                if (limitSize && readSize > maxSize) {
                    break;
                }
                fileCount++;
            }
            if (fileCount == 0) {
                LOG.E("LOG", "file is too large for upload");
                NetworkErrorReporter.getInstance().reportNetError(uploadUrl, new IllegalArgumentException("file is too large for upload"), 0);
                return;
            }
            //取fileCount 个文件用于上传

            sizeableFiles = sizeableFiles.subList(sizeableFiles.size() - fileCount, sizeableFiles.size());
            if (compress) {
                boolean zipSuccess = zipFiles(sizeableFiles, zipTmp);

                if (!zipSuccess) {
                    LOG.E("LOG", "file compress fail for upload");
                    NetworkErrorReporter.getInstance().reportNetError(uploadUrl, new IllegalArgumentException("file compress fail for upload"), 0);
                    return;
                }
            } else {
                if (sizeableFiles.size() > 0) {
                    // Without compression only the first of the chosen files is copied to zipTmp
                    // and uploaded.
                    FILE.copyFileUsingFileChannels(sizeableFiles.get(0).getAbsolutePath(), zipTmp);
                }
            }

            if (encrypt) {
                String key = AesUtil.generateKey();
                boolean encryptRet = encryptZip(zipTmp, encryptedPath, key);
                if (!encryptRet) {
                    LOG.E("LOG", "file encrypt fail for upload");
                    NetworkErrorReporter.getInstance().reportNetError(uploadUrl, new IllegalArgumentException("file encrypt fail for upload"), 0);
                    return;
                }
                filePath = encryptedPath;
                // The plain AES key is passed on so uploadZip can RSA-encrypt it and put it in the
                // request body.
                success = uploadZip(filePath, key);
            } else {
                filePath = zipTmp;
                success = uploadZip(zipTmp, null);
            }
        } catch (Exception e) {
            LOG.e(e);
            NetworkErrorReporter.getInstance().reportNetError(uploadUrl, e, 0);
        } finally {
            // filePath is the encrypted copy, the same path as zipTmp, or null when the run ended
            // before an upload was tried.
            FILE.delete(zipTmp);
            FILE.delete(filePath);
            if (listener != null) {
                // Runs on every path, including the early returns, with success false unless
                // uploadZip returned true.
                listener.onUploadFinish(this, success);
            }
        }
    }

    public void setListener(UploadListener l) {
        listener = l;
    }

    /**
     * Returns null when the directory is missing and an empty list when nothing matches.
     */
    protected List<File> listLogFiles() {
        File latestLogFile = new File(logPath);
        if (!latestLogFile.exists()) {
            return null;
        }

        final List<File> files = new ArrayList<File>();
        //遍历文件夹
        latestLogFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname == null) return false;
                if (pathname.length() <= 0) return false;
                if (pathname.getName().endsWith(fileSuffix) && pathname.canRead()) {
                    files.add(pathname);
                    return true;
                }
                return false;
            }
        });

        return files;
    }

    /**
     * 读取日志文件并上传
     */

    private boolean uploadZip(String filepath, String key) {
        boolean ret = false;
        BufferedInputStream bin = null;
        ByteArrayOutputStream bos = null;
        String url = uploadUrl;
        String ct = channel;
        try {
            File f = new File(filepath);
            if (!f.exists()) {
                NetworkErrorReporter.getInstance().reportNetError(uploadUrl, new NullPointerException("zip file no exists"), 0);
                return ret;
            }

            int len = 4096;
            byte buff[] = new byte[len];
            int readLen = 0;

            bos = new ByteArrayOutputStream();
            bin = new BufferedInputStream(new FileInputStream(f));
            while ((readLen = bin.read(buff, 0, len)) > 0) {
                bos.write(buff, 0, readLen);
            }

            if (bos.size() <= 0) {
                LOG.E(TAG, "Upload empty data!");
                NetworkErrorReporter.getInstance().reportNetError(uploadUrl, new IllegalArgumentException("Upload empty data!"), 0);
                return ret;
            }

            if (FileUtils.isNullOrEmpty(url)) {
                LOG.E(TAG, "Upload url error!");
                NetworkErrorReporter.getInstance().reportNetError(uploadUrl, new IllegalArgumentException("Upload url error!"), 0);
                return ret;
            }

            LogUploader uploader = new LogUploader();
            // With a key, the body becomes: length of the JSON props, the props holding the
            // RSA-encrypted AES key, length of the data, then the encrypted zip bytes. The URL
            // also gets an encrypt_method=1 parameter appended with "&", which relies on the URL
            // already having a query string.
            if (!TextUtils.isEmpty(key)) {
                url = url + "&encrypt_method=1";
                LOG.log2File(url);
                LOG.d("aes2 doUpload aesKey: ***");
                key = RsaUtil.encrypt(key, PUBLIC_KEY);
                LOG.d("aes2 doUpload encryptKey: " + key);
                JSONObject object = new JSONObject();
                object.put("AesKey", key);
                object.put("encrypt_method", "1");
                String props = object.toString();
                byte[] propsBuf = props.getBytes();
                byte[] propsLenBuf = LogUploader.intToBytes(propsBuf.length);
                byte[] dataBuf = bos.toByteArray();
                byte[] dataLenBuf = LogUploader.intToBytes(dataBuf.length);

                bos.reset();
                bos.write(propsLenBuf);
                bos.write(propsBuf);
                bos.write(dataLenBuf);
                bos.write(dataBuf);
            }

            String res = uploader.postForBody(ct, url, bos.toByteArray());
            LOG.E(TAG, "RESPONSE:" + res);

            ret = isSuccessResponse(res);
            return ret;
        } catch (Exception e) {
            NetworkErrorReporter.getInstance().reportNetError(uploadUrl, e, 0);
            LOG.e(e);
        } finally {
            Util.close(bin);
            Util.close(bos);
        }
        return ret;
    }

    /**
     * Writes every file, in list order, one after another into the single LogData entry, so they
     * are joined into one stream. Meta data, if any, goes into a second MetaData entry encoded as
     * UTF-8. Any exception gives false.
     */
    private boolean zipFiles(List<File> files, String zipTmp) {
        boolean ret = false;
        BufferedInputStream bin = null;
        ZipOutputStream zip = null;
        try {
            byte[] data = new byte[4096];
            zip = new ZipOutputStream(new FileOutputStream(zipTmp));
            zip.putNextEntry(new ZipEntry(ZIP_ENTRY_LOG_DATA));
            for (File pf : files) {
                LOG.E("LOG", "Write File:" + pf.getAbsolutePath());
                bin = new BufferedInputStream(new FileInputStream(pf), 4096);
                int len = -1;
                while ((len = bin.read(data)) != -1) {
                    zip.write(data, 0, len);
                }
                zip.flush();
            }

            if (!TextUtils.isEmpty(metaData)) {
                zip.putNextEntry(new ZipEntry(ZIP_ENTRY_META_DATA));
                zip.write(metaData.getBytes(CHARSET_UTF8));
                zip.flush();
            }
            zip.closeEntry();
            ret = true;
        } catch (Exception e) {
            ret = false;
        } finally {
            FILE.close(zip);
            FILE.close(bin);
        }
        return ret;
    }

    private boolean encryptZip(String srcPath, String dstPath, String pwd) throws Exception {
        return AesUtil.encryptFile(pwd, srcPath, dstPath);
    }

    /**
     * Only a JSON body whose "code" field equals 0 counts as success. Empty, unparsable or
     * code-less responses give false.
     */
    private boolean isSuccessResponse(String res) {
        if (TextUtils.isEmpty(res)) return false;
        boolean ret = false;
        try {
            JSONObject o = new JSONObject(res);
            if (o.getInt("code") == 0) {
                ret = true;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }
}
