/*
 * Runs as a single process-wide instance that decides which free-mode a user is in and switches
 * the app between free and fee behaviour. Mode data comes from the server through
 * FreeDataRepository, which also keeps two stored values: the saved mode and the current mode. At
 * startup initURL should run first, to record the saved mode and point URLs at the free endpoints.
 * initMode then applies the decided mode, and changeMode handles later switches. Every switch ends
 * in notifyFreeModeChange, which broadcasts locally, calls observers, requests sign data and may
 * clear the sign cache.
 */
package com.torbedor.iReader.free;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class FreeControl {

	/**
	 * Built eagerly; the private constructor keeps any other instance from being created.
	 */
	private static final FreeControl mInsatance = new FreeControl();
	private FreeDataRepository mDataRepository = new FreeDataRepository();
	public boolean mIsFreeModeNeedChange = true;
	private List<FreeStateListener> mObservers = new ArrayList<FreeStateListener>();
	/**
	 * Mode recorded by initURL, which initMode compares against; it stays 0 (FREEABLE_USER) if
	 * initURL was never called.
	 */
	private int mInitMode;

	private FreeControl()
	{

	}

	public static FreeControl getInstance()
	{
		return mInsatance;
	}

	/**
	 * 从服务端获取免流量数据
	 */
	public void requestGetFree(FreeRequester.GetFreeCallback callback)
	{
		mDataRepository.requestGetFree(callback);
	}

	/**
	 * 向服务端发送设置免流量的请求
	 */
	public void requestSetFree(int type, FreeRequester.SetFreeCallback callback)
	{
		mDataRepository.requestSetFree(type, callback);
	}

	/**
	 * 记录初始模式，免流量用户切换到免流量的url
	 */
	public void initURL()
	{
		// Only the free mode changes URLs here; other modes leave them untouched until initMode
		// applies them.
		mInitMode = getMode();
		if (mInitMode == FreeConstant.FREE_USER)
		{
			FreeModeHelper.updateDeviceUrl(FreeConstant.FREE_USER);
			FreeModeHelper.applyDrmUrls(FreeConstant.FREE_USER);
		}
	}

	public void changeMode(int mode)
	{
		// This int version saves both stored modes and switches without consulting shouldChange,
		// so the switch and notification run even when the mode is unchanged.
		saveMode(mode);
		saveCurrentMode(mode);
		change(mode);
	}

	public void changeMode(FreeInfo info)
	{
		if (info != null)
		{
			// from is read before saving and to after, so the comparison is between the old stored
			// mode and the new one derived from info.
			int from = getMode();
			saveMode(info);
			saveCurrentMode(info);
			int to = getMode();
			// For example, a fee user (2) whose info now reports free (1) switches, while a fee
			// user moved to freeable (0) does not.
			boolean isNeed = shouldChange(from, to);
			if (isNeed)
			{
				change(to);
			}
		}
	}

	/**
	 * @desc 初始化免流量模式
	 */
	public void initMode(int mode)
	{
		switch (mode)
		{
			case FreeConstant.FREEABLE_USER:
			case FreeConstant.FEE_USER:
				// Passing true skips the DRM cache clear that a run-time switch performs.
				enterFeeMode(true);
				break;
			case FreeConstant.FREE_USER:
				enterFreeMode();
				break;
		}

		// For example, if initURL saw FREE_USER and the server now says FEE_USER, the reason sent
		// is IN_INITURL_CHANGE and the sign cache is cleared.
		if (mode != mInitMode)//与initURL时的模式不一致，按url变更通知并清除签到缓存
		{
			notifyFreeModeChange(mode, FreeConstant.IN_INITURL_CHANGE,true);
		}else{
			notifyFreeModeChange(mode, FreeConstant.IN_INIT_CHANGE,false);
		}
	}

	public boolean isFreeModeAndShowAd()
	{

		// True only when the current mode is free and isFreeAd is false, which means the stored ad
		// flag is not 1 or its expiry has passed.
		return isCurrentFreeMode() && !isFreeAd();
	}

	public boolean isCurrentFreeMode()
	{
		return mDataRepository.isFreeCurrent();
	}

	public boolean isCurrentFreeAbleMode()
	{
		return mDataRepository.isFreeAbleCurrent();
	}

	public int getCurrentMode()
	{
		return mDataRepository.getCurrentMode();
	}

	public boolean isFreeAd()
	{
		return mDataRepository.isFreeMode();
	}

	public void saveFreeAd(int freeAd, String expireDate, int freeExpire)
	{
		mDataRepository.saveFreeAd(freeAd, expireDate, freeExpire);
	}

	public void saveFreeAdInfo(FreeInfo info)
	{
		mDataRepository.saveFreeInfo(info);
	}

	public String getFreeAdUrl()
	{
		return mDataRepository.getFreeAdUrl();
	}

	public String getFreeAdDialogUrl()
	{
		return mDataRepository.getFreeAdDialogUrl();
	}

	public String getQuestionnaireUrl()
	{
		return mDataRepository.getQuestionnaireUrl();
	}

	public int getRetainInterval()
	{
		return mDataRepository.getRetainInterval();
	}

	public String getPopBackgroundUrl()
	{
		return mDataRepository.getPopBackgroundUrl();
	}

	public int getMode()
	{
		return mDataRepository.getMode();
	}

	public FreeInfo getFreeData()
	{
		return mDataRepository.getFreeData();
	}

	public void saveMode(FreeInfo info)
	{
		if (info == null)
			return;
		// Freeable is tested before free. Only the free branch also persists info, whose vip
		// fields and URLs feed isFreeAd and the URL getters.
		if (info.isFreeAbleMode())
		{
			mDataRepository.saveMode(FreeConstant.FREEABLE_USER);
		} else if (info.isFreeMode())
		{
			mDataRepository.saveMode(FreeConstant.FREE_USER);
			mDataRepository.saveFreeInfo(info);

		} else
		{
			mDataRepository.saveMode(FreeConstant.FEE_USER);
		}
	}

	public void saveMode(int mode)
	{
		mDataRepository.saveMode(mode);
	}

	public void saveCurrentMode(FreeInfo info)
	{
		if (info == null)
			return;
		if (info.isFreeAbleMode())
		{
			mDataRepository.saveCurrentMode(FreeConstant.FREEABLE_USER);
		} else if (info.isFreeMode())
		{
			mDataRepository.saveCurrentMode(FreeConstant.FREE_USER);
		} else
		{
			mDataRepository.saveCurrentMode(FreeConstant.FEE_USER);
		}
		// Info is saved here for every mode, so in the free case changeMode(info) writes it twice,
		// once through saveMode.
		saveFreeAdInfo(info);
	}

	public void saveCurrentMode(int mode)
	{
		mDataRepository.saveCurrentMode(mode);
	}

	/**
	 * 记录退出弹框显示时间，下次显示退出弹框需要等待一个留存时间
	 */
	public void saveExitDialogShowTime()
	{
		mDataRepository.saveExitDialogShowTime();
	}

	/**
	 * 获取推荐弹框展示的时间
	 */
	public int getRecomDialogShowTime(){
		return mDataRepository.getRecomDialogShowTime();
	}

	/**
	 * 将推荐弹框展示时间记录
	 */
	public void saveRecomDialogShowTime(){
		mDataRepository.saveRecomDialogShowTime();
	}

	/**
	 * 判断当前是否需要展示退出弹框
	 *
	 * @return true 展示，false 不展示
	 */
	public boolean needShowExitDialog()
	{
		if(!isCurrentFreeAbleMode()){
			return false;
		}
		FreeInfo data = FreeControl.getInstance().getFreeData();
		// This needs server data loaded in this process and no remaining time; getFreeData stays
		// null until a request has succeeded.
		if (data != null && data.getRemainingTime() <= 0)
		{
			int showTime = mDataRepository.getExitDialogShowTime();
			int interval = mDataRepository.getRetainInterval();
			// For example, with a last show at 1000 s and a retain interval of 3600 s, the dialog
			// is allowed again once the current second passes 4600.
			if (Util.currentTimeSecond() > showTime + interval)
			{
				//判断是否过了一个留存周期，再展示退出弹框
				return true;
			}
		}

		return false;
	}

	/**
	 * 服务端要求展示推荐弹框，且离上次展示的时间超过配置的间隔
	 */
	public boolean canShowRecomDialog(){
		if(!isCurrentFreeAbleMode()){
			return false;
		}
		FreeInfo data = FreeControl.getInstance().getFreeData();
		if (data != null && data.isShowDialog()
				&& data.isExpired(getRecomDialogShowTime())){
			return true;
		}
		return false;
	}

	/**
	 * @param mode
	 * @desc 切换模式，app运行阶段，从一种模式切换到另外一种
	 */
	private void change(int mode)
	{
		switch (mode)
		{
			case FreeConstant.FREEABLE_USER:
			case FreeConstant.FEE_USER:
				enterFeeMode(false);
				break;
			case FreeConstant.FREE_USER:
				enterFreeMode();
				break;
		}
		// The public flag is set on every run-time switch, before listeners are told.
		mIsFreeModeNeedChange = true;
		// A run-time switch always reports IN_MODE_CHANGE and clears the sign cache.
		notifyFreeModeChange(mode, FreeConstant.IN_MODE_CHANGE,true);
	}

	/**
	 * @desc 进入免流量模式。
	 */
	private void enterFreeMode()
	{
		FreeModeHelper.updateDeviceUrl(FreeConstant.FREE_USER);
		FreeModeHelper.applyDrmUrls(FreeConstant.FREE_USER);
	}

	/**
	 * @param isFirstTimeEnter 是否是第一次进入
	 * @desc 进入收费模式。
	 */
	private void enterFeeMode(boolean isFirstTimeEnter)
	{
		FreeModeHelper.updateDeviceUrl(FreeConstant.FEE_USER);
		FreeModeHelper.applyDrmUrls(FreeConstant.FEE_USER);
		if (!isFirstTimeEnter)
		{
			FreeModeHelper.clearDrmCache();
		}
	}

	/**
	 * @desc 通知用户模式变化，先发送广播，再调用所有Observer。
	 */
	private void notifyFreeModeChange(int mode,int freeModeChange,boolean isNeedClearSign)
	{
		sendBroadcast(mode, freeModeChange);
		notifyObservers(mode);
		// Sign data is requested on every notification, whatever the reason.
		SignController.getInstance().requestSignData();
		if (isNeedClearSign)
		{
			FreeModeHelper.clearSignCache();
		}
	}

	private void sendBroadcast(int mode, int freeModeChange)
	{
		Intent intent = new Intent();
		intent.setAction(FreeConstant.FREE_MODE_BROADCAST_ACTION);
		intent.putExtra(FreeConstant.IN_FREE_MODE, mode);
		intent.putExtra(FreeConstant.IN_CHANGE_REASON, freeModeChange);

		// This is a local broadcast, so only receivers registered in this process, such as
		// FreeModelReceiver, get it.
		LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
	}

	/*
	 * 添加观察者
	 */
	public void addObserver(FreeStateListener observer)
	{
		// Null and duplicate observers are ignored, so each listener is called at most once per
		// change.
		if (observer != null && !mObservers.contains(observer))
		{
			mObservers.add(observer);
		}
	}

	/*
	 * 移除观察者
	 */
	public void removeObserver(FreeStateListener observer)
	{
		mObservers.remove(observer);
	}

	/*
	 * 清除观察者
	 */
	public void clearObservers()
	{
		mObservers.clear();
	}

	/*
	 * 通知观察者
	 */
	private void notifyObservers(int mode)
	{

		// The list is iterated directly, so observers must not add or remove observers from inside
		// these callbacks.
		for (FreeStateListener observer : mObservers)
		{
			if (observer != null)
			{
				// Freeable counts as leaving free mode; a code other than the three constants
				// notifies nobody.
				if (mode == FreeConstant.FEE_USER || mode == FreeConstant.FREEABLE_USER)
				{
					observer.onFreeModeExit();
				} else if (mode == FreeConstant.FREE_USER)
				{
					observer.onFreeModeEnter();
				}
			}
		}
	}

	public void checkIsVLayout(ConfigChanger configChanger)
	{
		FreeModeHelper.applyFreeLayout(configChanger);
	}

	/**
	 * @desc 免流量模式跳转支付界面
	 */
	public void jump2Order()
	{
		// When the user is not logged in, only the login flow starts; this method does not open
		// the order page afterwards.
		if (!PluginRely.isLoginSuccess())
		{
			PluginRely.login(PluginRely.getCurrActivity());
		} else
		{
			doJump2Order();
		}
	}

	private void doJump2Order()
	{
		// Nothing opens when the dialog URL is empty. The URL comes from loaded server data, or
		// from the saved copy before any load.
		String url = FreeControl.getInstance().getFreeAdDialogUrl();
		if (!StringUtil.isEmpty(url))
		{
			Intent intent = new Intent(APP.getCurrActivity(), ActivityFee.class);
			intent.putExtra("", URL.appendURLParam(url));
			APP.getCurrActivity().startActivity(intent);
			Util.overridePendingTransition(APP.getCurrActivity(), R.anim.slide_in_bottom_500, 0);
		}
	}

	/**
	 * @param from 原始的免流量模式
	 * @param to   变更后的模型
	 */
	private boolean shouldChange(int from, int to)
	{
		// Only moves into or out of FREE_USER count. Same-mode moves and fee/freeable moves return
		// false, because enterFeeMode handles both of those modes alike.
		return (from == FreeConstant.FEE_USER && to == FreeConstant.FREE_USER)
				|| (from == FreeConstant.FREE_USER && to == FreeConstant.FREEABLE_USER)
				|| (from == FreeConstant.FREE_USER && to == FreeConstant.FEE_USER)
				|| (from == FreeConstant.FREEABLE_USER && to == FreeConstant.FREE_USER);
	}
}
