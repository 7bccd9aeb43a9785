/*
 * Service that places a colored screen-filter overlay over the app using the reading config's
 * color, intensity and dim values. A start without extras creates the overlay or reapplies the
 * current config. An "update" extra either reveals it or hides it, depending on foreground state
 * and the keyguard. Static helpers start, update and stop the service from an activity context.
 */
package com.torbedor.iReader.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.View.box.ScreenFilterView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import permission.PermissionUtils;

public class ScreenFilterService extends Service
{

	private KeyguardManager keyguardManager;
	private ScreenFilterView filterView;
	private boolean isStarted = false;

	public ScreenFilterService()
	{
		// never runs; only references Predicate
		if (Boolean.FALSE)
		{
			System.out.println(Predicate.class);
		}
	}

	@Override
	public void onCreate()
	{
		// With no current activity the service stops at once, keyguardManager stays null and
		// super.onCreate is not called.
		if (APP.getCurrActivity() == null)
		{
			stopSelf();
		}
		else
		{
			keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

			isStarted = true;
			super.onCreate();
		}

	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}
	
	public boolean isAppForeground()
	{
		return APP.sIsFontground;
	}

	private void hideFilterIfNeeded()
	{
		if (filterView != null && filterView.isShowing())
		{
			// The overlay is concealed only when the app is in the background or the keyguard is
			// locked; otherwise a hide request leaves it showing.
			if (!isAppForeground() || keyguardManager.inKeyguardRestrictedInputMode())
			{
				filterView.conceal();
			}
		}
	}

	private void showOrUpdateFilter()
	{
		// Nothing is shown while the keyguard is locked.
		if (keyguardManager.inKeyguardRestrictedInputMode())
		{
			return;
		}
		if (null == filterView)
		{
			filterView = new ScreenFilterView(getApplicationContext(), ConfigMgr.getInstance().getReadConfig().mProtectEyesColor, ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity, ConfigMgr.getInstance().getReadConfig().mProtectEyesDim);
			filterView.show();
		}
		else if (null != filterView && !filterView.isShowing() && ConfigMgr.getInstance().getReadConfig().mProtectEyes)
		{
			filterView.reveal();
		}
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);

		try
		{
			// An update intent only toggles visibility and returns early, so it never reapplies
			// the color, intensity or dim values.
			if (null != intent && intent.hasExtra("update"))
			{
				boolean update = intent.getBooleanExtra("update", false);
				if (update)
				{
					showOrUpdateFilter();
				}
				else
				{
					hideFilterIfNeeded();
				}
				return;
			}
			else
			{
				if (null == filterView)
				{
					filterView = new ScreenFilterView(getApplicationContext(), ConfigMgr.getInstance().getReadConfig().mProtectEyesColor, ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity, ConfigMgr.getInstance().getReadConfig().mProtectEyesDim);
					filterView.show();
				}
				else
				{
					// A plain start on an existing overlay pushes the latest config values instead
					// of creating a second view.
					filterView.updateParams(ConfigMgr.getInstance().getReadConfig().mProtectEyesColor, ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity, ConfigMgr.getInstance().getReadConfig().mProtectEyesDim);
				}
			}
		}
		catch (Exception e)
		{
			LOG.e(e);
		}
		catch (Error e)
		{
			LOG.e(e);
		}

	}

	@Override
	public void onDestroy()
	{
		// The view is hidden and dropped only when it is currently shown.
		if (null != filterView && filterView.isShown())
		{
			filterView.hide();
			filterView = null;
		}
		super.onDestroy();
	}

	public static void startFilterService(Context mActivity)
	{
		try
		{
			// The intent carries no "update" extra, so onStart takes the create-or-refresh path.
			Intent intent = new Intent(mActivity, ScreenFilterService.class);
			mActivity.startService(intent);
		}
		catch (Throwable e)
		{
			LOG.e(e);
		}
	}

	public static void sendFilterUpdate(Context mActivity, boolean showFilter)
	{
		if (ConfigMgr.getInstance().getReadConfig().mProtectEyes)
		{
			// Without overlay permission a show request becomes a hide request; for example,
			// showFilter true with no permission sends update=false. Nothing is sent when
			// protect-eyes is off.
			if (showFilter && !PermissionUtils.hasOverlayPermission())
			{
				showFilter = false;
			}
			Intent intent = new Intent(mActivity, ScreenFilterService.class);
			intent.putExtra("update", showFilter);
			try
			{
				mActivity.startService(intent);
			}
			catch (Exception e)
			{
				LOG.e(e);
			}
		}

	}

	public static void stopFilterService(Context mActivity)
	{
		try
		{
			mActivity.stopService(new Intent(mActivity, ScreenFilterService.class));
		}
		catch (Throwable e)
		{
			LOG.e(e);
		}
	}

}
