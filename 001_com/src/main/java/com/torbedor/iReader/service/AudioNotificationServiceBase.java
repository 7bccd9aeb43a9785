/*
 * Base class for an audio playback foreground service that turns "start" intents into an ongoing
 * notification with play/pause and close controls, then keeps its button icon in step with later
 * status intents. Subclasses supply the intent action strings, a service id and the activity that
 * the notification opens. Static fields are shared by every subclass in the process, so only the
 * most recently started service owns the foreground notification. When a different service starts,
 * the one it replaces is handed its own stop action. Wake and Wi‑Fi locks are acquired on restore
 * and released on stop.
 */
package com.torbedor.iReader.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.BroadcastReceiver.ScreenActionReceiver;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.thirdplatform.push.NotificationChannels;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

@VersionCode(750)
public abstract class AudioNotificationServiceBase extends Service
{

	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_COVER_PATH = "coverpath";
	public static final String EXTRA_COVER_URL = "coverurl";
	public static final String EXTRA_STATUS = "status";
	private static final int INVALID_ID = -1;
	private static final int NOTIFICATION_ID = 7001001;
	/**
	 * Id of the subclass that handled the latest start action; it is static, so all subclasses see
	 * the same value, and only the matching service calls startForeground.
	 */
	private static int currentServiceId = INVALID_ID;
	/**
	 * Holds the stop action string of that same service; it is handed back to
	 * PluginRely.startService for that service when another service takes over.
	 */
	private static String currentUrl;

	private Notification notification;
	private ScreenActionReceiver screenReceiver;
	private NotificationManager notificationManager;
	private RemoteViews remoteViews;
	private PendingIntent contentIntent;
	private WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock wakeLock;
	private AlarmManager alarmManager;
	/**
	 * Last play state pushed to the notification; updatePlayState compares against it to skip
	 * redundant refreshes.
	 */
	private boolean isPlaying;
	private boolean isReceiverRegistered;
	/**
	 * Cleared by the stop action so that late status intents cannot bring the notification back;
	 * set again by the next start.
	 */
	private boolean isActive = true;
	private Notification.Action closeAction;
	private Notification.Action playAction;
	private Notification.Action pauseAction;
	/**
	 * Built once per process on the first getTintedBitmap call and never refreshed, so the
	 * blocked-model result at that moment applies to every later icon.
	 */
	private static ColorStateList tintColors;
	private static boolean isBlockedModel;
	private static int titleColor;
	private static int messageColor;

