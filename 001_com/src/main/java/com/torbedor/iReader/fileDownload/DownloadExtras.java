/*
 * Holds a download task's string-keyed extras and gives typed reads over them; flags are stored as
 * "1"/"0" or "true"/"false" strings. fromJson builds an instance from server JSON with defaults,
 * and toJson writes every entry back out. reportStatus posts a signed status report to a task's
 * callback URL. DownloadEventHandler calls it with "download" on completion, and checkInstallTask
 * calls it with "install" once a matching package is installed.
 */
package com.torbedor.iReader.fileDownload;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * @Description: 下载任务扩展参数
 */

public class DownloadExtras {
  //************需要客户端定制的字段*****************
  public final static String KEY_IS_INSTALL = "IsInstall";  //用于判断下载完成后是否需要调起安装
  public final static String KEY_APK_PACKAGE_NAME = "ApkPackageName";
  public final static String KEY_IS_2_MANAGER = "Is2Manager";//是否给第三方管理
  public final static String KEY_VERSION = "version";
  public final static String KEY_VERSION_CODE = "versioncode";
  public final static String KEY_IREADER = "ireader";
  //***********服务器返回的字段，可以自定义 ***********
  /* 下载完成后回调url */
  public final static String KEY_CALLBACK_URL_ALIAS = "callback_url";
  /**
   * The alias and the key are the same string, so either name reads the same entry.
   */
  public final static String KEY_CALLBACK_URL = KEY_CALLBACK_URL_ALIAS;
  public final static String KEY_APP_ID = "appId";
  public static final String KEY_BOOK_ID = "bookId";
  /**
   * 容器，内部包含很多键值，比如IsInstall等
   */
  private ArrayMap<String, String> extras = new ArrayMap<String, String>();

  public void put(String name, String value) {
    extras.put(name, value);
  }

  public void remove(String name) {
    extras.remove(name);
  }

  /**
   * Blank names and missing keys both yield ""; a key stored with a null value still returns null.
   */
  public String get(String name) {
    if (StringUtil.isBlank(name)) {
      return "";
    } else if (extras.containsKey(name)) {
      return extras.get(name);
    } else {
      return "";
    }
  }

  /**
   * 转成json
   *
   * @return
   */
  public JSONObject toJson() {
    // An empty map gives an empty object; null comes back only if building the JSON throws.
    try {
      JSONObject json = new JSONObject();
      if (extras == null || extras.isEmpty()) {
        return json;
      }
      Iterator<Map.Entry<String, String>> iter = extras.entrySet().iterator();
      Map.Entry<String, String> entry;
      while (iter.hasNext()) {
        entry = iter.next();
        json.put(entry.getKey(), entry.getValue());
      }
      return json;
    } catch (Exception e) {
      LOG.e(e);
    }
    return null;
  }

  /**
   * 是否给第三方管理下载
   *
   * @return
   */
  public boolean isIs2Manager() {
    // Only the exact string "1" counts as true; fillFields writes "1" or "0".
    return extras.containsKey(KEY_IS_2_MANAGER)
        && extras.get(KEY_IS_2_MANAGER).equals("1") ? true : false;
  }

  /**
   * 是否安装
   *
   * @return
   */
  public boolean isInstalled() {
    return extras.containsKey(KEY_IS_INSTALL)
        && extras.get(KEY_IS_INSTALL).equals("1") ? true : false;
  }

  //是否原生包
  public boolean isIreader() {
    // Compared ignoring case against "true", matching the String.valueOf(boolean) that fillFields
    // and fromJson store.
    return extras.containsKey(KEY_IREADER)
        && extras.get(KEY_IREADER).equalsIgnoreCase("true") ? true : false;
  }

  public String getApkPackageName() {
    return extras.containsKey(KEY_APK_PACKAGE_NAME)
        ? extras.get(KEY_APK_PACKAGE_NAME) : "";
  }

  /** A diff package (a patch to the installed plugin), as the plugin updaters mark it. */
  public boolean isDiffPackage() {
    return !TextUtils.isEmpty(get("isDiffUpdate"));
  }

  /** A plugin package: only plugin downloads carry a download type. */
  public boolean isPluginDownload() {
    return extras.containsKey("downloadtype");
  }

  /**
   * Missing gives 0; a stored value that is not numeric makes Integer.parseInt throw, though
   * fromJson and fillFields always store digits.
   */
  public int getVersionCode() {
    return extras.containsKey(KEY_VERSION_CODE)
        ? Integer.parseInt(extras.get(KEY_VERSION_CODE)) : 0;
  }

  /**
   * 插件字段填充
   *
   * @param versioncode
   * @param isInstall
   */
  public final void fillFields(String callBackUrl, String apkPackageName, String isStallPromp,
      int versioncode, boolean isIreader, boolean isInstall, boolean is2Manager) {
    // Overwrites every core key, so values from an earlier fromJson or put are replaced.
    put(KEY_IS_INSTALL, isInstall ? "1" : "0");
    put(KEY_APK_PACKAGE_NAME, apkPackageName);
    put(KEY_IS_2_MANAGER, is2Manager ? "1" : "0");
    put(KEY_VERSION, isStallPromp);
    put(KEY_VERSION_CODE, String.valueOf(versioncode));
    put(KEY_VERSION, isStallPromp);
    put(KEY_IREADER, String.valueOf(isIreader));
    put(KEY_CALLBACK_URL, callBackUrl);
  }

