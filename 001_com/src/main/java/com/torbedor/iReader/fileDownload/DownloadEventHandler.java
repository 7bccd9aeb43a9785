/*
 * Reacts to each download state change reported through DownloadListener. A finished download
 * first triggers a completion broadcast, an optional callback report and a file-size check, then
 * branches on info.mType to install an APK, load a plugin, or apply a patch and then load the
 * plugin. Separately, oldState selects a no-network notice or a skin or font install. Unless an
 * earlier branch returned, every event then posts to the current UI handler, updates the APK
 * queue, and sends web-bridge and plugin broadcasts. The constructor restarts the download
 * notification service.
 */
package com.torbedor.iReader.fileDownload;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.FontManager;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.fileDownload.apk.ApkAutoDownloadHelper;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginInstallManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Font.FontException;
import com.torbedor.iReader.read.Font.FontNameReader;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PatchUtil;
import com.torbedor.iReader.tools.StringUtil;
import app.webbridge.WebActionDispatcher;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载事件触发的处理
 */
public class DownloadEventHandler implements DownloadListener {

  ExecutorService executor = Executors.newSingleThreadExecutor();

  private final LinkedHashMap<String, Integer> pendingIds = null;

  /**
   * Stops and then starts the service with the same intent, so any running instance is torn down
   * before the new start; any exception is only logged, so construction never fails.
   */
  public DownloadEventHandler() {
    //为了启动Download Service
    try {
      Context context = APP.getAppContext();
      if (context != null) {
        Intent intent = createServiceIntent(context);
        context.stopService(intent);
        context.startService(intent);
      }
    } catch (Exception e) {
      LOG.e(e);
    }
  }

  /**
   * Builds an explicit intent for ServiceDownloadNC with a fixed action; the constructor uses one
   * instance for both stop and start so the two match.
   */
  public static final Intent createServiceIntent(Context context) {
    Intent intent = new Intent();
    intent.setClass(context, ServiceDownloadNC.class);
    intent.setAction("com.torbedor.iReader.Download.NTC");
    return intent;
  }


  /**
   * 发送下载事件消息
   * @param info
   */
  public static final void sendDownloadMessage(FileDownloadInfor info) {
    // With no current handler there is no listener, and the message is dropped silently.
    Handler handler = APP.getCurrHandler();
    if (handler == null) {
      return;
    }
    Message msg = handler.obtainMessage();
    // A receiving handler must match this what value to read obj as a FileDownloadInfor.
    msg.what = 99999;
    msg.obj = info;
    handler.sendMessage(msg);
  }

  /**
   * 发送刷新消息
   */
  public static final void sendRefreshMessage() {
    Handler handler = APP.getCurrHandler();
    if (handler == null) {
      return;
    }
    Message msg = handler.obtainMessage();
    // A refresh carries no payload, only the what value.
    msg.what = 10000;
    handler.sendMessage(msg);
  }


