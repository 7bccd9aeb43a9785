/*
 * Uploads behavior-log files from a log directory to a collection endpoint as zipped batches,
 * running as a Runnable. run loads a saved comma-separated list of names that could not be
 * deleted, then collectFiles scans the directory, deleting stale, empty or unreadable files and
 * sorting .iz archives and large-enough .sjbd logs into lists. Leftover .iz archives are sent
 * first; only when there are none are .sjbd logs batched by size, zipped into a new .iz and sent.
 * Each upload wraps the archive in a length-prefixed body carrying topic and MD5, and outcomes go
 * to the config's upload listener or reschedule through BEvent.trigUploadTimer.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import sync.logupload.TopicNames;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** ***上报下的数据****/
public class EventUploader implements Runnable {
    /**
     * Leftover .iz archives from earlier runs, not on the failed-delete list; stays null when none
     * are found.
     */
    private List<File> zipFiles;
    /**
     * Readable .sjbd logs of at least mMinValidAppid bytes and not on the failed-delete list;
     * created on the first .sjbd that passes the age and readability checks, so it can be empty.
     */
    private List<File> uploadFiles;
    /**
     * The batch of uploadFiles packed into the next zip; these files are deleted once zipping
     * ends, whether it succeeded or not.
     */
    private List<File> tempUploadFiles;

    /**
     * Comma-separated names whose deletion failed, read from and written back to SPHelperTemp
     * under failedFilesKey; deleteUploadedFile appends to it in memory too.
     */
    private String failedFilesRaw;
    private String failedFilesKey = "deleteFailfiles";
    private List<String> failedFileNames;

    /**
     * May be null; every use is guarded, and the fallbacks are BEvent.sLogPath, the default topic
     * and the timer reschedule.
     */
    private EventConfig mConfig;
    /**
     * Minimum byte length a .sjbd log needs to be uploaded; 5120 unless a config supplies
     * getMinFileSize.
     */
    private long mMinValidAppid = 5120L;


    public EventUploader() {
    }

    public EventUploader(EventConfig config) {
        mConfig = config;
        if (mConfig != null) {
            if (mConfig.getScene() > 0) {
                // Gives each scene its own failed-delete list, e.g. scene 3 uses the key
                // deleteFailfiles3; scene 0 or below shares the plain key.
                failedFilesKey += mConfig.getScene();
            }
            mMinValidAppid = mConfig.getMinFileSize();
        }
    }


    @Override
    public void run() {
        // failedFileNames stays null when nothing is stored, which collectFiles treats as an empty
        // list.
        failedFilesRaw = SPHelperTemp.getInstance().getString(failedFilesKey, "");
        if (!StringUtil.isEmpty(failedFilesRaw)) {
            String[] source = failedFilesRaw.split(",");
            if (source != null && source.length > 0) {
                failedFileNames = Arrays.asList(source);
            }
        }

        File parent;
        if (mConfig != null && !TextUtils.isEmpty(mConfig.getLogPath())) {
            parent = new File(mConfig.getLogPath());
        } else {
            parent = new File(BEvent.sLogPath);
        }
        LOG.dRealtime(mConfig, "realtime2 EventUploader run mConfig: " + mConfig + " logPath: " + parent);
        
        // A missing or non-directory path ends the run before any file is touched.
        if (!parent.exists() || !parent.isDirectory()) {
            LOG.dRealtime(mConfig, "realtime2 EventUploader run dir invalid, so return");
            return;
        }

        // Must run before the checks below, since it fills zipFiles and uploadFiles as a side
        // effect of the directory filter.
        collectFiles(parent);

        boolean hasLeaveFile = (zipFiles != null) && (!zipFiles.isEmpty());
        LOG.dRealtime(mConfig, "realtime2 EventUploader run hasLeaveFile: " + hasLeaveFile);
        
        // Leftover archives take priority: when any exist, no new logs are zipped this run, so at
        // most one new archive is built per run.
        if (hasLeaveFile) {
            for (File f : zipFiles) {
                LOG.d("have leveFile::" + f.getName());
                uploadZipFile(f, false);
            }
        } else {
            boolean hasUploadFile = (uploadFiles != null) && (!uploadFiles.isEmpty());
            LOG.dRealtime(mConfig, "realtime2 EventUploader run hasUploadFile: " + hasUploadFile);
            if (hasUploadFile) {
                // Only called when uploadFiles has at least one entry, so the batch loop always
                // takes a first file.
                prepareUploadFiles();
            }
        }
    }


