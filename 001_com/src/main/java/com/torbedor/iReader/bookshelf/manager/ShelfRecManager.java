/*
 * Handles the shelf's recommendation actions: starting a cloud download for a book, opening a
 * synced book or offering to remove it, and fetching pages of recommended books.
 * loadRecommendBooks signs its query and sends it through PluginRely. It reports through the
 * ShelfRecListener set with setListener, reading that field when the response arrives. Every
 * result is posted to the application handler before the listener is called, so listener calls run
 * on that handler's thread. A response that arrives while no listener is set is dropped.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.rec.bean.ShelfRecBookData;
import com.torbedor.iReader.core.download.CloudDownload;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.handwrite.NotePageBitmapUtils;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ds.BookSyncManager;

public class ShelfRecManager {

    /**
     * Read only when a response arrives, so a listener set after the request was sent still
     * receives its result.
     */
    private ShelfRecListener listener;

    public ShelfRecManager() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Adds the task before starting it, and starts it by getUniqueKey(), which assigns a random
     * key if the item had none.
     */
    public void downloadBook(BookItem2 item) {
        CloudDownload cloudDownload = new CloudDownload(item);
        DownloadManager.getInstance().addTask(cloudDownload);
        DownloadManager.getInstance().startTask(item.getUniqueKey());
    }

    public void openBook(BookItem2 item) {
        final String syncBookId = BookSyncManager.getInstance().getBookPath(item);
        // A null or empty path means the book file was not found, so instead of opening it the
        // user is offered to remove the entry.
        if (!TextUtils.isEmpty(syncBookId)) {
            BookSyncManager.getInstance().openBook(syncBookId);
        } else {
            APP.showDialog(APP.getString(R.string.remove_book), APP.getString(R.string.bookshelf_sync_unfound_book), R.array.alert_btn_d, new IDefaultFooterListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onEvent(int which, Object obj) {
                    // Only event code 11 removes the book; every other code leaves the notebook
                    // and database row untouched.
                    if (which == 11) {
                        // Both deletions are keyed on item.uuid. The notebook pages go
                        // asynchronously, and the database row is removed right after on this
                        // thread.
                        NotePageBitmapUtils.deleteNotebookAsync(item.uuid);
                        DBAdapter.getInstance().deleteBook(item.uuid);
                        APP.sendEmptyMessage(920024);
                    }
                }
            }, null);
        }
    }

    /**
     * 获取推荐书籍
     * @param page 书籍页码
     */
    public void loadRecommendBooks(int page) {
        // The query carries the user name, p2 and the page number as a string, so page 3 is sent
        // as "3".
        String id = Account.getInstance().getUserName();
        Map map = new HashMap<>();
        map.put("usr", id);
        map.put("p2", Device.getP2());
        map.put("page", "" + page);
        // Signs all three parameters. p2 is removed only after signing, so it counts in the
        // signature but never appears in the query string.
        BaseAccountLogin.signParams(map);
        map.remove("p2");
        String urledParamStr = Util.getUrledParamStr(map);

        String url = URL.URL_FREE_SHELF_REC_BOOK + "?" + urledParamStr;
        PluginRely.IPluginHttpListener pluginHttpListener = new PluginRely.IPluginHttpListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public <T> void onHttpEvent(int tag, Object msg, Object... objects) {
                // Tag 0 reports failure and tag 5 carries the response text; any other tag is
                // ignored, so the listener hears nothing for it.
                switch (tag) {
                    case 0:
                        if (listener != null) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                {
                                    if (Boolean.FALSE) {
                                        System.out.println(Predicate.class);
                                    }
                                }

                                @Override
                                public void run() {
                                    listener.onLoadFailed();
                                }
                            });
                        }
                        break;
                    case 5:
                        try {
                            final JSONObject json = new JSONObject(String.valueOf(msg));
                            // getInt throws when "code" is missing or not a number, which sends
                            // the flow to the catch below and reports a failure.
                            final int code = json.getInt("code");
                            if (listener != null)
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    {
                                        if (Boolean.FALSE) {
                                            System.out.println(Predicate.class);
                                        }
                                    }

                                    @Override
                                    public void run() {
                                        // A code of 0 counts as success; any other code reports a
                                        // failure without reading the body.
                                        if (code == 0) {
                                            JSONArray body = json.optJSONArray("body");
                                            // optJSONArray returns null when "body" is missing or
                                            // not an array, and onLoadSuccess then receives null
                                            // rather than an empty list.
                                            if (body == null) {
                                                listener.onLoadSuccess(null);
                                            } else {
                                                // The body array is parsed by fastjson into
                                                // ShelfRecBookData items inside this Runnable, so a
                                                // failure here is outside the catch below.
                                                ArrayList<ShelfRecBookData> arrays = (ArrayList<ShelfRecBookData>) JSON.parseArray(body.toString(), ShelfRecBookData.class);
                                                listener.onLoadSuccess(arrays);
                                            }
                                        } else {
                                            listener.onLoadFailed();
                                        }
                                    }
                                });
                        } catch (Exception e) {
                            LOG.e(e.getMessage());
                            if (listener != null)
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    {
                                        if (Boolean.FALSE) {
                                            System.out.println(Predicate.class);
                                        }
                                    }

                                    @Override
                                    public void run() {
                                        listener.onLoadFailed();
                                    }
                                });
                        }
                        break;
                }
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), pluginHttpListener, null);
    }

    public void setListener(ShelfRecListener listener) {
        this.listener = listener;
    }

    /**
     * Implementers must accept a null list in onLoadSuccess, which arrives when a successful
     * response has no body array.
     */
    public interface ShelfRecListener {
        void onRetry();

        void onLoadFailed();

        void onLoadSuccess(ArrayList<ShelfRecBookData> arrays);
    }
}
