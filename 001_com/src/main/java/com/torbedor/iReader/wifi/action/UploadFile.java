/*
 * Receives files sent over wifi. parseUpload drives the UploadHandler below: shouldAbort compares
 * Content-length with free storage and sets the result, openOutputStream picks a free name in the
 * book directory and writes into a .tmp file, and onProgress records whether reading completed. A
 * new thread then finishes each part, either renaming the temp file or unpacking a .zyepubzip
 * archive, and posts a broadcast for each file on the main thread. The response returns at once
 * with the result that shouldAbort set.
 */
package com.torbedor.iReader.wifi.action;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.ZipExtractor;
import com.torbedor.iReader.wifi.http.FileItemHeaders;
import com.torbedor.iReader.wifi.http.UploadPart;
import com.torbedor.iReader.wifi.http.UploadHandler;
import com.torbedor.iReader.wifi.liteserver.ActionResponse;
import com.torbedor.iReader.wifi.liteserver.HttpConnection;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class UploadFile extends AbsAction {
    private static final String TAG = "UploadFile";
    public static final String TEMP_SUFFIX = ".tmp";
    public static int NO_SPACE_CODE = 100;
    public static String NO_SPACE_MESSAGE = "接收设备内存不足，导致传书失败";

    /**
     * These keep their defaults, 0 and null, when shouldAbort never sees headers.
     */
    private int resultCode;
    private String resultMessage;
    /**
     * Holds only the outcome of the last onProgress call; it is shared by all parts and read later
     * by the worker thread.
     */
    private boolean transferFinished;

    @Override
    public ActionResponse handle(String requestUri, HttpConnection connection) throws Exception {
        List<UploadPart> parts = connection.getResponder().parseUpload(new UploadHandler() {

            @Override
            public OutputStream openOutputStream(UploadPart p) throws Exception {
                if (!p.isFormField()) {
                    String uploadFullName = p.getFileName();
                    // Drops the client folder and splits at the last dot: "dir/a.b.txt" gives
                    // "a.b.txt", "a.b" and ".txt"; a name with no dot makes lastIndexOf return -1
                    // and substring throw.
                    String fileName = uploadFullName.substring(uploadFullName.lastIndexOf(File.separator) + 1);
                    String realFileName = fileName.substring(0, fileName.lastIndexOf("."));
                    String ext = fileName.substring(fileName.lastIndexOf("."));
                    String path = null;
                    int copyIndex = 0;
                    File targetDir = new File(PATH.getBookDir());
                    if (!targetDir.exists()) {
                        targetDir.mkdirs();
                    }
                    // Tries the plain name, then name(1), name(2) and so on; a slot is taken if
                    // the final file or its .tmp twin exists, so if book.txt exists the data goes
                    // to book(1).tmp.
                    while (true) {
                        if (copyIndex == 0) {
                            path = targetDir.getAbsolutePath() + File.separator + fileName;
                        } else {
                            path = targetDir.getAbsolutePath() + File.separator + realFileName + "(" + copyIndex + ")" + ext;
                        }
                        if (new File(path).exists() || new File(path.substring(0, path.lastIndexOf(".")) + TEMP_SUFFIX).exists()) {
                            copyIndex++;
                        } else {
                            break;
                        }
                    }
                    // Writing to .tmp keeps a half-written file from carrying a book extension;
                    // ext is kept for the later rename.
                    p.file = new File(path.substring(0, path.lastIndexOf(".")) + TEMP_SUFFIX);
                    p.extension = ext;
                    return new FileOutputStream(p.file);
                }
                return null;
            }

            @Override
            public boolean shouldAbort(FileItemHeaders h) {
                if (h != null) {
                    // A missing or non-numeric header throws; the exception is only logged, and
                    // the upload goes on with the result fields unchanged.
                    String length = h.getHeader("Content-length");
                    try {
                        // Free space is measured at StorageUtil.getStoragePath, not at the book
                        // directory.
                        if (Long.parseLong(length) > new File(StorageUtil.getStoragePath()).getUsableSpace()) {
                            resultCode = NO_SPACE_CODE;
                            resultMessage = NO_SPACE_MESSAGE;
                            return true;
                        } else {
                            resultCode = code;
                            resultMessage = msg;
                        }
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
                return false;
            }

            @Override
            public void onProgress(long readNum, long totalNum, int position) {
                transferFinished = readNum == totalNum;
            }
        });

        String clientAddress = connection.getSocket().getInetAddress().toString();
        // Parts are finished on another thread, so the response can be sent before renaming or
        // unzipping is done.
        processFiles(parts, clientAddress);

        ActionResponse response = new ActionResponse();
        response.code = resultCode;
        response.msg = resultMessage;
        return response;
    }

    private void processFiles(final List<UploadPart> parts, final String device) {
        if (parts == null || parts.isEmpty()) {
            return;
        }
        new Thread() {
            public void run() {
                long time = SystemClock.uptimeMillis();
                for (UploadPart uploadPart : parts) {
                    File uploadFile = uploadPart.file;
                    if (uploadFile == null) {
                        continue;
                    }
                    // If the last progress report was incomplete, the temp file is deleted
                    // instead.
                    if (transferFinished) {
                        String clientPath = "";
                        if (uploadPart.isFormField() || !uploadPart.extension.equals(".zyepubzip")) {
                            if (uploadFile.getAbsolutePath().endsWith(TEMP_SUFFIX)) {
                                String tempPath = uploadFile.getAbsolutePath();
                                // Keeps the temp file's base name, so book(1).tmp with extension
                                // .txt becomes book(1).txt; clientPath is the name the client
                                // sent.
                                String newPath = PATH.getBookDir() + File.separator + FILE.getNameNoPostfix(uploadPart.file.getAbsolutePath()) + uploadPart.extension;
                                FILE.rename(tempPath, newPath);
                                uploadFile = new File(newPath);
                                clientPath = uploadPart.getFileName();
                            }
                        } else {
                            // x/novel.zyepubzip maps to zyepub/novel; an existing folder is
                            // cleared only when its canonical path lies inside the zyepub
                            // directory, so a name such as .. cannot clear a folder outside it.
                            String bookFolderName = uploadPart.getFileName();
                            bookFolderName = bookFolderName.substring(bookFolderName.lastIndexOf(File.separator) + 1);
                            bookFolderName = bookFolderName.substring(0, bookFolderName.lastIndexOf("."));
                            String zyepubDir = PATH.getBookDir() + File.separator + "zyepub";
                            File targetDir = new File(zyepubDir + File.separator + bookFolderName);
                            if (targetDir.exists() && isInsideDir(new File(zyepubDir), targetDir)) {
                                FILE.deleteDirectory(targetDir);
                            }
                            // Unpacks into the zyepub directory itself, so the entries must
                            // include the book folder to land in targetDir.
                            ZipExtractor.unzip(uploadPart.file, zyepubDir);

                            if (uploadPart.file != null) {
                                uploadPart.file.delete(); // 删除上传的压缩包
                            }
                            File[] zyepubFile;
                            // The first .zyepub file in the book folder becomes the received file,
                            // and its name is reported.
                            zyepubFile = targetDir.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File pathname) {
                                    return pathname.getAbsolutePath().endsWith(".zyepub");
                                }
                            });
                            if (zyepubFile != null && zyepubFile.length > 0) {
                                uploadFile = zyepubFile[0];
                                clientPath = zyepubFile[0].getName();
                            }
                        }
                        if (uploadFile != null) {
                            String filePath = uploadFile.getAbsolutePath();
                            String fileName = FILE.getNameNoPostfix(filePath);

                            broadcastReceived(device, clientPath, filePath, fileName);
                        }
                    } else {
                        FILE.delete(uploadFile.getAbsolutePath());
                    }
                    LOG.I(TAG, "processsFile " + (SystemClock.uptimeMillis() - time));
                }
            }
        }.start();
    }

    /**
     * The added separator stops /books/zyepub2 from matching /books/zyepub; canonical paths
     * resolve .. and symlinks before the comparison.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            LOG.e(e);
            return false;
        }
    }

    /**
     * On the main thread, records a send_success click event, then broadcasts
     * ACTION_WIFI_RECEIVE_FILE with the client address, stored path, base name and client-side
     * name.
     */
    private void broadcastReceived(final String device, final String clientPath, final String filePath, final String fileName) {
        handler.post(new Runnable() {
            public void run() {
                EventMapData data = new EventMapData();
                data.page_type = "transfer_wifi";
                data.page_name = "wifi传书";
                data.cli_res_type = "send_success";
                ArrayMap<String, String> ext = new ArrayMap<>();
                ext.put("source", "1");
                data.ext = ext;
                Util.clickEvent(data);
                Intent intent = new Intent("ACTION_WIFI_RECEIVE_FILE");
                intent.putExtra("device", device);
                intent.putExtra("file", filePath);
                intent.putExtra("fileName", fileName);
                intent.putExtra("clientFileName", clientPath);
                ActionManager.sendBroadcast(intent);
            }
        });
    }

}
