/*
 * Turns JSON action messages from in-app web pages into native behavior, such as opening screens,
 * dialing, changing account, book-list and free-mode state, and it also sends results back to a
 * WebView by loading "javascript:" URLs. handleJsAction is the central switch, keyed on the
 * "Enable" field and compared without regard to case. Each branch reads its own fields with opt*
 * getters, so a missing key gives a default value instead of an exception. Download state travels
 * the other way: two broadcast builders turn numeric states into broadcast actions, and
 * dispatchDownloadCallback sends a received bundle to one of the shared static handlers based on
 * its "DownloadType". Several branches post work to the application handler, and the FreeMode
 * branch schedules a timed chain of steps.
 */
package app.webbridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.webkit.WebView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.Entrance.CloudNavigator;
import com.torbedor.iReader.Entrance.CommentNavigator;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.NotificationSwitchHelper;
import com.torbedor.iReader.bookshelf.ui.ShelfIntentHandler;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.free.FreeInfo;
import com.torbedor.iReader.free.FreeRequester;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannel;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannelMore;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListCreater;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.online.ui.booklist.BookListActionListener;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;
import com.torbedor.iReader.uploadicon.UploadIconHelper;
import com.torbedor.iReader.ui.fragment.MessageFragment;
import com.torbedor.iReader.ui.fragment.SwitchFreeModeAnimFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import org.json.JSONException;

/**
 * Holds only static members, so every caller shares the handler instances and the click timestamp
 * below.
 */
public class WebActionDispatcher {
    /**
     * The one shared instance; dispatchDownloadCallback forwards every bundle whose DownloadType
     * is not 1 to it, together with the page's JS function name.
     */
    public static final BookStatusNotifier webHandler = new BookStatusNotifier();
    public static final FeeOrderManager shelfHandler = new FeeOrderManager();
    /**
     * The one shared instance; dispatchDownloadCallback asks it to resend APK status when a
     * bundle's DownloadType is 1 and the WebView has registered an APK method.
     */
    public static final ApkDownloadJsBridge downloadHandler = new ApkDownloadJsBridge();
    public static final AccountWebBridge sessionHandler = new AccountWebBridge();
    public static final long defaultDelay = 500;
    protected static long lastClickTime;

    /**
     * Calls a global function that the page itself must define; there is no argument and no return
     * path, and it does nothing visible if the page lacks the function.
     */
    public static final void notifyClientUnClock(WebView webview) {
        webview.loadUrl("javascript:clientUnClock()");
    }

    /**
     * Appends the device MAC address as the single macAddress query parameter of the fixed report
     * URL.
     */
    public static final String buildApkReportUrl(String shelfOrder) {
        return URL.URL_APKREPORT_DOWNLOAD_INFO + "?macAddress="
                + DeviceInfor.getLocalMacAddress();
    }

    private static void handleLegacyAction(Activity activity, WebView webView, String callback) {
    }

    public static final void handleEmptyJsonAction(org.json.JSONObject action) {
    }

    /**
     * Maps a numeric status to a global broadcast action that carries the book id. For example,
     * status 1 with percent 42.5 sends the Change action with bookid and percent 42.5. Only Change
     * carries a percent, and any status outside -2..4 keeps the default Cancel action.
     */
    public static final void sendDownloadStatusBroadcast(int bookid, int status, float percent) {
        Bundle extra = new Bundle();
        extra.putInt("bookid", bookid);
        // This default covers status codes that no case handles, so an unknown code is reported as
        // a cancel and never dropped.
        String act = "com.torbedor.iReader.download.Cancel";
        switch (status) {
            case -2:
                act = "com.torbedor.iReader.download.Start";
                break;
            case -1:
                act = "com.torbedor.iReader.download.Error";
                break;
            case 0:
                act = "com.torbedor.iReader.download.Cancel";
                break;
            case 1:
                act = "com.torbedor.iReader.download.Change";
                extra.putFloat("percent", percent);
                break;
            case 2:
                act = "com.torbedor.iReader.download.Pause";
                break;
            case 3:
                act = "com.torbedor.iReader.download.Wait";
                break;
            case 4:
                act = "com.torbedor.iReader.download.Finish";
                break;
        }
        Intent intent = new Intent();
        intent.setAction(act);
        intent.putExtras(extra);
        // Uses Context.sendBroadcast, so receivers registered anywhere can get it, unlike the
        // LocalBroadcastManager used for FreeAd later in this class.
        APP.getAppContext().sendBroadcast(intent);
    }