    private void prepareUploadFiles() {
    	LOG.d("prepareUploadFile...");
    	LOG.dRealtime(mConfig, "prepareUploadFile...");
        if (tempUploadFiles == null) {
            tempUploadFiles = new ArrayList<File>();
        }

        // Files are taken in listing order until the running total exceeds singleUploadSize, and
        // the first file is always taken even if it alone exceeds the limit. With a limit of 100
        // and sizes 60, 30, 20, the total reaches 90, then 110, so only the first two are zipped
        // and later files wait for another run.
        long totalBytes = 0;
        for (File f : uploadFiles) {
            totalBytes += f.length();
            // 已经有一个文件，加入这个文件就超过大小
            if (totalBytes > RepairSettings.singleUploadSize && !tempUploadFiles.isEmpty())
                break;
            
            LOG.d("mUploadTempFiles add::" + f.getName());
            tempUploadFiles.add(f);
        }

        // zipUploadFiles returns null on failure, and uploadZipFile then returns at once.
        File zipFile = zipUploadFiles();
        uploadZipFile(zipFile, true);
    }

    private void uploadZipFile(final File zipFile, final boolean isNewTasks) {
    	LOG.dRealtime(mConfig, "realtime2 uploadZipFile");
        // 必须要有这个文件才上报
        if (zipFile == null || !zipFile.exists() || zipFile.length() <= 0)
            return;

        ByteArrayOutputStream os = null;
        BufferedInputStream ips = null;
        try {
            // Without a network the archive stays on disk, so the next run finds it as a leftover
            // .iz.
            if (Device.getNetType() == -1) { // 没网不上报
                if (mConfig != null && mConfig.getUploadListener() != null) {
                    mConfig.getUploadListener().onFail();
                }
                return;
            }

            // The 1 passed to HttpRequest has no meaning shown here.
            HttpRequest request = new HttpRequest(1);
            os = new ByteArrayOutputStream();
            ips = new BufferedInputStream(new FileInputStream(zipFile));
            byte data[] = new byte[4096];
            int size;
            // Reads the whole archive into memory, since its MD5 and length must be known before
            // the body is written.
            while ((size = ips.read(data, 0, data.length)) > 0) {
                os.write(data, 0, size);
            }
            
            String topic = TopicNames.USER_BEHAVIOR_V2;
            if (mConfig != null && !TextUtils.isEmpty(mConfig.getTopic())) {
                topic = mConfig.getTopic();
            }
            LOG.dRealtime(mConfig, "realtime2 uploadZipFile mConfig: " + mConfig + " scene: " + (mConfig != null ? mConfig.getScene() : 0) + " topic: " + topic);
            byte upload[] = buildUploadBody(topic, os.toByteArray());
            request.setBody(upload);
            final HttpResponse response = request.request(URL.URL_BEHAVIOR_UPLOAD);
            // A reply counts as success only with HTTP 200 and a JSON field code of 0 (a missing
            // code reads as -1).
            if (response != null && response.statusCode == 200) {
                JSONObject json = new JSONObject(response.bodyText);
                int code = json.optInt("code", -1);
                LOG.dRealtime(mConfig, "realtime2 uploadZipFile code： " + code + " zipFile: " + zipFile);
                if (code == 0) {
                    LOG.d("uploadZipFile success");
                    deleteUploadedFile(zipFile); // 成功了才删除
                    // A listener whose onSuccess returns true takes over; otherwise another upload
                    // is scheduled after uploadIntervalTime.
                    if (mConfig == null || (mConfig.getUploadListener() == null || !mConfig.getUploadListener().onSuccess()))
                        BEvent.trigUploadTimer(RepairSettings.uploadIntervalTime, 2, mConfig);
                } else {
                    // On a nonzero code or a non-200 status the archive is kept for a later retry,
                    // unlike the exception paths below.
                    LOG.e("uploadZipFile fail because of return code is not zero");
                    if (mConfig != null && mConfig.getUploadListener() != null) {
                        mConfig.getUploadListener().onFail();
                    }
                }
            } else {
            	LOG.dRealtime(mConfig, "realtime2 uploadZipFile fail because of HTTP code is not 200");
                if (mConfig != null && mConfig.getUploadListener() != null) {
                    mConfig.getUploadListener().onFail();
                }
            }
        } catch (JSONException e) {
            // A non-JSON reply drops the archive, and like success it reschedules unless the
            // listener's onFail returns true.
            deleteUploadedFile(zipFile);
            LOG.e("uploadZipFile fail because of JSONException");
            if (mConfig == null || (mConfig.getUploadListener() == null || !mConfig.getUploadListener().onFail()))
                BEvent.trigUploadTimer(RepairSettings.uploadIntervalTime, 2, mConfig);
        } catch (FileNotFoundException e) {
            // Read and I/O failures also drop the archive and only notify the listener, without
            // rescheduling.
            deleteUploadedFile(zipFile);
            LOG.e("uploadZipFile fail because of FileNotFoundException");
            if (mConfig != null && mConfig.getUploadListener() != null) {
                mConfig.getUploadListener().onFail();
            }
        } catch (final IOException e) {
            deleteUploadedFile(zipFile);
            LOG.e("uploadZipFile fail because of IOException");
            LOG.E("http", e.getMessage());
            if (mConfig != null && mConfig.getUploadListener() != null) {
                mConfig.getUploadListener().onFail();
            }
        } catch (Exception e) {
        	// Any other exception keeps the archive on disk for a later run.
        	LOG.e("uploadZipFile fail because of Exception", e);
            if (mConfig != null && mConfig.getUploadListener() != null) {
                mConfig.getUploadListener().onFail();
            } 
        } finally {
            FILE.close(os);
            FILE.close(ips);
        }
    }

