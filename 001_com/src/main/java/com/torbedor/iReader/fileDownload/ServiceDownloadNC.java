/*
 * An Android Service that shows one ongoing notification summarising active downloads. On create
 * it registers a receiver for the add and cancel actions and clears any notification left from
 * before. An add looks up the task's properties in FileDownloadManager by the "filePath" extra,
 * and the helper keeps that entry only while its status is 1; a cancel removes it. Each change
 * rebuilds the notification: it is removed when nothing is left, otherwise reposted at most once
 * per 500 ms with either a task count or one file's name and percentage.
 */
package com.torbedor.iReader.fileDownload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.thirdplatform.push.NotificationChannels;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 负责在notification栏显示下载信息
 */
public class ServiceDownloadNC extends Service {
	
	public static final String ACTION_DOWNLOAD_ADD = "com.torbedor.iReader.download.add";
	public static final String ACTION_DOWNLOAD_CANCEL = "com.torbedor.iReader.download.cancel";

	/**
	 * Tag and id together identify the single notification, so each notify replaces the previous
	 * one.
	 */
	private static final String NOTIFICATION_TAG = "downloadNFC";

	private NotificationManager notificationManager;

	private NotificationHelper notificationHelper;

	private DownloadReceiver2 receiver;
	
	public ServiceDownloadNC() {
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder whose getService hands back this service instance.
		return new LocalBinder();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationHelper = this.new NotificationHelper();
		registerDownloadReceiver();
		// Clears a notification that a previous run of the service may have left showing.
		cancelNotification();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Guarded because registration may have failed and been only logged in
			// registerDownloadReceiver.
			unregisterReceiver(receiver);
        } catch (Exception e) { LOG.e(e); }
		cancelNotification();
	}
	
	/**
	 * 绑定后获得本地服务ServiceDownloadNC.
	 */
	private class LocalBinder extends Binder {
		public ServiceDownloadNC getService() {
			return ServiceDownloadNC.this;// 返回本地服务
		}
	}

	/** 注册下载广播接收器 */
	private void registerDownloadReceiver() {
		receiver = new DownloadReceiver2();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_DOWNLOAD_ADD);
		filter.addAction(ACTION_DOWNLOAD_CANCEL);
		try {
			registerReceiver(receiver, filter);
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	/** 取消notification栏显示的通知信息 */
	private void cancelNotification() {
		try {
			notificationManager.cancel(NOTIFICATION_TAG, NotificationHelper.NOTIFICATION_ID);
		} catch (Throwable e) {
			LOG.e(e);
		}
	}

	private void onDownloadAdded(FileDownloadInfor property) {
		if (property == null) {
			return;
		}

		notificationHelper.updateDownload(property);
	}

	private void onDownloadCancelled(String fileName) {
		if (StringUtil.isEmpty(fileName)) {
			return;
		}

		notificationHelper.removeDownload(fileName);
	}
	
	/** 接收下载添加和取消的广播 */
	private class DownloadReceiver2 extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_DOWNLOAD_ADD)) {
				String filePath = intent.getStringExtra("filePath");
				// Both actions carry the path in the "filePath" extra, which matches the key
				// updateDownload stores under.
				onDownloadAdded(FileDownloadManager.getInstance().getProperty(filePath));
			} else if (action.equals(ACTION_DOWNLOAD_CANCEL)) {
				String fileName = intent.getStringExtra("filePath");
				onDownloadCancelled(fileName);
			}
		}
	}

	private class NotificationHelper {

		private static final int NOTIFICATION_ID = 7500003;

		private Notification notification;

		private PendingIntent contentIntent;

		private LinkedHashMap<String, FileDownloadInfor> downloadingInfos;

		/**
		 * Elapsed-realtime of the last posted notification; it starts at 0, so the first refresh
		 * is never throttled.
		 */
		private long lastUpdateTime;

		private NotificationHelper() {
			downloadingInfos = new LinkedHashMap<String, FileDownloadInfor>();

			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), WelcomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setData(Uri.parse("local://download/notification"));

			notification = new Notification();
			// The pending intent opens the welcome screen with a download URI and is reused by
			// every refreshed notification.
			contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.contentIntent = contentIntent;
			notification.icon = R.drawable.ic_dlg;
		}

		private void removeDownload(String fileName) {
			if (downloadingInfos.containsKey(fileName)) {
				downloadingInfos.remove(fileName);
			}
			refreshNotification();
		}

		private void updateDownload(FileDownloadInfor property) {
			// Properties without extras are ignored and leave the notification as it is.
			if (property == null || property.mFileInforExt == null)
				return;

			if (property.mFileInforExt == null) {
				return;
			}

			int status = property.mDownload_INFO.downloadStatus;
			String fileName = property.mDownload_INFO.filePathName;

			// Removing first means any status other than 1 drops the file, and a re-added entry
			// moves to the end of the map order.
			downloadingInfos.remove(fileName);
			if (status == 1) {
				downloadingInfos.put(fileName, property);
			}
			refreshNotification();
		}

		@SuppressWarnings("deprecation")
		private void refreshNotification() {
			// An empty set cancels at once, ahead of the throttle, so the notification disappears
			// without delay.
			if (downloadingInfos == null || downloadingInfos.isEmpty()) {
				cancelNotification();
				return;
			}

			// Updates within 500 ms are dropped, for example at 1000 ms and again at 1300 ms; the
			// skipped state shows only at the next refresh that gets through.
			if (SystemClock.elapsedRealtime() - lastUpdateTime < 500) {
				return;
			}

			String contentTitle = "", contentText = "点击进入查看下载详情";
			// Example: three entries give the title "共有 3 个任务正在下载" with the default tap hint as
			// text.
			if (downloadingInfos.size() > 1) {
				contentTitle = "共有 " + downloadingInfos.size() + " 个任务正在下载";
			} else if (downloadingInfos.size() == 1) {
				Iterator<Map.Entry<String, FileDownloadInfor>> iterator = downloadingInfos
						.entrySet().iterator();
				if (iterator.hasNext()) {
					FileDownloadInfor t = iterator.next().getValue();
					if (t.mDownload_INFO.downloadStatus == Download.STATUS_FINISH) {
						contentTitle = "下载完成";
						notification.flags &= ~Notification.FLAG_NO_CLEAR;
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
					} else {
						contentTitle = t.mShowName + " 正在下载";
						contentText = APP.getString(R.string.download_progress)
								+ t.mDownload_INFO.mPercentage + "%";
					}
				}
			}

			lastUpdateTime = SystemClock.elapsedRealtime();

			// A new notification is built each time on the channel for id 3, replacing the one
			// made in the constructor.
			notification = new NotificationCompat.Builder(getApplicationContext())
					.setSmallIcon(R.drawable.ic_dlg)
					.setContentIntent(contentIntent)
					.setAutoCancel(false)
					.setContentTitle(contentTitle)
					.setContentText(contentText)
					.setWhen(System.currentTimeMillis())
					.setChannelId(NotificationChannels.getChannelId(3))
					.build();

			notificationManager.notify(NOTIFICATION_TAG, NotificationHelper.NOTIFICATION_ID, notification);
		}
	}
}
