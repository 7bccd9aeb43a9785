/*
 * Gathers log files from a subclass, deletes those older than keepDays, then zips them in
 * size-limited batches and uploads each zip. process() drives the flow: loadFiles() fills the
 * shared files list, removeExpired() prunes it, and archiveFiles() takes the next batch, zips it
 * to cachePath and passes it to uploadFile(). After an HTTP 200 the zip is deleted and, while
 * files remain, uploadFile() sleeps retryInterval milliseconds and calls archiveFiles() again, so
 * batches go out one after another on the calling thread. Each step catches and logs its own
 * exceptions.
 */
package sync.logupload;

import android.text.format.DateFormat;

import com.torbedor.iReader.Platform.FileUtils;
import com.torbedor.iReader.tools.LOG;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class LogCache {
    protected long sizeLimit;
    /**
     * Working list shared by removeExpired and archiveFiles; both remove entries as they act, so
     * it shrinks as files expire or are batched.
     */
    private List<File> files;
    private String cachePath;
    protected long startTime;
    private String url;
    private int retryInterval;
    private String topic;
    private int keepDays;

    /**
     * process() reads the values stored here, so this call comes before it.
     */
    public void configure(String topic, String url, long sizeLimit, int retryInterval, String cachePath, int keepDays) {
        this.url = url;
        this.startTime = sizeLimit;
        this.retryInterval = retryInterval;
        this.sizeLimit = 0;
        this.cachePath = cachePath;
        this.keepDays = keepDays;
        this.topic = topic;
    }

    /**
     * Expiry runs before archiving so that files deleted for age are already out of the list and
     * never zipped.
     */
    protected void process() {
        try {
            files = loadFiles();
            removeExpired();
            archiveFiles(cachePath);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    protected abstract List<File> loadFiles();

    private void uploadFile(String srcPath) {
        BufferedInputStream bis = null;
        try {
            File srcFile = new File(srcPath);
            if (!srcFile.exists()) {
                return;
            }
            // The whole zip is read into memory because LogUploader.post takes the payload as one
            // byte array.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bis = new BufferedInputStream(new FileInputStream(srcFile));
            byte[] buffer = new byte[4096];
            int size;
            while ((size = bis.read(buffer, 0, buffer.length)) > 0) {
                baos.write(buffer, 0, size);
            }
            // Nothing is sent for an empty file or a missing url.
            if (baos.size() > 0 && !FileUtils.isNullOrEmpty(url)) {
                LogUploader uploader = new LogUploader();
                int resultCode = uploader.post(topic, url, baos.toByteArray());
                if (resultCode == HttpURLConnection.HTTP_OK) {
                    boolean canDelete = srcFile.exists() || srcFile.length() <= 0;
                    if (canDelete) {
                        srcFile.delete();
                    }
                    // The next batch is archived only after a 200; any other result, including 0
                    // from a failed post, ends the chain with the remaining files still in the
                    // list.
                    if (files != null && !files.isEmpty()) {
                        // An interrupt during this wait lands in the catch below and is logged,
                        // which also ends the chain.
                        Thread.sleep(retryInterval);
                        archiveFiles(srcPath);
                    }
                }
            }
            baos.close();
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    LOG.E("log", e.getMessage());
                }
            }
        }
    }

    private void archiveFiles(String zipPath) {
        try {
            int size = files == null ? 0 : files.size();
            if (size == 0) {
                return;
            }
            List<File> zipFiles = new ArrayList<File>();
            List<File> trashFiles = new ArrayList<File>();
            long totalSize = 0L;
            // Takes files from the front while the running total stays within sizeLimit: with a
            // limit of 100 and lengths 40, 50, 30 the totals are 40, 90, 120, so the first two are
            // batched. If the first file alone is over the limit the batch is empty and nothing is
            // zipped.
            for (int i = 0; i < size; i++) {
                File f = files.get(i);
                totalSize += f.length();
                if (totalSize > sizeLimit) {
                    break;
                }
                zipFiles.add(f);
                trashFiles.add(f);
            }
            // Batched files are removed only after the scan so the indexes used in the loop above
            // stay valid.
            size = trashFiles.size();
            for (int i = 0; i < size; i++) {
                files.remove(trashFiles.get(i));
            }
            if (zipFiles == null || zipFiles.size() == 0) {
                return;
            }
            // Any zip left at this path is removed first so the archive holds only this batch.
            File zf = new File(zipPath);
            if (zf.exists()) {
                zf.delete();
            }
            FileUtils.zipFiles(zipFiles, zipPath);
            File f = new File(zipPath);
            // Upload only if zipping produced a non-empty file.
            boolean isZipSizeOk = f.exists() && f.length() > 0;
            if (isZipSizeOk) {
                uploadFile(zipPath);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * yyyyMMdd read as an int keeps calendar order, because year, month and day digits run from
     * most to least significant, so plain int comparison orders days.
     */
    private int toDateInt(long time) {
        return Integer.parseInt(DateFormat.format("yyyyMMdd", new Date(time)).toString());
    }

    private int todayDateInt() {
        return Integer.parseInt(DateFormat.format("yyyyMMdd", new Date()).toString());
    }

    /**
     * keepDays of 0 or less turns expiry off. A file expires when its date plus keepDays days
     * is at most today's date. With day parts 20 and 23 in the same month and keepDays 3, 20 + 3
     * <= 23, so the file is expired. Only files that still exist are deleted and dropped from the
     * list.
     */
    private void removeExpired() {
        int size = files == null ? 0 : files.size();
        if (keepDays <= 0 || size == 0) {
            return;
        }
        List<File> expired = new ArrayList<File>();
        int day = todayDateInt();
        for (int i = 0; i < size; i++) {
            File file = files.get(i);
            long lastModified = file.lastModified();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastModified);
            // Calendar.add rolls over month and year ends, so the keepDays span may cross them.
            cal.add(Calendar.DAY_OF_YEAR, keepDays);
            boolean expire = toDateInt(cal.getTimeInMillis()) <= day;
            if (expire && file.exists()) {
                file.delete();
                expired.add(file);
            }
        }
        // Expired files are dropped after the scan for the same reason: removing inside the
        // indexed loop would shift later entries.
        int length = expired.size();
        for (int i = 0; i < length; i++) {
            files.remove(expired.get(i));
        }
    }
}
