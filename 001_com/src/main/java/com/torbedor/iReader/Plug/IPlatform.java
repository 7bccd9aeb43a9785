/*
 * Plug-ins use this interface alone to reach the host, with no compile-time tie to host classes.
 * It covers packages, plug-in folders, local-book search and opening, covers, web pages,
 * statistics events, sign-in, screen size and version data.
 */
package com.torbedor.iReader.Plug;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.torbedor.iReader.fileDownload.DownloadEventListener;
import com.torbedor.iReader.plugin.search.ClearInvalidBookListener;
import com.torbedor.iReader.plugin.search.LocalSearchBookInfo;

import java.util.HashMap;

/**
 * The host's services as a plug-in sees them (implemented by PlatForm): packages, plug-in folders,
 * local books and covers, web pages, statistics events, sign-in, screen size and app version.
 */
public interface IPlatform {

    /**
     * Takes the package's name as a string.
     */
    boolean isPackageInstalled(String apkName);

    boolean installPackage(String apkName);

    void sendMessage(int message, String data);

    void showToast(String info);

    /**
     * Two forms: with a plug-in name, or the plain form with no argument.
     */
    String getPlugDir(String plugName);

    String getPlugDir();

    /**
     * The folder for a named plug-in's libraries.
     */
    String getPlugLibsDir(String plugName);

    /**
     * Returns an array of matches for the search word.
     */
    LocalSearchBookInfo[] searchLocalBook(String searchWord);

    Drawable getLocalBookCover(LocalSearchBookInfo localBook);

    /**
     * Two overloads, one started from a Fragment and one from an Activity.
     */
    void startCaptureActivity(Fragment fragment);

    void startCaptureActivity(Activity activity);

    /**
     * The longer overload also takes the previous drawable and the view that shows it.
     */
    Drawable getCoverDrawable(Context context, int coverResourceId, String coverPath, String onlineCoverPath, String coverUrl);

    Drawable getCoverDrawable(Context context, int coverResourceId, String coverPath, String onlineCoverPath, String coverUrl, Drawable old, View view);

    /**
     * Both calls take the same url, navigation index and right-hand string; the second opens the
     * page in a new web view.
     */
    void openWebView2Url(String url, int naviIndex, String rightStr);

    void openWebView2UrlInNewWeb(String url, int naviIndex, String rightStr);

    /**
     * The listener is passed along with the book to open.
     */
    void openLocalBook(LocalSearchBookInfo fileData, ClearInvalidBookListener listener);

    /**
     * params is an open key-to-object map for extra download options.
     */
    void downloadEbk3(int bookId, String name, int type, String path, boolean enabled, HashMap<String, Object> params);

    LocalSearchBookInfo getLocalBook(int bookid, String fileName);

    String getLocalBookSortInfosByFuzzyKey(String key);

    void invokeJavascriptActionDoCommend(String command);

    int getDisplayWidth();

    int getDisplayHeight();

    void setBookDownloadStatusChangedListener(DownloadEventListener limitListener);

    /**
     * Five overloads of event: name alone, or with an int flag, a from string, a parameter map, or
     * a map and a sync flag.
     */
    void event(String event);

    void event(String event, int fromeFlag);

    void event(String event, String from);

    void event(String event, HashMap<String, String> param);

    void event(String event, HashMap<String, String> param, boolean sync);

    /**
     * The request code lets the fragment match the sign-in result to this call.
     */
    void login(Fragment mFragment, int requestCode);

    boolean isLoginSuccess();

    /**
     * The host version is returned as a string, the app version as an int.
     */
    String getHostVersion();

    int getAppVersion();

    boolean isDebug();

    /**
     * Returns the url with the host's parameters appended.
     */
    String appendURLParam(String url);

    /**
     * The application context, not an activity's.
     */
    Context getAPPContext();
}
