/*
 * Fetches a remote list of downloadable files, turns each entry into a FileDownloadInfor
 * registered with FileDownloadManager, and hands the result to a callback. A request URL is built
 * from a base URL and a type number. An HttpChannel delivers either a failure event or the
 * response body, which parseDownloadList converts. Entries on disk are pre-marked as finished.
 * Silent mode registers every entry but returns only those flagged for forced download.
 */
package com.torbedor.iReader.fileDownload;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.PathUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileDownloadListLoader {
    /**
     * Holds the in-flight request so cancel can stop it. Each new request replaces it without
     * cancelling the previous one.
     */
    private HttpChannel channel;
    private DownloadListCallback listener;

    public FileDownloadListLoader(DownloadListCallback listener) {
        this.listener = listener;
    }

    public void cancel() {
        if (this.channel != null) {
            this.channel.cancel();
        }
        this.channel = null;
    }

    public void requestDownloadList(int type) {
        requestDownloadListWithMode(type, false);
    }

    /**
     * Uses the app's fixed list URL. The other overloads let the caller supply a different base
     * URL.
     */
    public void requestDownloadListWithMode(int type, boolean slient) {
        requestDownloadListFromUrl(URL.URL_FILE_DOWNLOAD_LIST, type, slient);
    }

    public void requestDownloadListFromUrl(String baseUrl, int type) {
        sendDownloadListRequest(baseUrl, type, false);
    }

    public void requestDownloadListFromUrl(String baseUrl, int type, boolean slient) {
        sendDownloadListRequest(baseUrl, type, slient);
    }

    /**
     * The type number is appended directly to the base URL. For example, base "...?type=" with
     * type 2 gives "...?type=2", before the app's common parameters are added.
     */
    public void sendDownloadListRequest(String baseUrl, final int type, final boolean slient) {
        // Type 0 returns at once, so no request is made and the callback is never called.
        if (type == 0) {
            return;
        }
        String url;
        if (slient) {
            url = baseUrl + type + "&mode=slient";
            url = URL.appendURLParam(url);
        } else {
            url = URL.appendURLParam(baseUrl + type);
        }
        this.channel = new HttpChannel();
        this.channel.setListener(new HttpChannelListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int what, Object msg) {
                // Event 0 is reported as failure with code 0 and a null list. Event 5 carries the
                // response body as a String. Every other event is ignored.
                switch (what) {
                    case 0:
                        if (FileDownloadListLoader.this.listener != null) {
                            FileDownloadListLoader.this.listener.onResult(0, null);
                            return;
                        }
                        return;
                    case 5:
                        FileDownloadListLoader.this.parseDownloadList((String) msg, slient);
                        return;
                    default:
                        return;
                }
            }
        });
        this.channel.get2(url);
    }

    /**
     * The callback receives code 5 with the list on success, or code 0 with null if anything in
     * the response fails to parse.
     */
    private void parseDownloadList(String response, boolean slient) {
        try {
            ArrayList<FileDownloadInfor> list = new ArrayList<>();
            // A missing Result array, or a missing Type, ShowName, FileName or DownloadUrl in any
            // entry, throws and fails the whole list, not just that entry.
            JSONArray jsonArray = new JSONObject(response).getJSONArray("Result");
            int count = jsonArray == null ? 0 : jsonArray.length();
            for (int j = 0; j < count; j++) {
                JSONObject jsonObject = jsonArray.getJSONObject(j);
                jsonObject.optInt("Hidden", 0);
                int outputType = jsonObject.getInt("Type");
                int newVersion = jsonObject.optInt("ver", 0);
                String showName = jsonObject.getString("ShowName");
                String fileName = jsonObject.getString("FileName");
                String imgUrl = jsonObject.optString("ImageUrl", "");
                String downloadUrl = jsonObject.getString("DownloadUrl");
                String introduce = jsonObject.optString("Introduce", "");
                String crc = jsonObject.optString("Crc", "");
                String versionLimit = jsonObject.optString("LowLimitVersion", "");
                String size = jsonObject.optString("Size", "");
                String Category = jsonObject.optString("Category", "");
                String PreviewImg = jsonObject.optString("PreviewImg");
                int auto = jsonObject.optInt("Forced");
                // This font is always stored under a fixed local file name
                if (!TextUtils.isEmpty(showName) && "\u65b9\u6b63\u60a0\u9ed1".equals(showName)) {
                    fileName = "FZYouH.ttf";
                }
                // Entries whose file name could resolve outside the destination folder are dropped
                // silently.
                if (!isPlainFileName(fileName)) {
                    continue;
                }
                String dstPath = PathUtil.getDestinationPath(fileName);
                FileDownloadInfor fileDownloadInfor = new FileDownloadInfor(outputType, dstPath, 0, downloadUrl, imgUrl, fileName, size, versionLimit, crc, introduce, newVersion, showName, true, null, Category, PreviewImg);
                // Mark entries already present on disk as finished
                switch (outputType) {
                    case 1:
                    case 7:
                        if (FILE.isExist(dstPath)) {
                            fileDownloadInfor.mDownload_INFO.downloadStatus = Download.STATUS_FINISH;
                            break;
                        }
                        break;
                    // A type 2 entry counts as finished if either the downloaded file or the
                    // unzipped skin file exists.
                    case 2:
                        String skinPath = FileDownloadConfig.getSkinUnzipDstPath(showName) + File.separator + "zy.skin";
                        if (FILE.isExist(dstPath) || FILE.isExist(skinPath)) {
                            fileDownloadInfor.mDownload_INFO.downloadStatus = Download.STATUS_FINISH;
                            break;
                        }
                }
                // Only a Forced value of exactly 1 enables auto-download. A missing field reads as
                // 0.
                fileDownloadInfor.mAutoDownload = auto == 1;
                // Every entry that passes the file-name check is registered with the manager,
                // including entries the silent filter below leaves out of the callback list.
                FileDownloadManager.getInstance().add(fileDownloadInfor);
                if (!slient || fileDownloadInfor.mAutoDownload) {
                    list.add(fileDownloadInfor);
                }
            }
            if (this.listener != null) {
                this.listener.onResult(5, list);
            }
        } catch (Exception e) {
            if (this.listener != null) {
                this.listener.onResult(0, null);
            }
        }
    }

    /**
     * Rejects null, "." and "..", and any name containing a forward slash, a backslash or the
     * platform separator. For example, "a.ttf" passes, while "../a.ttf" and "dir/a.ttf" fail.
     */
    private static boolean isPlainFileName(String fileName) {
        return fileName != null && !".".equals(fileName) && !"..".equals(fileName)
                && fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0
                && fileName.indexOf(File.separatorChar) < 0;
    }

    /**
     * The first argument is the result code, 5 for success or 0 for failure, and the list is null
     * on failure.
     */
    public interface DownloadListCallback {
        void onResult(int i, ArrayList<FileDownloadInfor> arrayList);
    }
}
