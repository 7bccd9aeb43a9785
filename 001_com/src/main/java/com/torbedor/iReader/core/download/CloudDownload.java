/*
 * Runs a cloud bookshelf entry through the download queue. Instead of fetching file bytes itself,
 * start asks the server for the book's download command and hands the parsed JSON, tagged as a
 * cloud sync, to the web action dispatcher. The DOWNLOAD_INFO built in the constructor uses the
 * holder's uuid as its file path, and that path is what onError and finish report to
 * DownloadManager and the app. Both pause and finish post startNext to the application handler so
 * the queue moves on. Because onError goes through pause, a failed request also advances the
 * queue.
 */
package com.torbedor.iReader.core.download;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;
import app.webbridge.WebActionDispatcher;

import org.json.JSONObject;

public class CloudDownload extends Download {
    /**
     * Key under which the holder's uuid is added to the command JSON for the download handler.
     */
    public static final String CLOUD_BOOK_PATH_TMP = "cloudBookPathTmp";
    private BookItem2 mHolder;
    private String mDownloadUrl;

    /**
     * The task starts paused with a total size of 0. Since isRange and isCreateTmp are both false,
     * DOWNLOAD_INFO uses the uuid itself as the temporary path and deletes any file at that path
     * during construction.
     */
    public CloudDownload(BookItem2 bookItem2) {
        mHolder = bookItem2;
        mIsDownloadSyncBook = true;
        // The book id is appended straight to the base URL, then the common parameters are added.
        String url = URL.URL_BOOKSHELF_DOWNLOAD_BOOK + mHolder.bookId;
        mDownloadUrl = URL.appendURLParam(url);
        mDownloadInfo = new DOWNLOAD_INFO(mHolder.uuid, mDownloadUrl, 0, false, false);
        mDownloadInfo.downloadStatus = Download.STATUS_PAUSE;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void start() {
        // Each call creates a new channel and replaces any earlier one. reStart reuses whichever
        // channel start last created, so start has to run before reStart.
        mDownloadInfo.downloadStatus = Download.STATUS_RUN;
        mHttpChannel = new HttpChannel();
        mHttpChannel.setListener(new HttpEventListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onHttpEvent(HttpRequestTask httpRequestTask, int event, Object data) {
                switch (event) {
                    // Event 5 carries the response body as a String. A null body does nothing, so
                    // the status stays at running.
                    case 5: {
                        if (data != null) {
                            try {
                                JSONObject root = new JSONObject((String) data);
                                // command and Data are required and throw when absent, which lands
                                // in the catch. bookCatalog is optional and is only tagged when
                                // present.
                                JSONObject cmdJs = root.getJSONObject("command");
                                JSONObject dataJs = cmdJs.getJSONObject("Data");
                                JSONObject objJsOnline = dataJs.optJSONObject("bookCatalog");
                                if (objJsOnline != null) {
                                    objJsOnline.put("isCloudSync", true);
                                    objJsOnline.put("curCoverPath", mHolder.localPath);
                                    objJsOnline.put("cloudBookPathTmp", mHolder.uuid);
                                }
                                // The command is tagged as well, so the handler gets the cloud
                                // flag and the uuid even when there is no bookCatalog.
                                cmdJs.put("isCloudSync", true);
                                cmdJs.put(CLOUD_BOOK_PATH_TMP, mHolder.uuid);
                                WebActionDispatcher.webHandler.handleDownloadWithCloudOption(cmdJs, false, false, true);
                            } catch (Exception e) {
                                // Any parse failure or exception from the dispatcher offers to
                                // remove the book. Removal happens only when the chosen button
                                // reports 11: it deletes the row by uuid and sends message 124.
                                // onError runs at once, without waiting for the dialog.
                                LOG.e(e);
                                APP.showDialog(APP.getString(R.string.remove_book),
                                        APP.getString(R.string.bookshelf_sync_unfound_book),
                                        R.array.alert_btn_d, new IDefaultFooterListener() {
                                            {
                                                if (Boolean.FALSE) {
                                                    System.out.println(Predicate.class);
                                                }
                                            }

                                            @Override
                                            public void onEvent(int which, Object msg) {
                                                if (which == 11) {
                                                    DBAdapter.getInstance().deleteBook(mHolder.uuid);
                                                    APP.sendEmptyMessage(124);
                                                }
                                            }
                                        }, null);
                                onError();
                            }
                        }
                    }
                    break;
                    // Event 0 shows a network error toast and fails the task; all other events are
                    // ignored.
                    case 0: {
                        APP.showToast(APP.getString(R.string.online_net_error_tip));
                        onError();
                    }
                    break;
                }
            }
        });
        mHttpChannel.get2(mDownloadUrl);
    }

    @Override
    public void setDownloadStatus(int status) {
        if (mDownloadInfo != null) {
            mDownloadInfo.downloadStatus = status;
        }
    }

    @Override
    public void reStart() {
        mHttpChannel.get2(mDownloadUrl);
    }

    @Override
    protected void onError() {
        pause();
        APP.sendMessage(124, mDownloadInfo.filePathName);
        APP.sendMessage(120, mDownloadInfo.filePathName);
    }

    @Override
    public void pause() {
        super.pause();
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                DownloadManager.getInstance().startNext();
            }
        });
    }

    @Override
    public void finish() {
        DownloadManager.getInstance().finishTask(mDownloadInfo.filePathName);
        BookItem bookItem = DBAdapter.getInstance().queryBook(mHolder.uuid);
        if (bookItem != null) {
            bookItem.mDownStatus = 0;
            DBAdapter.getInstance().updateBook(bookItem);
        }

        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                DownloadManager.getInstance().startNext();
            }
        });
    }
}