    /**
     * Reports progress only for type-6 downloads that carry extension info, and returns silently
     * for any other input or when no app context exists. The bundle is tagged DownloadType 1,
     * which dispatchDownloadCallback later uses to pick the APK status path over the web status
     * path.
     */
    public static final void sendDownloadProgressBroadcast(FileDownloadInfor param, int status) {
        if(param == null || param.mFileInforExt == null || param.mType != 6) {
            return;
        }

        if(APP.getAppContext() == null) {
            return;
        }
        Bundle extra = new Bundle();
        extra.putInt("DownloadType", 1);
        extra.putString("FileName", param.mFileName);
        // Error is the fallback for every outer status except 3, 4 and 5, and also for an inner
        // downloadStatus that no case matches.
        String act = "com.torbedor.iReader.download.Error";
        switch(status) {
            // Status 3 is live progress; mPercentage is narrowed to float, so a value of 37.25
            // arrives as percent 37.25f.
            case 3:
                act = "com.torbedor.iReader.download.Change";
                extra.putFloat("percent", (float) param.mDownload_INFO.mPercentage);
                break;
            case 4:
                // Status 4 uses the download's own stored state instead of the outer code, so the
                // same outer value can become Cancel, Change, Pause, Wait or Finish.
                switch (param.mDownload_INFO.downloadStatus) {
                    case 0:
                        act = "com.torbedor.iReader.download.Cancel";
                        break;
                    case 1:
                        act = "com.torbedor.iReader.download.Change";
                        extra.putFloat("percent", (float) param.mDownload_INFO.mPercentage);
                        break;
                    case 2:
                        act = "com.torbedor.iReader.download.Pause";
                        break;
                    case 3:
                        act = "com.torbedor.iReader.download.Wait";
                        break;
                    case 4:
                        act = "com.torbedor.iReader.download.Finish";
                        break;
                }

                break;
            // Status 5 also reports a cancel, but adds the APK package name so receivers can tell
            // which app entry it concerns.
            case 5:
                act = "com.torbedor.iReader.download.Cancel";
                extra.putString("PackageName", param.mFileInforExt.getApkPackageName());
                break;
        }
        Intent intent = new Intent();
        intent.setAction(act);
        intent.putExtras(extra);
        APP.getAppContext().sendBroadcast(intent);
    }

    /**
     * Builds a one-argument call with the argument in single quotes. For example, callback
     * "onDone" and arg "ok" give javascript:onDone('ok'). An empty or null callback means the page
     * asked for no reply.
     */
    public static final void invokeJsCallback(WebView webview, String callback, String arg) {
        if(StringUtil.isEmptyNull(callback)) {
            return;
        }

        String adds = "javascript:" + callback + "('" + arg + "')";
        webview.loadUrl(adds);
    }

    /**
     * Same as the one-argument form but with two quoted arguments, and the final URL is logged
     * before it loads.
     */
    public static final void invokeJsCallbackWithTwoArgs(WebView webview, String callback, String arg0, String arg1) {
        if(StringUtil.isEmptyNull(callback)) {
            return;
        }

        String adds = "javascript:" + callback + "('" + arg0 + "','" + arg1 + "')";
        LOG.I("LOG", "onJSCallBackServer:" + adds);
        webview.loadUrl(adds);
    }