    // 移除已经上传 或者 上传失败的文件
    private void deleteUploadedFile(File zipFile) {
        if (zipFile != null && zipFile.exists()) {
            // 要是没删除掉，就得加黑名单列表
        	boolean deleteRet = zipFile.delete();
        	
            // A name that cannot be deleted is saved so collectFiles skips it in later runs; e.g.
            // stored "a.iz" plus failed "b.sjbd" gives "a.iz,b.sjbd". mob_analysis.sjbd is never
            // recorded.
            if (!deleteRet && !(zipFile.getName().equals("mob_analysis.sjbd"))) {
                SPHelperTemp temp = SPHelperTemp.getInstance();
                String newAddedFiles = StringUtil.isEmpty(failedFilesRaw) ? zipFile.getName()
                        : failedFilesRaw + "," + zipFile.getName();
                failedFilesRaw = newAddedFiles;
                temp.setString(failedFilesKey, newAddedFiles);
            }
        }
    }

    /**
     * 压缩文件到新文件就上传
     * 
     * @return zip file
     */
    private File zipUploadFiles() {
        ZipOutputStream os = null;
        File zipFile = null;
        InputStream is = null;
        try {
            String filePath;
            if (mConfig != null && !TextUtils.isEmpty(mConfig.getLogPath())) {
                // A random UUID keeps each new archive name unique in the log directory; the .iz
                // suffix lets collectFiles pick it up as a leftover if the upload does not finish.
                filePath = mConfig.getLogPath() + File.separator + "mob_analysis_" + UUID.randomUUID() + ".iz";
            } else {
                filePath = BEvent.sLogPath + File.separator + "mob_analysis_" + UUID.randomUUID() + ".iz";
            }
            zipFile = new File(filePath);
            zipFile.createNewFile();

            os = new ZipOutputStream(new FileOutputStream(zipFile));
            for (int i = 0; i < tempUploadFiles.size(); i++) {
                File logFile = tempUploadFiles.get(i);
                // Batch files that disappeared since scanning are skipped, and each entry is named
                // after its source file.
                if (logFile.exists()) {
                    ZipEntry entry = new ZipEntry(logFile.getName());
                    is = new FileInputStream(logFile);

                    final EncodedInputStream eis = new EncodedInputStream(is);
                    os.putNextEntry(entry);
                    byte[] data = new byte[4096];
                    int count;
                    // In DEBUG mode the raw bytes are stored; otherwise each file passes through
                    // EncodedInputStream.
                    if (RepairSettings.DEBUG) {
                        while ((count = is.read(data)) != -1) {
                            os.write(data, 0, count);
                        }
                    } else {
                        while ((count = eis.read(data)) != -1) {
                            os.write(data, 0, count);
                        }
                    }
                    os.closeEntry();

                    if (RepairSettings.DEBUG) {
                        is.close();
                    } else {
                        eis.close();
                    }
                }
            }
            os.finish();
        } catch (Exception e) {
            // A partly written archive is removed and null is returned, so nothing is uploaded.
            if (zipFile != null) {
                zipFile.delete();
                zipFile = null;
            }
            LOG.e("compressFile::" + e);
        } finally {
            Util.close(os);
            // Runs on success and failure alike, so the batched logs are removed even when no
            // archive was produced.
            deleteTempFiles();
        }
        return zipFile;
    }

