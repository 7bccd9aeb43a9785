/*
 * Bridges plugin code to the host reader app by implementing IPlatform, mostly by forwarding each
 * call to a host singleton or static helper. The main paths it handles are local book search and
 * opening, cover loading, download status, login, web pages and event logging. A PlatForm may be
 * bound to a plugin name; with no name, context and directory calls fall back to the host.
 * Per-plugin contexts are created lazily in getAPPContext and kept in a static map that all
 * instances share. isReadyLoad reports ready for a named plugin only after getAPPContext has
 * stored its context, and clearPluginContext removes it again.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.plugin.search.ClearInvalidBookListener;
import com.torbedor.iReader.plugin.search.LocalSearchBookInfo;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.item.BookStatus;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.search.BookSearchManager;
import com.torbedor.iReader.bookshelf.ui.BookCoverDrawable;
import com.torbedor.iReader.bookshelf.ui.ShelfIntentHandler;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.fileDownload.DownloadEventListener;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.local.filelocal.FileLocalManager;
import com.torbedor.iReader.office.OfficeManager;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class PlatForm implements IPlatform, Serializable
{

    static final String    PUBLIC_KEY1       = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDNf/Rpgdfom9qA+gxTKiYyKNw6BXjUAtIs9K6sFInwUw7lz+CHpFpRIfaJk4UbhpvkrGPAdqVxw9F2IFARMhbMQAgRf4Qt0h0QuozFzSEIuT2NZ7XtAVnJSKBk+VAUnHSgdZ1RGp7x3YdhW8PF2els9vn+uJ7iFlMlpfzT7r1TXQIDAQAB";
    static final String    PUBLIC_KEY2       = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC43ybfty3yUYJylo3daJTH9CCqHp0jQBCoyb81qgo2Pkuczv0xrrn74/vml6w8l1xsU5T2CMPZvuijIA84Rkfp1bD8+8vZLRprCSSwtn+cdObkx45uIBWZj5p/JpTErwXFTNZNhi7MxoxwzpNnBK51tTOyycAeCO421FQXq4C/2wIDAQAB";
    public static final String    PUBLIC_KEY3       = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCNmfyIOtU73DFoqN7XHuo9hnBPGVOitnaVf91YNrXwTJLl7pxmRWA0OEd2RWNC/1ajL4Afal4l8kfMMkfLk5ZW884DS6RUiB0rDbvR9B0+3nsEBOfMae7AazP4bj5RlL8SE6trQ/jZqiSa/zHrkAw0viKpIZGB73/4V8GiMITW3QIDAQAB";

    /**
     * Stays null when the no-argument constructor is used; getAPPContext and isReadyLoad then
     * treat the instance as the host itself.
     */
    private String         mPluginName       = null;
    /**
     * Built with a null argument; every invokeJavascriptActionDoCommend call goes through this one
     * instance.
     */
    private JavascriptAction mAction            = null;

    public PlatForm()
    {
        mAction = new JavascriptAction(null);
    }

    public PlatForm(String pluginName)
    {
        mPluginName = pluginName;
        mAction = new JavascriptAction(null);
    }

    // 是否安装某个插件
    @Override
    public boolean isPackageInstalled(String apkName)
    {
        return ApkInstaller.isInstalled(APP.getAppContext(), apkName);
    }

    // 安装某个插件
    @Override
    public boolean installPackage(String apkName)
    {
        ApkInstaller.install(APP.getAppContext(), apkName);
        // Reports true whatever happens in ApkInstaller.install, since its outcome is not checked.
        return true;
    }

    // 发送消息
    @Override
    public void sendMessage(int message, String data)
    {
        APP.sendMessage(message, data);
    }

    // 弹出Toast
    @Override
    public void showToast(String info)
    {
        APP.showToast(info);
    }

    // 获得插件所在路径
    @Override
    public String getPlugDir(String plugName)
    {
        return PluginUtil.getPlugDir(plugName);
    }

    @Override
    public String getPlugDir()
    {
        // With the no-argument constructor this passes a null name on to PluginUtil.getPlugDir.
        return getPlugDir(mPluginName);
    }

    // 获得插件所包含的so文件所在路径
    @Override
    public String getPlugLibsDir(String plugName)
    {
        // Returns the same inside-plugin path for every plugName; the argument is not read.
        return PATH.getInsidePluginPath();
    }

    // 搜索本地书籍，给予关键词搜索
    @Override
    public LocalSearchBookInfo[] searchLocalBook(String searchWord)
    {
        // Runs the search first and then fetches the sorted results for the same word.
        BookSearchManager.getInstance().search(searchWord);
        ArrayList<BookItem2> books = BookSearchManager.getInstance().sortResults(searchWord);
        // Stays null when nothing matches, so callers get null rather than an empty array.
        LocalSearchBookInfo[] walkBooks = null;
        if (books != null && books.size() > 0)
        {
            walkBooks = new LocalSearchBookInfo[books.size()];
            for (int i = 0; i < books.size(); i++)
            {
                BookItem2 tempBook = books.get(i);
                // A null entry is skipped, which leaves a null slot at that index so the array
                // length and indexes still match the result list.
                if (tempBook == null)
                    continue;
                LocalSearchBookInfo ebook = new LocalSearchBookInfo();
                ebook.mID = tempBook.fileSize;
                ebook.mBookName = tempBook.bookName;
                ebook.mBookPath = tempBook.uuid;
                ebook.mCoverPath = tempBook.localPath;
                ebook.mType = tempBook.bookType;
                ebook.mBookId = tempBook.bookId;
                ebook.mBookAuth = tempBook.author;

                // Copies shelf progress 1 to 3 unchanged and maps 0 and every other value to 4;
                // for example progress 2 gives status 2 and progress 7 gives status 4.
                switch (tempBook.shelfState.progress)
                {
                    case 0:
                        ebook.mDownloadStatus = 4;
                        break;
                    case 1:
                        ebook.mDownloadStatus = 1;
                        break;
                    case 2:
                        ebook.mDownloadStatus = 2;
                        break;
                    case 3:
                        ebook.mDownloadStatus = 3;
                        break;
                    default:
                        ebook.mDownloadStatus = 4;
                        break;
                }
                ebook.mDownloadPercent = tempBook.shelfState.ratio;
                walkBooks[i] = ebook;
            }
        }
        return walkBooks;
    }

    // 得到封面
    @Override
    public Drawable getLocalBookCover(LocalSearchBookInfo localBook)
    {
        // Draws a cover from the book's name and path over the default cover for its type; the
        // last argument is true only when mBookId is 0.
        BookCoverDrawable coverdrawble = new BookCoverDrawable(APP.getAppContext(), localBook.mBookName, localBook.mBookPath, BitmapUtil2.getDefaultCover(localBook.mType), new BookStatus(0), false, false, (byte) 3, localBook.mType, localBook.mBookId == 0);
        coverdrawble.setCompact(false);

        return coverdrawble;
    }

    // 启动书架识别二维码功能
    @Override
    public void startCaptureActivity(Fragment fragment)
    {
        ShelfIntentHandler.startCaptureFromFragment(fragment);
    }

    @Override
    public void startCaptureActivity(Activity activity)
    {
        ShelfIntentHandler.startCaptureActivity(activity);
    }

    // 获得封面
    @Override
    public Drawable getCoverDrawable(final Context context, final int coverResourceId, final String coverPath, String onlineCoverPath, String coverUrl)
    {
        // An online path wins; when it is empty the file name is the MD5 of coverUrl, giving
        // PATH.getCoverDir() + md5 + ".jpg".
        String mCoverPath = onlineCoverPath;

        if (TextUtils.isEmpty(onlineCoverPath))
        {
            String name = MD5.getMD5(coverUrl);
            mCoverPath = PATH.getCoverDir() + name + ".jpg";
        }

        final String finalCoverPath = mCoverPath;
        // The default cover's size is used both for the cache lookup and for the download, so the
        // loaded bitmap is requested at the placeholder's dimensions.
        Bitmap defaultCover = VolleyLoader.getInstance().get(context, coverResourceId, mPluginName);
        int width = defaultCover.getWidth();
        int height = defaultCover.getHeight();

        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(mCoverPath, width, height);
        final DrawableCover cover = new DrawableCover(context, null, defaultCover, bitmap, -1);

        // A download is started only on a cache miss; the drawable is returned at once showing the
        // default cover and is filled in later by the callback.
        if (BitmapUtil2.isBitmapEmpty(bitmap))
        {
            final String imgUrl = coverUrl;
            VolleyLoader.getInstance().get(imgUrl, mCoverPath, new ImageListener()
            {

                // Errors are ignored, so on a failed download the cover keeps the default bitmap.
                @Override
                public void onErrorResponse(ErrorVolley error)
                {

                }

                @Override
                public void onResponse(ImageContainer response, boolean sync)
                {
                    // The cache key must equal the path this cover asked for, so a response for
                    // some other path never replaces this cover.
                    if (!BitmapUtil2.isBitmapEmpty(response.mBitmap) && response.mCacheKey.equals(finalCoverPath))
                    {
                        cover.setCover(response.mBitmap);
                    }
                }
            }, width, height);
        }

        return cover;
    }

    // 获得动画封面
    @Override
    public Drawable getCoverDrawable(final Context context, final int coverResourceId, final String coverPath, String onlineCoverPath, String coverUrl,
            Drawable old, final View view)
    {
        String mCoverPath = onlineCoverPath;
        if (TextUtils.isEmpty(onlineCoverPath))
        {
            String name = MD5.getMD5(coverUrl);
            mCoverPath = PATH.getCoverDir() + name + ".jpg";
        }

        Bitmap defaultCover = VolleyLoader.getInstance().get(context, coverResourceId, mPluginName);
        // Unlike the other overload, this cache lookup passes no width or height.
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(mCoverPath);
        final DrawableCover cover;
        // A DrawableCover handed back by the caller is reused with the new default bitmap instead
        // of allocating a new drawable.
        if (old != null && old instanceof DrawableCover)
        {
            cover = (DrawableCover) old;
            cover.resetDefaultBitmap(defaultCover);
        } else
        {
            cover = new DrawableCover(context, null, defaultCover, null, -1);
        }
        // The path is stored on the drawable before the request; the callback compares against it
        // at response time, so if the drawable was reused for another cover meanwhile, the late
        // response fails the check and is dropped.
        cover.mCoverPath = mCoverPath;
        // On a cache miss the animation is reset and the downloaded bitmap is set with animation;
        // a cached bitmap is set directly without animation.
        if (BitmapUtil2.isBitmapEmpty(bitmap))
        {
            cover.resetAnim(view);
            final String imgUrl = coverUrl;
            VolleyLoader.getInstance().get(imgUrl, cover.mCoverPath, new ImageListener()
            {
                @Override
                public void onErrorResponse(ErrorVolley error)
                {

                }

                @Override
                public void onResponse(ImageContainer response, boolean sync)
                {
                    if (!BitmapUtil2.isBitmapEmpty(response.mBitmap) && response.mCacheKey.equals(cover.mCoverPath))
                    {
                        cover.setCoverAnim(response.mBitmap, view);
                    }
                }
            });
        } else
        {
            cover.setCover(bitmap);
        }
        return cover;
    }

    // 打开Webview窗口
    @Override
    public void openWebView2Url(String url, int naviIndex, String rightStr)
    {
        // The URL gets the common parameters from appendURLParam; naviIndex is not passed on.
        OnlineNavigator.startOnlineUrlWithRightStr(appendURLParam(url), rightStr);
    }

    // 打开本地书籍
    @Override
    public void openLocalBook(LocalSearchBookInfo fileData, ClearInvalidBookListener listener)
    {

        LocalSearchBookInfo bookData = fileData;
        // A null argument ends the call without opening anything.
        if (bookData == null)
            return;

        // With no path the book is reloaded from the database by id; the empty file name means
        // getLocalBook cannot fall back to the book directory, and a null result ends the call.
        if (TextUtils.isEmpty(bookData.mBookPath))
        {
            // book path is null
            bookData = getLocalBook(bookData.mBookId, "");
            if (bookData == null)
            {
                return;
            }

        }

        Class<?> _class = null;
        // Picks the reader activity from the book type; PDF and Office branches can return early,
        // and only the HTML, PDF-without-update and default branches reach the openFile call at
        // the end.
        if (FileItem.isCHM(bookData.mType) || FileItem.isHTML(bookData.mType))
        {
            _class = Activity_BookBrowser_HTML.class;
        } else if (FileItem.isPDF(bookData.mType))
        {
            // begin open pdf
            boolean ret = PluginManager.isInstall("pluginwebdiff_pdf");
            // Without the PDF plugin installed, only the install dialog is shown.
            if (!ret)
            {
                FileLocalManager.getInstance().showPdfPluginDialog(APP.getCurrActivity());
                return;
            }

            // When a PDF update is pending, the user is asked first and this call returns; the
            // book is opened, if at all, from the dialog callback.
            if (SlideManager.getInstance().isPdfUpdate())
            {
                String tip = APP.getString(R.string.tip_confirm_update_pdf);
                final LocalSearchBookInfo finalBookData = bookData;
                APP.showDialog(APP.getString(R.string.update_tip), tip, R.array.alert_btn_d, new IDefaultFooterListener()
                {

                    @Override
                    public void onEvent(int which, Object object)
                    {
                        // A which value of 1 does nothing and 11 starts the PDF plugin update; any
                        // other value opens the book with the currently installed plugin version.
                        if (which == 1)
                        {
                            return;
                        }
                        if (which == 11)
                        {
                            // 更新
                            Plugin.startPluginPDF(APP.getCurrActivity());
                        } else
                        {
                            // Loads the latest installed diff plugin before loading the activity
                            // class by name through the app class loader; any failure is only
                            // logged.
                            try
                            {
                                PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                                Class<?> p = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                                FileLocalManager.getInstance().openFile(APP.getCurrActivity(), finalBookData.mType, finalBookData.mBookPath, (Class<? extends Activity>) p);
                            } catch (Throwable e)
                            {
                                LOG.E("log", e.getMessage());
                            }
                        }
                    }
                }, null);

                return;
            } else
            {
                // With no pending update the same plugin load is done and the class falls through
                // to the common openFile call; a failure is logged and nothing opens.
                try
                {
                    PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                    Class<?> p = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                    _class = p;
                } catch (Throwable e)
                {
                    LOG.E("log", e.getMessage());
                    return;
                }
            }
        } else if (FileItem.isOffice(bookData.mType))
        {
            String plugin_name = "plugin_office";
            // Office files either show the install dialog or open through OfficeManager, and
            // return in both cases without reaching the final openFile.
            boolean installed = PluginFactory.createPlugin(plugin_name).isInstall(0, false);
            if (!installed)
            {
                // 提示安装文档插件
                ShelfIntentHandler.showOfficePluginDialog();
            } else
            {
                // 打开文档
                OfficeManager.openFile(bookData.mBookPath, 4);
            }
            return;
        } else
        {
            // Every type not matched above opens in the TXT browser.
            _class = Activity_BookBrowser_TXT.class;
        }
        FileLocalManager.getInstance().openFile(APP.getCurrActivity(), bookData.mType, bookData.mBookPath, (Class<? extends Activity>) _class);
    }

    @Override
    public void downloadEbk3(int bookId, String name, int type, String path, boolean enabled, HashMap<String, Object> params)
    {
        DownloadManager.getInstance().downloadEbk3(bookId, name, type, path, enabled, params);
    }

    // 获得书籍信息
    @Override
    public LocalSearchBookInfo getLocalBook(int bookid, String fileName)
    {

        // Looks the book up by id first and falls back to fileName in the book directory; it
        // returns null when neither a database row nor an existing file is found.
        LocalSearchBookInfo b = new LocalSearchBookInfo();

        BookItem book = DBAdapter.getInstance().queryBookID(bookid);

        if (book != null)
        {
            b.mBookName = book.mName;
            b.mBookPath = book.mFile;
            b.mCoverPath = book.mCoverPath;
            b.mID = book.mID;
            b.mType = book.mType;
            b.mBookId = book.mBookID;
            // A cartoon counted as fully downloaded returns status 4 at once, skipping the task
            // lookup and leaving the percent unset.
            if (CartoonUtils.isDownloadedState(book.mDownTotalSize))
            {
                b.mDownloadStatus = 4;
                return b;
            }
            // An active download task supplies both percent and status; without one, an existing
            // file counts as status 4 and a missing file gives null.
            DOWNLOAD_INFO downloadInfo = DownloadManager.getInstance().getTaskInfo(book.mFile);
            if (downloadInfo != null)
            {
                b.mDownloadPercent = (float) downloadInfo.mPercentage;
                b.mDownloadStatus = downloadInfo.downloadStatus;
            } else
            {
                if (FILE.isExist(book.mFile))
                {
                    // file is exist
                    b.mDownloadStatus = 4;
                } else
                {
                    return null;
                }
            }

        } else
        { // 数据库没有找到
            // Not in the database: for fileName "a.txt" the path is PATH.getBookDir() + "a.txt",
            // and only path and status are set when that file exists.
            if (!TextUtils.isEmpty(fileName))
            {
                // 硬盘中存在合法文件名
                String path = PATH.getBookDir() + fileName;
                if (FILE.isExist(path))
                {
                    b.mBookPath = path;
                    b.mDownloadStatus = 4;
                } else
                {
                    return null;
                }
            } else
            {
                return null;
            }
        }
        return b;
    }

    // 执行javascript
    @Override
    public void invokeJavascriptActionDoCommend(String command)
    {
        mAction.do_command(command);
    }

    @Override
    public int getDisplayWidth()
    {
        return DeviceInfor.DisplayWidth();
    }

    @Override
    public int getDisplayHeight()
    {
        return DeviceInfor.DisplayHeight();
    }

    // 添加下载监听
    @Override
    public void setBookDownloadStatusChangedListener(DownloadEventListener limitListener)
    {
        DownloadReceiver.getInstance().setListener(limitListener);
    }

    // 上传日志
    @Override
    public void event(String event, int fromeFlag)
    {
        BEvent.event(event, fromeFlag);
    }

    @Override
    public void event(String event, String from)
    {
        BEvent.event(event, from);
    }

    @Override
    public void event(String event)
    {
        BEvent.event(event);
    }

    @Override
    public void event(String event, HashMap<String, String> param)
    {
        BEvent.event(event, param);
    }

    @Override
    public void event(String event, HashMap<String, String> param, boolean sync)
    {
        BEvent.event(event, param, sync);
    }

    @Override
    public void login(Fragment mFragment, int requestCode)
    {
        // Nothing happens when there is no current activity.
        if (APP.getCurrActivity() == null)
            return;
        Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LauncherByType.SEARCH);
        // Starting through the fragment delivers the result to the fragment's onActivityResult;
        // otherwise it goes to the current activity.
        if (mFragment == null)
        {
            APP.getCurrActivity().startActivityForResult(intent, requestCode);
        } else
        {
            mFragment.startActivityForResult(intent, requestCode);
        }
        // The transition is applied to the current activity in both cases.
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);

    }

    @Override
    public boolean isLoginSuccess()
    {
        Account account = Account.getInstance();
        return account.hasSession();
    }

    @Override
    public String getLocalBookSortInfosByFuzzyKey(String key)
    {
        return DBAdapter.getInstance().getBookExtraSortInfosByFuzzyKey(key);
    }

    @Override
    public String getHostVersion()
    {
        return Device.APP_UPDATE_VERSION;
    }

    @Override
    public void openWebView2UrlInNewWeb(String url, final int naviIndex, final String rightStr)
    {
        final String time_url = appendURLParam(url);
        // Nothing starts when there is no current activity; the work is posted with runOnUiThread,
        // so this may be called from any thread.
        final Activity activity = APP.getCurrActivity();
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Book status is cleared before the web activity starts.
                APP.clearBookStatus();
                Intent intent = new Intent(activity, ActivityWeb.class);
                intent.putExtra("url", time_url);
                intent.putExtra("naviIndex", naviIndex);
                intent.putExtra("rightStr", rightStr);
                activity.startActivityForResult(intent, 4099);
                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    @Override
    public int getAppVersion()
    {
        // A fixed number, not read from the package manager.
        return 206;
    }

    @Override
    public boolean isDebug()
    {

        return false;
    }

    @Override
    public String appendURLParam(String url)
    {
        return URL.appendURLParam(url);
    }

    /**
     * Static and shared by every PlatForm instance, keyed by plugin name, so all instances for one
     * plugin get the same PluginContext.
     */
    static HashMap<String, PluginContext> mContextMap = new HashMap<>();

    @Override
    public Context getAPPContext()
    {
        // An empty name gets the host context; otherwise one PluginContext per plugin name is
        // created on first use and cached.
        if (TextUtils.isEmpty(mPluginName))
        {
            return APP.getAppContext();
        } else
        {
            PluginContext pluginContext = mContextMap.get(mPluginName);
            if (pluginContext == null)
            {

                // For web plugins, old versions are cleaned once, before the first context for
                // that name is built.
                if (PluginUtil.isWebPlugin(mPluginName))
                {
                    // 获取插件的实例并初始化
                    ManagedPluginInstaller plugin =  (ManagedPluginInstaller) PluginFactory.createPlugin(mPluginName);
                    plugin.cleanOldVersions();
                }

                pluginContext = new PluginContext(IreaderApplication.getInstance().getAppContext());
                pluginContext.setPluginName(mPluginName);
                mContextMap.put(mPluginName, pluginContext);
            }
            return pluginContext;
        }
    }

    public boolean isReadyLoad()
    {
        // An unnamed instance is always ready; a named one also needs its context in the map, its
        // APK file and its inside lib directory.
        if (TextUtils.isEmpty(mPluginName))
        {
            return true;
        }
        PluginContext context = mContextMap.get(mPluginName);
        if (context == null || !FILE.isExist(PluginUtil.getAPKPath(mPluginName)) || !FILE.isDirExist(PluginUtil.getLibFileInside(mPluginName)))
        {
            return false;
        }
        return true;
    }

    public static boolean isReadyLoad(String name)
    {
        if (TextUtils.isEmpty(name))
        {
            return true;
        }
        PluginContext context = mContextMap.get(name);
        // Unlike the instance method, this check does not look at the lib directory.
        if (context == null || !FILE.isExist(PluginUtil.getAPKPath(name)))
        {
            return false;
        }
        return true;
    }

    public void clearPluginContext()
    {
        clearPluginContext(mPluginName);
    }

    /**
     * After removal, the next getAPPContext call builds a new context and, for web plugins, runs
     * the old-version cleanup again.
     */
    public static void clearPluginContext(String name)
    {
        if (!TextUtils.isEmpty(name))
        {
            mContextMap.remove(name);
        }
    }
}
