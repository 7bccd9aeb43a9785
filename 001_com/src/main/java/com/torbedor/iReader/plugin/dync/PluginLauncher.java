/*
 * Describes one plugin entry point (an activity class or a fragment class, plus a bundle of
 * extras) and opens it from a calling Activity. Callers fill the public fields, then call
 * startPlugin or startForResult, which build an Intent through createIntent or a fragment through
 * createFragment. Fragments go onto the current ActivityBase's cover fragment manager when the
 * caller is the foreground activity; otherwise they are hosted by ActivityContainer. The launch
 * methods write flags into the same extras bundle they pass on, so those keys stay in it after a
 * launch.
 */
package com.torbedor.iReader.plugin.dync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.activity.ActivityNotFullScreen;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

public class PluginLauncher
{
	/**
	 * Any type other than these two makes createIntent and createFragment return null and makes
	 * both start methods return false.
	 */
	public static final int TYPE_ACTIVITY = 1;
	public static final int TYPE_FRAGMENT = 2;
	
	public String pluginId;
	public Class targetClass;
	public int type;
	public Bundle extras;
	
	/**
	 * The PlatForm entry must be added before putExtras, because the intent gets a copy of the
	 * bundle's contents at that moment.
	 */
	public Intent createIntent(Activity activity)
	{
		if(type != TYPE_ACTIVITY){
			return null;
		}
		if("pluginweb_search".equalsIgnoreCase(pluginId) && extras != null){
			extras.putSerializable("platForm", new PlatForm("pluginweb_search"));
		}
		Intent target = new Intent(activity,targetClass);
		if(extras!=null)
			target.putExtras(extras);
		return target;
	}

		
	/**
	 * Builds targetClass through its no-argument constructor with extras as arguments; any
	 * Throwable goes to CrashHandler.throwCustomCrash, and null is returned if that call comes
	 * back.
	 */
	public BaseFragment createFragment()
	{
		if(type != TYPE_FRAGMENT){
			return null;
		}
		if("pluginweb_search".equalsIgnoreCase(pluginId) && extras != null){
			extras.putSerializable("platForm", new PlatForm("pluginweb_search"));
		}
		try {
			BaseFragment fragment = (BaseFragment) targetClass.newInstance();
			fragment.setArguments(extras);
			return fragment;
		} catch (Throwable e) {
			CrashHandler.throwCustomCrash(e);
		}
		return null;
	}
		
	public boolean startPlugin(Activity activity)
	{
		if(activity==null){
			return false;
		}
		if(type == TYPE_ACTIVITY)
		{
			// The flag is set before createIntent so it is copied into the intent.
			if(extras != null) extras.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
			activity.startActivity(createIntent(activity));
			//打开播放器动画特殊处理
			if(targetClass == ClubPlayerActivity.class){
				Util.overridePendingTransition(activity, R.anim.push_bottom_in, 0);
			}else{
				Util.overridePendingTransition(activity, R.anim.push_left_in, 0);
			}
			return true;	
		}else if(type == TYPE_FRAGMENT)
		{
			// The fragment is pushed in place only when the caller is the activity APP reports as
			// current; otherwise ActivityContainer is started with the extras.
			if((activity instanceof ActivityBase) && activity == APP.getCurrActivity()){
				((ActivityBase) activity).getCoverFragmentManager().startDyncFragmentForResult(createFragment(), 0);
			}else{
				extras.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
				Intent target = new Intent(activity,ActivityContainer.class);
				target.putExtras(extras);
				activity.startActivity(target);
				Util.overridePendingTransition(activity, R.anim.push_left_in, 0);
			}
			return true;
		}else{
			return false;
		}
	}
	/**
	 * cancleable reaches only the cover fragment manager; the activity and container paths ignore
	 * it.
	 */
	public boolean startForResult(boolean cancleable, Activity activity,int requestCode)
	{
		if(activity==null){
			return false;
		}
		
		// The not-full-screen flag takes priority over type and returns early when it launches.
		if(startNotFullScreen(activity,requestCode)){
			return true;
		}

		if(type == TYPE_ACTIVITY)
		{
			if(extras != null) extras.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
			activity.startActivityForResult(createIntent(activity), requestCode);
			
			if(targetClass == ClubPlayerActivity.class){
				Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.anim_none);
			}else{
				Util.overridePendingTransition(activity, R.anim.push_left_in, 0);
			}
			return true;	
		}else if(type == TYPE_FRAGMENT)
		{
			// A true "newActivity" extra forces the container path even when the caller is the
			// current ActivityBase.
			boolean isStartActivity = extras != null?extras.getBoolean("newActivity", false):false;
			if((activity instanceof ActivityBase) && activity == APP.getCurrActivity() && !isStartActivity){
				((ActivityBase) activity).getCoverFragmentManager().startDyncFragmentForResult(cancleable, createFragment(), requestCode);
			}else{
				Intent target = new Intent(activity,ActivityContainer.class);
				if(extras != null) extras.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
				if(extras != null) target.putExtras(extras);
				// isFromLogin is the inverse of "newActivity", and true when there are no extras.
				target.putExtra("isFromLogin", extras != null?!extras.getBoolean("newActivity"):true);
				activity.startActivityForResult(target,requestCode);
				// The extras may override the entry animations through "inAnim" and "outAnim".
				Util.overridePendingTransition(activity,
											   extras != null?extras.getInt("inAnim", R.anim.push_left_in):R.anim.push_left_in,
											   extras != null?extras.getInt("outAnim", 0):0);
			}
			return true;
		}else{
			return false;
		}
	}
	public boolean startForResult(Activity activity,int requestCode)
	{
		return startForResult(true, activity, requestCode);
	}
	
	/**
	 * Returns false, letting the caller go on, unless extras hold BUNDLE_KEY_NOT_FULLSCREEN as
	 * true; a requestCode of -1 starts ActivityNotFullScreen without asking for a result.
	 */
	private boolean startNotFullScreen(Activity activity,int requestCode){
		boolean is = extras != null?extras.getBoolean("BUNDLE_KEY_NOT_FULLSCREEN", false):false;
		if(!is){
			return false;
		}
		if(activity==null){
			return false;
		}
		extras.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
		Intent intent=new Intent(activity,ActivityNotFullScreen.class);
		intent.putExtras(extras);
		// -1 表示不需要返回结果
		if(-1== requestCode){
			activity.startActivity(intent);
		}else{
			activity.startActivityForResult(intent, requestCode);
		}		
		Util.overridePendingTransition(activity, R.anim.slide_in_bottom_500, 0);
		return true;
	}
}