	public AudioNotificationServiceBase()
	{
		super();
		// never runs; only references Predicate
		if (Boolean.FALSE)
		{
			System.out.println(Predicate.class);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		registerScreenReceiver();
	}

	@Override
	@Nullable
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(getActionStart().equals(action))
			{
				isActive = true;
				isPlaying = false;
				// Another service owns the notification: it is sent its own stored stop action so
				// that only one service stays in the foreground.
				if(currentServiceId != INVALID_ID && !StringUtil.isEmpty(currentUrl) && currentServiceId != getServiceId() && APP.getCurrHandler()!= null)
				{
					// Local copies are needed because the statics are overwritten just below,
					// before the posted runnable runs on the app handler.
					final int serviceId = currentServiceId;
					final String url = currentUrl;
					APP.getCurrHandler().post(new Runnable()
					{
						{
							if (Boolean.FALSE)
							{
								System.out.println(Predicate.class);
							}
						}

						@Override
						public void run()
						{
							PluginRely.startService(serviceId , null, null, url);
						}
					});
				}
				currentServiceId = getServiceId();
				currentUrl = getActionStop();
				String title = intent.getStringExtra(EXTRA_TITLE);
				String message = intent.getStringExtra(EXTRA_MESSAGE);
				String coverPath = intent.getStringExtra(EXTRA_COVER_PATH);
				String coverUrl = intent.getStringExtra(EXTRA_COVER_URL);
				int status = intent.getIntExtra(EXTRA_STATUS,0);
				// The whole extras bundle is forwarded to the notification's content intent, so
				// the opened activity receives every extra of the start intent.
				Bundle bundle = intent.getExtras();
				showNotification(message, title, coverPath, coverUrl, status, bundle);
				
			}
			else if(getActionStatus().equals(action))
			{
				updatePlayState(intent.getIntExtra(EXTRA_STATUS, 0),false);
			}
			else if(getActionStop().equals(action))
			{
				// Stops the service first, then clears isActive so that status intents arriving
				// afterwards are ignored by updatePlayState.
				stopPlaybackService();
				isActive = false;
			}
			else if(getActionStopForeground().equals(action))
			{
				stopForegroundAndRelease();
			}
			else if(getActionRestore().equals(action))
			{
				restoreForeground();
			}
		}
		// Every action falls through to the base class result, including intents that match no
		// action and null intents.
		return super.onStartCommand(intent, flags, startId);
	}



	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Removes the notification as well, because the true argument asks for that, before the
		// screen receiver is released.
		stopForeground(true);
		unregisterScreenReceiver();
	}

	public abstract Class getActivityClass();

	public abstract int getServiceId();
	
	public abstract String getActionStart();

	public abstract String getActionStatus();

	public abstract String getActionStop();

	public abstract String getPlayActionSuffix();

	public abstract String getCloseActionSuffix();

	public abstract String getActionStopForeground();

	public abstract String getActionRestore();
	
	private void registerScreenReceiver()
	{
		// When Util.isGreaterAndroidP() is true, no screen receiver is used, and
		// unregisterScreenReceiver applies the same check so the two stay paired.
		if(Util.isGreaterAndroidP())
		{
			return;
		}
		if(screenReceiver == null)
		{
			screenReceiver = new ScreenActionReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		try
		{
			// The flag stops onCreate from registering twice, and tells unregisterScreenReceiver
			// whether unregistering is needed; failures are only printed.
			if(!isReceiverRegistered)
			{
				registerReceiver(screenReceiver, filter);
				isReceiverRegistered = true;
			}
			
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}

	private void unregisterScreenReceiver()
	{
		if(Util.isGreaterAndroidP())
		{
			return;
		}
		if(screenReceiver == null)
		{
			return;
		}
		try
		{
			if(isReceiverRegistered)
			{
				unregisterReceiver(screenReceiver);
				isReceiverRegistered = false;
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}

	private void showNotification(String message, String title, final String coverPath, String coverUrl, final int status, Bundle bundle)
	{

		// The cover is requested at 48dp square, converted to pixels for this device.
		final int width = Util.dipToPixel2(this, 48);
		final int height = Util.dipToPixel2(this, 48);
		Intent contentIntent = new Intent();
		contentIntent.setClass(this, getActivityClass());
		contentIntent.putExtras(bundle);
		// With request code 0 and FLAG_UPDATE_CURRENT, a later start replaces the extras of the
		// existing pending intent instead of creating a second one.
		this.contentIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		if(!isNativeNotificationStyle() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			Notification.Builder builder = new Notification.Builder(this);
			builder.setVisibility(Notification.VISIBILITY_PUBLIC)
					.setSmallIcon(Util.getNotificationIconId())
					.setContentTitle(title)
					.setContentText(message)
					.setAutoCancel(false)
					.setOngoing(true)
					.setActions(getPauseAction(), getCloseAction())
					.setContentIntent(this.contentIntent)
					.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1))
					.setColor(Color.parseColor("#FFFFFF"));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder.setChannelId(NotificationChannels.getChannelId(2));
			}
			notification = builder.build();

		}
		else
		{
			remoteViews = new RemoteViews(getPackageName(), R.layout.tts_notification_bar);
			// The play and exit buttons broadcast the package name plus the subclass suffix; both
			// share request code 0 but differ in action, so they stay separate pending intents.
			remoteViews.setOnClickPendingIntent(R.id.btn_notification_play, PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getPlayActionSuffix()), PendingIntent.FLAG_UPDATE_CURRENT));
			remoteViews.setOnClickPendingIntent(R.id.btn_notification_exit, PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getCloseActionSuffix()), PendingIntent.FLAG_UPDATE_CURRENT));
			remoteViews.setTextViewText(R.id.tex_notification_titile, title);
			remoteViews.setTextViewText(R.id.tex_notification_msg, message);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(Util.getNotificationIconId())
					.setContentTitle(title)
					.setContentText(message)
					.setContent(remoteViews)
					.setOngoing(true)
					.setAutoCancel(false)
					.setContentIntent(this.contentIntent);
			builder.setChannelId(NotificationChannels.getChannelId(2));
			notification = builder.build();
			// Sets text colors and the first button bitmaps, and records isBlockedModel before
			// getTintedBitmap can cache tint colors.
			applyNotificationStyle(remoteViews);
			// The default cover is shown at once; the asynchronous load below replaces it when a
			// valid bitmap arrives, and a failed load leaves the default in place.
			remoteViews.setImageViewBitmap(R.id.img_notification_cover, VolleyLoader.getInstance().get(this, R.drawable.book_cover_default));

			VolleyLoader.getInstance().get(coverUrl, coverPath, new ImageListener()
			{
				{
					if (Boolean.FALSE)
					{
						System.out.println(Predicate.class);
					}
				}

				@Override
				public void onErrorResponse(ErrorVolley arg0)
				{

				}
				
				@Override
				public void onResponse(ImageContainer response, boolean arg1)
				{
					// remoteViews is checked because the callback can come after another start has
					// rebuilt the views; forceUpdate makes the new cover appear even though the
					// play state is unchanged.
					if (!BitmapUtil2.isInvalid(response.mBitmap) && remoteViews != null)
					{
						remoteViews.setImageViewBitmap(R.id.img_notification_cover, response.mBitmap);
						updatePlayState(status, true);
					}
				}
			}, width, height);
		}

		// updatePlayState returns early while notificationManager is null, so this assignment has
		// to come before the call that follows.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		updatePlayState(status, false);
	}
	
	private void updatePlayState(int state, boolean forceUpdate)
	{
		// Nothing is shown until showNotification has built the notification and its content
		// intent.
		if(notificationManager == null || contentIntent == null || notification == null)
		{
			return;
		}
		if(!isActive)
		{
			return;
		}
		// A status of 3 counts as playing and any other value as paused. Example: isPlaying false,
		// status 3 gives an update; a second status 3 without force returns at the next check.
		boolean isNowPlaying = state == 3;
		if(isPlaying == isNowPlaying && !forceUpdate)
		{
			return;
		}
		isPlaying = isNowPlaying;
		if(!isNativeNotificationStyle() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			if(notification.actions != null)
			{
				// Slot 0 holds the toggle action; replacing it in place changes the button when
				// startForeground reposts the same notification.
				notification.actions[0] = state == 3 ? getPauseAction() : getPlayAction();
			}
		}
		else
		{
			if(state == 3)
			{
				remoteViews.setImageViewBitmap(R.id.btn_notification_play, getTintedBitmap(R.drawable.img_tts_notification_pause));
			}
			else
			{
				remoteViews.setImageViewBitmap(R.id.btn_notification_play, getTintedBitmap(R.drawable.img_tts_notification_play));
			}
		}

		// Reposting through startForeground with a fixed id replaces the existing notification; a
		// service that is no longer the current one leaves it untouched.
		synchronized(this)
		{
			try
			{
				if(getServiceId() == currentServiceId)
				{
					startForeground(NOTIFICATION_ID, notification);
				}

			}
			catch(Exception e)
			{
				LOG.e(e);
			}

		}
	}
	
	private void restoreForeground()
    {
		// Restoring acquires the locks first and then goes back to the foreground only if this
		// service is still the current one and already has a notification.
		acquireLocks(APP.getAppContext());
		if(getServiceId() == currentServiceId && notification != null)
		{
			startForeground(NOTIFICATION_ID, notification);
		}
    }
	
	private void stopForegroundAndRelease()
	{
		// Locks are released before leaving the foreground, and any exception from stopForeground
		// is ignored.
		releaseLocks();
		try
		{
			super.stopForeground(true);
		}
		catch (Exception e)
		{
		}
	}

	private void stopPlaybackService()
	{
		stopForegroundAndRelease();
		stopSelf();
	}

	private Notification.Action getPlayAction()
	{
		// Created once per service instance and only on API 24 or later; on older releases the
		// method returns null.
		if(playAction == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			playAction = new Notification.Action(R.drawable.play, "Play", PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getPlayActionSuffix()), PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return playAction;
	}

	private Notification.Action getPauseAction()
	{
		if(pauseAction == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			// Pause sends the same play-suffix broadcast as the play action; only the icon and the
			// label differ.
			pauseAction = new Notification.Action(R.drawable.pause, "Pause", PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getPlayActionSuffix()), PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return pauseAction;
	}

	private Notification.Action getCloseAction()
	{
		if(closeAction == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			closeAction = new Notification.Action(R.drawable.notification_close, "Close", PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getCloseActionSuffix()), PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return closeAction;
	}
	
	/**
	 * Both locks are created lazily and acquired only when not held, so repeated restores do not
	 * stack acquisitions.
	 */
	public synchronized void acquireLocks(Context context)
    {

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		if(wakeLock == null)
        {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zyWakeLock");
        }

        if (wakeLock != null && !wakeLock.isHeld())
        {
            wakeLock.acquire();
        }

		if(wifiLock == null)
        {
			wifiLock = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zyTrPlayWifiLock");
        }

        if (wifiLock != null && !wifiLock.isHeld())
        {
        	wifiLock.acquire();
        }

    }

    public synchronized void releaseLocks() {
      if(wifiLock != null && wifiLock.isHeld()) {
    	  wifiLock.release();
    	  // Each released lock is set to null, so the next acquireLocks call creates a new one.
    	  wifiLock = null;
      }
      if(wakeLock != null && wakeLock.isHeld()) {
          wakeLock.release();
          wakeLock = null;
      }
    }

	public static boolean isNativeNotificationStyle(){
		return true;
	}

	public static Bitmap getTintedBitmap(int drawableResId){

		// Tint colors are loaded lazily and then reused for every icon.
		if (tintColors == null)
			tintColors = getTextColorList();

		Drawable drawable = ContextCompat.getDrawable(APP.getAppContext(), drawableResId);
		DrawableCompat.setTintList(DrawableCompat.wrap(drawable).mutate(), tintColors);
		return BitmapUtil2.drawableToBitmap(drawable);
	}

	private static ColorStateList getTextColorList(){
		if(isBlockedModel) {
			return ColorStateList.valueOf(Color.WHITE);
		}
		// API 19 and lower tint with the NotificationInfo style's text color; newer releases use
		// NotificationTitle.
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? loadTextColors(false) : loadTextColors(true) ;
	}

	public static void applyNotificationStyle(final RemoteViews rvs){
		// The device check is redone on every call and stored statically, even when rvs is null.
		isBlockedModel = isBlockedModel();
		if(rvs == null){
			return;
		}
		if(isBlockedModel){
			// On the listed models, title and message text are forced to white, and
			// getTextColorList tints icons white too.
			titleColor = messageColor = Color.WHITE;
			rvs.setTextColor(R.id.tex_notification_titile, titleColor);
			rvs.setTextColor(R.id.tex_notification_msg, messageColor);
		}
		// The pause icon is the initial state; updatePlayState swaps in the play icon when the
		// status is not 3.
		rvs.setImageViewBitmap(R.id.btn_notification_play,  getTintedBitmap(R.drawable.img_tts_notification_pause));
		rvs.setImageViewBitmap(R.id.btn_notification_exit, getTintedBitmap(R.drawable.img_tts_notification_exit));
	}

	private static ColorStateList loadTextColors(boolean isTitle) {
		final int[] textColorAttr = new int[] {android.R.attr.textColor};
		final int resId = isTitle ? R.style.NotificationTitle : R.style.NotificationInfo;
		// Reads android:textColor from the chosen style through the app theme, and recycles the
		// TypedArray once the color list is taken.
		final TypedArray array = APP.getAppContext().getTheme().obtainStyledAttributes(resId, textColorAttr);
		final ColorStateList colors = array.getColorStateList(0);
		array.recycle();
		return colors;
	}

	private static final boolean isBlockedModel(){
		String[] modelList = new String[] {"OPPO A33", "MI NOTE 2"};
		String model = DeviceInfor.mModelNumber;
		if(!TextUtils.isEmpty(model)){
			// The model is upper-cased and then compared exactly, so a lowercase spelling of a
			// listed model matches, but a name with an added suffix does not.
			model = model.toUpperCase();
			for (String m : modelList) {
				if(TextUtils.equals(model, m)){
					return true;
				}
			}
		}
		return false;
	}

}
