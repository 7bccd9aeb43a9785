/*
 * Drives the phone side of Wi-Fi book transfer against a server whose base URL is given to
 * startServer; every request goes to that URL with a doAction query naming one of the action
 * classes. fetchBookList stores the server's books, and markItemsInServer flags local items that
 * share a name with one of them. uploadSelected queues chosen items in selectedItems and allItems.
 * It then uploads them one at a time as OkHttp multipart posts, with uploadingItem as the single
 * in-flight marker and uploadNext picking the next waiting entry after each finish. Progress,
 * status, counts and failures go out as broadcasts, and both broadcasts and listener callbacks are
 * posted to the main thread.
 */
package app.wifi.transfer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ZipExtractor;
import com.torbedor.iReader.wifi.action.GetBookList;
import com.torbedor.iReader.wifi.action.GetSupportType;
import com.torbedor.iReader.wifi.action.UploadFile;
import com.torbedor.iReader.wifi.action.UploadSendList;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;
import transport.TcpClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONObject;

/**
 * 功能: WIFI传书管理类
 */
public class WifiTransferManager {

    /**
     * Action names are the simple class names of the action classes, so renaming one of those
     * classes changes the value sent in doAction.
     */
    public final static String SUPPORT_TYPE_NAME = GetSupportType.class.getSimpleName();
    public final static String BOOK_LIST_NAME = GetBookList.class.getSimpleName();
    public final static String UPLOAD_SEND_LIST_NAME = UploadSendList.class.getSimpleName();
    public final static String UPLOAD_FILE_NAME = UploadFile.class.getSimpleName();

    /**
     * Query key appended by buildActionUrl; its value is one of the action names above.
     */
    public static final String DO_ACTION_PARAM = "doAction";
    public static final String DEVICE_PARAM = "device";

    /**
     * Base URL set by startServer; buildActionUrl dereferences it, so every fetch and upload needs
     * startServer to have been called first.
     */
    private String serverUrl;
    /**
     * TCP client to TRANSFER_PORT on the server URL's host, created by startServer and stopped by
     * release.
     */
    private TcpClient liteServer;
    //选中上传的
    private CopyOnWriteArrayList<FileIndexItem> selectedItems = new CopyOnWriteArrayList<>();
    //所有待上传的
    private CopyOnWriteArrayList<FileIndexItem> allItems = new CopyOnWriteArrayList<>();
    /**
     * Entry whose upload is in flight, or null. uploadNext starts nothing while it is set, which
     * keeps uploads sequential; it is volatile because OkHttp callback threads write it.
     */
    private volatile FileIndexItem uploadingItem;
    private volatile List<FileIndexItem> localBooks;
    /**
     * Result of the last successful fetchBookList; while it is null, uploadSelected skips the
     * duplicate-name check.
     */
    private volatile List<GetBookList.WifiBook> serverBooks;
    /**
     * Call for the current upload, kept so that removeItem and release can cancel it.
     */
    private Call uploadCall;


    private static WifiTransferManager instance;

    public static WifiTransferManager getInstance() {
        if (instance == null) {
            synchronized (WifiTransferManager.class) {
                if (instance == null) {
                    instance = new WifiTransferManager();
                }
            }
        }
        return instance;
    }

    private WifiTransferManager() {
    }