  /**
   * Null JSON gives empty extras. A missing IsInstall defaults to "1", so downloaded apks are
   * installed by default; versioncode defaults to 0 and ireader to false. bookId is kept only when
   * non-empty, and updateURL is copied only for diff updates.
   */
  public static final DownloadExtras fromJson(JSONObject json) {
    DownloadExtras ext = new DownloadExtras();
    if (json == null) {
      return ext;
    }
    try {
      String isInstall = json.optString(KEY_IS_INSTALL, "1");
      String apkPackageName = json.optString(KEY_APK_PACKAGE_NAME, "");
      String is2Manager = json.optString(KEY_IS_2_MANAGER, "");
      String version = json.optString(KEY_VERSION);
      int versioncode = json.optInt(KEY_VERSION_CODE);
      boolean isIreader = json.optBoolean(KEY_IREADER, false);
      String callBackUrl = json.optString(KEY_CALLBACK_URL, "");
      if (json.has(KEY_BOOK_ID)) {
        String bookId = json.optString(KEY_BOOK_ID, "");
        if (!TextUtils.isEmpty(bookId)) {
          ext.put(KEY_BOOK_ID, bookId);
        }
      }

      String isDiffUpdate = json.optString("isDiffUpdate");
      if (!TextUtils.isEmpty(isDiffUpdate)) {
        ext.put("isDiffUpdate", isDiffUpdate);
        ext.put("updateURL", json.optString("updateURL"));
      }

      // Core keys are always written, even as "", so isIs2Manager and similar checks see the key
      // present but false.
      ext.put(KEY_IS_INSTALL, isInstall);
      ext.put(KEY_APK_PACKAGE_NAME, apkPackageName);
      ext.put(KEY_IS_2_MANAGER, is2Manager);
      ext.put(KEY_VERSION, version);
      ext.put(KEY_VERSION_CODE, String.valueOf(versioncode));
      ext.put(KEY_VERSION, version);
      ext.put(KEY_IREADER, String.valueOf(isIreader));
      ext.put(KEY_CALLBACK_URL, callBackUrl);
      return ext;
    } catch (Exception e) {
      LOG.e(e);
    }
    return ext;
  }

  /**
   * 检测已安装的下载任务，删除安装包并发出事件统计
   */
  public static final void checkInstallTask(final String pkg) {
    // The scan runs on the thread pool and looks only at tasks from getTasks(4). The first task
    // whose package name equals pkg has its file deleted and, if it has a callback URL, gets an
    // "install" report. The scan stops after that first match either way, and any exception ends
    // it silently.
    if (StringUtil.isEmpty(pkg)) {
      return;
    }
    //发送事件回调
    ThreadPool.submit(new Runnable() {
      @Override
      public void run() {
        try {
          ArrayList<FileDownload> list = FileDownloadManager.getInstance().getTasks(4);
          int size = list == null ? 0 : list.size();
          for (int i = 0; i < size; i++) {
            FileDownload item = list.get(i);
            if (item.mFileProperty == null || item.mFileProperty.mFileInforExt == null) {
              continue;
            }
            String tmpPkg = item.mFileProperty.mFileInforExt.getApkPackageName();
            if (StringUtil.isBlank(tmpPkg)) {
              continue;
            }
            if (!tmpPkg.equals(pkg)) {
              continue;
            }
            // 检测到安装则删除安装包
            FILE.delete(item.mFileProperty.mDownload_INFO.filePathName);
            String callBack =
                item.mFileProperty.mFileInforExt.get(DownloadExtras.KEY_CALLBACK_URL_ALIAS);
            String appId =
                item.mFileProperty.mFileInforExt.get(DownloadExtras.KEY_APP_ID);
            if (StringUtil.isEmpty(callBack)) {
              return;
            }
            reportStatus(callBack, appId, pkg, "install");
            return;
          }
        } catch (Exception e) {
        }
      }
    });
  }

  /* 下载完成后回调url */
  public final static void reportStatus(final String url, String appId, String pkg,
      String flag) {
    // The parameters are signed by signParams before posting. The listener ignores every event, so
    // neither the result nor a failure is observed.
    if (StringUtil.isEmpty(url)) {
      return;
    }
    Map<String, String> params = new HashMap<>();
    params.put("flag", flag);
    params.put("imei", DeviceInfor.getOriginIMEI());
    params.put("pkgName", pkg);
    params.put("displayW", String.valueOf(DeviceInfor.DisplayWidth()));
    params.put("displayH", String.valueOf(DeviceInfor.DisplayHeight()));
    if (!TextUtils.isEmpty(appId)) {
      params.put(KEY_APP_ID, appId);
    }
    BaseAccountLogin.signParams(params);
    HttpChannel channel = new HttpChannel();
    channel.setListener(new HttpChannelListener() {
      @Override
      public void onHttpEvent(HttpRequestTask ht, int eventId, Object obj) {
      }
    });
    channel.postForm(URL.appendURLParam(url), params);
  }
}
