/*
 * Routes a URI by its path to one of four actions: opening a web URL, opening a book's detail
 * page, reading a book, or adding a book to the shelf. Each handler reads the same query
 * parameters (bookid, traceid, from, pageid). It appends the non-empty ones to the target URL
 * through appendTraceParams, then sends a BEvent with those fields plus the schemeVersion read
 * from the package's manifest metadata. Separate public checks classify a URI without acting on
 * it: isKnownScheme accepts only schemes listed in SCHEMES, isDirectLink also requires the openurl
 * or showdetail path, and isReadBookPath flags read-book links.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.List;

public class UriSchemeHandler {
    // jumpPath
    private static final String PATH_SHOW_DETAIL = "/showdetail";
    private static final String PATH_READ_BOOK = "/readbook";
    private static final String PATH_DOWNLOAD_BOOK = "/downloadbook";
    private static final String PATH_OPEN_URL = "/openurl";

    public static final String PARAM_URL = "url";

    public static final String PARAM_BACK_FROM = "backfrom";
    public static final String PARAM_CLOSE_BACK = "closeback";
    public static final String PARAM_BOOK_ID = "bookid";
    private static final String PARAM_PVER = "pver";
    private static final String PARAM_FROM = "from";
    // 当前事件的追踪ID
    private static final String PARAM_TRACE_ID = "traceid";
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_PAGE_ID = "pageid";
    public static final String PARAM_INTER_BOOKS = "interBooks"; //内链关联的书籍
    public static final String[] SCHEMES = new String[]{"ireader"};

    public static void dispatch(Uri uri, boolean isFromSheld) {
        String jumpPath = uri.getPath();
        if (TextUtils.isEmpty(jumpPath))
            return;
        // The scheme is not checked here. Paths must match exactly, except readbook, which matches
        // in any letter case; an empty or unknown path does nothing.
        if (jumpPath.equals(PATH_OPEN_URL))
            openUrl(uri, isFromSheld);
        else if (jumpPath.equals(PATH_SHOW_DETAIL))
            openBookDetail(uri, isFromSheld);
        else if (jumpPath.equals(PATH_DOWNLOAD_BOOK))
            downloadBook(uri);
        else if(jumpPath.equalsIgnoreCase(PATH_READ_BOOK)){
            openReadBook(uri, isFromSheld);
        }
    }

    //是否为已知scheme下的openurl或showdetail链接
    public static boolean isDirectLink(Uri data) {
        // Returns false for null data or an empty scheme or path before isKnownScheme runs;
        // readbook and downloadbook links also return false.
        if (data == null || TextUtils.isEmpty(data.getScheme())
                || TextUtils.isEmpty(data.getPath()))
            return false;
        String scheme = data.getScheme();
        String path = data.getPath();
        return !isKnownScheme(scheme) ? false :
                PATH_OPEN_URL.equals(path) || PATH_SHOW_DETAIL.equals(path);
    }

    private static void openBookDetail(Uri uri, boolean isFromSheld) {
        String bookId = uri.getQueryParameter(PARAM_BOOK_ID);
        String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
        String from = uri.getQueryParameter(PARAM_FROM);
        String pageId = uri.getQueryParameter(PARAM_PAGE_ID);
        // getBooleanQueryParameter returns false when the parameter is absent and true for any
        // present value other than "false" or "0".
        boolean closeback = uri.getBooleanQueryParameter(PARAM_CLOSE_BACK, false);
        boolean backFrom = uri.getBooleanQueryParameter(PARAM_BACK_FROM, false);
        // Without a bookid neither the page nor the scm_detail event is produced; with one, the
        // trace parameters are joined onto the detail URL with "&".
        if (!TextUtils.isEmpty(bookId)) {
            com.torbedor.iReader.Entrance.OnlineNavigator.startOnlineUrlOptions(appendTraceParams(traceId, from, pageId, URL.URL_BOOK_ONLINE_DETAIL3 + bookId),
                    closeback, backFrom, from, false, isFromSheld);
            HashMap<String, String> json = new HashMap<String, String>();
            json.put("bookid", bookId);
            json.put("traceId", traceId);
            json.put("from", from);
            json.put("pageid", pageId);
            json.put("schemeVersion", getSchemeVersion());
            BEvent.event("scm_detail", json);
        }
    }

    private static void openUrl(Uri uri, boolean isFromSheld) {
        //截出参数部分(取出参数字符串)
        String url = uri.getQueryParameter(PARAM_URL);
        // Uri.decode is applied on top of getQueryParameter's own decoding, so a url value that
        // was percent-encoded twice ends up as plain characters.
        url = Uri.decode(url);
        String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
        String fromAppkey = uri.getQueryParameter(PARAM_FROM);
        String pageId = uri.getQueryParameter(PARAM_PAGE_ID);
        url = appendTraceParams(traceId, fromAppkey, pageId, url);
        boolean closeback = uri.getBooleanQueryParameter(PARAM_CLOSE_BACK, false);
        boolean backFrom = uri.getBooleanQueryParameter(PARAM_BACK_FROM, false);
        // Without closeback or backfrom, the URL opens from the current activity with the shelf
        // flag. If either flag is set or the url is empty, startOnlineUrlOptions receives the
        // flags instead.
        if (!TextUtils.isEmpty(url) && !closeback && !backFrom) {
            com.torbedor.iReader.Entrance.OnlineNavigator.startOnlineUrlWithShelf(APP.getCurrActivity(), url, isFromSheld);
        } else {
            com.torbedor.iReader.Entrance.OnlineNavigator.startOnlineUrlOptions(url, closeback, backFrom, fromAppkey, false, isFromSheld);
        }
        // The scm_bkstore event is sent whichever branch opened the URL.
        HashMap<String, String> json = new HashMap<String, String>();
        json.put("traceId", traceId);
        json.put("from", fromAppkey);
        json.put("pageid", pageId);
        json.put("schemeVersion", getSchemeVersion());
        BEvent.event("scm_bkstore", json);
    }

    private static void openReadBook(Uri uri, boolean isFromSheld) {
        try {
            String bookId = uri.getQueryParameter(PARAM_BOOK_ID);
            String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
            String from = uri.getQueryParameter(PARAM_FROM);
            String pageId = uri.getQueryParameter(PARAM_PAGE_ID);
            String _type = uri.getQueryParameter(PARAM_TYPE);
            // Integer.valueOf throws for a missing or non-numeric bookid; the outer catch logs it
            // and nothing opens, so the later isEmpty(bookId) checks only see parsable ids.
            int _bookId = Integer.valueOf(bookId);
            int type = 0;// 默认否
            // A missing or unparsable type leaves type at 0; parse errors are only logged.
            if (!TextUtils.isEmpty(_type)) {
                try {
                    type = Integer.parseInt(_type);
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
            // The button-info URL already has "?bid=", so the trace parameters attach to it with
            // "&".
            String url = appendTraceParams(traceId, from, pageId, URL.URL_BUTTONINFO + "?bid=" + bookId);
            int netType = PluginRely.getNetTypeImmediately();
            // Only netType -1 takes the detail-page route with the scm_detail event; every other
            // value opens the book and sends scm_rdbook.
            if(netType == -1) {
                // 无网络时跳到详情页
                if (!TextUtils.isEmpty(bookId)) {
                    com.torbedor.iReader.Entrance.OnlineNavigator.startOnlineUrlOptions(appendTraceParams(traceId, from, pageId, URL.URL_BOOK_ONLINE_DETAIL3 + bookId),
                            false, false, from, false, isFromSheld);
                    HashMap<String, String> json = new HashMap<String, String>();
                    json.put("bookid", bookId);
                    json.put("traceId", traceId);
                    json.put("from", from);
                    json.put("pageid", pageId);
                    json.put("schemeVersion", getSchemeVersion());
                    BEvent.event("scm_detail", json);
                }
            } else {
                BookshelfOpener.openBook(_bookId, type, url, isFromSheld);
                if (!TextUtils.isEmpty(bookId)) {
                    String inter_books = uri.getQueryParameter(PARAM_INTER_BOOKS);// 内链
                    if (!TextUtils.isEmpty(inter_books)) {
                        // Ids are separated by "-", and empty pieces and the text "null" are
                        // skipped: "12--null-34" adds 12 and 34. A non-numeric piece throws into
                        // the outer catch, after the book has opened but before scm_rdbook is
                        // sent.
                        String[] books = inter_books.split("-");
                        if (books != null && books.length > 0) {
                            for (String inter_book : books) {
                                if (!TextUtils.isEmpty(inter_book) && !TextUtils.equals(inter_book, "null")) {
                                    PluginRely.addToBookShelf(Integer.valueOf(inter_book), true);
                                }
                            }
                        }
                    }
                }
                HashMap<String, String> json = new HashMap<String, String>();
                json.put("traceId", traceId);
                json.put("from", from);
                json.put("bookid", bookId);
                json.put("pageid", pageId);
                json.put("schemeVersion", getSchemeVersion());
                BEvent.event("scm_rdbook", json);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }


    /**
     * Values are appended without encoding and always start with "&", in the order appkey,
     * traceid, pageid. For example, traceid t1 and pageid p2 turn "x?bid=5" into
     * "x?bid=5&traceid=t1&pageid=p2".
     */
    private static String appendTraceParams(String traceId, String fromAppKey, String pageId, String url) {
        if (!TextUtils.isEmpty(fromAppKey))
            url += ("&appkey=" + fromAppKey);
        if (!TextUtils.isEmpty(traceId))
            url += ("&traceid=" + traceId);
        if (!TextUtils.isEmpty(pageId))
            url += ("&pageid=" + pageId);
        return url;
    }

    private static void downloadBook(Uri uri) {
        // Without a network connection only a toast is shown, and no event is sent.
        if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        String bookId = uri.getQueryParameter(PARAM_BOOK_ID);
        String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
        String from = uri.getQueryParameter(PARAM_FROM);
        String pageId = uri.getQueryParameter(PARAM_PAGE_ID);
        // scm_dlbook is sent before the id is checked, so it also fires for an empty or
        // non-numeric bookid, which then adds nothing.
        HashMap<String, String> json = new HashMap<String, String>();
        json.put("traceId", traceId);
        json.put("from", from);
        json.put("bookid", bookId);
        json.put("pageid", pageId);
        json.put("schemeVersion", getSchemeVersion());
        BEvent.event("scm_dlbook", json);
        if (!TextUtils.isEmpty(bookId)) {
            try {
                int downloadbook = Integer.parseInt(bookId);
                //直接调用添加到书架逻辑
                PluginRely.addToBookShelf(downloadbook);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Exact, case-sensitive match against SCHEMES; a null or empty scheme returns false.
     */
    public static boolean isKnownScheme(String scheme) {
        if (TextUtils.isEmpty(scheme))
            return false;
        for (int i = 0; i < SCHEMES.length; i++) {
            if (SCHEMES[i].equals(scheme))
                return true;
        }
        return false;
    }


    /**
     * 检验jumpPath是否为阅读书籍
     */
    public static boolean isReadBookPath(Uri data) {
        // An empty path also counts as read-book here, and the comparison is case-sensitive,
        // unlike the readbook match in dispatch.
        String jumpPath = data.getPath();
        return TextUtils.isEmpty(jumpPath) || PATH_READ_BOOK.equals(jumpPath);
    }

    /**
     * Concatenating with "" turns the int into text, so missing metadata is reported as "-1".
     */
    private static String getSchemeVersion(){
        return getMetaDataInt("com.vellelor.xincao.likan", "schemeVersion") + "";
    }

    /**
     * Returns -1 if the package is not found, has no metadata, or lacks the key; Bundle.getInt
     * returns 0 when the key holds a non-int value.
     */
    public static int getMetaDataInt(String pkg, String key) {
        try {
            PackageManager pm = APP.getAppContext().getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            if (info != null) {
                Bundle metaData = info.metaData;
                if (metaData != null && metaData.containsKey(key)) {
                    return metaData.getInt(key);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.E("getMetaDataBundle", e.getMessage(), e);
        }
        return -1;
    }

    public static boolean hasResolvableActivity(String url) {
        Intent jumpIntent = new Intent("");
        PackageManager jumpPackageManager = APP.getAppContext().getPackageManager();
        // The result comes from querying activities for an Intent whose action is an empty string,
        // and it is true only if that list is non-empty.
        List<ResolveInfo> resolveList = jumpPackageManager.queryIntentActivities(jumpIntent, 0);
        return resolveList != null && resolveList.size() > 0;
    }
}
