/*
 * Receives encrypted push broadcasts sent under the package-scoped "nocket_notify" action, decodes
 * them with PushMessage.parse, drops any whose end time is more than five minutes past, and routes
 * the rest by action and body type. Action 1 messages go to PushManager2, to an idea-task dialog
 * on the reading screen, or to adding a book to the shelf for the matching user. Action 2 messages
 * become a PushItem dispatched through PushManager. Shelf additions run as asynchronous HTTP
 * requests, and their outcomes are kept as a JSON list of book id/type pairs in SPHelperTemp under
 * "add_to_shelf_booklist". processSavedBooks replays that list through downloadBook, and
 * sendNocketNotify builds the broadcast that onReceive accepts.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.StringPair;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.thirdplatform.push.PushItem;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.thirdplatform.push.PushManager2;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.IdeaTaskDilaog;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;
import app.voice.cache.VoiceDataLoader;
import app.webbridge.WebActionDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NocketBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = "NocketBroadcastReceiver";
    public static final int MAX_RETRIES = 3;

    public NocketBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The expected action is the package name with "nocket_notify" appended directly, with no
        // separator; sendNocketNotify builds the same string, so both sides must change together.
        if (!(APP.getPackageName() + "nocket_notify").equals(action)) {
            return;
        }
        // The content extra is Base64 text of DES-encrypted JSON; parse returns null for empty,
        // undecodable or incomplete payloads, and those are ignored here.
        PushMessage message = PushMessage.parse(intent.getStringExtra("content"), true);
        if (message == null) {
            return;
        }

        long nowTime = Util.getServerTimeOrPhoneTime();
        // Messages stay usable for five minutes after endTime: with endTime = 1,000,000 ms a
        // message is still handled at 1,299,999 ms and dropped at 1,300,000 ms. startTime is not
        // checked on this path.
        boolean isActive = nowTime < message.endTime + 5 * 60 * 1000L;
        if (!isActive) {
            return;
        }
        // Action 1 routes on body.type: 1 hands the raw data JSON to PushManager2, 2 shows the
        // idea-task dialog, 3 adds a book to the shelf, and any other type is ignored.
        if (message.action == PushMessage.TYPE_ONE) {
            if (message.body.type == 1) {
                PushManager2.getInstance().onReceiveMessage(message.body.data);
            } else if (message.body.type == 2) {
                showIdeaTaskDialog(message.body.data);
            } else if (message.body.type == 3) {
                // A book push is acted on only when its user_name is non-empty and equals the
                // signed-in account's user name, so a message addressed to another account does
                // nothing.
                if (!TextUtils.isEmpty(message.body.userName) && message.body.userName.equals(Account.getInstance().getUserName())) {
                    downloadBook(message.body.data);
                }
            }
        } else if (message.action == PushMessage.TYPE_TWO) {
            // Action 2 wraps the data and push id in a PushItem; only body types 1 and 2 are
            // dispatched, and the type is passed through unchanged.
            PushItem item = new PushItem();
            item.mPushData = message.body.data;
            item.mPushID = message.body.pushId;
            if (message.body.type == 1) {
                PushManager.getInstance().dispatchPushByType(APP.getAppContext(), item, 1);
            } else if (message.body.type == 2) {
                PushManager.getInstance().dispatchPushByType(APP.getAppContext(), item, 2);
            }
        }

    }

    //显示想法任务的弹窗
    private void showIdeaTaskDialog(String data) {
        // data is the body's data object as JSON text; malformed text raises JSONException, which
        // is logged, and no dialog is shown.
        try {
            JSONObject dataObj = new JSONObject(data);
            // optString returns an empty string for a missing key, so taskId, desc and toastMsg
            // are never null.
            final String taskId = dataObj.optString("itask_id");
            //弹窗展示的文本
            final String desc = dataObj.optString("desc");
            final String toastMsg = dataObj.optString("toast_msg");

            //若当前顶层界面是阅读界面,则弹出弹窗
            if ((APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) && Account.getInstance().isLoggedIn() &&
                    !SPHelperTemp.getInstance().getBoolean("key_idea_task_never_tip", false)) {
                new IdeaTaskDilaog(APP.getCurrActivity(), desc, new IdeaTaskDilaog.IObtainListener() {
                    @Override
                    public void onObtain() {
                        //领取
                        HttpChannel hc = new HttpChannel();
                        hc.setListener(new HttpEventListener() {
                            @Override
                            public void onHttpEvent(HttpRequestTask task, int event, Object data) {
                                // Event 0 is a request failure and event 5 carries the response
                                // body as a String; other events are ignored.
                                switch (event) {
                                    case 0: // 请求失败
                                        APP.showToast(R.string.toast_idea_task_obtain_fail);
                                        break;
                                    case 5: // 数据返回
                                        final String result = (String) data;
                                        try {
                                            JSONObject resultObj = new JSONObject(result);
                                            // A missing code counts as -1, so only an explicit
                                            // code 0 shows the push's own toast_msg; any other
                                            // code shows the server's msg text.
                                            int code = resultObj.optInt("code", -1);
                                            if (code == 0) {
                                                APP.showToast(toastMsg);
                                            } else {
                                                APP.showToast(resultObj.optString("msg"));
                                            }
                                        } catch (JSONException e) {
                                            LOG.e(e);
                                        }
                                        break;
                                }
                            }
                        });
                        hc.get2(URL.appendURLParam(String.format(URL.URL_TASK_REWARDED, taskId)));
                    }
                }).show();

                // Records an exposure event for the dialog window on the reading page; it is
                // logged right after show(), whether or not the user claims the task.
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("page_type", "reading");
                map.put("page_name", "");
                map.put("cli_res_type", "expose");
                map.put("block_type", "window");
                map.put("block_name", "想法任务弹窗");
                map.put("block_id", "");
                map.put("block_pos", "");
                BEvent.showEvent(map, true, null);
            }

        } catch (JSONException e) {
            LOG.e(e);
        }
    }


    /**
     * bookInfo is a JSON object with book_id and book_type. "listen_book" takes the audio path,
     * stored as shelf type 26, and any other type takes the regular download path. A book already
     * on the shelf is only moved to the front, with no request. Otherwise the request runs
     * asynchronously and its result goes to recordShelfBook, so a failed addition stays in the
     * saved list for processSavedBooks.
     */
    public static void downloadBook(String bookInfo) {
        try {
            if (TextUtils.isEmpty(bookInfo)) {
                return;
            }
            JSONObject bookObj = new JSONObject(bookInfo);
            final String bookId = bookObj.optString("book_id");
            final String bookType = bookObj.optString("book_type");
            // An empty or missing book_id ends the call before any lookup, because the id is
            // parsed as an integer below.
            if (TextUtils.isEmpty(bookId)) return;

            HttpChannel hc = new HttpChannel();

            if ("listen_book".equals(bookType)) {
                // Audio books are looked up under type 26; an existing entry is pushed to the
                // first shelf position and the method returns without a network call.
                if (DBAdapter.getInstance().queryBookIDIsExist(Integer.valueOf(bookId), 26)) {
                    DBAdapter.getInstance().pushBookToFirstOrder(DBAdapter.getInstance().queryBookID(Integer.valueOf(bookId), 26).mID);
                    return;
                }
            } else {
                if (DBAdapter.getInstance().queryBookIDIsExist(Integer.valueOf(bookId))) {
                    DBAdapter.getInstance().pushBookToFirstOrder(DBAdapter.getInstance().queryBookID(Integer.valueOf(bookId)).mID);
                    return;
                }
            }


            if ("listen_book".equals(bookType)) {
                Map<String, String> params = new HashMap<String, String>();
                // The account user name goes in under an empty key next to bookId, and the map is
                // signed by BaseAccountLogin.signParams before being turned into the query string.
                params.put("", Account.getInstance().getUserName());
                params.put("bookId", bookId);
                BaseAccountLogin.signParams(params);
                hc.setListener(new HttpEventListener() {
                    @Override
                    public void onHttpEvent(HttpRequestTask task, int event, Object data) {
                        switch (event) {
                            case 0: // 请求失败
                                // A failure is recorded as unsuccessful, so the pair is added to
                                // the saved list, or stays there, for a later retry.
                                recordShelfBook(bookId, bookType, false, " EVENT_ON_ERROR");
                                break;
                            case 5: // 数据返回
                                try {
                                    if (data != null) {
                                        JSONObject json = new JSONObject((String) data);
                                        // A missing code throws into the catch below and records a
                                        // failure; a non-zero code records nothing.
                                        if (json.getInt("code") == 0) {
                                            JSONArray albumArr = json.getJSONArray("body");
                                            int len = albumArr == null ? 0 : albumArr.length();
                                            for (int i = 0; i < len; i++) {
                                                // The scan stops at the first null element; each
                                                // element is re-parsed from its string form.
                                                if (albumArr.get(i) == null) {
                                                    break;
                                                }
                                                JSONObject albumInfo = new JSONObject(albumArr.get(i).toString());
                                                // Only the album whose bookId matches the requested
                                                // id is added. Its type is fixed at 26, so the
                                                // switch always takes the VoiceDataLoader branch,
                                                // and the pair is then cleared from the saved list.
                                                if (bookId.equals(albumInfo.optString("bookId"))) {
                                                    HashMap<String, String> properties = new HashMap<>();
                                                    properties.put("type", String.valueOf(26));
                                                    properties.put("albumId", bookId);
                                                    properties.put("albumName", albumInfo.optString("bookName"));
                                                    properties.put("author", albumInfo.optString("author"));
                                                    properties.put("player", albumInfo.optString("player"));
                                                    switch (Integer.parseInt(properties.get("type"))) {
                                                        case 26:
                                                        case 27:
                                                            VoiceDataLoader.addBookToShelf(Integer.parseInt(properties.get("type")), properties);
                                                            break;
                                                    }

                                                    recordShelfBook(bookId, bookType, true, "BOOKTYPE_ALBUM BOOKTYPE_VOICE");
                                                }
                                            }
                                        }
                                    } else {
                                        recordShelfBook(bookId, bookType, false, "data isEmpty");
                                    }
                                } catch (Exception e) {
                                    LOG.e(e);
                                    recordShelfBook(bookId, bookType, false, e.toString());
                                }
                                break;
                        }
                    }
                });
                // The audio lookup adds bookType=26 after the signed parameter string and
                // appendURLParam.
                hc.get2(URL.appendURLParam(URL.URL_GET_BOOK_INFO + Util.getUrledParamStr(params, "")) + "&bookType=26");
            } else {
                hc.setListener(new HttpEventListener() {

                    @Override
                    public void onHttpEvent(HttpRequestTask task, int event, Object data) {
                        switch (event) {
                            case 0: // 请求失败
                                recordShelfBook(bookId, bookType, false, " EVENT_ON_ERROR");
                                break;
                            case 5: // 数据返回
                                if (data != null) {
                                    try {
                                        JSONObject json = new JSONObject((String) data);
                                        // getJSONObject throws when command is missing, which
                                        // records a failure. Otherwise the command is marked
                                        // jsonClientAddToBookshelfOnly and passed to the web
                                        // download handler. Success is recorded once the handler
                                        // returns without throwing. A null body on event 5 records
                                        // nothing in this branch.
                                        JSONObject object = json.getJSONObject("command");
                                        if (object != null) {
                                            object.put("jsonClientAddToBookshelfOnly", true);
                                        }
                                        WebActionDispatcher.webHandler.handleDownloadWithCloudOption(object, false, false, false);
                                        recordShelfBook(bookId, bookType, true, "download2");
                                    } catch (Exception e) {
                                        LOG.e(e);
                                        recordShelfBook(bookId, bookType, false, e.toString());
                                    }
                                }
                                break;
                        }
                    }
                });
                // Regular books use the bookshelf download URL with the id appended directly.
                hc.get2(URL.appendURLParam(URL.URL_BOOKSHELF_DOWNLOAD_BOOK + bookId));
            }
        } catch (JSONException e) {
            LOG.e(e);
        }
    }


    /**
     * Keeps a JSON array of {first: bookId, second: bookType} pairs in SPHelperTemp. Success
     * removes the matching pair. Failure appends the pair only when an equal pair is absent, so
     * repeated failures keep a single entry. An empty id or type does nothing. If the stored text
     * cannot be parsed as a JSON array, the key is overwritten with an empty string.
     */
    private static void recordShelfBook(String bookId, String bookType, boolean success, String msg) {
        if (TextUtils.isEmpty(bookId) || TextUtils.isEmpty(bookType)) {
            return;
        }
        final String key = "add_to_shelf_booklist";
        String localData = SPHelperTemp.getInstance().getString(key, "[]");
        try {
            JSONArray jsonArray = new JSONArray(localData);

            if (success) {
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element is parsed with fastjson into a StringPair; first holds the
                        // book id and second the book type.
                        StringPair stringPair = JSON.parseObject(jsonArray.get(i).toString(), StringPair.class);
                        if (stringPair != null && bookId.equals(stringPair.first) && bookType.equals(stringPair.second)) {
                            jsonArray.remove(i);
                        }
                    }
                }
            } else {
                boolean needSave = false;
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        StringPair stringPair = JSON.parseObject(jsonArray.get(i).toString(), StringPair.class);
                        if (stringPair != null && bookId.equals(stringPair.first) && bookType.equals(stringPair.second)) {
                            // Set when the pair is already listed; the append below runs only
                            // while it stays false.
                            needSave = true;
                        }
                    }
                }
                if (!needSave) {
                    StringPair stringPair = new StringPair();
                    stringPair.first = bookId;
                    stringPair.second = bookType;
                    jsonArray.put((com.alibaba.fastjson.JSONObject) JSON.toJSON(stringPair));
                }
            }
            // The array is written back on both paths, even when nothing changed.
            SPHelperTemp.getInstance().setString(key, jsonArray.toString());
        } catch (JSONException e) {
            LOG.e(e);
            SPHelperTemp.getInstance().setString(key, "");
        }
    }


    /**
     * Retries each saved pair by rebuilding a book_id/book_type JSON string and calling
     * downloadBook. The list is not cleared here; each later success removes its own pair through
     * recordShelfBook. A pair whose book is already on the shelf is only reordered, and it stays
     * in the list.
     */
    public static void processSavedBooks() {
        final String key = "add_to_shelf_booklist";
        String localData = SPHelperTemp.getInstance().getString(key, "[]");
        try {
            JSONArray jsonArray = new JSONArray(localData);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    StringPair stringPair = JSON.parseObject(jsonArray.get(i).toString(), StringPair.class);
                    if (stringPair != null) {
                        downloadBook(new JSONObject().put("book_id", stringPair.first).put("book_type", stringPair.second).toString());
                    }
                }
            }
        } catch (JSONException e) {
            LOG.e(e);
            SPHelperTemp.getInstance().setString(key, "");
        }
    }


    /**
     * Sends the broadcast that onReceive accepts; content must be the Base64 DES payload that
     * PushMessage.parse reads with decrypt set.
     */
    public static void sendNocketNotify(String content) {
        Intent intent = new Intent(APP.getPackageName() + "nocket_notify");
        intent.putExtra("content", content);
        APP.getAppContext().sendBroadcast(intent);
    }

}
