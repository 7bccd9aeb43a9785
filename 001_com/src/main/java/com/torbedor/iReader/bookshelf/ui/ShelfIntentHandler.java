/*
 * Static entry points turn an incoming Intent, a push bundle or clipboard text into app actions.
 * handleIntent tests the data URI against known schemes and then against fixed prefixes, taking
 * the first match. Push and splash URIs hand their extras to handlePushBundle or
 * handleActionBundle, which switch on a numeric action code. A URI that matches nothing is
 * resolved to a file path and opened by file type. The parse methods build book lists from push
 * JSON, and the insert methods add each book as a database row or a download, then post message
 * 3004.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Base64;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.BookBrowserLauncher;
import com.torbedor.iReader.Entrance.CloudNavigator;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Entrance.WeixinSchemeHandler;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.manager.UriSchemeHandler;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.core.download.BookFileInfo;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.apk.ApkAutoDownloadHelper;
import com.torbedor.iReader.office.OfficeManager;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannel;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.chap.ChapterUpdateManager;
import com.torbedor.iReader.read.ui.ActivityBookBrowserNotebook;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.thirdplatform.barcode.ui.CaptureActivity;
import com.torbedor.iReader.thirdplatform.push.PushBookInfo;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.thirdplatform.push.PushStartShelfInfo;
import com.torbedor.iReader.thirdplatform.push.PushUtils;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import app.webbridge.DownloadHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShelfIntentHandler {
    /**
     * JSON Action Type: Open Browser View To Link.
     */
    public static final int ACTION_OPEN_BROWSER_URL = 1;

    /**
     * JSON Action Type: Make Home View Active.
     */
    public static final int ACTION_OPEN_HOMEPAGE = 2;

    public static final int ACTION_START_PLUGIN = 100;

    public static final int ACTION_RESERVED_101 = 101;

    public static final int ACTION_START_BOOKSHELF_ENTRY = 102;

    public static final int ACTION_START_CAPTURE = 103;

    public static final int ACTION_OPEN_BOOK_LIST_CHANNEL = 104;

    public static final int ACTION_RESERVED_105 = 105;

    /**
     * Returns true only when the first clipboard item decodes to a third_part_jump that is handed
     * on. Any failure, such as no text, text that is not Base64 or not JSON, or a missing Data
     * object, lands in the catch and gives false.
     */
    public static final boolean handleClipboardJump(Context context) {
        try {
            boolean handled = false;
            ClipboardManager cbm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData cd = cbm.getPrimaryClip();
            if (cd != null && cd.getItemCount() > 0) {
                CharSequence itemText = cd.getItemAt(0).getText();
                String jumpString = (String) itemText;
                jumpString = new String(Base64.decode(jumpString, Base64.DEFAULT));
                LOG.E("Chw", "jumpClipboard " + jumpString);
                JSONObject json = new JSONObject(jumpString);
                String action = json.optString("Action");
                String type = json.optJSONObject("Data").optString("OpenType");
                // Other actions leave the clipboard untouched.
                if ("third_part_jump".equals(action)) {
                    // clear the clipboard
                    ClipData newClip = ClipData.newPlainText("label", "");
                    // The clipboard is cleared before the once check, so a once jump is used up
                    // even when it is skipped.
                    cbm.setPrimaryClip(newClip);

                    // A once jump acts only when HAS_STARTED_APP reads false; the default of true
                    // makes a missing flag count as started.
                    if ("once".equals(type) && SPHelper.getInstance().getBoolean("HAS_STARTED_APP", true)) {
                        return handled;
                    }

                    Intent intent = new Intent();
                    // The URI is built from the clipboard text as copied, still encoded, not from
                    // the decoded JSON.
                    Uri uri = Uri.parse("zhangyueireader://" + itemText);
                    intent.setData(uri);
                    WeixinSchemeHandler.handleUri(null, intent);
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;

    }


    public static final void handleIntent(Activity activity, Intent intent) {
        try {
            Uri uri = intent.getData();
            Bundle b = intent.getExtras();
            // No data URI means nothing to do; extras alone are ignored.
            if (uri == null) {
                return;
            }

            String uriText = uri.toString();

            if (StringUtil.isEmpty(uriText)) {
                return;
            }

            String uriScheme = uri.getScheme();
            // Known schemes are checked before any prefix, so such URIs never reach the prefix
            // tests below.
            if (!TextUtils.isEmpty(uriScheme) && UriSchemeHandler.isKnownScheme(uriScheme)) {
                UriSchemeHandler.dispatch(uri, false);
            } else if (uriText.startsWith("local://CheckUpdateOnline")) {
                resetPushBackup();
            } else if (uriText.startsWith("local://SoftUpdateCheck")) {
                startSoftUpdate(activity);
            } else if (uriText.startsWith("local://SoftDown")) {
                // The download description is built from the intent's extras.
                downloadApk(activity, DownloadHelper.buildDownloadInfo(b));
            } else if (uriText.startsWith("local://SoftPage")) {
                // A blank URL extra falls back to the market page.
                String url = b.getString("URL");
                openSoftPage(activity, StringUtil.isBlank(url) ? URL.URL_MARKET : url);
            } else if (uriText.toLowerCase().startsWith("http")) {
                openUrl(activity, uriText);
            } else if (uriText.toLowerCase().startsWith("three://push/getui")) { // PUSH
                // The device id is read even when there are no extras, for the click report below.
                String clientid = PushUtils.loadDeviceCid();
                String pushid = "";
                String title = "";
                String extral = "";
                if (b != null) {
                    clientid = PushUtils.loadDeviceCid();
                    pushid = b.getString("pushId");
                    b.getString("pushType");
                    extral = b.getString("pushExtral");
                    String vendorAction = b.getString("vendorAction");
                    String vendorPushType = b.getString("vendorPushType");
                    title = b.getString("title");
                    String subtitle = b.getString("subtitle");
                    String from = b.getString("send_way");
                    // The tracking map takes the vendor's push type and action, not the pushType
                    // extra.
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("push_id", pushid);
                    map.put("push_type", vendorPushType);
                    map.put("action", vendorAction);
                    map.put("title", title);
                    map.put("subtitle", subtitle);
                    // send_way goes into the tracking map only when present.
                    if (!TextUtils.isEmpty(from)) {
                        map.put("send_way", from);
                    }
                    PushManager.trackPushEvent(map);
                    // The push platform stored in preferences decides which pk value the link
                    // gets.
                    boolean isYunba = "yunba".equals(SPHelper.getInstance().getString("EnablePlatformPush", null));
                    try {
                        String data = b.getString("data");
                        JSONObject jsonData = new JSONObject(data);
                        String dataUrl = jsonData.optString("url");
                        // Only http(s) links are rewritten, and the new JSON is put back into the
                        // same Bundle, so handlePushBundle later sees the rewritten url.
                        if (!TextUtils.isEmpty(dataUrl) && dataUrl.startsWith("http")) {
                            dataUrl = URL.replaceUrlParam(dataUrl, "pk", isYunba ? "client_push_yunba" : "client_push_umeng");
                            jsonData.put("url", dataUrl);
                            b.putString("data", jsonData.toString());
                        }
                    } catch (Exception e) {
                        LOG.e(e);
                    }

                    String bid = b.getString("bid");
                    // The bid extra is used as the event key, with the push id and device id
                    // attached.
                    if (!TextUtils.isEmpty(bid)) {
                        HashMap<String, String> extendMap = new HashMap<>();
                        extendMap.put("pushid", pushid);
                        extendMap.put("deviceId", clientid);
                        BEvent.event(bid, extendMap);
                    }

                } else {
                    BEvent.event("push01");
                }

                // Without extras, the click is reported with an empty push id and extra.
                PushManager.getInstance().reportPushClick(pushid, extral, clientid);
                handlePushBundle(activity, b);
            } else if (uriText.toLowerCase().startsWith("splash://url")) {// own PUSH
                // This URI skips the push tracking and goes straight to the bundle.
                handlePushBundle(activity, b);
            } else if (uriText.startsWith("local://LBS")) { // LBS
                // Acts only when the extras carry a NaviIndex.
                if (b != null && b.containsKey("NaviIndex")) {
                    int naviIndex = b.getInt("NaviIndex", 0);
                    String url = b.getString("Url");
                    handleLbsNavigation(activity, url, naviIndex);
                }
            } else if (uriText.toLowerCase().startsWith("androidzhangyueireader")) {
                // Both app-scheme prefixes are matched lower-cased, and neither is a prefix of the
                // other, so their order here does not matter.
                WeixinSchemeHandler.handleAndroidScheme(intent);
            } else if (uriText.toLowerCase().startsWith("zhangyueireader")) {
                WeixinSchemeHandler.handleUri(null, intent);
            } else if (uriText.toLowerCase().startsWith("local://download/notification")) {
                startDownloadPlugin(activity);
            } else if (uriText.startsWith("splash://welcome")) {
                handleActionBundle(activity, b);
                // open book
            } else {
                String path = "";
                String scheme = uri.getScheme();
                // A file URI gives its path directly; a content URI is copied into the duplicates
                // folder and the copy's path is used.
                if ("file".equalsIgnoreCase(scheme)) {
                    path = uri.getPath();
                } else if ("content".equalsIgnoreCase(scheme)) {
                    path = Util.parseAndCopyUriFile(activity, uri, PATH.getDuplicatesDir().getAbsolutePath() + File.separator);
                }

                // When neither of those gave a path, two more resolvers are tried in turn, the
                // FileProvider root last.
                if (TextUtils.isEmpty(path)) {
                    path = Util.parseUriFile(activity, uri);
                    if (TextUtils.isEmpty(path)) {
                        path = Util.parseUriByFileProviderRoot(uri);
                    }
                }

                // files in the private data dir are only opened from its books folder
                if (!TextUtils.isEmpty(path)) {
                    // Canonicalizing first resolves ../ parts and symbolic links, so the check
                    // below sees the real location.
                    path = new File(path).getCanonicalPath();
                    if (isInPrivateDataDir(activity, path) && !path.contains("/books/")) {
                        return;
                    }
                }

                // An empty path, or one whose file does not exist, is dropped inside
                // openLocalFile.
                openLocalFile(activity, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A path counts when it starts with /data/data/ plus the package name, or when it equals the
     * app's canonical data dir or lies below it.
     */
    private static boolean isInPrivateDataDir(Activity activity, String canonicalPath) throws IOException {
        if (canonicalPath.startsWith("/data/data/" + APP.getPackageName())) {
            return true;
        }
        // The data dir from ApplicationInfo is checked as well, in canonical form, for installs
        // whose data does not sit under /data/data.
        String dataDir = activity.getApplicationInfo().dataDir;
        if (TextUtils.isEmpty(dataDir)) {
            return false;
        }
        String canonicalDataDir = new File(dataDir).getCanonicalPath();
        // Requiring the separator keeps a sibling such as the data dir plus "x" from matching.
        return canonicalPath.equals(canonicalDataDir) || canonicalPath.startsWith(canonicalDataDir + File.separator);
    }

    private static final void handlePushBundle(Activity activity, Bundle bundle) throws JSONException {
        String actionStr = bundle.getString("action");
        String dataStr = bundle.getString("data");
        // needStartBookShelf reads false when absent.
        boolean isStartShelf = bundle.getBoolean("needStartBookShelf");
        // Integer.valueOf throws on a missing or non-numeric action, and malformed JSON below
        // throws too; both reach handleIntent's catch.
        int action = Integer.valueOf(actionStr);
        JSONObject json = null;
        switch (action) {
            case ACTION_OPEN_BROWSER_URL:
                String url = PushUtils.getUrlFromJson(dataStr);
                // The link comes from PushUtils and goes to an external browser.
                openLinkInBrowser(activity, url);
                break;
            case ACTION_OPEN_HOMEPAGE:
                json = new JSONObject(dataStr);
                // needStartBookShelf is passed on with the url, which defaults to the online home
                // page.
                OnlineNavigator.startPageOrWeb(activity, json.optString("url", URL.URL_ONLINE_HOMEPAGE), isStartShelf, false, 0);
                break;
            case 3:
                handlePushShelfInfo(activity, dataStr);
                break;
            case 4:
                // Code 4 carries a JSON list of books to fetch.
                insertDownloadBooks(activity, parseDownloadList(dataStr));
                break;
            case 5:
                json = new JSONObject(dataStr);
                String softPageUrl = json.optString("url", "");
                // An empty url here opens the market page, through openSoftPage's fallback.
                openSoftPage(activity, softPageUrl);
                break;
            case 8:
                json = new JSONObject(dataStr);
                if (json != null) {
                    // Code 8 reads a nested data object: a non-empty url opens a web page, and
                    // type 6 opens a book as well.
                    JSONObject dataObj = json.optJSONObject("data");
                    if (dataObj != null) {
                        String url11 = dataObj.optString("url", "");
                        if (!"".equals(url11)) {
                            OnlineNavigator.startWebPage(activity, url11, false);
                        }
                        if (json.optInt("type") == 6) {
                            int book_id = dataObj.optInt("book_id");
                            int chapter_id = dataObj.optInt("chapter_id");
                            // A book already in the database opens at chapter_id and sends a click
                            // event; otherwise its online detail page opens.
                            BookItem bookItem = DBAdapter.getInstance().queryBookID(book_id);
                            if (bookItem != null) {
                                BookBrowserLauncher.openBookItem(bookItem, chapter_id);
                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("cli_res_type", "update_push");
                                PluginRely.clickEvent(map, true, null);
                            } else {
                                // The detail page URL is the detail base with the numeric book id
                                // appended.
                                String u = URL.URL_BOOK_ONLINE_DETAIL + book_id;
                                PageRouter.startPage(PluginRely.getCurrActivity(), u, null);
                            }
                        }
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * True for a known scheme, the push prefix or the splash url prefix; the two prefixes are
     * compared lower-cased.
     */
    public static final boolean isJumpIntent(Intent intent) {
        if (intent != null && intent.getDataString() != null) {
            Uri uri = intent.getData();
            String newAction = intent.getDataString();

            String scheme = uri.getScheme();
            if (scheme != null && UriSchemeHandler.isKnownScheme(scheme)) {
                return true;
            }

            if (newAction.toLowerCase().startsWith("three://push/getui")) {
                return true;
            }

            if (newAction.toLowerCase().startsWith("splash://url")) {
                return true;
            }
        }

        return false;
    }

    private static final void handleActionBundle(Activity activity, Bundle bundle) throws JSONException {
        String actionStr = bundle.getString("action");
        String dataStr = bundle.getString("data");
        boolean isStartShelf = bundle.getBoolean("needStartBookShelf");
        // As in handlePushBundle, a missing or non-numeric action throws to the caller.
        int action = Integer.valueOf(actionStr);
        JSONObject json = null;
        switch (action) {
            case ACTION_START_PLUGIN:
                startPlugin(activity);
                break;
            case ACTION_RESERVED_101:
                handleReservedAction3(activity);
                break;
            case ACTION_START_BOOKSHELF_ENTRY:
                openBookshelfEntry(activity);
                break;
            case ACTION_START_CAPTURE:
                startCaptureActivity(activity);
                break;
            case ACTION_OPEN_BROWSER_URL:
                json = new JSONObject(dataStr);
                // Unlike the push path, the url here is read from the data JSON, with the home
                // page as default.
                openLinkInBrowser(activity, json.optString("url", URL.URL_ONLINE_HOMEPAGE));
                break;
            case ACTION_OPEN_HOMEPAGE:
                json = new JSONObject(dataStr);
                OnlineNavigator.startPageOrWeb(activity, json.optString("url", URL.URL_ONLINE_HOMEPAGE), isStartShelf, false, 0);
                break;
            case ACTION_OPEN_BOOK_LIST_CHANNEL:
                openBookListChannel(activity);
                break;
            case ACTION_RESERVED_105:
                handleReservedAction(activity);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null for empty input and an empty list for "[]".
     */
    public static final ArrayList<BookFileInfo> parseDownloadList(String listInfo) throws JSONException {
        if (StringUtil.isEmpty(listInfo)) {
            return null;
        }
        JSONArray jsonArray = new JSONArray(listInfo);
        ArrayList<BookFileInfo> bookList = new ArrayList<BookFileInfo>();
        int count = jsonArray.length();
        for (int i = 0; i < count; i++) {
            // getString and getJSONObject throw on a missing field, so one incomplete entry makes
            // the whole list fail with a JSONException.
            JSONObject jsonObj = jsonArray.getJSONObject(i);
            if (jsonObj != null) {
                BookFileInfo bookInfo = new BookFileInfo();
                // id must be a string holding a number; Integer.parseInt throws on anything else.
                bookInfo.bookId = Integer.parseInt(jsonObj.getString("id"));
                bookInfo.name = jsonObj.getString("name");
                bookInfo.url = jsonObj.getString("url");
                bookInfo.filePath = jsonObj.getString("fileName");

                JSONObject catalog = jsonObj.getJSONObject("bookCatalog");
                if (catalog != null) {
                    bookInfo.resourceType = catalog.optInt("type");
                    JSONObject catalogData = catalog.getJSONObject("data");
                    if (catalogData != null) {
                        bookInfo.genreId = catalogData.optInt("genreId");
                        bookInfo.genreName = catalogData.optString("genreName");
                        bookInfo.orderId = catalogData.optInt("orderId");
                    }
                }

                // Entries that fail isValid are dropped without notice.
                if (bookInfo.isValid()) {
                    bookList.add(bookInfo);
                }
            }
        }
        return bookList;
    }

    /**
     * Returns null for empty input. type defaults to -1 and auto to 0, and either one throws
     * NumberFormatException when present but not numeric.
     */
    public static final PushStartShelfInfo parseStartShelfInfo(String info) throws JSONException {
        if (StringUtil.isEmpty(info)) {
            return null;
        }
        PushStartShelfInfo pushInfo = new PushStartShelfInfo();
        JSONObject jsonData = new JSONObject(info);
        String infoType = jsonData.optString("type", "-1");
        String auto = jsonData.optString("auto", "0");

        int autoType = StringUtil.isEmpty(auto) ? 0 : Integer.parseInt(auto);
        int updateType = StringUtil.isEmpty(infoType) ? -1 : Integer.parseInt(infoType);
        JSONArray array = jsonData.optJSONArray("books");
        int count = array == null ? 0 : array.length();
        ArrayList<PushBookInfo> books = new ArrayList<PushBookInfo>();
        for (int i = 0; i < count; i++) {
            PushBookInfo book = new PushBookInfo();
            JSONObject jsonItem = array.optJSONObject(i);
            book.bookName = jsonItem.optString("name", "");
            // The id string gives the book id for every type; a missing id gives 0.
            book.bookId = Integer.valueOf(jsonItem.optString("id", "0"));

            // Type 3 entries carry only a chapter name as update info; the others carry a download
            // url, a file name and a catalog.
            if (updateType == 3) {
                book.updateInfo = jsonItem.optString("chapterName", "");
            } else {
                book.bookUrl = jsonItem.optString("url", "");
                book.fileName = jsonItem.optString("fileName", "");
                book.updateInfo = jsonItem.optString("updateinfo", "");
                // Here the url's bid takes over from the id string; when the url yields 0, the
                // numeric id is used.
                book.bookId = parseBookId(book.bookUrl);

                // The catalog's type, genre and order later become the download parameters in
                // insertPushBooks.
                JSONObject catalog = jsonItem.optJSONObject("bookCatalog");
                if (catalog != null) {
                    JSONObject catalogData = catalog.optJSONObject("data");
                    book.resourceType = catalog.optInt("type");
                    if (catalogData != null) {
                        book.genreName = catalogData.optString("genreName");
                        book.genreId = catalogData.optInt("genreId");
                        book.orderId = catalogData.optInt("orderId");
                    }
                }

                if (book.bookId == 0) {
                    book.bookId = jsonItem.optInt("id", 0);
                }
            }

            books.add(book);
        }

        pushInfo.mAuto = autoType;
        pushInfo.mType = updateType;
        pushInfo.mPushBookInfos = books;
        return pushInfo;
    }

    private static final void handlePushShelfInfo(Activity activity, String dataStr) throws JSONException {

        PushStartShelfInfo pushInfo = parseStartShelfInfo(dataStr);
        // Dispatches on the type from parseStartShelfInfo; types not listed do nothing.
        switch (pushInfo.mType) {
            case 2:
                startSoftUpdate(activity);
                break;
            case 3:
                resetPushBackup();
                break;
            case 4:
                // The auto flag travels with the books into insertPushBooks.
                insertPushBooks(activity, pushInfo.mAuto, pushInfo.mPushBookInfos);
                break;
            case 5:
                startPlugin(activity);
                break;
            case 6:
                handleReservedAction2(activity);
                break;
            case 7:
                handleReservedAction3(activity);
                break;
            case 8:
                startCaptureActivity(activity);
                break;
            case 9:
                openBookshelfEntry(activity);
                break;
            default:
                break;
        }
    }

    /**
     * True only for a known scheme whose path UriSchemeHandler reports as reading a book; any
     * exception gives false.
     */
    public static final boolean isLocalBookIntent(Intent intent) {
        try {
            Uri uri = intent.getData();
            if (uri == null) {
                return false;
            }

            String uriText = uri.toString();
            if (StringUtil.isEmpty(uriText)) {
                return false;
            }

            String scheme = uri.getScheme();
            if (!TextUtils.isEmpty(scheme) && UriSchemeHandler.isKnownScheme(scheme)) {
                if (UriSchemeHandler.isReadBookPath(uri)) {
                    return true;
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Clears the two stored push values, cancels notification -1000 and asks for a chapter update
     * with setIncludeTing(false).
     */
    private static final void resetPushBackup() {
        SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", "");
        SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", 0);
        PushManager.getInstance().cancelNotification(-1000);
        ChapterUpdateManager.getInstance().setIncludeTing(false);
        ChapterUpdateManager.getInstance().requestChapterUpdate();
    }

    /**
     * The activity is not passed on; the check runs through SoftUpdateManager alone.
     */
    private static final void startSoftUpdate(Activity activity) {
        SoftUpdateManager.checkUpdate();
    }

    /**
     * For "x?a=1&bid=123&c=2", the text after "&bid=" is "123&c=2" and the id is 123. A bid with
     * no later '&', or one that follows '?', gives 0, and so does a non-numeric one, after it is
     * logged.
     */
    private static final int parseBookId(String url) {
        if (TextUtils.isEmpty(url)) {
            return 0;
        }

        try {

            int bookID = 0;
            int index = url.indexOf("&bid=");
            if (index != -1) {
                String bidText = url.substring(index + 5);
                int end = bidText.indexOf('&');
                if (end > 0) {
                    bookID = Integer.parseInt(bidText.substring(0, end));
                }
            }
            return bookID;
        } catch (Exception e) {
            LOG.e(e);
        }

        return 0;

    }

    /**
     * Opens only an existing file. The type checks pick a reader class, and a few types open by
     * their own route and return early.
     */
    private static final void openLocalFile(Activity activity, String path) {
        if (StringUtil.isEmpty(path)) {
            return;
        }

        if (!FILE.isExist(path)) {
            return;
        }

        FileItem fileItem = new FileItem(new File(path));
        Class<? extends Activity> cls = null;

        if (fileItem.isCHM() || fileItem.isHTML()) {
            cls = Activity_BookBrowser_HTML.class;
        } else if (fileItem.isPDF()) {
            // Without the PDF plugin, only the install dialog shows.
            if (!PluginManager.isInstall("pluginwebdiff_pdf")) {
                showPdfPluginDialog();
                return;
            }
            try {
                // The reader class is loaded by name after the plugin's latest version is loaded;
                // any Throwable here is logged and nothing opens.
                PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                cls = IreaderApplication.getInstance().getClassLoader().
                        loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2").asSubclass(Activity.class);
            } catch (Throwable e) {
                LOG.e(e);
                return;
            }

        } else if (fileItem.isOffice()) {
            // Office files never reach the common launch below: they open in OfficeManager or show
            // the install dialog.
            if (!PluginFactory.createPlugin("plugin_office").isInstall(0, false)) {
                showOfficePluginDialog();
            } else {
                OfficeManager.openFile(fileItem.mFile.getAbsolutePath(), 4);
            }
            return;

        } else if (fileItem.isHWN()) {
            ActivityBookBrowserNotebook.open(activity, fileItem.getFullPath());
            return;
        } else if (fileItem.isEpub() && CartoonUtils.importCartoonFile(fileItem.getFullPath())) {
            // An epub that CartoonUtils imports stops here; other epubs fall through to the text
            // reader.
            return;
        } else {
            cls = Activity_BookBrowser_TXT.class;
        }

        // Request code 6 goes with the reader class chosen above.
        BookBrowserLauncher.openBookForResultWithClass(activity, fileItem.getFullPath(), 6, cls);
    }

    private static final void openSoftPage(Activity activity, String page) {
        // An empty page falls back to the market URL.
        String url = StringUtil.isEmpty(page) ? URL.URL_MARKET : page;
        OnlineNavigator.startWebPage(activity, url, true);
    }

    private static final void openUrl(Activity activity, String url) {
        OnlineNavigator.startOnlineUrlWithShelf(activity, url, false);
    }

    private static final void closeActivity(Activity activity) {
        activity.finish();
    }

    private static final void downloadApk(Activity activity, FileDownloadInfor downloadInfo) {
        ApkAutoDownloadHelper.download(activity, downloadInfo);
    }

    /**
     * Skips books whose local path is already in the database. Of the rest, a type-two resource
     * opens through CartoonUtils and a file already on disk gets a new database row; only
     * otherwise is a download started.
     */
    private static final void insertPushBooks(Activity activity, int isAuto, ArrayList<PushBookInfo> books) {
        // Net type 3 sets isNetWifi, which together with isAuto decides the download's boolean
        // flag.
        boolean isNetWifi = Device.getNetType() == 3;
        for (PushBookInfo book : books) {
            // book.getLocalPath() is the key for both the database lookup and the file check.
            BookItem item = DBAdapter.getInstance().queryBook(book.getLocalPath());
            if (item != null) {
                continue;
            }

            try {
                if (CartoonUtils.isTypeTwo(book.resourceType)) {
                    CartoonUtils.openBookItem(String.valueOf(book.bookId), 1, 1);
                    continue;
                }
                if (FILE.isExist(book.getLocalPath())) {
                    item = new BookItem();
                    item.mFile = book.getLocalPath();
                    item.mName = FILE.getNameNoPostfix(book.getLocalPath());
                    item.mCoverPath = PATH.getCoverPathName(book.getLocalPath());
                    item.mBookID = book.bookId;
                    item.mDownStatus = 0;
                    // The row is filed under the shelf's current class, with the current time as
                    // its read time.
                    item.mReadTime = System.currentTimeMillis();
                    item.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
                    item.mType = 9;
                    item.mDownTotalSize = 0;
                    DBAdapter.getInstance().insertBook(item);
                    continue;
                }

            } catch (Exception e) {
            }

            //被动下载书籍
            HashMap<String, Object> params = new HashMap<String, Object>();
            // This is reached also when the checks above threw; the catalog fields go along as
            // resource parameters.
            params.put("getDRMAuth", false);
            params.put("bookVersion", 0);
            params.put("resourceName", book.genreName);
            params.put("resourceId", book.genreId);
            params.put("resourceType", book.resourceType);
            params.put("resourceVersion", book.orderId);
            // Example: isAuto 0 with isNetWifi false gives false; isAuto 1 gives true whatever the
            // net.
            DownloadManager.getInstance().startBookDownloadSimple(book.bookId, book.getLocalPath(), 0, book.bookUrl, isAuto == 1 || isNetWifi, params);

        }
        // Message 3004 goes out after the loop even when nothing was added.
        Message msg = new Message();
        msg.what = 3004;
        APP.sendMessage(msg);
    }

    /**
     * Works like insertPushBooks, except that the download flag is always true and the url comes
     * from BookFileInfo.
     */
    private static final void insertDownloadBooks(Activity activity, ArrayList<BookFileInfo> book) {
        for (BookFileInfo detail : book) {
            String download = detail.getLocalPath();
            BookItem item = DBAdapter.getInstance().queryBook(download);
            if (item != null) {
                continue;
            }
            try {
                if (CartoonUtils.isTypeTwo(detail.resourceType)) {
                    CartoonUtils.openBookItem(String.valueOf(detail.bookId), 1, 1);
                    continue;
                }
                if (FILE.isExist(download)) {
                    item = new BookItem();
                    item.mFile = download;
                    item.mName = FILE.getNameNoPostfix(download);
                    item.mCoverPath = PATH.getCoverPathName(download);
                    item.mBookID = detail.bookId;
                    item.mDownStatus = 0;
                    item.mReadTime = System.currentTimeMillis();
                    item.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
                    item.mType = 9;
                    item.mDownTotalSize = 0;
                    DBAdapter.getInstance().insertBook(item);
                    continue;
                }

            } catch (Exception e) {
            }

            //主动下载书籍
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("getDRMAuth", false);
            params.put("bookVersion", 0);
            params.put("resourceName", detail.genreName);
            params.put("resourceId", detail.genreId);
            params.put("resourceType", detail.resourceType);
            params.put("resourceVersion", detail.orderId);
            DownloadManager.getInstance().startBookDownloadSimple(detail.bookId, download, 0, detail.url, true, params);
        }
        Message msg = new Message();
        msg.what = 3004;
        APP.sendMessage(msg);
    }

    private static final void startPlugin(Activity activity) {
        Plugin.startPlugin(activity, null);
    }

    private static final void startDownloadPlugin(Activity activity) {
        Plugin.startDownload(activity, null);
    }

    private static final void openLinkInBrowser(Activity activity, String url) {
        // Opens the link outside the app through ApkInstaller.
        ApkInstaller.openBrowser(activity, url);
    }

    public static final void startCaptureActivity(Activity activity) {

        // In multi-window mode, only a toast shows.
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
        } else {
            try {
                Intent intent = new Intent();
                intent.setClass(activity, CaptureActivity.class);
                // Started for a result with request code 32768; any Throwable is passed to
                // CrashHandler.
                activity.startActivityForResult(intent, 32768);
                Util.overridePendingTransition(activity, (R.anim.push_left_in), (R.anim.push_left_out));
            } catch (Throwable e) {
                CrashHandler.throwCustomCrash(e);
            }
        }
    }

    public static void startCaptureFromFragment(Fragment fragment) {
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
        } else {
            // Unlike startCaptureActivity, this starts without a result request and with no
            // transition.
            fragment.startActivity(new Intent(APP.getAppContext(), CaptureActivity.class));
        }
    }

    private static final void openBookshelfEntry(Activity activity) {
        // The bookshelf entry action opens the cloud fragment.
        CloudNavigator.openCloudFragment(activity);
    }

    private static final void openBookListChannel(Activity activity) {
        // Opened with the same left-push transition as the capture screen.
        activity.startActivity(new Intent(activity, ActivityBookListChannel.class));
        Util.overridePendingTransition(activity, (R.anim.push_left_in), (R.anim.push_left_out));
    }

    public static void showOfficePluginDialog() {
        String message = APP.getString(R.string.tanks_tip_confirm_download_office);
        APP.showDialog(APP.getString(R.string.install_office_plugin), message, R.array.alert_btn_d,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object object) {
                        // Button code 11 starts the plugin install and records event value 1; code
                        // 12 only records 0.
                        if (which == 11) {
                            Plugin.startPluginOffice(APP.getCurrActivity());
                            BEvent.event("officePlugin.popin", 1);
                        } else if (which == 12) {
                            BEvent.event("officePlugin.popin", 0);
                        }
                    }
                }, null);

    }

    public static void showPdfPluginDialog() {
        String message = APP.getString(R.string.tanks_tip_confirm_download_pdf);
        APP.showDialog(APP.getString(R.string.install_pdf_plugin), message, R.array.alert_btn_d,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object object) {
                        // Only code 11 acts here, and no event is recorded.
                        if (which == 11) {
                            Plugin.startPluginPDF(APP.getCurrActivity());
                        }
                    }
                }, null);
    }

    private static final void handleLbsNavigation(Activity activity, String url, int index) {
    }

    public static final void handleReservedAction(Activity activity) {
    }

    private static final void handleReservedAction2(Activity activity) {
    }

    private static final void handleReservedAction3(Activity activity) {
    }
}
