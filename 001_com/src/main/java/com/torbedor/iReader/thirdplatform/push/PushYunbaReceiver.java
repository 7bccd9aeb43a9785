/*
 * Broadcast receiver whose onReceive does nothing, plus a static helper that reports the current
 * process name.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.app.IreaderApplication;

public class PushYunbaReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		}

	/**
	 * Matches this process's pid against the running app processes from the application's
	 * ActivityManager and returns that entry's name, or null when none matches.
	 */
	public static String getCurrentProcessName() {

		String currentProcName = null;
		
		int pid = android.os.Process.myPid();
		
		ActivityManager manager = (ActivityManager) IreaderApplication.getInstance().getSystemService(
				Context.ACTIVITY_SERVICE);
		
		for (ActivityManager.RunningAppProcessInfo processInfo : manager
				.getRunningAppProcesses()) {
			
			if (processInfo.pid == pid) {
				
				currentProcName = processInfo.processName;
				
				break;
				
			}
			
		}
		
		return currentProcName;
		
	}
	
	private boolean isValidProcess(String machedProcessName) {

		return false;

	}

    }
