/*
 * Catches uncaught exceptions for the app, writes a crash log for each one, and decides whether to
 * let the process die. getInstance creates the single handler, and init must run before any crash
 * so that context, the chained previous handler and the log directory are set. Threads registered
 * through wrapIgnoreThread only have their crash logged. A crash in a non-main process stops a
 * fixed set of services and kills that process, and a crash in the main process runs recovery
 * bookkeeping before handing off to the previous default handler.
 */
package com.torbedor.iReader.crashcollect;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.taobao.accs.ChannelService;
import com.umeng.message.UmengIntentService;
import com.umeng.message.UmengMessageIntentReceiverService;
import com.torbedor.ad.AdService;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SplashJumper;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.service.NotificationService;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.CrashRecoveryHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.nocket.keepalive.KeepAliveService;
import com.torbedor.nocket.service.AbsGrayService;
import com.torbedor.nocket.service.NocketService;

import io.yunba.android.core.YunBaService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sdk.SdkInitializer;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

  @SuppressLint("StaticFieldLeak")
  private static CrashHandler instance;
  /**
   * Stays null when init is called with true, and then a main-process crash is only logged and
   * never chained.
   */
  private Thread.UncaughtExceptionHandler defaultHandler;
  private Context context;
  /**
   * Thread ids whose crashes are logged but do not end the app; wrapIgnoreThread adds to it, and
   * duplicates are possible.
   */
  private List<Long> ignoredThreadIds = new ArrayList<Long>();
  /**
   * Name of the thread behind the latest crash, used to detect a second crash in a row on the same
   * thread.
   */
  private String lastThreadName = null;

  private CrashHandler() {
  }

  public static CrashHandler getInstance() {
    if (instance == null) {
      synchronized (CrashHandler.class) {
        if (instance == null) {
          instance = new CrashHandler();
        }
      }
    }
    return instance;
  }

  public void init(Context ctx, boolean isUseDefaultHandler) {
    context = ctx;
    if (!isUseDefaultHandler)
      defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this);
    CrashCollectConstants.logDir = PATH.getLogDir();
  }

  @Override
  public void uncaughtException(Thread t, Throwable ex) {
    // A repeated crash skips all logging and cleanup and either chains straight away or kills the
    // process, so a failure inside this handler cannot loop.
    if (isReentrantCrash(t)) {
      if (defaultHandler != null) {
        defaultHandler.uncaughtException(t, ex);
      } else {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
      }
      return;
    }

    saveCrashLog(ex);
    SdkInitializer.recordExitTime();
    // 被忽略的线程只记录日志，不退出应用
    if (t != null && ignoredThreadIds.contains(t.getId())) {
      return;
    }

    boolean isMainProcess = true;
    try {
      // The process is treated as non-main only when the entry matching our pid has a name other
      // than the package name; if the query throws, the main-process path is taken.
      ActivityManager am = (ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
      String mainProcess = IreaderApplication.getInstance().getPackageName();
      int myPid = android.os.Process.myPid();
      for (ActivityManager.RunningAppProcessInfo info : procs) {
        if (info.pid == myPid && !info.processName.equals(mainProcess))
          isMainProcess = false;
      }
    } catch (Throwable e) {
      LOG.e(e);
    }

    if (!isMainProcess) {
      try {

        IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), AdService.class));
        IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), YunBaService.class));
        IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), ChannelService.class));
        IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), UmengIntentService.class));
        IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), UmengMessageIntentReceiverService.class));
        IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), NotificationService.class));
        IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), NocketService.class));
        // Some of these services are stopped only on newer API levels, the gray inner service
        // above JELLY_BEAN_MR2 and KeepAliveService from LOLLIPOP, before the process is killed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
          IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), AbsGrayService.AbsGrayInnerService.class));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), KeepAliveService.class));
        }

        android.os.Process.killProcess(android.os.Process.myPid());
      } catch (Throwable e) {
        LOG.e(e);
      }
    }

    // Crash flag, reading-duration stop, event exit and plugin and recovery hooks all run before
    // chaining, because the previous handler normally ends the process; a failure when setting the
    // flag is swallowed.
    if (isMainProcess && defaultHandler != null) {
      try {
        SplashJumper.setCrashFlag(1);
      } catch (Throwable e) {
      }
      ReadDuration.stopAll();

      BEvent.exit(1);
      PluginManager.onCrash(context);
      CrashRecoveryHelper.onCrash(context);
      defaultHandler.uncaughtException(t, ex);
    }
  }

  /**
   * 外部调用。 增加预定义异常收集类型。扩展使用
   */
  public static void throwCustomCrash(Throwable t) {
    // Depends on getInstance having already created the singleton; the cause is only logged, and
    // nothing is thrown.
    Throwable throwable = new Throwable("DEBUGt_CRASH", t);
    instance.saveCrashLog(throwable);

  }

  public static void throwNativeCrash(Throwable t) {
    instance.saveCrashLog(t);

  }

  /**
   * 存储异常日志
   */
  private void saveCrashLog(Throwable ex) {
    // Failures while saving are logged and swallowed, so crash handling always goes on.
    if (ex == null) {
      return;
    }
    try {
      // 上下文，异常Throwable
      CrashCollectConstants.saveCrash(context, ex);
    } catch (Exception e) {
      LOG.e(e);
    }
  }

  /**
   * 忽略某个子线程的崩溃：该线程的异常只记录日志，不退出应用
   */
  public void wrapIgnoreThread(Thread thread) {
    if (thread == null) {
      return;
    }
    ignoredThreadIds.add(thread.getId());
    // Making this the thread's own handler routes its crashes into uncaughtException, where the id
    // check returns once the log is saved.
    thread.setUncaughtExceptionHandler(this);
  }

  /**
   * 同一线程连续崩溃时返回 true
   */
  private synchronized boolean isReentrantCrash(Thread thread) {
    // Only consecutive crashes are compared, by name: a crash on "A" followed by another on "A"
    // counts as reentrant, while "A" then "B" does not and sets lastThreadName to "B".
    if (lastThreadName != null) {
      if (lastThreadName.equals(thread.getName())) {
        return true;
      } else {
        lastThreadName = thread.getName();
      }
    } else {
      lastThreadName = thread.getName();
    }
    return false;
  }

}