  @Override
  public void onEvent(final FileDownloadInfor info, int oldState) {
    if (info == null) {
      return;
    }
    //如果是下载成功
    if (info.mDownload_INFO.downloadStatus == Download.STATUS_FINISH) {
      // The completion broadcast always reports progress 1.0 and status 4. It goes out before the
      // size check, so listeners hear of completion even if the file is then reset.
      Intent intent = new Intent("action_plugin_download");
      intent.putExtra("pluginId", info.mFileName);
      intent.putExtra("pluginVersion", info.mVersion);
      if (info.mDownload_INFO != null) {
        intent.putExtra("downloadProgress", 1.0d);
        intent.putExtra("downloadSize", info.mDownload_INFO.downloadSize);
        intent.putExtra("totalSize", info.mDownload_INFO.fileTotalSize);
        intent.putExtra("status", 4);
      }
      ActionManager.sendBroadcast(intent);

      final Context context = APP.getAppContext();
      // When the extension map is missing, all three values are empty strings, and a status report
      // is sent only when a callback URL is present.
      String callbackUrl = info.mFileInforExt == null ? "" : info.mFileInforExt.get("callback_url");
      String appId = info.mFileInforExt == null ? "" : info.mFileInforExt.get("appId");
      String pkg =
          info.mFileInforExt == null ? "" : info.mFileInforExt.getApkPackageName();
      if (!StringUtil.isEmpty(callbackUrl)) {
        DownloadExtras.reportStatus(callbackUrl, appId, pkg, "download");
      }
      //校验成功下载文件的合法性
      if (FILE.getSize(info.getFilePath()) != info.mDownload_INFO.fileTotalSize) {
        info.mDownload_INFO.reset();
        if (!info.mAutoDownload) {
          APP.showToast(R.string.file_download_size_error);
        }
        return;
      }
      //如果是apk下载完毕
      if (info.mType == 6) {
        if (info.mFileInforExt != null) {
          LOG.I("LOG", "----ext.mFinshInstall:" + info.mFileInforExt.isIreader());
          // When isIreader is true, the download is treated as the app's own update: a diff update
          // is patched before install, otherwise the full APK is installed. Other APKs are
          // installed only when isInstalled is true and the download was not automatic.
          if (info.mFileInforExt.isIreader()) {
            if (!TextUtils.isEmpty(info.mFileInforExt.get("isDiffUpdate"))) {
              SoftUpdateManager.patchAndInstall(context);
            } else {
              SoftUpdateManager.installApk(context);
            }
          } else if (info.mFileInforExt.isInstalled()) {  //调起安装
            if (!info.mAutoDownload) {
              ApkInstaller.installApk(context, info.mDownload_INFO.filePathName);
            }
          }
        }
      } else if (info.mType == 17) {
        // Loads the plugin, records a down_plugin_done event keyed by the show name, and returns.
        loadPlugin(info);
        ArrayMap<String, String> valuesDown = new ArrayMap<>();
        valuesDown.put("pluginID", info.mShowName);
        BEvent.event("down_plugin_done", valuesDown);
        return;
      } else if (info.mType == 8) {
        //补丁包下载完毕
        if (info.mFileInforExt != null && !TextUtils.isEmpty(info.mFileInforExt.get("isDiffUpdate"))) {
          if (FILE.isExist(info.getFilePath()) && FILE
              .isExist(PluginUtil.getAPKPath(info.mFileName))) {
            PatchUtil.patch(PluginUtil.getAPKPath(info.mFileName),
                PluginUtil.getZipPath(info.mFileName),
                info.getFilePath());
            FILE.deleteFileSafe(new File(info.getFilePath()));
            if (!FILE.isExist(PluginUtil.getZipPath(info.mFileName))) {
              ApkAutoDownloadHelper.retryPluginDownload(info);
              return;
            }
            PackageManager packageManager = IreaderApplication.getInstance().getPackageManager();
            PackageInfo packageInfo = packageManager
                .getPackageArchiveInfo(PluginUtil.getZipPath(info.mFileName),
                    PackageManager.GET_META_DATA);
            // A null result means the patched file could not be parsed as a package archive, so it
            // is deleted and the download retried.
            if (packageInfo == null || packageInfo.applicationInfo == null) {
              FILE.deleteFileSafe(new File(PluginUtil.getZipPath(info.mFileName)));
              ApkAutoDownloadHelper.retryPluginDownload(info);
              return;
            }
          }
        }
        loadPlugin(info);
        return;
      }
    }

    // Reached for every unfinished state, and for finished downloads of other types that passed
    // the size check.
    boolean isActionSuccess = true;
    // Sends message 910036 to the app and marks the final broadcast with actionSuccess false.
    if (oldState == 1) { //没有网络
      Message msg = Message.obtain();
      msg.what = 910036;
      APP.sendMessage(msg);
      if (!info.mAutoDownload) {
        APP.showToast(R.string.download_net_error_tips);
      }
      isActionSuccess = false;
    } else if (oldState == 4) {
      switch (info.mType) {
        case 2: // 皮肤
          installSkin(info);
          break;
        case 1: // 字体
        case 7:
          installFont(info);
          break;
        default:
          break;
      }
    }

    sendDownloadMessage(info);
    notifyDownloadQueue(info, oldState);

    WebActionDispatcher.sendDownloadProgressBroadcast(info, oldState);

    Intent intent = new Intent("action_plugin_download");
    intent.putExtra("actionSuccess", isActionSuccess);
    intent.putExtra("pluginId", info.mFileName);
    intent.putExtra("pluginVersion", info.mVersion);
    if (info.mDownload_INFO != null) {
      // Unlike the completion broadcast above, this one carries the real percentage and status.
      intent.putExtra("downloadProgress", info.mDownload_INFO.mPercentage);
      intent.putExtra("downloadSize", info.mDownload_INFO.downloadSize);
      intent.putExtra("totalSize", info.mDownload_INFO.fileTotalSize);
      intent.putExtra("status", info.mDownload_INFO.downloadStatus);
    }
    ActionManager.sendBroadcast(intent);
  }