    private byte[] buildUploadBody(String topic, byte entity[]) throws IOException {
        // The key holds the topic and the MD5 of the archive bytes, e.g.
        // "topic=T&messageMD5=<hash>".
        String key = "topic=" + topic + "&messageMD5=" + MD5.getMD5(entity);
        return packEntries(key, entity);
    }

    /**
     * Body layout: 4-byte key length, key bytes in the platform default charset, 4-byte entity
     * length, entity bytes.
     */
    private byte[] packEntries(String key, byte entity[]) throws IOException {
        byte[] keyBytes = key.getBytes();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(intToBytes(keyBytes.length));
        baos.write(keyBytes);
        baos.write(intToBytes(entity.length));
        baos.write(entity);
        return baos.toByteArray();
    }

    /** Int to big-endian bytes. */
    private byte[] intToBytes(int n) {
        // Most significant byte first; e.g. 300 becomes 00 00 01 2C.
        byte[] bArray = new byte[4];
        bArray[0] = (byte) (n >>> 24);
        bArray[1] = (byte) (n >>> 16);
        bArray[2] = (byte) (n >>> 8);
        bArray[3] = (byte) n;
        return bArray;
    }

    private void deleteTempFiles() {
    	// 删除压缩包中的文件
        if (tempUploadFiles != null && !tempUploadFiles.isEmpty()) {
            for (File f : tempUploadFiles) {
                // Goes through deleteUploadedFile, so a log that cannot be deleted is added to the
                // failed-delete list.
                deleteUploadedFile(f);
            }
        }
    }

    private void collectFiles(File parent) {
        // The returned array is discarded; the filter is run only for its side effects of deleting
        // files and filling zipFiles and uploadFiles.
        parent.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Date keys are compared as plain integers: with reserveDays 3 and a curTime key
                // of 103, a key of 100 is deleted and a key of 101 is kept.
                int logTime = DeviceParams.getDateKey(f.lastModified());
                int curTime = DeviceParams.getDateKey(-1);
                // Files whose date key is reserveDays or more behind today's are deleted.
                if (logTime + RepairSettings.reserveDays <= curTime) {
                    f.delete();
                    return false;
                }

                // Empty or unreadable files are deleted before name checks, so this also removes
                // empty .iz archives.
                if (f.length() <= 0 || !f.canRead()) {
                    f.delete();
                    return false;
                }

                String name = f.getName();
                // Any name not ending in .sjbd is rejected here; among those, only .iz archives
                // not on the failed-delete list become leftovers.
                if (!name.endsWith(".sjbd") || name.endsWith(".iz")) {
                	if ((name.endsWith(".iz")) && (failedFileNames == null || !failedFileNames.contains(name))) {
                        if (zipFiles == null) {
                        	zipFiles = new ArrayList<File>();
                        }
                        zipFiles.add(f);
                    }
                    return false;
                }

                if (uploadFiles == null) {
                    uploadFiles = new ArrayList<File>();
                }

                // A .sjbd that is too small or on the failed-delete list is not uploaded yet not
                // deleted, so a small log stays on disk until it grows or ages out.
                if (f.length() >= mMinValidAppid && (failedFileNames == null || !failedFileNames.contains(name))) {
                    uploadFiles.add(f);
                }
                return true;
            }
        });
    }
}