    /**
     * Listener callbacks and broadcasts are posted through this handler, so they run on the main
     * thread whichever network thread produced them.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 保存传书服务地址，并连接该主机上的TCP服务。
     */
    public void startServer(String url) {
        // The URL is kept even if creating or starting the TCP client fails below; that failure is
        // only logged.
        serverUrl = url;
        try {
            Uri uri = Uri.parse(url);
            liteServer = new TcpClient(uri.getHost(), WifiServerManager.TRANSFER_PORT);
            liteServer.start();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 获取支持的上传类型
     */
    public void fetchSupportTypes(ResultListener<List<String>> listener) {
        String action = buildActionUrl(SUPPORT_TYPE_NAME);
        // 获取支持类型
        HttpChannel mHttp = new HttpChannel();
        // Allows up to three retries here, while fetchBookList sets no retry count.
        mHttp.setMaxRetry(3);
        mHttp.setListener(new HttpChannelListener() {
            @Override
            public void onHttpEvent(HttpRequestTask httpRequestTask, int code, Object obj) {
                // Event code 0 reaches the listener as a network error, and code 5 carries the
                // body as a JSON array of strings; any other code is ignored.
                switch (code) {
                    case 0:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onError(0, "网络异常");
                                }
                            }
                        });
                        break;
                    case 5:
                        try {
                            // Parsing runs on the callback thread, and only the result or the
                            // error is posted to the main thread.
                            final List<String> supportTypes = JsonUtil.parseList((String) obj, String.class);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onSuccess(supportTypes);
                                    }
                                }
                            });
                        } catch (Exception e) {

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onError(0, "json解析异常");
                                    }
                                }
                            });
                            break;
                        }
                }
            }
        });
        mHttp.get2(action);
    }

    /**
     * 获取服务器上的书籍列表
     */
    public void fetchBookList(final ResultListener<Void> listener) {
        String action = buildActionUrl(BOOK_LIST_NAME);
        // 获取书籍列表
        HttpChannel mHttp = new HttpChannel();
        mHttp.setListener(new HttpChannelListener() {
            @Override
            public void onHttpEvent(HttpRequestTask httpRequestTask, int code, Object obj) {
                switch (code) {
                    case 0:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onError(0, "网络异常");
                                }
                            }
                        });
                        break;
                    case 5:
                        try {
                            // The list is stored before marking, so a later setLocalBooks followed
                            // by markItemsInServer can reuse it; a parse failure is only logged
                            // and the listener is not called.
                            serverBooks = JsonUtil.parseList((String) obj, GetBookList.WifiBook.class);
                            markItemsInServer(listener);
                        } catch (Exception e) {
                            LOG.e(e);
                            break;
                        }
                }
            }
        });
        mHttp.get2(action);
    }


    /**
     * Kept by reference, so markItemsInServer writes mIsInServer into these same item objects.
     */
    public void setLocalBooks(List<FileIndexItem> localBooks) {
        this.localBooks = localBooks;
    }

    /**
     * 标注本地文件列表中哪些是服务端已有的
     */
    public void markItemsInServer(final ResultListener<Void> listener) {
        // Returns without calling the listener when either list is missing, so the caller gets no
        // callback until both are set.
        if (serverBooks == null || localBooks == null) {
            return;
        }
        for (int i = 0; i < localBooks.size(); i++) {
            FileIndexItem item = localBooks.get(i);
            // Only items with mUIType 0 are checked, and names must match exactly; a match sets
            // the flag to true but nothing here ever clears it.
            if (item.mUIType == 0) {
                for (int j = 0; j < serverBooks.size(); j++) {
                    if (serverBooks.get(j).bookName.equals(item.mName)) {
                        item.mIsInServer = true;
                        break;
                    }
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(null);
                }
            }
        });
    }

    /**
     * 将所选的文件加入上传列表
     * 上传状态: 0 未选, 1 上传中, 3 等待上传, 4 失败, 5 成功
     */
    public void addToUploadQueue(List<FileIndexItem> selectList) {
        if (selectList == null) {
            return;
        }
        // allItems is what the count broadcast numbers against. It is replaced when it is empty or
        // when its last entry has finished (5 success or 4 failed), and appended to otherwise;
        // e.g. 3 entries whose last is still waiting, plus 2 new ones, gives a total of 5.
        if (allItems.size() == 0) {
            allItems.clear();
            allItems.addAll(selectList);
        } else {
            FileIndexItem last = allItems.get(allItems.size() - 1);
            if (last.mUploadStatus == 5
                    || last.mUploadStatus == 4) {
                allItems.clear();
                allItems.addAll(selectList);
            } else {
                allItems.addAll(selectList);
            }
        }

        for (int i = 0; i < selectList.size(); i++) {
            FileIndexItem item = selectList.get(i);
            //选中的，未传或失败的，加入到上传列表
            if (item.mSelect == true) {
                if (item.mUploadStatus == 0) {
                    item.mUploadStatus = 3;
                    selectedItems.add(item);
                } else if (item.mUploadStatus == 4) {
                    item.mUploadStatus = 3;
                    selectedItems.remove(item);
                    selectedItems.add(item);
                }
            }
        }
        // The broadcasts and the server list update run after the status changes, so they report
        // the newly waiting items.
        broadcastDataChanged();
        //发一条广播到记录数
        broadcastSendingState();
        sendUploadList(selectedItems);
    }

    /**
     * 向服务器发送正在上传的列表
     */
    public void sendUploadList(List<FileIndexItem> selectList) {
        // Names only selected items that are neither done (5) nor failed (4), so the server sees
        // the waiting and uploading ones.
        ArrayList<String> bookNames = new ArrayList<>();
        for (int i = 0; i < selectList.size(); i++) {
            FileIndexItem item = selectList.get(i);
            if (item.mSelect == true && item.mUploadStatus != 5
                    && item.mUploadStatus != 4) {
                bookNames.add(item.mName);
            }
        }

        // The names are sent as a JSON array, and both the response and any failure are ignored.
        RequestBody body = RequestBody.create(MediaType.parse("text/json"), JSON.toJSONString(bookNames));
        Request request = new Request.Builder()
                .url(buildActionUrl(UPLOAD_SEND_LIST_NAME))
                .post(body)
                .build();
        new okhttp3.OkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
            }
        });
    }

    /**
     * 上传手机选择上传的文件（传书页）
     *
     * @param select  所选文件
     * @param isCheck 是否检查服务端已有的同名zyepub文件
     */
    public void uploadSelected(ArrayList<FileIndexItem> select, boolean isCheck) {
        // With isCheck false, or with no book list fetched yet, the selection is queued and
        // started straight away.
        if (select == null || select.size() == 0) {
            return;
        }
        if (serverBooks == null || isCheck == false) {
            addToUploadQueue(select);
            uploadNext();
            return;
        }

        ArrayList<FileIndexItem> dumpEpubs = null;
        // Collects local items whose exact name is on the server and ends with .zyepub; a name
        // listed twice on the server adds the item twice.
        for (FileIndexItem local : select) {
            for (GetBookList.WifiBook wb : serverBooks) {
                if (wb.bookName.equals(local.mName)) {
                    if (wb.bookName.endsWith(".zyepub")) {
                        if (dumpEpubs == null) {
                            dumpEpubs = new ArrayList<FileIndexItem>();
                        }
                        dumpEpubs.add(local);
                    }
                }
            }
        }
        // When there are duplicates nothing is queued here; the broadcast carries both the
        // duplicates and the full selection for its receiver to act on.
        if (dumpEpubs != null && dumpEpubs.size() > 0) {
            //弹窗提示是否覆盖
            broadcastDumpEpub(dumpEpubs, select);
        } else {
            addToUploadQueue(select);
            uploadNext();
        }

    }

    /**
     * Returns the field itself rather than a copy.
     */
    public List<FileIndexItem> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Resets the item to unselected (0). If it is the one uploading, it clears uploadingItem and
     * cancels the call, which OkHttp then ends through onFailure; no next upload is started here.
     */
    public void removeItem(FileIndexItem item) {
        allItems.remove(item);
        selectedItems.remove(item);
        item.mUploadStatus = 0;
        item.mSelect = false;
        if (item == uploadingItem) {
            uploadingItem = null;
            if (uploadCall != null) {
                uploadCall.cancel();
            }
        }
        sendUploadList(selectedItems);
        broadcastDataChanged();
        broadcastSendingState();
    }

    /**
     * Resets only the entries in selectedItems before both lists are emptied; uploadingItem and
     * any call in flight are left as they are.
     */
    public void clearSelection() {
        for (int i = 0; i < selectedItems.size(); i++) {
            FileIndexItem item = selectedItems.get(i);
            item.mUploadStatus = 0;
            item.mSelect = false;
        }
        selectedItems.clear();
        allItems.clear();

        sendUploadList(selectedItems);
        broadcastDataChanged();
        broadcastSendingState();
    }

    /**
     * A base URL without '?' gets "?doAction=<name>" appended, and one that already has a query
     * gets "&doAction=<name>".
     */
    private String buildActionUrl(String action) {
        String realUrl = serverUrl;
        String or = "?";
        if (serverUrl.contains("?")) {
            or = "&";
        }
        realUrl += or + DO_ACTION_PARAM + "=" + action;
        return realUrl;
    }

    /**
     * Starts the first waiting (3) entry in selectedItems order when nothing is in flight; the
     * count broadcast is sent either way.
     */
    private void uploadNext() {
        if (uploadingItem != null) {
            return;
        }
        for (int i = 0; i < selectedItems.size(); i++) {
            FileIndexItem item = selectedItems.get(i);
            if (item.mUploadStatus == 3) {
                uploadItem(item);
                break;
            }
        }
        broadcastSendingState();
    }

    private void uploadItem(FileIndexItem item) {
        // Cleared so that a removeItem during the zipping step below cancels no leftover call from
        // the previous upload.
        uploadCall = null;
        uploadingItem = item;
        // Status 1 is what broadcastSendingState looks for to find the current position.
        uploadingItem.mUploadStatus = 1;
        broadcastStatus(item, item.mUploadStatus);
        String action = buildActionUrl(UPLOAD_FILE_NAME);
        File uploadFile = item.getFile();

        // 目录先打包成zip再上传
        if (uploadFile.isDirectory()) {
            String dir = uploadFile.getAbsolutePath();
            // A directory is compressed into a sibling file named after it plus .zyepubzip,
            // replacing any earlier one; e.g. folder Book becomes Book.zyepubzip beside it.
            File zip = new File(uploadFile.getParent() + File.separator + uploadFile.getName() + ".zyepubzip");
            if (zip.exists()) {
                zip.delete();
            }
            try {
                ZipExtractor.compress(dir, zip.getAbsolutePath());
                uploadFile = zip;
            } catch (Exception e) {
                LOG.e(e);
                item.mUploadStatus = 4;
                broadcastStatus(item, item.mUploadStatus);
                uploadingItem = null;
                uploadNext();
                return;
            }
        }

        final File file = uploadFile;
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("file", uploadFile.getName()
                , new RequestBody() {
                    @Override
                    public long contentLength() throws IOException {
                        return file.length();
                    }

                    @Override
                    public okhttp3.MediaType contentType() {
                        return MediaType.parse("application/octet-stream");
                    }

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        try (Source source = Okio.source(file)) {
                            Buffer buf = new Buffer();
                            long remaining = contentLength();
                            long readCount;
                            int watch = 0;
                            // Reads at most 10240 bytes per pass. Because watch is tested before
                            // it is incremented, progress goes out on every 12th pass, roughly
                            // every 120 KB.
                            while ((readCount = source.read(buf, 10240)) != -1) {
                                sink.write(buf, readCount);
                                remaining -= readCount;
                                if (watch++ > 10) {
                                    watch = 0;
                                    item.mTotalSize = contentLength();
                                    item.mUploadSize = item.mTotalSize - remaining;
                                    // E.g. 614400 of 1228800 bytes gives 50; an empty file never
                                    // enters the loop, so this division never sees zero.
                                    int percent = (int) (item.mUploadSize * 100 / item.mTotalSize);
                                    broadcastProgress(item, percent);
                                }
                            }
                        } catch (Exception e) {
                            // Read and write errors are logged and not rethrown, so writeTo
                            // returns normally.
                            LOG.e(e);
                        }
                    }
                });

        Request request = new Request.Builder()
                .url(action)
                .post(builder.build())
                .build();
        // Each upload uses its own new OkHttpClient.
        uploadCall = new OkHttpClient().newCall(request);
        uploadCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failure, including cancellation from removeItem or release, also
                // deselects the item.
                item.mUploadStatus = 4;
                item.mSelect = false;
                broadcastStatus(item, item.mUploadStatus);
                uploadingItem = null;
                // The last-fail broadcast is sent only when the failed item is the last in
                // selectedItems, and otherwise the queue goes on; e.g. with 3 queued, a failure of
                // the third (index 2 equals size minus 1) stops the queue there.
                if (selectedItems.indexOf(item) == selectedItems.size() - 1) {
                    broadcastLastFail(item, -1, APP.getString(R.string.wifi_client_upload_fail_content));
                } else {
                    uploadNext();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String msg = "";
                int code = 0;
                try {
                    // The server's reply is read as a JSON object holding code and msg.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    code = jsonObject.optInt("code");
                    msg = jsonObject.optString("msg");
                } catch (Exception e) {
                    LOG.e(e);
                    code = -1;
                }
                // Code 0 is success (5). Any other code, or a body that cannot be parsed (-1),
                // marks the entry failed (4): an earlier entry moves on to the next waiting item,
                // the final queued entry raises the last-fail broadcast and stops there.
                if (code == 0) {
                    item.mUploadStatus = 5;
                    broadcastStatus(item, item.mUploadStatus);
                    uploadingItem = null;
                    uploadNext();
                } else if (selectedItems.indexOf(item) != selectedItems.size() - 1) {
                    item.mUploadStatus = 4;
                    uploadingItem = null;
                    broadcastStatus(item, item.mUploadStatus);
                    uploadNext();
                } else {
                    item.mUploadStatus = 4;
                    uploadingItem = null;
                    broadcastStatus(item, item.mUploadStatus);
                    broadcastLastFail(item, code, msg);
                    // The count is rebroadcast here because no uploadNext call follows to send it.
                    broadcastSendingState();
                }
            }
        });
    }

    /**
     * 发送正在上传的序号、总数量、失败数量广播
     */
    private void broadcastSendingState() {
        // current is the 1-based position in allItems of the entry with status 1 (the last such
        // one, if several), and error counts entries with status 4. With nothing uploading,
        // current becomes size plus 1, e.g. 4 for a list of 3.
        int current = 0;
        int error = 0;
        for (int i = 0; i < allItems.size(); i++) {
            FileIndexItem item = allItems.get(i);
            if (item.mUploadStatus == 1) {
                current = i + 1;
            } else if (item.mUploadStatus == 4) {
                error++;
            }
        }
        if (current == 0) {
            current = allItems.size() + 1;
        }
        final int finalError = error;
        final int finalCurrent = current;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_SENDING");
                intent.putExtra("current", finalCurrent);
                // total is read when the runnable runs, so it can differ from the size the loop
                // above counted.
                intent.putExtra("total", allItems.size());
                intent.putExtra("error", finalError);
                ActionManager.sendBroadcast(intent);
            }
        });
    }

    //发送进度条广播
    private void broadcastProgress(final FileIndexItem item, final int percent) {
        // Items no longer in selectedItems get no progress broadcast; the status and last-fail
        // methods below apply the same check.
        if (selectedItems.contains(item) == false) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_SENDING_PROGRESS");
                Bundle bundle = new Bundle();
                bundle.putSerializable("item", item);
                bundle.putInt("progress", percent);
                intent.putExtras(bundle);
                ActionManager.sendBroadcast(intent);
            }
        });
    }

    //发送状态广播
    private void broadcastStatus(final FileIndexItem item, final int status) {
        if (selectedItems.contains(item) == false) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_SENDING_STATUS");
                Bundle bundle = new Bundle();
                bundle.putSerializable("item", item);
                bundle.putInt("status", status);
                intent.putExtras(bundle);
                ActionManager.sendBroadcast(intent);
            }
        });
    }

    //通知上传列表末尾的任务失败了
    private void broadcastLastFail(final FileIndexItem item, final int code, final String msg) {
        if (selectedItems.contains(item) == false) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_SENDING_LAST_FAIL");
                Bundle bundle = new Bundle();
                bundle.putSerializable("item", item);
                bundle.putInt("code", code);
                bundle.putString("msg", msg);
                intent.putExtras(bundle);
                // Sent as an ordered broadcast, unlike all the other broadcasts here.
                ActionManager.sendOrderedBroadcast(intent);
            }
        });
    }

    //广播数据改变了
    private void broadcastDataChanged() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_SENDING_DATACHANGED");
                Bundle bundle = new Bundle();
                // Puts selectedItems itself, a Serializable list, into the bundle.
                bundle.putSerializable("list", selectedItems);
                intent.putExtras(bundle);
                ActionManager.sendBroadcast(intent);
            }
        });
    }

    //广播发送的文件中有与远端重名的，是否要覆盖？
    private void broadcastDumpEpub(final ArrayList<FileIndexItem> dumpList, final ArrayList<FileIndexItem> selectedList) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_SENDING_DUMPEPUB");
                Bundle bundle = new Bundle();
                bundle.putSerializable("list", selectedList);
                bundle.putSerializable("dumpList", dumpList);
                intent.putExtras(bundle);
                ActionManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * Clears the singleton, so the next getInstance builds a fresh manager with empty lists.
     * liteServer is stopped without a null check, so startServer must have created it.
     */
    public void release() {
        uploadingItem = null;
        instance = null;
        selectedItems.clear();
        if (uploadCall != null) {
            uploadCall.cancel();
        }
        liteServer.stop();
    }

    /**
     * Result callback for the fetch methods, which post both onSuccess and onError to the main
     * thread.
     */
    public interface ResultListener<T> {
        void onSuccess(T data);

        void onError(int errCode, String errMsg);
    }
}