  /**
   * 安装字体
   *
   * @param info
   */
  private void installFont(FileDownloadInfor info) {
    // Reads the font name from the file and registers it with both TypefaceManager and FontManager
    // only when no font of that name exists. Type 7 is registered with flag 1 and type 1 with flag
    // 0. A FontException is logged and nothing is added. A finished font therefore posts the
    // handler message twice, once here and once in onEvent.
    if (info == null || info.mDownload_INFO.downloadStatus != Download.STATUS_FINISH) {
      return;
    }
    sendDownloadMessage(info);
    boolean isEbook = info.mType == 7;

    FontNameReader reader = new FontNameReader();
    try {
      String fontName = reader.readFontName(info.mDownload_INFO.filePathName);
      // 字体已存在就不添加了
      if (!FontManager.getInstance().isFontExist(fontName)) {
        //先动态添加进字体管理
        TypefaceManager.getInstance().addNewFont(info.mDownload_INFO.filePathName);
        FontManager.getInstance().addFont(fontName, info.mDownload_INFO.filePathName, isEbook ? 1 : 0);
      }
    } catch (FontException e) {
      LOG.e(e);
    }

  }


  /**
   * 安装皮肤
   *
   * @param info
   */
  private void installSkin(final FileDownloadInfor info) {
    if (info.mDownload_INFO.downloadStatus != Download.STATUS_FINISH) {
      return;
    }
    if (info != null && FILE.isExist(info.getFilePath())) {
      //下载成功的皮肤zip包重命名为zy.skin，不解压
      String path = FileDownloadConfig.getSkinUnzipDstPath(info.mShowName) + File.separator;
      FILE.createDir(path);
      path += "zy.skin";

      if (FILE.rename(info.getFilePath(), path)) {
        APP.showToast(APP.getString(R.string.download_text_success));
      } else {
        info.mDownload_INFO.reset();
        FileDownloadManager.getInstance().add(info);
        APP.showToast(R.string.plugin_extract_fail);
      }
    }
  }

  /**
   * 通知消息队列
   *
   * @param info
   * @param oldState
   */
  private void notifyDownloadQueue(FileDownloadInfor info, int oldState) {
    // Only user-started APK downloads are forwarded. A running status sends the add action and any
    // other status sends cancel, each keyed by the file path.
    Context context = APP.getAppContext();
    if (context == null || info == null) {
      return;
    }

    //APK类型进行队列控制
    if (info.mType == 6 && !info.mAutoDownload) {
      String action = "com.torbedor.iReader.download.cancel";
      if (info.mDownload_INFO.downloadStatus == Download.STATUS_RUN) {
        action = "com.torbedor.iReader.download.add";
      }
      Intent intent = new Intent(action);
      intent.putExtra("filePath", info.mDownload_INFO.filePathName);
      context.sendBroadcast(intent);
    }
  }


  /**
   * 插件安装
   */
  private void loadPlugin(final FileDownloadInfor info) {
    // Installs only finished downloads; when PluginFactory returns null for the file name, nothing
    // is installed.
    if (info.mDownload_INFO.downloadStatus != Download.STATUS_FINISH) {
      return;
    }
    AbsPlugin plugin = PluginFactory.createPlugin(info.mFileName);
    if (plugin != null) {
      PluginInstallManager.getInstance().install(plugin, info);
    }
  }
}
