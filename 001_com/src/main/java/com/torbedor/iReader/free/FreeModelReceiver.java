/*
 * Reacts to the local free-mode broadcast by rescheduling ads on a pool thread. register creates
 * and registers one static instance and ignores repeat calls. unregister drops that instance, so a
 * later register creates a new one.
 */
package com.torbedor.iReader.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.threadpool.ThreadPool;

public class FreeModelReceiver extends BroadcastReceiver
{
	public static FreeModelReceiver receiver;

	public static void register()
	{
		if (receiver == null)
		{
			receiver = new FreeModelReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(FreeConstant.FREE_MODE_BROADCAST_ACTION);
			PluginRely.registerReceiverLocalBroadCast(receiver, filter);
		}
	}

	public static void unregister()
	{
		if (receiver != null)
		{
			PluginRely.unregisterReceiverLocalBroadCast(receiver);
			receiver = null;
		}
	}

	@Override public void onReceive(Context context, Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		String action = intent.getAction();

		if (FreeConstant.FREE_MODE_BROADCAST_ACTION.equals(action))
		{
			// The ad update runs on the thread pool, off the thread that delivers the broadcast.
			ThreadPool.submit(new Runnable()
			{

				@Override public void run()
				{
					AdUtil.updateAdSchedule();
				}
			});
		}
	}
}