    /**
     * The first argument is written without quotes, so it arrives in JS as a number. For example,
     * 3 and "x" give cb(3,'x').
     */
    public static final void invokeJsCallbackWithIntArg(WebView webview, String callback, int arg0, String arg1) {
        if(StringUtil.isEmptyNull(callback)) {
            return;
        }

        String adds = "javascript:" + callback + "(" + arg0 + "," + "'" + arg1 + "')";
        webview.loadUrl(adds);
    }
    /**
     * Passes the url through URL.appendURLParam before it goes into the "url" extra, and starts
     * the activity for a result on the UI thread; a null activity means nothing happens.
     */
    public static final void startWebActivityForResult(final Activity activity, final String url,
                                                    final Class classs, final int request) {
        if(activity == null) {
            return;
        }
        // The runnable captures its final parameters, so it can be built on any thread and run
        // later by runOnUiThread.
        final Runnable run = new Runnable() {
            public void run () {
                final Intent intent = new Intent();
                intent.setClass(activity, classs);
                intent.putExtra("url", URL.appendURLParam(url));
                activity.startActivityForResult(intent, request);
            }
        };

        activity.runOnUiThread(run);
    }

    /**
     * Does nothing for a null action. The type comes from "Enable" and defaults to "", so an
     * absent field and an unmatched value both fall through every branch without effect.
     */
    public static final void handleJsAction(final Activity activity, final AbsDownloadWebView webView,
                                             org.json.JSONObject action) {
        if(action == null) {
            return;
        }
        String type = action.optString("Enable", "");
        if(type.equalsIgnoreCase("exp")) {
        }
        else if(type.equalsIgnoreCase("app")) {
            // If the named app is installed, it is launched; otherwise, only when install equals
            // "1", the given Url opens in the browser. Any exception in this branch is swallowed.
            try {
                String packageName = action.optString("packageName", "");
                String install = action.optString("install", "");
                if(TextUtils.isEmpty(packageName)) {
                    return;
                }
                if(ApkInstaller.isAppInstalled(APP.getAppContext(), packageName)) {
                    ApkInstaller.startApp(APP.getAppContext(), packageName);
                }
                else {
                    if(install.equalsIgnoreCase("1")) {
                        String downloadUrl = action.optString("Url", "");
                        if(TextUtils.isEmpty(downloadUrl)) {
                            return;
                        }
                        APP.openURLByBrowser(downloadUrl);
                    }
                }
            } catch(Exception e) {
                // ignored
            }
        }
        else if(type.equalsIgnoreCase("timeout")) {
            try {
                // Only a CustomWebView can reach its WebFragment, so a timeout from any other web
                // view type is ignored.
                if (webView instanceof CustomWebView) {
                    WebFragment callback = ((CustomWebView)webView).getFragment();
                    if(callback != null) {
                        callback.onTimeout(true);
                    }
                }
            } catch(Exception e) {
                LOG.e(e);
            }
        }
        else if(type.equalsIgnoreCase("telephone")) {
            try {
                // getJSONObject throws when telephoneData is missing, and the catch below turns
                // that into the same toast shown when no dialer exists.
                org.json.JSONObject data = action.getJSONObject("telephoneData");
                final String mobilePhoneNum = data.optString("phone");
                IDefaultFooterListener listener = new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int messageID, Object msg) {
                        // Only message id 11 from the dialog leads to dialing; any other button
                        // event closes the dialog with no action.
                        if (messageID == 11) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + mobilePhoneNum));
                            // resolveActivity returns null when no app can handle ACTION_DIAL, so
                            // the toast replaces a call that would otherwise throw
                            // ActivityNotFoundException.
                            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                activity.startActivity(intent);
                                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                            } else {
                                APP.showToast(R.string.telphone_null);
                            }
                        }
                    }
                };
                APP.showDialog(APP.getString(R.string.movie_telphone), APP.getString(R.string.do_telephone), R.array.tel_alert_btn, listener, null);
            } catch(Exception e) {
                APP.showToast(R.string.telphone_null);
            }
        }
        else if(type.equalsIgnoreCase("apkUpdate")) {
            // The update check runs only when ShowUpdateWindow is false or absent; a true value
            // skips it here.
            boolean isPendingShowUpdateWindow = action.optBoolean("ShowUpdateWindow", false);
            if(!isPendingShowUpdateWindow){
                SoftUpdateManager.checkUpdate();
            }
        }
        else if(type.equalsIgnoreCase("soft")) {
            String url = URL.URL_MARKET;
            OnlineNavigator.startWebPage(activity, url, true);
        }
        else if(type.equalsIgnoreCase("plugin")) {
            Plugin.startPlugin(activity, null);
        }
        else if(type.equalsIgnoreCase("lbs")) {
        }
        else if(type.equalsIgnoreCase("barcode")) {
            ShelfIntentHandler.startCaptureActivity(activity);
        }
        else if(type.equalsIgnoreCase("download")) {
            Plugin.startDownload(activity, null);
        }
        else if(type.equalsIgnoreCase("MessageCenter")) {
            // The cover fragment manager exists only on ActivityBase, so the message center cannot
            // open from any other activity type.
            if (!(activity instanceof ActivityBase))
                return;
            MessageFragment fragment = new MessageFragment();
            ActivityBase activityBase = (ActivityBase) activity;
            activityBase.getCoverFragmentManager().startFragment(fragment);
        }
        else if(type.equalsIgnoreCase("User")) {
            String act = action.optString("Action");
            if (StringUtil.isEmpty(act)) {
                return;
            }
            // Logout happens even with a null activity; only the finish step needs one.
            if (act.equalsIgnoreCase("logout")) {
                Account.getInstance().logout();
                if (activity == null) {
                    return;
                }
                activity.finish();
            } else if (act.equalsIgnoreCase("StatusChanges")) {
                SlideManager.getInstance().refreshAccount();
            }
        }
        else if(type.equalsIgnoreCase("Experience")) {
        }
        else if(type.equalsIgnoreCase("cloudshelf")) {
            CloudNavigator.openCloudFragment(activity);
        }
        else if(type.equalsIgnoreCase("cloudnote")) {
            CloudNavigator.openCloudNoteList(activity);
        }
        else if(type.equalsIgnoreCase("upfile")) {
            String uploadUrl = action.optString("uploadUrl");
            UploadIconHelper.setUploadUrl(activity, uploadUrl);
        }
        else if(type.equalsIgnoreCase("booklist")) {
            // Any exception in the book-list actions is swallowed, including a missing or
            // non-numeric bid in Add2BookList and a null activity.
            try {
                String booklistAction = action.optString("Action", "");
                if(TextUtils.isEmpty(booklistAction)) {
                    return;
                }
                if("BookListChannel".equals(booklistAction)) {
                    activity.startActivity(new Intent(activity, ActivityBookListChannel.class));
                    Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                }else if("BookListSearch".equals(booklistAction)) {
                    Intent intent = new Intent(activity, ActivityBookListChannel.class);
                    intent.putExtra("entry_type", 2);
                    activity.startActivity(intent);
                    Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                }
                else if("BookListSearchFruit".equals(booklistAction)) {
                    // A missing Data object does nothing; a Data object with an empty or absent
                    // bookListTag shows the network-error toast instead of opening an empty
                    // channel.
                    org.json.JSONObject dataObject = action.optJSONObject("Data");
                    if(dataObject != null) {
                        String tag = dataObject.optString("bookListTag");
                        if(TextUtils.isEmpty(tag)) {
                            APP.showToast(APP.getResources().getString(R.string.tip_online_internet_error));
                        }else{
                            Intent intent = new Intent(activity, ActivityBookListChannelMore.class);
                            intent.putExtra("booklist_tag_str", tag);
                            intent.putExtra("booklist_type", 2);
                            activity.startActivity(intent);
                            Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                        }
                    }
                }
                else if("MyBookList".equals(booklistAction)) {
                    //爱看书单
                    activity.startActivityForResult(new Intent(activity, ActivityMyBookList.class), 0x9000);
                    // Request code 0x9000 above lets the calling activity pick this result out in
                    // onActivityResult.
                    Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                }
                else if("CreateBookList".equals(booklistAction)) {
                    Intent intent = new Intent(activity, ActivityBookListCreater.class);
                    intent.putExtra("CreateType", 0);
                    activity.startActivity(intent);
                    Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                }
                else if("BookListDetail".equals(booklistAction)) {
                    org.json.JSONObject dataObject = action.optJSONObject("Data");
                    if(dataObject!= null){
                        String bookListId = dataObject.optString("bookListId");
                        // optString returns "" for a missing key, so this one check covers both an
                        // absent and an empty bookListId.
                        if("".equals(bookListId)) {
                            APP.showToast(APP.getResources().getString(R.string.tip_online_internet_error));
                        }else{
                            BookListNavigator.startOnline(activity, bookListId);
                        }
                    }
                }
                else if("Add2BookList".equals(booklistAction)) {
                    org.json.JSONObject dataObject = action.optJSONObject("Data");
                    if(dataObject!= null){
                        // getInt throws when bid is missing or not numeric, and the outer catch
                        // ends the action silently. A bid of zero or below is taken as a local
                        // book and refused with a toast.
                        int id = dataObject.getInt("bid");
                        final String callBack = dataObject.optString("CallBack", "");
                        if(id <= 0 ) {
                            APP.showToast(R.string.book_list__general__local_book_can_not_add_to_book_list);
                        }else {
                            // The dialog takes an array of id strings, so the single book becomes
                            // a one-element array.
                            String[] sIds = new String[1];
                            sIds[0] = String.valueOf(id);
                            ArrayMap<String, String> map = new ArrayMap<String, String>();
                            map.put("page", "3");
                            BEvent.event("bklistPlus_click", map);
                            // On success the page callback receives an unquoted JSON object. For
                            // example, CallBack "added" with id 7 loads
                            // javascript:added({"id":7}). An empty CallBack means no script is
                            // loaded, and an error gives the page no reply.
                            APP.showAdd2BookListDialog(sIds, new BookListActionListener() {
                                @Override
                                public void onSuccess(int id) {
                                    if(!callBack.isEmpty()) {
                                        org.json.JSONObject jsonObject = new org.json.JSONObject();
                                        try {
                                            jsonObject.put("id", id);
                                        } catch (JSONException e) {
                                            LOG.e(e);
                                        }
                                        StringBuilder stringBuilder = new StringBuilder("javascript:");
                                        stringBuilder.append(callBack).append("(").append(jsonObject).append(")");
                                        webView.loadUrl(stringBuilder.toString());
                                    }
                                }
                                @Override
                                public void onError() {

                                }
                            });
                        }
                    }
                }
                else if("BookListCommentDetail".equals(booklistAction)) {
                    org.json.JSONObject dataObject = action.optJSONObject("Data");
                    if(dataObject != null) {
                        String bookListId = dataObject.optString("bookListId");
                        String commentId = dataObject.optString("commentId");
                        String bookListName = dataObject.optString("bookListName");
                        // isShowTitle is passed as raw text with a default of "true", while canAdd
                        // becomes "yes" for any spelling of true or when absent, and "no" for
                        // every other value.
                        String isShowTitle = dataObject.optString("isShowTitle", "true");
                        String canAdd = "true".equalsIgnoreCase(dataObject.optString("canAdd", "true")) ? "yes" : "no";
                        CommentNavigator.startCommentDetail(activity, bookListId, commentId, bookListName, isShowTitle, canAdd);
                    }

                }
            } catch (Exception e) {
                // ignored
            }

        }
        else if(type.equalsIgnoreCase("search")) {
            try {
                String act = action.optString("Action");
                if (StringUtil.isEmpty(act)) {
                    return;
                }

                if (act.equalsIgnoreCase("result")) {
                    // The Data field goes to the search plugin unparsed, as a string under "data"
                    // beside the fixed action "searchResult".
                    String temp = action.optString("Data");
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "searchResult");
                    bundle.putString("data", temp);
                    //TO use plugin launch web search result
                    PluginFactory.launchSearchPlugin(activity, bundle, 4);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        else if (type.equalsIgnoreCase("pageIdentify")) {
            String act = action.optString("Action");
            if (StringUtil.isEmpty(act)) {
                return;
            }
            // Only the helpcenter action is handled, and only when an activity exists; it is
            // posted to the application handler instead of running inline.
            if (act.equalsIgnoreCase("helpcenter") && activity != null) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // 帮助中心
                        try {
                            if (webView != null && webView instanceof CustomWebView) {
                                WebFragment callback = ((CustomWebView)webView).getFragment();
                                // A null fragment here throws, and the Throwable catch logs it
                                // instead of crashing the handler thread.
                                callback.openHelpCenter();
                            }
                        }catch (Throwable e){
                            if (e != null)
                            LOG.e(e);
                        }
                    }
                });
            }
         }else if (type.equalsIgnoreCase("Sign")) {
            boolean signed = action.optBoolean("Signed", false);
            if (signed) {
                // Only a true Signed flag triggers a refresh; a false or absent flag leaves sign
                // state untouched.
                SignController.getInstance().refreshSignIfNeeded();
            }
        }
        else if(type.equalsIgnoreCase("Movie")) {
            try {
                // With MovieData present, the current activity finishes and returns RESULT_OK to
                // its caller. The three ids go back as extras only when all are positive, and mpid
                // is returned under the key "scheduleid".
                org.json.JSONObject movieData = action.optJSONObject("MovieData");
                if (movieData != null) {
                    Long cinemaid =  movieData.optLong("cinemaid");
                    Long roomid = movieData.optLong("roomid");
                    Long mpid =  movieData.optLong("mpid");
                    if (cinemaid > 0 && roomid > 0 &&mpid > 0 ) {
                        Intent i = new Intent();
                        i.putExtra("cinemaid", cinemaid);
                        i.putExtra("roomid", roomid);
                        i.putExtra("scheduleid", mpid);
                        activity.setResult(Activity.RESULT_OK, i);
                    } else {
                        activity.setResult(Activity.RESULT_OK);
                    }
                    activity.finish();
                    Util.overridePendingTransition(activity, R.anim.push_right_in, R.anim.push_right_out);
                } else {
                    // Without MovieData, the raw Data string is parsed as JSON; an absent Data
                    // gives "", which throws, and the throwable catch below logs it.
                    String act = action.optString("Action");
                    String data = action.optString("Data");
                    org.json.JSONObject json = new org.json.JSONObject(data);
                    int cityId = json.optInt("cityId");
                    int movieId = json.optInt("movieId");
                    long cinemaId = json.optLong("cinemaId");
                    int roomId = json.optInt("roomId");
                    String scheduledId = json.optString("scheduledId");

                    // Season maps to page type 2 and SeatSelection to 3; any other action is
                    // passed as -1.
                    int PAGE_TYPE = -1;
                    if (act.equalsIgnoreCase("Season")) {
                        PAGE_TYPE = 2;
                    } else if (act.equalsIgnoreCase("SeatSelection")) {
                        PAGE_TYPE = 3;
                    }

                    // The plugin is loaded before the activity class is looked up by name, and a
                    // failed lookup throws and is only logged.
                    PluginManager.loadDiffPlugin("pluginwebdiff_movie");

                    Class<?> activityClass = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.movie.ui.activity.MovieActivity");
                    Intent i = new Intent();
                    i.putExtra("movie_id", movieId);
                    i.putExtra("page_type", PAGE_TYPE);
                    i.putExtra("city_id", cityId);
                    i.putExtra("cinema_id", cinemaId);
                    i.putExtra("room_id", roomId);
                    i.putExtra("scheduele_id", scheduledId);
                    // The movie screen starts from whichever activity is current, not from the
                    // activity given to this method.
                    i.setClass(APP.getCurrActivity(), activityClass);
                    APP.getCurrActivity().startActivity(i);
                    Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
                }
            } catch (Throwable throwable) {
                LOG.e(throwable);
            }
        }
        else if(type.equalsIgnoreCase("Location")){
            String callback = action.optString("Callback");
            // Hands the page's Callback name to handleLegacyAction, which owns any reply to the
            // page.
            handleLegacyAction(activity, webView,callback);
        }
        else if (type.equalsIgnoreCase("AvatarFrame")){//保存头像加息信息
            // The AvatarFrameData string is stored as it is, with no parsing here; absent data
            // arrives as "".
            String data = action.optString("AvatarFrameData");
            AvatarFrameManager.getInstance().saveFrameInfo(data);
        }
        else if (type.equalsIgnoreCase("getBookShelfIds")){
            // The database read runs as a posted task, and the id string is returned wrapped in
            // single quotes as one JS string argument; a null web view skips the request.
            if (webView != null){
                final String Callback = action.optString("Callback");
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        String shelfIds = DBAdapter.getInstance().getBookShelfIds();
                        webView.loadUrl("javascript:" + Callback + "('" + shelfIds + "')");
                    }
                });
            }
        }
        else if(type.equalsIgnoreCase("cloudNoteDetail")){
            if(activity != null){
			  // Only the unique id from the page is filled in, and the NoteBook is passed to the
			  // note list page as a serializable bundle entry.
			  NoteBook book = new NoteBook();
              book.mUnique = action.optString("Id");
              Bundle bundle = new Bundle();
              bundle.putSerializable("NoteBook", book);
		      // Routing uses the current activity, while the transition animation is applied to
		      // the activity passed in.
		      PageRouter.startPage(APP.getCurrActivity(), PageRouter.pageUrl("BookNoteListFragment"),
	            bundle, 5, false);
		      Util.overridePendingTransition(activity, R.anim.push_left_in,
		      R.anim.push_left_out);
            }
        }
        else if(type.equalsIgnoreCase("Push")){
        	// The prompt is shown only when system notifications are off and no other global
        	// dialog is showing, and it is posted to the application handler.
        	if(!NotificationSwitchHelper.isNotificationEnabled(IreaderApplication.getInstance())){
                if(!GlobalFieldRely.isShowingGlobalDialog){
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            NotificationSwitchHelper.showDialogWithMessage(APP.getCurrActivity(), "开启通知才能接收阅读提醒",true);
                        }
                    });
                }
            }
        } else if (type.equalsIgnoreCase("FreeMode")) {
            // A missing status reads as 0. The ext info is saved before the status is checked, so
            // it is stored even when the status matches neither mode branch.
            int status = action.optInt("status");
            org.json.JSONObject ext = action.optJSONObject("ext");
            if (ext != null) {
                FreeInfo freeInfo = FreeInfo.fromJson(ext);
                FreeControl.getInstance().saveFreeAdInfo(freeInfo);
            }
            // Status 1 runs a timed chain: the switch animation opens at once, after 1000 ms the
            // top cover fragment closes without animation, and 5000 ms after that the mode changes
            // to 1, about 6 s in all. Each step has its own catch, so a failed close still lets
            // the mode change run.
            if(status == 1) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        SwitchFreeModeAnimFragment.open();
                    }
                });
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (activity != null && activity instanceof ActivityBase) {
                                ActivityBase activityBase = (ActivityBase) activity;
                                activityBase.getCoverFragmentManager().getTopFragment().finishWithoutAnimation();
                            }
                        } catch (Throwable e) {
                            LOG.E("log", e.getMessage());
                        }
                        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                               try {
                                   FreeControl.getInstance().changeMode(1);
                               } catch (Throwable e) {
                                   LOG.E("log", e.getMessage());
                               }
                            }
                        }, 5000L);
                    }
                }, 1000L);
            } else if(status == 2) {
                // Status 2 first closes the top cover fragment, but only if it is a WebFragment,
                // and at the same time asks the server to set mode 2.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (activity != null && activity instanceof ActivityBase) {
                                ActivityBase activityBase = (ActivityBase) activity;
                                BaseFragment baseFragment = activityBase.getCoverFragmentManager().getTopFragment();
                                if(baseFragment instanceof WebFragment){
                               		baseFragment.finish();
                                }
                            }
                        } catch (Throwable e) {
                            LOG.E("log", e.getMessage());
                        }
                    }
                });
                // The result is applied 300 ms after success, and only when the returned mode
                // value is 2 or 0. A null info or any other mode is ignored, and a failure shows
                // the server message as a toast.
                FreeControl.getInstance().requestSetFree(2, new FreeRequester.SetFreeCallback() {
                    @Override
                    public void onSuccess(final FreeInfo info) {
                        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                              if (info!=null&&(info.getModeValue() == 2||info.getModeValue() == 0)) {
                                FreeControl.getInstance().changeMode(info);
                              }
                            }
                        }, 300);
                    }
                    @Override
                    public void onFail(String msg) {
                        APP.showToast(msg);
                    }
                });
            }
        }  else if (type.equalsIgnoreCase("FreeAd")) {
            // The ad info is saved first and then announced through a LocalBroadcastManager
            // broadcast, which stays inside the app process; a missing ext does neither.
            org.json.JSONObject ext = action.optJSONObject("ext");
            if (ext != null) {
                FreeInfo freeInfo = FreeInfo.fromFreeAdJson(ext);
                FreeControl.getInstance().saveFreeAdInfo(freeInfo);
                Intent intent = new Intent();
                intent.setAction("com.torbedor.iReader.free.FreeAdBroadCast");
                LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
            }
        } else if (type.equalsIgnoreCase("RefreshFreePrivilege")) {
            // Updates the stored FreeInfo in place with the new VIP type, expiry value and date,
            // then saves it. If nothing is stored yet, the update is dropped instead of creating a
            // new record.
            org.json.JSONObject info = action.optJSONObject("Info");
            if (info != null) {
                int vipType = info.optInt("vipType");
                int vipExpire = info.optInt("vipExpire");
                String expireDate = info.optString("expireDate");
                FreeInfo freeInfo = FreeControl.getInstance().getFreeData();
                if( freeInfo != null) {
                    freeInfo.setVipType(vipType);
                    freeInfo.setVipExpire(vipExpire);
                    freeInfo.setVipExpireDate(expireDate);
                    FreeControl.getInstance().saveFreeAdInfo(freeInfo);
                }
            }
        }
    }

    /**
     * Routes a download bundle back to the page. A missing DownloadType reads as 0 and goes to
     * webHandler with jsFunName. Type 1, which sendDownloadProgressBroadcast sets, refreshes APK
     * status only when the web view has registered an APK method, and otherwise does nothing.
     */
    public static final void dispatchDownloadCallback(CustomWebView webView, String jsFunName, Bundle bundle) {
        if(webView == null || bundle == null) {
            return;
        }
        int type = bundle.getInt("DownloadType", 0);
        if(type != 1) {
            webHandler.notifyDownloadStatus(webView, jsFunName, bundle);
        } else if (webView.getRegisterApkMethod() != null) {
            downloadHandler.sendAppStatus(webView, webView.getRegisterApkMethod().packageName);
        }
    }

}
