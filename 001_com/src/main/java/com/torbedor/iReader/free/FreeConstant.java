/*
 * Shared constants for the free-mode feature: the three user mode codes, preference keys, intent
 * extras, and the broadcast actions that FreeControl sends and FreeModelReceiver listens for.
 */
package com.torbedor.iReader.free;

public class FreeConstant {
	/**
	 * The codes 0, 1 and 2 match the status values that FreeInfo's mode checks compare against.
	 */
	public static final int FREEABLE_USER = 0;

	// 免费用户
	public static final int FREE_USER = 1;

	// 付费用户
	public static final int FEE_USER = 2;

	public static final int DELAY_TIME = 5000;

	public static final String SP_FREE_MODE = "free_mode";

	public static final String SP_CURRENT_FREE_MODE = "current_free_mode";

	// 用户免流量失效日期
	public static final String SP_EXPIRE_TIME_STAMP = "expire_date_free_mode";
	public static final String SP_EXPIRE_TIME_STAMP_STR = "expire_date_free_mode_str";
	public static final String SP_FREE_AD = "free_ad";

	// 免流量浮层url
	public static final String SP_FREE_AD_DIALOG_URL = "free_ad_dialog_url";

	public static final String SP_FREE_AD_URL = "free_ad_url";

	public static final String SP_FREE_REWARD_VIDEO_SHOW = "free_ad_reward_video_show_interval";
	public static final String SP_FREE_AD_REWARD_TIME = "free_ad_reward_time";
	public static final String PROGRAM_TASK_SEND_BOOK_ID = "73";

	/**
	 * These are extra keys on the mode broadcast: IN_FREE_MODE carries the mode code and
	 * IN_CHANGE_REASON carries one of the three reasons below.
	 */
	public static final String IN_CHANGE_REASON = "intentChangeReason";

	public static final String IN_FREE_MODE = "intentFreeMode";

	/**
	 * FreeControl sends IN_INIT_CHANGE when the startup mode equals the one recorded in initURL,
	 * IN_INITURL_CHANGE when it differs, and IN_MODE_CHANGE for a switch at run time.
	 */
	public static final int IN_INIT_CHANGE = 0;

	public static final int IN_INITURL_CHANGE = 1;

	public static final int IN_MODE_CHANGE = 2;

	/**
	 * FreeControl sends this action only through LocalBroadcastManager, so it stays inside the app
	 * process.
	 */
	public static final String FREE_MODE_BROADCAST_ACTION = "com.torbedor.iReader.free.FreeModeBroadCast";

	public static final String FREE_AD_BROADCAST_ACTION = "com.torbedor.iReader.free.FreeAdBroadCast";

	public static final String FREE_AD_BROADCAST_FROM = "com.torbedor.iReader.free.AdBroadCast.from";

	public static final String FREE_AD_BROADCAST_FROM_AD_WORD_LINK = "FROM_AD_WORD_LINK";

	/**
	 * 退出弹框显示时间的SP key
	 */
	static final String SP_EXIT_DIALOG_TIME = "exit_dialog_time";

	/**
	 * 推荐弹框显示时间的SP key
	 */
	static final String SP_RECOMMEND_DIALOG_TIME = "recommend_dialog_time";
}
